/*
 * Drives a cash register over a serial port with a framed protocol. Each command is a buffer that
 * starts with a command code and is sent as STX, length, data and LRC. The device answers with
 * ACK, then sends a reply frame, which is acknowledged in turn. Query, report and service commands
 * first call resetConnection, which sends ENQ and drains pending frames until the device answers
 * NAK; sale, saleback, closeCheck, buzzer, printText and cutPaper go straight to exchange.
 * exchange sends the frame and uses readFrame to parse the reply. Numbers travel little-endian
 * through longToBytes and bytesToLong, and text travels as fixed 40-byte windows-1251 fields.
 */
package ru.seltevo.frk.driver.zshtrih;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import ru.seltevo.frk.driver.shtrih.PrinterShtrihErrorException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.DeviceSerialPort;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

/**
 * Связь через последовательный порт с контрольно-кассовой машиной по протоколу Штрих.
 */
public class ShtrihFRKPrinter extends DeviceSerialPort {
    /**
     * Four little-endian bytes built once in the constructor; appended right after the command
     * code in every command built here except getName's 0xFC and pureCmd.
     */
    private BGByteBuffer password = null;
    // базовый таймаут; ожидание ответа на команду и пауза перед ENQ - вдвое больше
    private int timeout2 = 100;
    // параметры системы логирования
    private Logger logger;

    /**
     * The numeric password is converted here once; for example 30 becomes bytes 1E 00 00 00.
     */
    public ShtrihFRKPrinter(SerialParameters serialParameters, int timeout2_, long password_, Logger logger_) {
        super(serialParameters);
        timeout2 = timeout2_;
        password = longToBytes(password_, 4);
        logger = logger_;
    }

    /**
     * Returns exactly size bytes: the windows-1251 encoding cut to size, or zero-padded when
     * shorter; a null string gives size zero bytes.
     */
    private static BGByteBuffer stringToBytes(String str, int size) {
        byte[] ret = new byte[size];

        if (str != null) {
            byte[] bytes = null;

            try {
                bytes = str.getBytes("windows-1251");
            } catch (UnsupportedEncodingException ex) {
            }

            // Copies at most size bytes, so a 50-character comment in a 40-byte field keeps only
            // its first 40 bytes.
            System.arraycopy(bytes, 0, ret, 0, Math.min(size, bytes.length));
        }

        return new BGByteBuffer(ret, size);
    }

    /**
     * Encodes value little-endian into exactly size bytes. A negative value first has 256^size
     * added, e.g. -1 with size 2 becomes 65535, giving FF FF. For 300 with size 2 the loop pushes
     * 300%256=0x2C, then 1, giving 2C 01. Once value reaches zero the remaining bytes are zero,
     * and parts above 256^size are never written.
     */
    private static BGByteBuffer longToBytes(long value, int size) {
        if (value < 0) {
            long k = 1;
            for (int i = 0; i < size; i++) {
                k *= 256;
            }
            value += k;
        }
        BGByteBuffer ret = new BGByteBuffer();
        for (int i = 0; i < size; i++) {
            if (value > 0) {
                ret.pushEnd((byte) (value % 256));
                value /= 256;
            } else {
                ret.pushEnd((byte) 0);
            }
        }
        return ret;
    }

    /**
     * Reverse of longToBytes: reads size bytes from start, each byte from byte2int weighted by 256
     * to its position; bytes 2C 01 give 44 + 1*256 = 300.
     */
    private static long bytesToLong(byte[] bytes, int start, int size) {
        long k = 1;
        long ret = 0;
        for (int i = start; i < start + size; i++) {
            ret += BGByteBuffer.byte2int(bytes[i]) * k;
            k *= 256;
        }
        return ret;
    }

