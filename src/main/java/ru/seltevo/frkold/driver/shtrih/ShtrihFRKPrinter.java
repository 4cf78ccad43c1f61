/*
 * Drives a fiscal printer over a serial port using a framed byte protocol. _sendCommand wraps each
 * command as STX, length, body and LRC, waits for an ACK, reads the reply frame through _readSTX,
 * acknowledges it and checks the echoed command code and error byte. Most public operations first
 * call _reset, which sends ENQ until the device answers NAK, so the line is idle before a new
 * command goes out. Numbers go on the wire little-endian through encodeNumber and text as
 * fixed-width windows-1251 through encodeString. The 4-byte password built in the constructor
 * follows the command code in most commands, and each exchange sets the port read timeout itself
 * before reading.
 */
package ru.seltevo.frkold.driver.shtrih;

import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.server.PrinterConnectException;
import ru.seltevo.frkold.utils.BGByteBuffer;
import ru.seltevo.frkold.utils.DeviceSerialPort;
import ru.seltevo.frkold.utils.FrkUtils;
import ru.seltevo.frkold.utils.SerialParameters;

/**
 * Builds protocol frames on top of the inherited serial port primitives _send, _recv, _recv_all
 * and _setTimeout, and turns transport and comm failures into PrinterConnectException.
 */
public class ShtrihFRKPrinter extends DeviceSerialPort {
    /**
     * Control bytes of the link layer: ENQ polls the device, STX starts a frame, and ACK or NAK
     * confirm or reject a frame.
     */
    private static final byte SS_ENQ = 0x05;
    private static final byte SS_STX = 0x02;
    private static final byte SS_ACK = 0x06;
    private static final byte SS_NAK = 0x15;

    /**
     * Password as 4 little-endian bytes, appended right after the command code by every command
     * that needs it.
     */
    private BGByteBuffer bPassword = null;
    /**
     * Used in milliseconds: doubled, it is both the ACK wait in _sendCommand and the pause before
     * each ENQ in _reset.
     */
    private int oneByteTimeout = 100;
    private Logger logTrace;

    /**
     * The password is encoded once here, so a negative pass becomes its 4-byte two's complement
     * form through encodeNumber.
     */
    public ShtrihFRKPrinter(SerialParameters portParam, int oneByteTimeout, long pass, Logger logTrace) {
        super(portParam);
        this.oneByteTimeout = oneByteTimeout;
        this.bPassword = encodeNumber(pass, 4);
        this.logTrace = logTrace;
    }
    
    /**
     * Returns a buffer of exactly the given width: the windows-1251 bytes of the string, cut off
     * if longer and padded with zero bytes if shorter, or all zeros for a null string.
     */
    private static BGByteBuffer encodeString(String string, int bytes) {
        byte[] msgbytesLEN = new byte[bytes];
        if (string != null) {
            byte[] msgbytes = null;
            try {
                msgbytes = string.getBytes("windows-1251");
            } catch (UnsupportedEncodingException e) {
            }
            // Copying at most the width keeps the field fixed-size, so a 50-byte text in a 40-byte
            // field loses its last 10 bytes.
            System.arraycopy(msgbytes, 0, msgbytesLEN, 0, Math.min(bytes, msgbytes.length));
        }
        return new BGByteBuffer(msgbytesLEN, bytes);
    }
    
    /**
     * Writes the number least significant byte first into exactly the given count of bytes; for
     * 300 in 2 bytes, 300 % 256 = 44 and 300 / 256 = 1 give the bytes 44, 1.
     */
    private static BGByteBuffer encodeNumber(long number, int bytes) {
        // A negative value is shifted by 256 to the power of the width, so -1 in 4 bytes becomes
        // 4294967295 and is sent as FF FF FF FF.
        if (number < 0) {
            long summan = 1;
            for (int i = 0; i < bytes; i++) {
                summan = summan * 256;
            }
            number += summan;
        }
        BGByteBuffer ret = new BGByteBuffer();
        for (int n = 0; n < bytes; n++) {
            // Once the value reaches zero, the remaining high bytes are filled with zeros so the
            // field keeps its width.
            if (number > 0) {
                byte numberByte = (byte)(number % 256);
                ret.pushEnd(numberByte);
                number = number / 256;
            } else {
                ret.pushEnd((byte) 0);
            }
        }
        return ret;
    }
    
