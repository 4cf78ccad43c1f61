// Stand-in for an ATOL fiscal printer (link protocol v2) for the atol, atol3 and zatol drivers. It sits on the
// other end of a pseudo-terminal pair made by socat, decodes each frame, checks its LRC and answers with a reply
// computed from the request and its own state (modes, check, day, totals). It prints nothing on paper.
package ru.seltevo.frk.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class AtolDevice implements Runnable, AutoCloseable {
    static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, DLE = 0x10, NAK = 0x15;

    /** frames carry the 2-byte access password (models with isMustAccessPassword, e.g. UNKNOWN) */
    public boolean accessPassword = true;
    /** mode password expected in 'V' */
    public long password = 1;
    /** when not 0, every command that succeeds with 55 00 00 answers 55 errorCode 00 instead */
    public int errorCode = 0;
    /** when set, the next reply goes out once with a wrong LRC (the host must NAK it) */
    public boolean badLrcOnce = false;

    private final SerialPort port;
    private volatile boolean running = true;
    private Thread thread;

    private int mode, submode;
    private int[] pending = new int[0];     // mode/submode values the next 'E' requests report (printing reports)
    private int checkType;                  // 0 closed, 1 sale, 2 return
    private long checkSum, cashTotal, lastX;
    private int checkNumber = 1, dayNumber = 1;
    private boolean dayOpen;

    public AtolDevice(String portName) throws SerialPortException {
        port = new SerialPort(portName);
        port.openPort();
        port.setParams(9600, 8, 1, 0);
    }

    public AtolDevice start() {
        thread = new Thread(this, "atol-standin");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void close() throws Exception {
        running = false;
        if (thread != null) thread.join(3000);
        port.closePort();
    }

    private int rd(int ms) throws SerialPortException {
        try {
            return port.readBytes(1, ms)[0] & 0xFF;
        } catch (SerialPortTimeoutException e) {
            return -1;
        }
    }

    private void wr(int b) throws SerialPortException {
        port.writeByte((byte) b);
    }

    @Override
    public void run() {
        try {
            boolean acked = false;          // host's ENQ already answered with ACK
            while (running) {
                if (!acked) {
                    if (rd(300) != ENQ) continue;
                    wr(ACK);
                }
                acked = false;
                byte[] data = readFrame();
                if (data == null) continue;
                byte[] reply = handle(data);
                rd(1000);                   // host EOT
                int b = -1;
                for (int i = 0; i < 3 && b != ACK && b != ENQ; i++) {
                    wr(ENQ);
                    b = rd(600);
                }
                if (b == ENQ) {             // the host did not want the reply (atol3 buzzer): a new exchange
                    wr(ACK);
                    acked = true;
                } else if (b == ACK) {
                    sendReply(reply);
                }
            }
        } catch (SerialPortException e) {
            if (running) e.printStackTrace();
        }
    }

    /** reads STX, data (with DLE escapes) up to ETX, LRC; answers ACK or NAK; returns the unmasked data */
    private byte[] readFrame() throws SerialPortException {
        for (int tries = 0; tries < 10; tries++) {
            int b = rd(1000);
            while (b == ENQ) {
                wr(ACK);
                b = rd(1000);
            }
            if (b != STX) return null;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int lrc = ETX;
            boolean dle = false;
            while (true) {
                b = rd(1000);
                if (b < 0) return null;
                if (!dle && b == ETX) break;
                lrc ^= b;
                if (!dle && b == DLE) {
                    dle = true;
                } else {
                    dle = false;
                    data.write(b);
                }
            }
            if (rd(1000) == lrc) {
                wr(ACK);
                return data.toByteArray();
            }
            wr(NAK);
        }
        return null;
    }

    /** sends the reply frame, again after each NAK, then EOT */
    private void sendReply(byte[] reply) throws SerialPortException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte x : reply) {
            if (x == DLE || x == ETX) body.write(DLE);
            body.write(x);
        }
        body.write(ETX);
        int lrc = 0;
        for (byte x : body.toByteArray()) lrc ^= x & 0xFF;
        for (int i = 0; i < 10; i++) {
            wr(STX);
            port.writeBytes(body.toByteArray());
            wr(badLrcOnce ? lrc ^ 0xFF : lrc);
            badLrcOnce = false;
            if (rd(1000) != NAK) break;
        }
        wr(EOT);
    }

    static byte[] bcd(long v, int n) {
        byte[] out = new byte[n];
        for (int i = n - 1; i >= 0; i--, v /= 100) out[i] = (byte) ((v % 10) | ((v / 10 % 10) << 4));
        return out;
    }

    static long unbcd(byte[] d, int from, int n) {
        long v = 0;
        for (int i = from; i < from + n; i++) v = v * 100 + ((d[i] & 0xFF) >> 4) * 10 + (d[i] & 0x0F);
        return v;
    }

    private static byte[] cat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof byte[]) out.write((byte[]) p, 0, ((byte[]) p).length);
            else out.write((Integer) p);
        }
        return out.toByteArray();
    }

    private byte[] ok() {
        return new byte[] { 0x55, (byte) errorCode, 0 };
    }

    private static byte[] error(int code) {
        return new byte[] { 0x55, (byte) code, 0 };
    }

    /** one command (after the access password) to its reply */
    synchronized byte[] handle(byte[] frame) {
        int off = accessPassword ? 2 : 0;
        int c = frame[off] & 0xFF;
        byte[] p = java.util.Arrays.copyOfRange(frame, off + 1, frame.length);
        switch (c) {
        case 0x3F: // '?' status
            return cat((int) 'D', bcd(1, 1), bcd(1, 1), bcd(24, 1), bcd(1, 1), bcd(15, 1), bcd(12, 1), bcd(0, 1), bcd(0, 1),
                    0x4D | (dayOpen ? 0x02 : 0), bcd(98100398L, 4), 57, 0, 0, (submode << 4) | mode,
                    bcd(checkNumber, 2), bcd(dayNumber, 2), checkType, bcd(checkSum, 5), bcd(2, 1), bcd(1, 1));
        case 0x4D: // 'M' cash total
            return cat((int) 'M', bcd(cashTotal, 7));
        case 0x58: // 'X' last X report
            return cat(0x55, 0, bcd(lastX, 7));
        case 0x45: // 'E' mode and printer flags
            if (pending.length > 0) {
                mode = pending[0] & 0x0F;
                submode = pending[0] >> 4;
                pending = java.util.Arrays.copyOfRange(pending, 1, pending.length);
            }
            return new byte[] { 0x55, (byte) ((submode << 4) | mode), 0 };
        case 0x48: // 'H' leave mode
            mode = submode = 0;
            return ok();
        case 0x56: // 'V' enter mode
            if (unbcd(p, 1, 4) != password) return error(0x8C);
            mode = (int) unbcd(p, 0, 1);
            submode = 0;
            return ok();
        case 0xA5: // device name
            return cat(0, 1, 1, 57, 0x40, 0x80, bcd(3, 1), bcd(1, 1), 0, bcd(1234, 2), "STAND-IN".getBytes(Charset.forName("cp866")));
        case 0x91: // register
            return cat(0x55, 0, new byte[8]);
        case 0x47: // 'G' buzzer
        case 0x4C: // 'L' print line
        case 0x75: // 'u' cut
            return ok();
        case 0x67: // 'g' X report: printing (2.2), then 2.0
            if (mode != 2) return error(0x66);
            lastX = cashTotal;
            pending = new int[] { 0x22, 0x02 };
            return ok();
        case 0x5A: // 'Z' Z report: printing (3.2), 7.1, then 3.0
            if (mode != 3) return error(0x66);
            dayOpen = false;
            dayNumber++;
            pending = new int[] { 0x23, 0x17, 0x03 };
            return ok();
        }
        if (mode != 1) return error(0x66);
        switch (c) {
        case 0x9A: // open day
            dayOpen = true;
            return ok();
        case 0x52: // 'R' sale: flag, price BCD5, quantity BCD5 (thousandths)
        case 0x57: // 'W' return
            if (p[0] == 0) register(c == 0x52 ? 1 : 2, unbcd(p, 1, 5) * unbcd(p, 6, 5) / 1000);
            return ok();
        case 0x92: // open check: flags (bit 0: check only), type
            if ((p[0] & 1) == 0) checkType = p[1];
            return ok();
        case 0xE6: // registration: mode (bit 0: check only), text 64, price BCD6, quantity BCD5
            if ((p[0] & 1) == 0) register(checkType, unbcd(p, 65, 6) * unbcd(p, 71, 5) / 1000);
            return ok();
        case 0xEB: // registration: flags (bit 0: check only), price BCD7, quantity BCD5
            if ((p[0] & 1) == 0) register(checkType, unbcd(p, 1, 7) * unbcd(p, 8, 5) / 1000);
            return ok();
        case 0xE8: // TLV
            return ok();
        case 0x4A: // 'J' close check: flags, payment type, paid BCD5
            if (checkType == 0) return error(0x9A);
            if (checkType == 1 && unbcd(p, 2, 5) < checkSum) return error(0x86);
            cashTotal += checkType == 1 ? checkSum : -checkSum;
            checkNumber++;
            // fall through: the check is closed
        case 0x59: // 'Y' annul
            checkType = 0;
            checkSum = 0;
            return ok();
        }
        return error(0xF2);
    }

    private void register(int type, long sum) {
        checkType = type == 0 ? 1 : type;
        checkSum += sum;
    }

    /** AtolDevice PORT [--no-access-password] [--password N] [--error CODE] */
    public static void main(String[] args) throws Exception {
        AtolDevice d = new AtolDevice(args[0]);
        for (int i = 1; i < args.length; i++) {
            if ("--no-access-password".equals(args[i])) d.accessPassword = false;
            else if ("--password".equals(args[i])) d.password = Long.parseLong(args[++i]);
            else if ("--error".equals(args[i])) d.errorCode = Integer.parseInt(args[++i]);
        }
        System.out.println("atol stand-in on " + args[0]);
        d.run();
    }
}
