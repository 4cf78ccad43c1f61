package ru.seltevo.frk.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

/** 
 * Клиент протокола сервера фискального драйвера.<br>
 * Каждая функция после открытия соединения может вызываться много раз! 
 */
public class CmdProtocolClient implements AutoCloseable {

    private String serveraddres = null;
    private int serverport;
    
    private Socket socket;
    private BufferedReader in;
    private BufferedWriter out;

    private String reply = null;
    
    private boolean replyResult;

    /**
     * Values are socket read timeouts in milliseconds. They take effect on the next send or
     * getServerStatus call.
     */
    private int timeoutEcho = 10 * 1000;  // 10 секунд
    private int timeoutCmd = 120 * 1000;  // 120 секунд

    private static final String STATUSSERVER_COMMAND = "!STATUSSERVER%)";

    /**
     * 
     * @param serveraddres адрес сервера фискального драйвера (или IP)
     * @param serverport порт сервера фискального драйвера
     */
    public CmdProtocolClient(String serveraddres, int serverport) {
        // Nothing is opened here. connect must succeed before send or getServerStatus, otherwise
        // the socket and streams are still null.
        this.serveraddres = serveraddres;
        this.serverport = serverport;
    }

    /**
     * Соединиться с сервером фискального драйвера
     * @throws IOException 
     */
    public void connect() throws IOException {
        InetAddress addr = null;
        try {
            // Each stage wraps its failure in an IOException naming that stage, and the cause is
            // kept.
            addr = InetAddress.getByName(serveraddres);
        }
        catch (UnknownHostException e) {
            throw new IOException("connect: unknown host <" + serveraddres + ">", e);
        }
        try {
            socket = new Socket(addr, serverport);
        }
        catch (IOException e) {
            throw new IOException("connect: error socket create <" + addr + " : " + serverport + ">", e);
        }
        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
            // Both directions use UTF-8, so the server must read and write the same encoding.
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8"));
        }
        catch (IOException e) {
            throw new IOException("connect: error create I/O stream", e);
        }
    }

    /**
     * Закрыть соединение с сервером фискального драйвера
     * @throws IOException 
     */
    public void disconnect() throws IOException {
        try {
            // The null checks let this run after a failed connect or without any connect.
            if (in != null) in.close();
            if (out != null) out.close();
            if (socket != null) socket.close();
        }
        catch (IOException e) {
            throw new IOException("disconnect: error close", e);
        }
    }

    @Override
    public void close() throws IOException {
        disconnect();
    }
    
    /**
     * Установить таймауты сетевых чтений
     * @param timeoutEcho время ожидания подтверждения получения команды
     * @param timeoutCmd время ожидания завершения выполнения команды
     */
    public void setTimeouts(int timeoutEcho, int timeoutCmd) {
        // Zero means waiting without limit, as with Socket.setSoTimeout. A negative value makes
        // the next setSoTimeout call throw.
        this.timeoutEcho = timeoutEcho;
        this.timeoutCmd  = timeoutCmd;
    }

    /**
     * Отправить команду в фискальный регистратор
     * @param command команда
     * @param parameters параметры или список параметров
     * @return результат (true - OK, false - ERROR)
     * @throws IOException 
     */
    public boolean send(String command, Object... parameters) throws IOException {
        // Сгенерировать случайный ключ-метку (для исключения стыковки ответов на команды) 
        final String rs = getRandStringNumber();

        // Послать в сервер фискального драйвера команду
        this.out.write("COMMAND");
        this.out.newLine();
        this.out.flush();
        // Request layout: COMMAND, key-mark, command name, one line per parameter, ENDCOMMAND.
        this.out.write(rs);
        this.out.newLine();
        this.out.write(command);
        this.out.newLine();
        for (Object param : parameters) {
            // An Iterable parameter is expanded to one element per line. A null parameter or
            // element is sent as the text NULL. A value containing a line break would split into
            // extra lines.
            if (param instanceof Iterable) {
                for (Object paramItemList : (Iterable<?>) param) {
                    this.out.write(paramItemList != null ? paramItemList.toString() : "NULL");
                    this.out.newLine();
                }
            } else {
                this.out.write(param != null ? param.toString() : "NULL");
                this.out.newLine();
            }
        }
        this.out.write("ENDCOMMAND");
        this.out.newLine();
        this.out.flush();
        
        // Ждем подтверждения получения команды
        String echo, code;
        // The echo must arrive within timeoutEcho and carry the same key-mark, so a reply
        // belonging to another command is rejected.
        this.socket.setSoTimeout(timeoutEcho);
        if (!"ECHO".equals(echo = in.readLine()))
            throw new IOException("send: protocol error - unknown reply header <" + echo + "> (not valid server?)");
        if (!rs.equals(code = in.readLine()))
            throw new IOException("send: protocol error - not valid reply key-mark <" + code + ">");

        // Ожидаем ответ на выполненную комаду
        String resultStatus;
        final boolean result;
        // Execution can take much longer than the echo, so the result status waits up to
        // timeoutCmd.
        this.socket.setSoTimeout(timeoutCmd);
        if ("OK".equals(resultStatus = this.in.readLine())) {
            result = true;
            // Only OK and ERROR are accepted. Anything else throws before replyResult and reply
            // change, so both still hold the previous command's values.
            this.replyResult = true;
        } else if ("ERROR".equals(resultStatus)) {
            result = false;
            this.replyResult = false;
        } else {
            throw new IOException("send: protocol error - unknown reply result status <" + resultStatus + ">");
        }
        
        // Читаем результат выполнения команды
        StringBuffer sbreply = null;
        String linereply;
        boolean firstline = true;
        // Body lines up to ENDECHO are joined with \n. If ENDECHO comes first, reply becomes null,
        // not an empty string.
        while (!"ENDECHO".equals(linereply = this.in.readLine())) {
            if (linereply == null)
                throw new IOException("send: protocol error - reply ended without ENDECHO");
            if (firstline) {
                sbreply = new StringBuffer(1024);
            }
            if (!firstline) {
                sbreply.append("\n");
            }
            sbreply.append(linereply);
            firstline = false;
        }
        this.reply = sbreply == null ? null : sbreply.toString();
        
        return result;
    }
    
    /**
     * Получить статус сервера.
     * @return 
     * @throws IOException 
     */
    public String getServerStatus() throws IOException {
        String result = null;
        try {
            // The status request is a single line with no COMMAND framing and no key-mark. It is
            // answered by one line within timeoutEcho.
            this.out.write(STATUSSERVER_COMMAND);
            this.out.newLine();
            this.out.flush();
            this.socket.setSoTimeout(timeoutEcho);
            // Items separated by "; " are put on separate lines. Any failure here, including a
            // closed stream, is rethrown as IOException.
            result = this.in.readLine().replaceAll("; ", "\n");
        }
        catch (Exception e) {
            throw new IOException("get server status error", e);
        }
        return result;
    }

    /**
     * Получить 32-значный случайный номер - ключ-метку (для исключения стыковки ответов на команды)  
     * @return строка из 32 случайных десятичных цифр
     */
    private static String getRandStringNumber() {
        StringBuffer sb = new StringBuffer();
        // The key has 32 characters, one per pass, each taken from the remainder of a random int
        // divided by 10.
        for (int i = 0; i < 32 ; i++) {
            sb.append(String.valueOf(Math.abs(new Random().nextInt()) % 10));
        }
        return sb.toString();
    }

    /**
     * Результат выполнения последней команды
     * @return результат выполнения последней команды (ошибка/успех)
     */
    public boolean getReplyResult() {
        return replyResult;
    }
    
    /**
     * Ответ сервера фискального драйвера на последнюю отправленную команду
     * @return ответ на последнюю отправленную команду
     */
    public String getReply() {
        return reply;
    }

}