    /**
     * Reads bytes little-endian as unsigned values, so the bytes 0x34, 0x12 give 0x12 * 256 + 0x34
     * = 4660.
     */
    private static long decodeNumber(byte buffer[], int offset, int bytes) {
        long num = 0;
        long mul = 1;
        for (int i = offset; i < offset + bytes; i++ ) {
            num += BGByteBuffer.byte2int(buffer[i]) * mul;
            mul *= 256;
        }
        return num;
    }

    /**
     * Sends one command and returns the reply data after the command code and error byte. It
     * returns null when the device does not ACK the frame or the reply frame is unreadable, and it
     * throws on silence, a mismatched reply code or a nonzero error code.
     */
    private BGByteBuffer _sendCommand(BGByteBuffer buffer) throws PrinterShtrihErrorException, PrinterConnectException {
        try {
            BGByteBuffer packcmd = new BGByteBuffer(buffer);
            // The length byte counts only the command body, taken before any framing bytes are
            // added.
            byte length = (byte) packcmd.getBytes().length;
            packcmd.pushBegin(length);
            // The LRC is appended while the buffer holds length and body only, so it covers those
            // two parts and not the STX pushed in front afterwards.
            packcmd.pushEnd(packcmd.getLRC());
            packcmd.pushBegin(SS_STX);
            trace("SEND: " + packcmd.toString());
            _send(packcmd);
            // The device must ACK within two one-byte timeouts; a missing answer is treated as a
            // lost connection, while any other byte yields null.
            _setTimeout(oneByteTimeout * 2);
            // wait for command acknowledgement
            int b = -1;
            b = _recv();
            if (b == -1)
                throw new PrinterConnectException("echo error: no answer to the command posted");
            if (b != SS_ACK)
                return null;
            // The reply may only come after the device has executed the command, which is why the
            // wait grows to 60 seconds here.
            _setTimeout(60000);
            BGByteBuffer stx = _readSTX();
            if (stx == null)
                    return null;
            // The reply frame is acknowledged before its content is checked, so the device
            // considers it delivered even if an exception follows.
            _send(SS_ACK);
            // The command code matches the command code to which the reply is recorded
            byte cod = stx.popBeginByte();
            if (cod != buffer.getBytes()[0])
                throw new PrinterConnectException("protocol error: not equals code from ask and reply");
            // get error code
            byte berr = stx.popBeginByte();
            // A nonzero error byte is passed on as its unsigned value inside
            // PrinterShtrihErrorException.
            if (berr != 0)
                throw new PrinterShtrihErrorException(BGByteBuffer.byte2int(berr));
            return stx;
        } catch (UnsupportedCommOperationException e) {
            throw new PrinterConnectException(e.toString());
        } catch (IOException e) {
            throw new PrinterConnectException(e.toString());
        }
    }

    /**
     * Reads one frame of STX, length, body and LRC, and returns the body alone; any timeout, wrong
     * start byte, short body or LRC mismatch gives null rather than an exception.
     */
    private BGByteBuffer _readSTX() throws IOException {
        int b = -1;
        b = _recv();
        if (b == -1)
            return null;
        if (b != SS_STX) {
            trace("_readSTX: error: STX=0x" + new BGByteBuffer((byte) b)); 
            return null;
        }
        // get length package
        int len = -1;
        len = _recv();
        if (len == -1)
            return null;
        // get body
        BGByteBuffer body = _recv(len);
        // _recv(len) may return fewer bytes than asked when the timeout runs out, and such a
        // partial body is rejected.
        if ((body == null) || (body.getBytes().length != len)) {
            trace("_readSTX: error: body=" + body + ", len=" + len);
            return null;
        }
        // get LRC
        int lrc = -1;
        lrc = _recv();
        if (lrc == -1)
            return null;

        // The checksum is recomputed over the length byte and body, the same span the sender
        // covers in _sendCommand, and compared with the received byte.
        BGByteBuffer stxpack = new BGByteBuffer();
        stxpack.pushEnd((byte)len);
        stxpack.pushEnd(body);
        byte ks = stxpack.getLRC();
        trace("RECV: " + new BGByteBuffer(stxpack).pushEnd((byte)lrc).pushBegin(SS_STX));
        if (ks == (byte) lrc) {
            // Only after the LRC check is the length byte removed, leaving just the command code,
            // error byte and data.
            stxpack.popBeginByte(); // drop length byte
            return stxpack;
        }
        else {
            trace("_readSTX: error LRC");
            return null;
        }
    }

