/*
 * Runs a line-based TCP command server that drives a fiscal device through a driver class named in
 * the config file, and also acts as the client that stops or queries that server. main reads
 * setupfrk.config. For "start" it creates the driver by reflection, passes it its string settings,
 * then accepts connections forever, handing each socket to a new thread of this class. Each thread
 * reads command blocks and calls the matching public driver method by reflection, answering in an
 * ECHO … ENDECHO block. The static driver, listening socket and logger are shared by all
 * connection threads, while "stop" and "status" open a loopback connection and send one special
 * line.
 */
package ru.seltevo.frk.server;

import seltevo.billing.common.VersionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

import ru.seltevo.common.io.InputStreamUnicodeReader;
import ru.seltevo.frk.utils.BGCfg;
import ru.seltevo.frk.utils.FrkUtils;

/**
 * Сервер печати чеков по протоколу TCP
 */
public class CmdTcpServer extends Thread {

    private Socket socket; //сокет, через который сервер общается с клиентом
    private int num; // номер запущенного тред'a
    /**
     * Shared by all connection threads; main assigns and initialises it before the listening
     * socket exists, so any thread works with a ready driver.
     */
    private static IDeviceDriver device; // драйвер фискальника
    private BufferedReader in; // поток чтения из сокета
    private BufferedWriter out; // поток завписи в сокет
    /**
     * Sent as one line by the stop client; a connection thread honours it only from a loopback
     * address, closing the listening socket so that accept in main throws SocketException and the
     * loop ends.
     */
    private final static String KILLSERVER_COMMAND = "!KILLSERVER%)";
    /**
     * Sent by the status client; the thread answers with the single line from getStatus and then
     * ends the connection.
     */
    private final static String STATUSSERVER_COMMAND = "!STATUSSERVER%)";
    /**
     * Static so connection threads can close it on the kill command and report its address in the
     * status line.
     */
    private static ServerSocket server;
    private static Logger log;
    /**
     * Start time in milliseconds, used by getStatus to compute uptime.
     */
    private static long _startTime;