    /**
     * Sends one command and returns its payload. It throws PrinterConnectException when there is
     * no ACK within twice timeout2 or when the echoed code differs, and
     * PrinterShtrihErrorException when the device's error byte is nonzero. It returns null on NAK
     * or any other first byte, or when the reply frame is unreadable.
     */
    private BGByteBuffer exchange(BGByteBuffer bytes) throws PrinterShtrihErrorException, PrinterConnectException {
        int b;

        try {
            // STX + len + data + LRC
            BGByteBuffer message = new BGByteBuffer(bytes);

            // сформировать сообщение вокруг данных
            message.pushBegin((byte) (message.getBytes().length));
            // The length byte prefixed just before counts only the data. The LRC is computed at
            // this point, so it covers length and data but not the STX added next, matching the
            // check in readFrame.
            message.pushEnd(message.getLRC());
            message.pushBegin((byte) 0x02);

            log("SEND: " + message.toString());

            // пошлем команду
            _send(message);

            // получим ACK или NAK
            _setTimeout(timeout2 * 2);
            // -1 means no byte arrived within the timeout just set.
            b = _recv();
            if (b == -1) { // NO answer
                throw new PrinterConnectException("echo error: no answer to the command posted");
            } else if (b == 0x06) { // ok
                // получили ACK, поэтому ждем данные
            } else { // NAK или другой ответ
                // Nothing more is read after a NAK. sale and saleback turn this null into an
                // exception, while most other callers ignore it.
                return null;
            }

            // ждем поступления данных
            _setTimeout(60000);
            // Reads the reply frame with a 60000 ms timeout, far longer than the ACK wait.
            BGByteBuffer resp = readFrame();

            if (resp == null) { // нет ответа - выходим
                return null;
            } else { // получили сообщение, пошлем ACK
                _send((byte) 0x06);
            }

            // выполняем проверки
            if (resp.popBeginByte() != bytes.getBytes()[0]) {
                // The first reply byte must echo the command code sent; popping it also removes it
                // from resp.
                throw new PrinterConnectException("protocol error: not equals code from ask and reply");
            }
            // The second byte is the device's result code; zero means success, anything else is
            // thrown as an unsigned number.
            byte errCode = resp.popBeginByte();
            if (errCode != 0) {
                throw new PrinterShtrihErrorException(BGByteBuffer.byte2int(errCode));
            }
            // resp now holds only the payload after the command and result bytes.
            return resp;

        } catch (SerialPortException ex) {
            // Serial errors are rewrapped, so callers see only the two driver exception types.
            throw new PrinterConnectException(ex.toString());
        }
    }

    /*
     * читает кадр, начиная с STX, и возвращает данные без STX, длины и LRC
     */
    private BGByteBuffer readFrame() throws SerialPortException {
        int b;
        // ждем STX
        b = _recv();
        // Any byte other than STX is consumed and the frame is dropped with null.
        if (b == -1) { // do not get data until stopped
            return null;
        } else if (b != 0x02) { // STX - not yet received
            log("_readSTX: error: STX=0x" + new BGByteBuffer((byte)b));
            return null;
        }
        // проверяет длину и прочитает данные + lrc
        b = _recv();
        if (b == -1) { // no answer
            return null;
        }
        int len = b;
        // A short or missing body also yields null, so no partial frame reaches the caller.
        BGByteBuffer resp = _recv(len);
        if (resp == null || resp.getBytes().length != len) {
            log("_readSTX: error: body=" + resp + ", len=" + len);
            return null;
        }
        b = _recv();
        if (b == -1) { // no LRC
            return null;
        }
        int lrc2 = b;

        // соберем весь контент
        BGByteBuffer message = new BGByteBuffer();
        // Rebuilds length plus data in the same order exchange uses when sending, so the computed
        // LRC is comparable with the received one.
        message.pushEnd((byte) len);
        message.pushEnd(resp);

        // рассчитаем свой LRC
        byte lrc = message.getLRC();

        log("RECV: " + new BGByteBuffer(message).pushEnd((byte) lrc2).pushBegin((byte) 0x02));

        // выполним проверку
        if (lrc != (byte) lrc2) {
            log("_readSTX: error LRC");
            return null;
        }
        // Only the data is returned; in a reply its first byte is the command code that exchange
        // checks.
        message.popBeginByte(); // убрали длинну

        return message;
    }