    /* Reset device and ask its name. */
    public String getName() throws PrinterConnectException, PrinterShtrihErrorException {
        // Stays null when the reply is null; _reset either returns true or throws, so the outer
        // check only passes here.
        String name = null;
        if (_reset()) {
            BGByteBuffer reply = _sendCommand(new BGByteBuffer((byte) 0xFC));
            if (reply != null) {
                // The first six reply bytes are fixed fields and everything left is taken as the
                // device name in windows-1251.
                byte type = reply.popBeginByte();
                byte subtype = reply.popBeginByte();
                byte pver = reply.popBeginByte();
                byte subpver = reply.popBeginByte();
                byte model = reply.popBeginByte();
                byte lang = reply.popBeginByte();
                String devicename = null;
                try {
                    devicename = new String(reply.getBytes(), "windows-1251");
                } catch (UnsupportedEncodingException e) {
                }
                name = devicename + " (";
                // Only type 0 with subtype 0 is labelled as a supported device; any other pair is
                // reported with its numbers.
                if ((type == 0) && (subtype == 0)) { // device type
                    name = name + "тип:ККМ/ФР";
                } else {
                    name = name + "неподдерживаемое устр-во: тип " + type + "." + subtype;
                }
                name = name + ", модель:" + model;
                name = name + ", протокол:" + pver + "." + subpver;
                // Language 0 also gets the "(RU)" suffix, other values are shown as the raw number
                // only.
                name = name + ", язык:" + lang + ((lang == 0) ? "(RU)" : "");
                name = name + ")";
            }
        }
        return name;
    }

    /**
     * Resets the line, sends the short status command and maps the reply bytes, which start right
     * after the error code, onto PrinterStatus fields; returns null if the command got no valid
     * reply.
     */
    public PrinterStatus getStatusShort() throws PrinterConnectException, PrinterShtrihErrorException {
        PrinterStatus ps = null;
        if (_reset()) {
            BGByteBuffer cmd = new BGByteBuffer((byte) 0x10);
            cmd.pushEnd(bPassword);
            BGByteBuffer reply = _sendCommand(cmd);
            if (reply != null) {
                ps = new PrinterStatus();
                // Bit flags come from bytes 1 and 2 via FrkUtils.testBit with the bit index given,
                // and bytes 3 and 4 hold mode and submode.
                ps.operatorNum = (int) reply.getBytes()[0];
                ps.rulonOpJournal = FrkUtils.testBit(reply.getBytes()[1], 0);
                ps.rulonVoucherTape = FrkUtils.testBit(reply.getBytes()[1], 1);
                ps.haveEKLZ = FrkUtils.testBit(reply.getBytes()[1], 5);
                ps.paperOpJournal = FrkUtils.testBit(reply.getBytes()[1], 6);
                ps.paperVoucherTape = FrkUtils.testBit(reply.getBytes()[1], 7);
                ps.leverPrintheadControlTape = FrkUtils.testBit(reply.getBytes()[2], 0);
                ps.leverPrintheadVoucherTape = FrkUtils.testBit(reply.getBytes()[2], 1);
                ps.coverCorpsFR = FrkUtils.testBit(reply.getBytes()[2], 2);
                ps.moneyBox = FrkUtils.testBit(reply.getBytes()[2], 3);
                ps.filledEKLZ = FrkUtils.testBit(reply.getBytes()[2], 6); // EKLZ filled
                ps.mode = (int) reply.getBytes()[3];
                ps.submode = (int) reply.getBytes()[4];
                // The operation count is split across the reply, byte 10 being the high byte and
                // byte 5 the low one, so 1 and 44 give 256 + 44 = 300.
                ps.operationCount = BGByteBuffer.byte2int(reply.getBytes()[10]) * 256 + BGByteBuffer.byte2int(reply.getBytes()[5]);
                // Both voltages are scaled unsigned bytes: 255 / 51 = 5.0 for byte 6 and 108 / 9 =
                // 12.0 for byte 7.
                ps.voltageBackupBattery = ((float) BGByteBuffer.byte2int(reply.getBytes()[6])) / 51;
                ps.voltagePowerSource = ((float) BGByteBuffer.byte2int(reply.getBytes()[7])) / 9;
                ps.errorFP = (int) reply.getBytes()[8];
                ps.errorEKLZ = (int) reply.getBytes()[9];
            }
        }
        return ps;
    }

