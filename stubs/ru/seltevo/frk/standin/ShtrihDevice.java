/*
 * Stand-in for a Shtrih fiscal printer (a device that cannot be had here), for the shtrih, shtrih2 and
 * zshtrih drivers. It sits on the peer end of a pseudo-terminal pair made by socat, decodes each frame
 * (STX, LEN, DATA, LRC), checks the LRC and answers what the drivers send: name, short status, lines,
 * cut, buzzer, reports, sales and refunds (summed into the check total), closing the check (the change
 * is the paid sum less the total), cancel, TLV tags. It can answer a fixed device error code instead.
 *
 *   socat pty,raw,echo=0,link=/tmp/ttyA pty,raw,echo=0,link=/tmp/ttyB &
 *   java -cp ... ru.seltevo.frk.standin.ShtrihDevice /tmp/ttyB [password [errorCode]]
 */
package ru.seltevo.frk.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class ShtrihDevice implements Runnable, AutoCloseable {

    private static final int STX = 0x02, ENQ = 0x05, ACK = 0x06, NAK = 0x15;
    /** operator number in replies */
    private static final int OPERATOR = 30;
    /** device error codes: wrong password, payments less than the check total */
    public static final int WRONG_PASSWORD = 0x4F, UNDERPAID = 0x45;

    private final SerialPort port;
    private final long password;
    private final int errorCode;
    private final Thread thread = new Thread(this, "shtrih-standin");
    private volatile boolean running = true;
    /** check total in kopecks */
    private long total;
    /** device mode: 4 shift closed, 2 shift open, 0x08 sale check open, 0x28 refund check open */
    private int mode = 4;

    /**
     * @param password operator password the device accepts
     * @param errorCode 0, or the error code every command is answered with
     */
    public ShtrihDevice(String path, long password, int errorCode) throws SerialPortException {
        this.password = password;
        this.errorCode = errorCode;
        port = new SerialPort(path);
        port.openPort();
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        new ShtrihDevice(args[0], args.length > 1 ? Long.parseLong(args[1]) : OPERATOR,
                args.length > 2 ? Integer.parseInt(args[2]) : 0).thread.join();
    }

    @Override
    public void run() {
        while (running) {
            try {
                int b = read(500);
                if (b == ENQ) {
                    port.writeByte((byte) NAK); // idle: no answer pending
                } else if (b == STX) {
                    frame();
                }
            } catch (SerialPortException e) {
                if (running) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    private int read(int timeout) throws SerialPortException {
        try {
            return port.readBytes(1, timeout)[0] & 0xFF;
        } catch (SerialPortTimeoutException e) {
            return -1;
        }
    }

    private void frame() throws SerialPortException {
        int len = read(1000);
        if (len <= 0) {
            return;
        }
        byte[] data;
        try {
            data = port.readBytes(len, 1000);
        } catch (SerialPortTimeoutException e) {
            return;
        }
        int lrc = len;
        for (byte x : data) {
            lrc ^= x & 0xFF;
        }
        if (lrc != read(1000)) {
            port.writeByte((byte) NAK);
            return;
        }
        byte[] reply = answer(data);
        // ACK and the reply frame in one write: shtrih2 reads the body within its short timeout
        byte[] out = new byte[reply.length + 4];
        out[0] = ACK;
        out[1] = STX;
        out[2] = (byte) reply.length;
        lrc = reply.length;
        for (int i = 0; i < reply.length; i++) {
            out[3 + i] = reply[i];
            lrc ^= reply[i] & 0xFF;
        }
        out[out.length - 1] = (byte) lrc;
        port.writeBytes(out);
        if (read(1000) == ENQ) { // the host ACKs the reply; an ENQ instead starts the next exchange
            port.writeByte((byte) NAK);
        }
    }

    /** reply DATA for request DATA: command (or FF, command), error, data */
    byte[] answer(byte[] d) {
        boolean twoByte = (d[0] & 0xFF) == 0xFF;
        int cmd = d[twoByte ? 1 : 0] & 0xFF;
        int p = twoByte ? 2 : 1; // the password, then the parameters
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        if (twoByte) {
            r.write(0xFF);
        }
        r.write(cmd);
        int error = errorCode;
        if (error == 0 && cmd != 0xFC && number(d, p, 4) != password) {
            error = WRONG_PASSWORD;
        }
        if (error == 0 && cmd == 0x85) {
            long paid = number(d, p + 4, 5) + number(d, p + 9, 5) + number(d, p + 14, 5) + number(d, p + 19, 5);
            if (paid < total) {
                error = UNDERPAID;
            } else {
                r.write(0);
                r.write(OPERATOR);
                write(r, paid - total, 5);
                total = 0;
                mode = 2;
                return r.toByteArray();
            }
        }
        r.write(error);
        if (error != 0) {
            return r.toByteArray();
        }
        if (twoByte) {
            if (cmd == 0x46) { // sale or refund: price (6), quantity (5, millionths)
                total += number(d, p + 5, 6) * number(d, p + 11, 5) / 1000000;
                mode = d[p + 4] == 0 ? 0x08 : 0x28;
            }
            return r.toByteArray();
        }
        switch (cmd) {
            case 0xFC: // type 0.0 (KKM), protocol 1.12, model 19, language 0 (RU), name
                r.write(new byte[] {0, 0, 1, 12, 19, 0}, 0, 6);
                byte[] name = "STAND-IN".getBytes(Charset.forName("windows-1251"));
                r.write(name, 0, name.length);
                return r.toByteArray();
            case 0x10: // operator, flags (rolls, paper, levers down), mode, submode 0 (not printing),
                       // operations, battery 3 V, power 24 V, no FP/EKLZ errors, operations high
                r.write(new byte[] {OPERATOR, (byte) 0xC3, 0x03, (byte) mode, 0, 0, (byte) 153, (byte) 216, 0, 0, 0, 0}, 0, 12);
                return r.toByteArray();
            case 0x80: // sale, 0x82 refund: quantity (thousandths), price
            case 0x82:
                total += number(d, p + 4, 5) * number(d, p + 9, 5) / 1000;
                mode = cmd == 0x80 ? 0x08 : 0x28;
                break;
            case 0x88: // cancel check
                total = 0;
                mode = (mode & 0x0F) == 8 ? 2 : mode;
                break;
            case 0xE0: // open shift
                mode = 2;
                break;
            case 0x41: // Z report closes the shift
                mode = 4;
                break;
            default:
                break;
        }
        r.write(OPERATOR);
        return r.toByteArray();
    }

    private static long number(byte[] d, int pos, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (d[pos + i] & 0xFF);
        }
        return v;
    }

    private static void write(ByteArrayOutputStream r, long v, int len) {
        for (int i = 0; i < len; i++) {
            r.write((int) (v >> (8 * i)) & 0xFF);
        }
    }

    @Override
    public void close() throws Exception {
        running = false;
        thread.join(2000);
        port.closePort();
    }
}