    /**
     * Sends 0xFC without a password. The reply holds two type bytes, two protocol-version bytes, a
     * model byte and a language byte, then the name in windows-1251. The result looks like "NAME
     * (тип:ККМ/ФР, модель:M, протокол:P1.P2, язык:0(RU))", or null when exchange returned null.
     */
    public String getName() throws PrinterConnectException, PrinterShtrihErrorException {
        String ret = null;

        if (resetConnection()) {
            BGByteBuffer reply = exchange(new BGByteBuffer((byte) 0xFC));

            if (reply != null) {
                byte ver1 = reply.popBeginByte();
                byte ver2 = reply.popBeginByte();
                byte pver1 = reply.popBeginByte();
                byte pver2 = reply.popBeginByte();
                byte model = reply.popBeginByte();
                byte lang = reply.popBeginByte();

                String nameDef = null;
                try {
                    nameDef = new String(reply.getBytes(), "windows-1251");
                } catch (UnsupportedEncodingException ex) {
                }

                ret = nameDef + " (";
                // Type 0.0 is labelled as a register or fiscal printer; any other type is shown
                // with its raw numbers.
                if (ver1 == 0 && ver2 == 0) {
                    ret += "тип:ККМ/ФР";
                } else {
                    ret += "неподдерживаемое устро-во: тип " + ver1 + "." + ver2;
                }

                ret += ", модель:" + model;

                ret += ", протокол:" + pver1 + "." + pver2;

                ret += ", язык:" + lang;
                if (lang == 0) {
                    ret += "(RU)";
                }

                ret += ")";
            }
        }

        return ret;
    }

    /**
     * Command 0x10 with the password. Flags are single bits of reply bytes 1 and 2, mode and
     * submode are bytes 3 and 4, and the device error codes are bytes 8 and 9; returns null when
     * exchange returned null.
     */
    public PrinterStatus getStatusShort() throws PrinterConnectException, PrinterShtrihErrorException {
        PrinterStatus status = null;

        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer((byte) 0x10);
            message.pushEnd(password);
            BGByteBuffer reply = exchange(message);
            if (reply != null) {
                status = new PrinterStatus();
                status.operatorNum = (int) reply.getBytes()[0];
                status.rulonOpJournal = FrkUtils.testBit(reply.getBytes()[1], 0);
                status.rulonVoucherTape = FrkUtils.testBit(reply.getBytes()[1], 1);
                status.haveEKLZ = FrkUtils.testBit(reply.getBytes()[1], 5);
                status.paperOpJournal = FrkUtils.testBit(reply.getBytes()[1], 6);
                status.paperVoucherTape = FrkUtils.testBit(reply.getBytes()[1], 7);
                status.leverPrintheadControlTape = FrkUtils.testBit(reply.getBytes()[2], 0);
                status.leverPrintheadVoucherTape = FrkUtils.testBit(reply.getBytes()[2], 1);
                status.coverCorpsFR = FrkUtils.testBit(reply.getBytes()[2], 2);
                status.moneyBox = FrkUtils.testBit(reply.getBytes()[2], 3);
                status.filledEKLZ = FrkUtils.testBit(reply.getBytes()[2], 6);
                status.mode = (int) reply.getBytes()[3];
                status.submode = (int) reply.getBytes()[4];
                // The operation counter is split: byte 5 is the low part and byte 10 the high
                // part, so byte10=1 and byte5=0x2C give 300.
                status.operationCount = BGByteBuffer.byte2int(reply.getBytes()[10]) * 256 + BGByteBuffer.byte2int(reply.getBytes()[5]);
                // Raw voltage bytes are scaled by fixed divisors: a backup-battery byte of 153
                // gives 3.0 and a power-source byte of 216 gives 24.0.
                status.voltageBackupBattery = BGByteBuffer.byte2int(reply.getBytes()[6]) / (float) 51.0;
                status.voltagePowerSource = BGByteBuffer.byte2int(reply.getBytes()[7]) / (float) 9.0;
                status.errorFP = (int) reply.getBytes()[8];
                status.errorEKLZ = (int) reply.getBytes()[9];
            }
        }