    /**
     * Sends the text as a fixed 40-byte field with a flag byte of 3 when control is set and 2
     * otherwise; the reply is ignored and no reset precedes it.
     */
    void printLine(String string, boolean control) throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer cmd = new BGByteBuffer((byte) 0x17); // print line command
        cmd.pushEnd(bPassword);
        cmd.pushEnd(control ? (byte) 3 : (byte) 2);
        cmd.pushEnd(encodeString(string, 40));
        _sendCommand(cmd);
    }

    /**
     * Sends the cut command with a single argument byte of 1; like printLine it neither resets
     * first nor checks the reply.
     */
    void cut() throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer cmd = new BGByteBuffer((byte) 0x25); // cut command
        cmd.pushEnd(bPassword);
        cmd.pushEnd((byte) 1);
        _sendCommand(cmd);
    }

    private void runline(int lines, boolean check, boolean control) throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer cmd = new BGByteBuffer((byte) 0x29); // feed command
        cmd.pushEnd(bPassword);
        // The flag byte adds 2 for check and 1 for control, so both set give 3; the line count is
        // truncated to one byte.
        cmd.pushEnd((byte) ((check ? 2 : 0) | (control ? 1 : 0)));
        cmd.pushEnd((byte) lines);
        _sendCommand(cmd);
    }

    /**
     * Polls the short status until the submode is neither 4 nor 5. With numtry <= 0 it returns at
     * once without polling. An interrupt during the pause throws.
     */
    public void _waitToNoPrint(int timeout, int numtry) throws PrinterShtrihErrorException, PrinterConnectException {
        if (numtry > 0) {
            PrinterStatus ps = null;
            // Each attempt calls getStatusShort, which performs its own ENQ reset before asking,
            // so one attempt costs a full exchange plus the pause.
            for (int i = 0; i < numtry; i++) {
                ps = getStatusShort();
                if (ps == null)
                    throw new PrinterConnectException("no valid reply to the short status command");
                if ((ps.submode != 4) && (ps.submode != 5))
                    return;
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PrinterConnectException(e.toString());
                }
            }
            // Reached only after every attempt saw submode 4 or 5, and the message reports the
            // mode and submode from the last poll.
            throw new PrinterConnectException("too many wait to substatus with noprint (last mode "+ps.modeNumString() +", submode "+ps.submode+")");
        }
    }

    /**
     * Quantity and price go as 5-byte little-endian fields, followed by the department byte, four
     * tax bytes and a 40-byte text; unlike printLine, a null reply is turned into an exception.
     */
    public void sale(long number, long price, int roomDivision, String text, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer cmd = new BGByteBuffer((byte) 0x80); // sale operation command
        cmd.pushEnd(bPassword);
        cmd.pushEnd(encodeNumber(number, 5));
        cmd.pushEnd(encodeNumber(price, 5));
        cmd.pushEnd((byte) roomDivision);
        cmd.pushEnd((byte) tax1);
        cmd.pushEnd((byte) tax2);
        cmd.pushEnd((byte) tax3);
        cmd.pushEnd((byte) tax4);
        cmd.pushEnd(encodeString(text, 40));
        if (_sendCommand(cmd) == null)
            throw new PrinterConnectException("sale: no valid reply to the command posted");
    }

    /**
     * Same layout as sale under its own command code, and it also throws when the reply is null.
     */
    public void saleback(long number, long price, int roomDivision, String text, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer cmd = new BGByteBuffer((byte) 0x82); // saleback operation command
        cmd.pushEnd(bPassword);
        cmd.pushEnd(encodeNumber(number, 5));
        cmd.pushEnd(encodeNumber(price, 5));
        cmd.pushEnd((byte) roomDivision);
        cmd.pushEnd((byte) tax1);
        cmd.pushEnd((byte) tax2);
        cmd.pushEnd((byte) tax3);
        cmd.pushEnd((byte) tax4);
        cmd.pushEnd(encodeString(text, 40));
        if (_sendCommand(cmd) == null)
            throw new PrinterConnectException("saleback: no valid reply to the command posted");
    }

    /**
     * Sends four 5-byte sums, a 2-byte discount, four tax bytes and a 40-byte text.
     */
    public long closeCheck(long summa, long summa2, long summa3, long summa4,
              int discount, String text, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
        long submit = 0;
        BGByteBuffer cmd = new BGByteBuffer((byte) 0x85); // close check command
        cmd.pushEnd(bPassword);
        cmd.pushEnd(encodeNumber(summa, 5));
        cmd.pushEnd(encodeNumber(summa2, 5));
        cmd.pushEnd(encodeNumber(summa3, 5));
        cmd.pushEnd(encodeNumber(summa4, 5));
        cmd.pushEnd(encodeNumber(discount, 2));
        cmd.pushEnd((byte) tax1);
        cmd.pushEnd((byte) tax2);
        cmd.pushEnd((byte) tax3);
        cmd.pushEnd((byte) tax4);
        cmd.pushEnd(encodeString(text, 40));
        BGByteBuffer reply = _sendCommand(cmd);
        if (reply != null) 
            submit = decodeNumber(reply.getBytes(), 1, 5);
        return submit;
    }

    /**
     * Sends only the command code and password, without a prior reset and without checking the
     * reply.
     */
    public void buzzer() throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer cmd = new BGByteBuffer((byte) 0x13); // buzzer command
        cmd.pushEnd(bPassword);
        _sendCommand(cmd);
    }

    /* Xreport */
    public void xreport() throws PrinterConnectException, PrinterShtrihErrorException {
        // The report commands, repeatDoc, continuePrint and cancelCheck share one pattern: an ENQ
        // reset, then the command code with the password, with the reply data discarded and device
        // errors raised by _sendCommand.
        if (_reset()) {
            BGByteBuffer cmd = new BGByteBuffer((byte) 0x40); // xreport command
            cmd.pushEnd(bPassword);
            _sendCommand(cmd);
        }
    }

    /* Zreport */
    public void zreport() throws PrinterConnectException, PrinterShtrihErrorException {
        if (_reset()) {
            BGByteBuffer cmd = new BGByteBuffer((byte) 0x41); // zreport command
            cmd.pushEnd(bPassword);
            _sendCommand(cmd);
        }
    }

    /* Issuing division reports without zeroing */
    public void divreport() throws PrinterConnectException, PrinterShtrihErrorException {
        if (_reset()) {
            BGByteBuffer cmd = new BGByteBuffer((byte) 0x42); // division report command
            cmd.pushEnd(bPassword);
            _sendCommand(cmd);
        }
    }

    /* Repeat last issued document */
    public void repeatDoc() throws PrinterConnectException, PrinterShtrihErrorException {
        if (_reset()) {
            BGByteBuffer cmd = new BGByteBuffer((byte) 0x8c); // repeat document command
            cmd.pushEnd(bPassword);
            _sendCommand(cmd);
        }
    }

    /**
     * Sends the raw bytes parsed from the hex dump by BGByteBuffer with no password added, so the
     * caller must include one if the command needs it.
     */
    public BGByteBuffer pureCmd(String hexDump) throws PrinterConnectException, PrinterShtrihErrorException {
        if (_reset()) {
            return _sendCommand(new BGByteBuffer(hexDump));
        }
        return null;
    }

    /* Continue print */
    public void continuePrint() throws PrinterConnectException, PrinterShtrihErrorException {
        if (_reset()) {
            BGByteBuffer cmd = new BGByteBuffer((byte) 0xB0); // continuePrint command
            cmd.pushEnd(bPassword);
            _sendCommand(cmd);
        }
    }

    /* Cancel check */
    public void cancelCheck() throws PrinterShtrihErrorException, PrinterConnectException {
        if (_reset()) {
            BGByteBuffer cmd = new BGByteBuffer((byte) 0x88); // cancel command
            cmd.pushEnd(bPassword);
            _sendCommand(cmd);
        }
    }

    /**
     * Makes up to 10 ENQ attempts and returns true on the first NAK, which shows the device idle;
     * it never returns false, since every other path either retries or throws.
     */
    private boolean _reset() throws PrinterConnectException {
        try {
            for (int i = 0; i < 10; i++) {
                try {
                    // An interrupt during this pause is swallowed and the attempt goes on.
                    Thread.sleep(oneByteTimeout * 2);
                } catch (InterruptedException e) {
                }
                // send ENQ == 0x5
                _send(SS_ENQ);
                trace("_reset: send ENQ (" + i + ")");
                _setTimeout(10000);
                // get answer
                int b = -1;
                b = _recv();
                if (b == -1)
                    throw new PrinterConnectException("reset: there was no reaction to ENQ. (Проверьте включен ли принтер)");
                if (b == SS_NAK) {
                    trace("_reset: getted NAK (" + i + ")");
                    return true;
                } else if (b == SS_ACK) {
                    trace("_reset: getted ACK (" + i + ")");
                    BGByteBuffer stx = _readSTX();
                    trace("_reset: STX message= " + stx + " (" + i + ")");
                    if (stx != null) {
                        trace("_reset: send ACK (" + i + ")");
                        _send(SS_ACK);
                    } else {
                        trace("_reset: send NAK (" + i + ")");
                        _send(SS_NAK);
                    }
                } else {
                    trace("_reset: unknown response (not NAK or ACK) (" + i + ")");
                    // the device sent garbage; read and discard it
                    _setTimeout(1000);
                    trace("_reset: read garbage midden: " + BGByteBuffer.toString((byte) b) + "... (" + i + ")");
                    BGByteBuffer buf = _recv_all();
                    trace(buf.toString());
                }
            }
            // Ten attempts without a NAK, for example ten pending replies in a row, end the reset
            // with an exception.
            throw new PrinterConnectException("reset: ENQ incorrect response to the 10 attempts.");
        } catch (UnsupportedCommOperationException e) {
            throw new PrinterConnectException(e.toString());
        } catch (IOException e) {
            throw new PrinterConnectException(e.toString());
        }
    }

    /* Open printer device */
    public boolean open() throws PrinterConnectException {
        // Opens the port and resets the device; on any failure the port is closed and the error is
        // rethrown as PrinterConnectException, keeping one that already has that type.
        try {
            super._open();
            if (!_reset()) {
                close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            if (e instanceof PrinterConnectException) {
                throw (PrinterConnectException) e;
            } else {
                throw new PrinterConnectException(e.toString());
            }
        }
        return true;
    }

    /**
     * Close failures are printed and not thrown, so close can be called from error paths without
     * masking the original exception.
     */
    public void close() {
        try {
            super._close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes the device and returns a text report instead of throwing; it opens and always closes
     * the port itself, so it is used without open.
     */
    public String _touch() {
        String message = null;
        boolean isPrinterValid = false;
        try {
            _open();
            _send(SS_ENQ);
            // Only a 100 ms wait is allowed for the answer to ENQ, much shorter than the 10
            // seconds in _reset.
            _setTimeout(100);
            int b = _recv();
            if (b == -1) {
                message = "no reaction";
            } else if (b == SS_NAK) {
                message = "OK reaction";
                isPrinterValid = true;
            } else if (b == SS_ACK) {
                BGByteBuffer stx = _readSTX();
                if (stx != null) {
                    _send(SS_ACK);
                    message = "ACK reaction, readed STX: " + stx.toString();
                } else {
                    _send(SS_NAK);
                    message = "ACK reaction, but error read STX";
                }
                isPrinterValid = true;
            } else {
                // The unexpected first byte is kept and joined with the rest drained from the
                // line, so the report shows the whole stray sequence.
                BGByteBuffer bufrecv = new BGByteBuffer((byte) b);
                _setTimeout(100);
                BGByteBuffer buf = _recv_all();
                bufrecv.pushEnd(buf);
                message = "garbage midden: '" + bufrecv.toString() + "'";
                isPrinterValid = true;
            }
            if (isPrinterValid) {
                try {
                    // Any answer at all counts as a live device, and getName then runs a full
                    // reset and identification; its failure adds a stack trace to the message
                    // instead of replacing it.
                    message += "; name: " + getName();
                } catch (Throwable e) {
                    final StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    message += "; error get name: " + sw.toString();
                }
            }
        } catch (Throwable e) {
            message = "device touch error: " + e.toString();
        } finally {
            // The port is closed on every path, and a close failure is only logged.
            try {
                _close();
            } catch (Throwable e) {
                logTrace.error("error close port", e);
            }
        }
        return message;
    }

    /**
     * A null logger disables tracing; each message gets the "shrih-driver: " style prefix shown
     * and is logged at trace level.
     */
    private void trace(String message) {
        if (logTrace != null) {
            logTrace.trace("shtrih-driver: " + message);
        }
    }
}