    static {
        // Start time in whole seconds, published as a system property.
        System.setProperty("cashserver.start.timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // Loads the log4j XML config and re-checks the file for changes every 10000 ms.
        DOMConfigurator.configureAndWatch("log4j-cashcheck.xml", 10000);
        log = Logger.getLogger("ru.seltevo.frk.server.CmdTcpServer");
        _startTime = System.currentTimeMillis();
    }

    /**
     * Wraps the socket in UTF-8 reader and writer and starts the thread itself, so callers only
     * need to construct the object to serve a connection.
     */
    public CmdTcpServer(Socket socket, int num) throws IOException {
        this.socket = socket;
        this.num = num;
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8"));
        // Non-daemon, so an open connection keeps the JVM running even after the accept loop has
        // ended.
        this.setDaemon(false);
        this.setPriority(NORM_PRIORITY);
        this.setName("thread#" + num);
        this.start();
    }

    /**
     * Only args[0] is used; it is trimmed and compared with start, stop and status, and anything
     * else or no argument prints help and exits with status 1.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            log.info("server: run '" + getVersion() + "' with command '" + args[0] + "'");
            log.info("server: logging level " + log.getLevel());
            // конфигурационный файл драйвера
            BGCfg cfg = null;
            try {
                // The config is found as a system class-loader resource and read as UTF-8; any
                // failure here, a missing resource included, logs and exits with status 1.
                cfg = new BGCfg(new InputStreamUnicodeReader(new FileInputStream(new File(ClassLoader.getSystemResource("setupfrk.config").toURI())), "UTF-8"));
            } catch (Exception e) {
                log.error("error parse config file", e);
                System.exit(1);
                return;
            }
            // класс драйвера фискльника
            final String driver = cfg.getString("driver");

            // порт для принимаемых клиентских подключений
            final String serverPort = cfg.getString("port");
            if (args[0].trim().equals("start")) {
                try {
                    // запуск драйвера фискальника
                    CmdTcpServer.device = (IDeviceDriver) (Class.forName(driver).newInstance());
                    log.info("server: driver: " + driver);
                    Map<String, String> config = new HashMap<String, String>();
                    // конфигурация драйвера фискальника(точка подключения к фис-ру и т.п.)
                    Map<String, Object> driverMap = cfg.getMap(driver);
                    // Without a driver section the driver gets an empty map; non-string values
                    // such as nested sections are logged and dropped.
                    if (driverMap != null) {
                        for (Map.Entry<String, Object> rec : driverMap.entrySet()) {
                            if (rec.getValue() instanceof String) {
                                config.put(rec.getKey(), (String) rec.getValue());
                            } else {
                                log.warn("config driver parameter '" + rec.getValue() + "' is not stringable, ignored");
                            }
                        }
                    }
                    CmdTcpServer.device.init(config);
                    log.info("server: driver-status: " + device.getStatus());
                    // хук для закрытия потоков
                    Runtime.getRuntime().addShutdownHook(new Thread() {

                        @Override
                        public void run() {
                            device.shutdown();
                            log.info("server: server runtime shutdowned");
                        }
                    });
                    // сокет, принимающий подключения
                    server = new ServerSocket(Integer.parseInt(serverPort));

                    log.info("server: started: " + server);
                    // Incremented before each accept; it names each thread and is reported as the
                    // thread counter in status.
                    int connectnum = 0;
                    // Left only through an exception: a kill command closes the listening socket,
                    // accept throws SocketException, and that is treated as a normal stop.
                    while (true) {
                        // ожидаем подключения
                        connectnum++;
                        Socket socket = server.accept();
                        log.debug("server: connection accepted #" + connectnum + ": " + socket);
                        // запуск треда
                        new CmdTcpServer(socket, connectnum);
                    }

                } catch (BindException e) { // слушающий сокет не забайндился
                    // BindException extends SocketException, so it must be caught first to report
                    // a busy port as an error rather than a normal close.
                    log.error("server: socket exception", e);
                } catch (SocketException e) { // слушающий сокет закрыт
                    log.info("server: socket exception. closed?");
                } catch (Exception e) {
                    log.error("server: server error", e);
                    System.exit(1);
                } finally {
                    try {
                        // Null when the driver failed to load or initialise before the socket was
                        // created.
                        if (server != null) {
                            log.info("server: socket close\u2026");
                            server.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // остановка сервера
            } else {
                if (args[0].trim().equals("stop")) {
                    log.info("server: stoping server, sending killserver command\u2026");
                    try {
                        // Connects to the configured port on the local host only; the kill line
                        // gets no reply, so none is read.
                        final Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), Integer.parseInt(serverPort));
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        out.write(KILLSERVER_COMMAND);
                        out.newLine();
                        out.flush();
                        socket.close();
                    } catch (Exception e) {
                        log.error("server: error stoping server", e);
                        System.exit(1);
                    }

                    // статус сервера, запущенного
                } else {
                    if (args[0].trim().equals("status")) {
                        try {
                            final Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), Integer.parseInt(serverPort));
                            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            out.write(STATUSSERVER_COMMAND);
                            out.newLine();
                            out.flush();
                            String reply;
                            // The server answers with one line; its "; " separators become line
                            // breaks for display.
                            if ((reply = in.readLine()) != null) { // ответ
                                System.out.println(reply.replaceAll("; ", "\n"));
                            }
                            socket.close();
                        } catch (Exception e) {
                            log.error("server: error get status server", e);
                            System.exit(1);
                        }
                    } else {
                        showHelp();
                        System.exit(1);
                    }
                }
            }
        } else {
            showHelp();
            System.exit(1);
        }
    }

    private static void showHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append(getVersion());
        sb.append("\nUsage: <cashserver>[.bat|.sh] [start|stop|status]");
        sb.append("\nParameters:");
        sb.append("\n\tstart - starting");
        sb.append("\n\tstop - stopping");
        sb.append("\n\tstatus - show status");
        sb.append("\nExample:\n\t./cashserver.sh start");
        System.out.println(sb.toString());
    }

    /**
     * Returns null at end of stream; each received line is logged at trace level with the thread
     * number.
     */
    private String readLine() throws IOException {
        String line = in.readLine();
        log.trace("thread#" + num + ": <- " + line);
        return line;
    }

    /**
     * Only buffers the line; a later flush sends it.
     */
    private void writeLine(String line) throws IOException {
        out.write(line);
        out.newLine();
        log.trace("thread#" + num + ": -> " + line);
    }

    private void flush() throws IOException {
        out.flush();
    }

    @Override
    public void run() {
        try {
            // соединение обслуживает команды COMMAND, любая другая строка завершает его
            while (true) {
                String echo;
                if ((echo = readLine()) != null) {
                    if (KILLSERVER_COMMAND.equals(echo)) { //получена команда  закрытия потока
                        log.debug("thread#" + num + ": try killserver command\u2026");
                        // Only a client on this host may stop the server; a remote one is logged
                        // and just disconnected.
                        if (socket.getInetAddress().isLoopbackAddress()) {
                            server.close();
                        } else {
                            log.warn("thread#" + num + ": killserver command refused from " + socket.getInetAddress());
                        }
                        // The connection ends in both cases and the client gets no reply.
                        break;
                    } // получена команда получения статуса
                    else if (STATUSSERVER_COMMAND.equals(echo)) {
                        log.debug("thread#" + num + ": try statusserver command\u2026");
                        writeLine(getStatus());
                        flush();
                        // Status is a one-shot request: after the reply the connection is closed.
                        break;
                    } else if ("COMMAND".equals(echo)) {
                        String code = readLine();
                        String command = readLine();
                        log.debug("thread#" + num + ": try '" + command + "' command\u2026");
                        List<String> parameters = new ArrayList<String>();
                        String param;
                        while (!(param = readLine()).equals("ENDCOMMAND")) {
                            parameters.add(param);
                        }
                        // ECHO and the code are flushed before the driver method runs, so the
                        // client is acknowledged even while a slow device call is still in
                        // progress.
                        writeLine("ECHO");
                        writeLine(code);
                        flush();
                        // Every parameter is a String, so for example two parameter lines look up
                        // command(String, String).
                        Class[] parametersClass = new Class[parameters.size()];
                        String[] parametersObject = new String[parameters.size()];
                        for (int i = 0; i < parameters.size(); i++) {
                            parametersClass[i] = parameters.get(i).getClass();
                            parametersObject[i] = parameters.get(i);
                        }
                        Class deviceClass = device.getClass();
                        Method deviceMethod;
                        Object[] parametersObjectArray = null;
                        try {
                            // First tries a method with exactly as many String parameters as lines
                            // were sent.
                            deviceMethod = deviceClass.getMethod(command, parametersClass);
                        } catch (NoSuchMethodException e) {
                            try {
                                // Falls back to a single String[] parameter; for example print
                                // with three lines can match print(String[]), and the whole array
                                // is then passed as one argument.
                                deviceMethod = deviceClass.getMethod(command, parametersObject.getClass());
                                parametersObjectArray = new Object[1];
                                parametersObjectArray[0] = parametersObject;
                            } catch (NoSuchMethodException e1) {
                                // Not caught in this method: the outer catch logs it and closes
                                // the connection, so after ECHO and the code the client gets no OK
                                // or ERROR block.
                                throw new NoSuchMethodException("not found method/command '" + command + "'");
                            }
                        }
                        // клиенту доступны только команды драйвера, но не его запуск/остановка (IDeviceDriver) и методы Object
                        if (deviceMethod.getDeclaringClass() == Object.class
                                || Arrays.stream(IDeviceDriver.class.getMethods()).anyMatch(m -> m.getName().equals(command))) {
                            // Blocked names fail with the same message as unknown ones, so a
                            // client cannot tell them apart.
                            throw new NoSuchMethodException("not found method/command '" + command + "'");
                        }
                        String messageLines = null;
                        Object ret;
                        try {
                            if (parametersObjectArray != null) {
                                ret = deviceMethod.invoke(device, parametersObjectArray);
                            } else {
                                ret = deviceMethod.invoke(device, parametersObject);
                            }
                            // OK is written only when invoke returns normally; exceptions thrown
                            // by the driver method arrive wrapped in InvocationTargetException.
                            writeLine("OK");
                            Type returnType = deviceMethod.getGenericReturnType();
                            // void methods add no message line, and a null result from a non-void
                            // method is sent as the text NULL; the text is written as is, so a
                            // multi-line result arrives as several lines before ENDECHO.
                            if (!returnType.equals(Void.TYPE)) {
                                if (ret == null) {
                                    messageLines = "NULL";
                                } else {
                                    messageLines = ret.toString();
                                }
                            }
                        } catch (InvocationTargetException e) {
                            Throwable targetException = e.getTargetException();
                            writeLine("ERROR");
                            // FrkException and its subclasses count as expected device errors, are
                            // logged at debug level and formatted with false; any other exception
                            // is logged as an error and formatted with true.
                            if (targetException instanceof FrkException) {
                                messageLines = FrkUtils.getExceptionMessage(targetException, false);
                                log.debug("thread#" + num + ": frk error", targetException);
                            } else {
                                messageLines = FrkUtils.getExceptionMessage(targetException, true);
                                log.error("thread#" + num + ": unexpected error", targetException);
                            }
                            log.warn("thread#" + num + ": send error driver: " + messageLines);
                        }
                        if (messageLines != null) {
                            writeLine(messageLines);
                        }
                        writeLine("ENDECHO");
                        flush();
                        log.debug("thread#" + num + ": command '" + command + "' processing sucessfull");
                    } else {
                        log.error("thread#" + num + ": ERROR PROTOCOL: unknown command header: " + echo);
                        break;
                    }
                } else {
                    break;
                }
            }
            log.debug("thread#" + num + ": end all commands");
        } catch (Exception e) {
            log.error("thread#" + num + ": error processing commands", e);
        } finally {
            try {
                log.debug("thread#" + num + ": close socket");
                this.socket.close();
            } catch (IOException e) {
                log.error("thread#" + num + ": error close socket", e);
            }
        }
    }

    /**
     * Builds one line with fields joined by "; "; the thread counter is this connection's number,
     * that is the count of accepts started when it arrived.
     */
    private String getStatus() {
        return getVersion()
                + "; on: "
                + server.getLocalSocketAddress()
                + "; device driver: "
                + device
                + "; device status: " + device.getStatus()
                + "; thread counter: " + num
                + "; " + FrkUtils.getUpTime(_startTime)
                + "; " + FrkUtils.getMemoryStatus();
    }

    /**
     * Runs the stop client path in-process, reloading the config and sending the kill line to the
     * local port rather than closing the socket directly.
     */
    public static void exit() {
        log.info("server: invoke exit() method...");
        String[] cmd = {"stop"};
        CmdTcpServer.main(cmd);
    }

    /**
     * Builds the version text from VersionInfo for "cashserver", used in logs, help and status.
     */
    public static String getVersion() {
        StringBuffer status = new StringBuffer();
        status.append("CmdTcpServer v ");
        VersionInfo vi = VersionInfo.getVersionInfo("cashserver");
        status.append(vi.getVersionString());
        return status.toString();
    }

}