        return status;
    }

    /**
     * Command 0x17: password, a flag byte of 3 when last is set and 2 otherwise, then the text as
     * a 40-byte field; a null reply is not checked.
     */
    void printText(String text, boolean last) throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer message = new BGByteBuffer((byte) 0x17);
        message.pushEnd(password);
        message.pushEnd(last ? (byte) 3 : (byte) 2);
        message.pushEnd(stringToBytes(text, 40));
        exchange(message);
    }

    /**
     * Command 0x25 with the password and a single argument byte of 1.
     */
    void cutPaper() throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer message = new BGByteBuffer((byte) (0x25));
        message.pushEnd(password);
        message.pushEnd((byte) 1);
        exchange(message);
    }

    /**
     * Ждет окончания печати, опрашивая состояние не более attemps раз с паузой delay.
     */
    public void _waitToNoPrint(int delay, int attemps) throws PrinterShtrihErrorException, PrinterConnectException {
        // Each poll calls getStatusShort, which runs a full resetConnection first. A null status
        // throws at once, and a submode other than 4 or 5 returns. When attemps is zero or
        // negative the method returns without polling.
        PrinterStatus status = null;
        if (attemps > 0) {
            for (int i = 0; i < attemps; i++) {
                status = getStatusShort();
                if (status == null) {
                    throw new PrinterConnectException("wait to noprint: no valid status reply");
                }
                // подрежимы 4 и 5 - идет печать
                if (!(status.submode == 0x04 || status.submode == 0x05)) {
                    return;
                }

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored before throwing, so code up the stack can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new PrinterConnectException(ex);
                }
            }
            // status cannot be null here, because the loop ran at least once and a null status
            // would already have thrown.
            throw new PrinterConnectException("too many wait to substatus with noprint (last mode " + status.modeNumString() + ", submode " + status.submode + ")");
        }
    }

    /**
     * Command 0x80 data is 60 bytes: code, 4-byte password, 5-byte price, 5-byte count, one byte
     * each for reg, tax, taxSistem, print and sectionNum, then a 40-byte comment. Int arguments
     * keep only their low 8 bits. No ENQ reset is done first, and a null reply becomes an
     * exception.
     */
    public void sale(long price, long count, int reg, String comment, int tax, int taxSistem, int print, int sectionNum) throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer message = new BGByteBuffer((byte) 0x80);
        message.pushEnd(password);
        message.pushEnd(longToBytes(price, 5));
        message.pushEnd(longToBytes(count, 5));
        message.pushEnd((byte) reg);
        message.pushEnd((byte) tax);
        message.pushEnd((byte) taxSistem);
        message.pushEnd((byte) print);
        message.pushEnd((byte) sectionNum);
        message.pushEnd(stringToBytes(comment, 40));
        if (exchange(message) == null)
            throw new PrinterConnectException("sale: no valid reply to the command posted");
    }

    /**
     * Same 60-byte layout and null-reply handling as sale, sent with command code 0x82.
     */
    public void saleback(long price, long count, int reg, String comment, int tax, int taxSistem, int print, int sectionNum) throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer message = new BGByteBuffer((byte) 0x82);
        message.pushEnd(password);
        message.pushEnd(longToBytes(price, 5));
        message.pushEnd(longToBytes(count, 5));
        message.pushEnd((byte) reg);
        message.pushEnd((byte) tax);
        message.pushEnd((byte) taxSistem);
        message.pushEnd((byte) print);
        message.pushEnd((byte) sectionNum);
        message.pushEnd(stringToBytes(comment, 40));
        if (exchange(message) == null)
            throw new PrinterConnectException("saleback: no valid reply to the command posted");
    }

    /**
     * Command 0x85 data is 71 bytes: code, password, four 5-byte amounts, a 2-byte discount, four
     * tax bytes and a 40-byte text. A negative discount is encoded through the negative branch of
     * longToBytes, e.g. -1 gives FF FF. The change is read from reply bytes 1 to 5, skipping byte
     * 0; it stays 0 when the reply is null.
     */
    public long closeCheck(long cash, long safePayment, long donePayment0, long donePayment1, int discont, String discontStr, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
        long change = 0;

        BGByteBuffer message = new BGByteBuffer((byte) 0x85);
        message.pushEnd(password);
        message.pushEnd(longToBytes(cash, 5));
        message.pushEnd(longToBytes(safePayment, 5));
        message.pushEnd(longToBytes(donePayment0, 5));
        message.pushEnd(longToBytes(donePayment1, 5));
        message.pushEnd(longToBytes(discont, 2));
        message.pushEnd((byte) tax1);
        message.pushEnd((byte) tax2);
        message.pushEnd((byte) tax3);
        message.pushEnd((byte) tax4);
        message.pushEnd(stringToBytes(discontStr, 40));

        BGByteBuffer reply = exchange(message);
        if (reply != null) {
            change = bytesToLong(reply.getBytes(), 1, 5);
        }

        return change;
    }

    /**
     * Command 0x13 with only the password; the reply is not examined.
     */
    public void buzzer() throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer message = new BGByteBuffer((byte) 0x13);
        message.pushEnd(password);
        exchange(message);
    }

    /**
     * Command 0x40 with the password after an ENQ reset; the reply payload is discarded.
     */
    public void xreport() throws PrinterConnectException, PrinterShtrihErrorException {
        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer((byte) 0x40);
            message.pushEnd(password);
            exchange(message);
        }
    }

    /**
     * Command 0x41 with the password after an ENQ reset; the reply payload is discarded.
     */
    public void zreport() throws PrinterConnectException, PrinterShtrihErrorException {
        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer((byte) 0x41);
            message.pushEnd(password);
            exchange(message);
        }
    }

    /**
     * Command 0x42 with the password after an ENQ reset; the reply payload is discarded.
     */
    public void divreport() throws PrinterConnectException, PrinterShtrihErrorException {
        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer((byte) 0x42);
            message.pushEnd(password);
            exchange(message);
        }
    }

    /**
     * Command 0x8C with the password after an ENQ reset.
     */
    public void repeatDoc() throws PrinterConnectException, PrinterShtrihErrorException {
        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer((byte) 0x8C);
            message.pushEnd(password);
            exchange(message);
        }
    }

    /**
     * Sends the buffer that BGByteBuffer's String constructor builds from hex_cmd, with no
     * password added. The caller's bytes must include the command code and any arguments. Returns
     * the payload after the echoed code and result byte.
     */
    public BGByteBuffer pureCmd(String hex_cmd) throws PrinterConnectException, PrinterShtrihErrorException {
        BGByteBuffer ret = null;

        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer(hex_cmd);
            ret = exchange(message);
        }

        return ret;
    }

    /**
     * Command 0xB0 with the password after an ENQ reset.
     */
    public void continuePrint() throws PrinterConnectException, PrinterShtrihErrorException {
        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer((byte) 0xB0);
            message.pushEnd(password);
            exchange(message);
        }
    }

    /**
     * Command 0x88 with the password after an ENQ reset.
     */
    public void cancelCheck() throws PrinterShtrihErrorException, PrinterConnectException {
        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer((byte) 0x88);
            message.pushEnd(password);
            exchange(message);
        }
    }

    /**
     * Command 0xE0 with the password after an ENQ reset.
     */
    public void openDay() throws PrinterShtrihErrorException, PrinterConnectException {
        if (resetConnection()) {
            BGByteBuffer message = new BGByteBuffer((byte) 0xE0);
            message.pushEnd(password);
            exchange(message);
        }
    }

    /**
     * Runs up to 10 rounds, each pausing 2*timeout2, sending ENQ and waiting up to 10 s for one
     * byte. NAK means the device is idle and returns true. ACK means a reply is pending: it is
     * read and answered with ACK if valid or NAK if not, then the next round starts. Other bytes
     * are drained with a 1 s timeout. No byte, or 10 rounds without NAK, throws, so false is never
     * returned.
     */
    private boolean resetConnection() throws PrinterConnectException {
        try {
            for (int i = 0; i < 10; i++) {
                // послали ENQ 
                try {
                    Thread.sleep(timeout2 * 2);
                } catch (InterruptedException ex) {
                }
                _send((byte) 0x05);
                log("_reset: send ENQ (" + i + ")");

                _setTimeout(10000);
                int b = _recv();
                if (b == -1) { // NO answer
                    throw new PrinterConnectException("reset: there was no reaction to ENQ. (Проверьте включен ли принтер)");
                } else if (b == 0x15) { // NAK ок
                    log("_reset: getted NAK (" + i + ")");
                    return true;
                } else if (b == 0x06) { // ACK
                    log("_reset: getted ACK (" + i + ")");
                    // прочитаем все до STX и проверим результат
                    BGByteBuffer tail = readFrame();
                    log("_reset: STX message= " + tail + " (" + i + ")");
                    if (tail != null) {
                        log("_reset: send ACK (" + i + ")");
                        _send((byte) 0x06);
                    } else {
                        log("_reset: send NAK (" + i + ")");
                        _send((byte) 0x15);
                    }
                } else { // или мыло или старый глич принтера
                    log("_reset: unknown response (not NAK or ACK) (" + i + ")");
                    _setTimeout(1000);
                    log("_reset: read garbage midden: " + BGByteBuffer.toString((byte) b) + "... (" + i + ")");
                    // читаем все мыло
                    log(_recv_all().toString());
                }
            }
        } catch (SerialPortException e) {
            throw new PrinterConnectException(e.toString());
        }

        throw new PrinterConnectException("reset: ENQ incorrect response to the 10 attempts.");
    }

    /**
     * Opens the port and runs the ENQ handshake. Any exception closes the port and is rethrown as
     * PrinterConnectException, while success returns true.
     */
    public boolean open() throws PrinterConnectException {

        try {

            super._open();

            // "переинициализируем" связь с ККМ, чтобы она смогла принимать команды
            if (!resetConnection()) {
                close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            close();
            throw e instanceof PrinterConnectException ? (PrinterConnectException) e : new PrinterConnectException(e.toString());
        }

        return true;
    }

    /**
     * Close errors are printed, not thrown, so close can be called from error paths without
     * masking the first exception.
     */
    public void close() {
        try {
            super._close();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a text describing a single probe and never throws. It sends one ENQ with a 100 ms
     * timeout and describes the answer. If any byte came back, getName is tried and its name or
     * stack trace is appended, e.g. "OK reaction; name: ...". The port is closed in finally
     * whatever happens.
     */
    public String _touch() {
        String ret = null;
        boolean readed = false;
        try {
            _open();
            _send((byte) 0x05); // sent ENQ

            // читаем ответ
            _setTimeout(100);
            int b = _recv();
            if (b == -1) { // NO answer
                ret = "no reaction";
            } else if (b == 0x15) { // NAK
                ret = "OK reaction";
                readed = true;
            } else if (b == 0x06) { // ACK
                // прочитаем все до STX и проверим результат
                BGByteBuffer tail = readFrame();
                if (tail != null) {
                    // прошло успешно, пошлем ACK
                    _send((byte) 0x06);
                    ret = "ACK reaction, readed STX: " + tail.toString();
                } else {
                    _send((byte) 0x15);
                    ret = "ACK reaction, but error read STX";
                }
                readed = true;
            } else { // или мыло или старый глич принтера
                BGByteBuffer mail = new BGByteBuffer((byte) b);
                _setTimeout(100);
                mail.pushEnd(_recv_all());
                ret = "garbage midden: '" + mail.toString() + "'";
                readed = true;
            }

            // читаем имя ККМ
            if (readed) {
                try {
                    String name = getName();
                    ret += "; name: " + name;
                } catch (Throwable e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    ret += "; error get name: " + sw.toString();
                }
            }

        } catch (Throwable ex) {
            ret = "device touch error: " + ex.toString();
        } finally {
            try {
                _close();
            } catch (Throwable e) {
                if (logger != null) logger.error("error close port", e);
            }
        }
        return ret;
    }

    /**
     * Emits only at trace level with a fixed prefix; does nothing when no logger was given.
     */
    private void log(String str) {
        if (logger != null) {
            logger.trace("shtrih-driver: " + str);
        }
    }
}
