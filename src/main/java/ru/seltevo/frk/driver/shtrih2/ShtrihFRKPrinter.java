/*
 * Drives a serial-attached receipt printer by framing command bytes into STX packets and
 * exchanging them through an ENQ/ACK/NAK handshake. Each public command builds a body, usually the
 * command byte or bytes followed by the 4-byte password, then calls sendCommand. sendCommand adds
 * the length, checksum and STX byte and hands the packet to transferPacket, which handles retries
 * and reads the answer through readStxPacket. sendCommand then checks the echoed command code and
 * the error byte before returning the rest of the reply. The port must be opened with open()
 * before commands are sent, while _touch opens and closes the port itself.
 */
package ru.seltevo.frk.driver.shtrih2;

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
 * Inherits the raw port primitives (_open, _send, _recv, _recv_all, _setTimeout, _close) from
 * DeviceSerialPort; every exchange reuses one port and its current timeout, so each step sets the
 * timeout it needs before reading.
 */
public class ShtrihFRKPrinter extends DeviceSerialPort {

    /**
     * The password in the 4-byte little-endian form it takes on the wire, encoded once in the
     * constructor and appended after the command code by most commands.
     */
    private BGByteBuffer password = null;

    /**
     * Read timeout in milliseconds used for the ACK after a sent packet and for the body of an
     * answer packet; the constructor always overwrites this default.
     */
    private int responseTimeout = 100; // default timeout for wait post response

    /**
     * May be null, in which case logTrace and logWarn write nothing.
     */
    private Logger logger;

    public ShtrihFRKPrinter(SerialParameters serialParameters, int responseTimeout, long password, Logger logger) {
        super(serialParameters);
        this.responseTimeout = responseTimeout;
        this.password = encodeNumber(password, 4);
        this.logger = logger;
    }

    /**
     * Produces a fixed-width windows-1251 field of exactly size bytes: shorter text is padded with
     * zero bytes, longer text is cut at size bytes, and null gives size zero bytes. For example,
     * "AB" with size 40 gives two text bytes and 38 zeros.
     */
    private static BGByteBuffer encodeString(String sid, int size) {
        byte[] resulted = new byte[size];

        if (sid != null) {
            byte temp[] = null;
            try {
                temp = sid.getBytes("windows-1251");
            } catch (UnsupportedEncodingException e) {
            }
            System.arraycopy(temp, 0, resulted, 0, Math.min(size, temp.length));
        }

        return new BGByteBuffer(resulted, size);
    }

    /**
     * Writes number as size bytes, least significant first. A negative value is first shifted by
     * 256^size into its two's-complement form, so -1 with size 4 becomes 4294967295 and encodes as
     * FF FF FF FF. 300 with size 2 gives 300 % 256 = 44 (0x2C), then 300 / 256 = 1, so the bytes
     * are 2C 01.
     */
    private static BGByteBuffer encodeNumber(long number, int size) {
        if (number < 0) {
            long max = 1;
            for (int i = 0; i < size; i++) {
                max *= 256;
            }
            number += max;
        }

        BGByteBuffer result = new BGByteBuffer();

        // Once number reaches zero the remaining positions are filled with zeros, so the result
        // always has exactly size bytes.
        for (int i = 0; i < size; i++) {
            if (number > 0) {
                result.pushEnd((byte) (number % 256));
                number /= 256;
            } else {
                result.pushEnd((byte) 0);
            }
        }

        return result;
    }

    /**
     * Reverse of encodeNumber: reads len unsigned bytes from pos, least significant first. Bytes
     * 2C 01 give 44 + 1 * 256 = 300. The caller must make sure pos + len fits in data.
     */
    private static long decodeNumber(byte[] data, int pos, int len) {
        long multiply = 1;
        long result = 0;
        for (int i = pos; i < pos + len; i++) {
            result += BGByteBuffer.byte2int(data[i]) * multiply;
            multiply *= 256;
        }
        return result;
    }

    /**
     * Sends one command body and returns the reply with its command code and error byte already
     * removed. data must start with the command code, or with 0xFF and a second code byte for
     * two-byte commands.
     */
    private BGByteBuffer sendCommand(BGByteBuffer data) throws PrinterShtrihErrorException, PrinterConnectException {
        BGByteBuffer asdArray = new BGByteBuffer(data);
        // The length byte counts only the body, and the checksum is taken over length plus body
        // before STX is added. readStxPacket checks incoming packets the same way. For a 5-byte
        // body the frame is 02 | 05 | body | LRC.
        asdArray.pushBegin((byte) asdArray.getBytes().length);
        asdArray.pushEnd(asdArray.getLRC());
        asdArray.pushBegin((byte) 2);
        logTrace("SEND (full packet): " + asdArray.toString());

        BGByteBuffer reply = transferPacket(asdArray, true);

        logTrace("RECV (packet body): " + reply.toString());

        // The reply starts with the echoed command code; a first byte of -1 (0xFF) marks a
        // two-byte command such as saleV2, and then the second code byte is compared instead.
        byte code = reply.popBeginByte();
        if (code == -1) {
            logTrace("_sendCommand: detected two-byte command number");

            code = reply.popBeginByte();
            if (code != data.getBytes()[1]) {
                throw new PrinterConnectException(
                        "protocol error: not equals code2 of TWO-BYTE command from ask (0x" +
                                BGByteBuffer.toString(data.getBytes()[1]) + ") and reply (0x" + BGByteBuffer.toString(code) + ")"
                );
            }

        } else {
            if (code != data.getBytes()[0]) {
                throw new PrinterConnectException(
                        "protocol error: not equals code from ask (0x" +
                                BGByteBuffer.toString(data.getBytes()[0]) + ") and reply (0x" + BGByteBuffer.toString(code) + ")"
                );
            }
        }

        // A non-zero error byte from the device becomes a PrinterShtrihErrorException carrying its
        // unsigned value. A mismatched code is treated as a protocol fault and raised as a
        // PrinterConnectException instead.
        byte errorCode = reply.popBeginByte();
        if (errorCode != 0) {
            throw new PrinterShtrihErrorException(BGByteBuffer.byte2int(errorCode));
        }
        return reply;
    }

    /**
     * Runs the link handshake for one packet and returns the body of the device's answer. The
     * outer loop allows 5 fresh starts, entered again after a timeout following the sent packet or
     * after a bad answer packet. The inner loop only goes round again on an unrecognised reply to
     * ENQ, so 5 garbage replies in a row end that start with an exception.
     */
    private BGByteBuffer transferPacket(BGByteBuffer packet, boolean waitAnswer) throws PrinterConnectException {
        L1:
        for (int i1 = 0; i1 < 5; i1++) {
            try {
                int i = 0;
                while (i < 5) {
                    logTrace("_transferPacket: send ENQ");
                    // ENQ asks the device for its state. NAK means it is idle and ready for a
                    // packet. ACK is treated as an answer already waiting, which is then read and
                    // returned without sending this packet.
                    _send((byte) 5); // ENQ

                    logTrace("_transferPacket: set timeout 10000");
                    _setTimeout(10000);
                    int input = _recv();

                    // A silent device is not retried: the whole transfer fails at once, unlike the
                    // retries used for garbage or for a missing ACK after the packet.
                    if (input == -1) {
                        logWarn("_transferPacket: (timeout) there was no reaction to ENQ");
                        throw new PrinterConnectException("there was no reaction to ENQ. (Проверьте включен ли принтер)");
                    }
                    if (input == 21) { // NAK
                        logTrace("_transferPacket: getted NAK");
                    } else if (input == 6) { // ACK
                        logTrace("_transferPacket: getted ACK");
                    } else {
                        logWarn("_transferPacket: getted unknown response (not NAK or ACK)...");

                        // Anything other than ACK or NAK is drained from the port with a shorter
                        // timeout, so leftover bytes do not get mixed into the next ENQ reply.
                        logTrace("_transferPacket: set timeout 2000");
                        _setTimeout(2000);
                        BGByteBuffer buff = _recv_all();    // кинуть все что есть в порту в буфер
                        buff.pushBegin((byte) input);        // берем и первый байт к тому что есть в порту
                        logTrace("_transferPacket: read garbage midden (with first byte): " + buff.toString());
                        i++;
                        continue;
                    }

                    // When waitAnswer is false a NAK leaves this branch skipped and the method
                    // returns null, which is how open() checks the link without sending anything.
                    if (input == 21 && waitAnswer) {
                        int sendAttempt = 0;
                        // The packet is resent up to 5 times while the device answers with
                        // something other than ACK. A timeout instead restarts the whole handshake
                        // through L1, and the ENQ there shows whether the packet was taken.
                        while (true) {
                            if (sendAttempt >= 5) {
                                throw new PrinterConnectException("send command error: printer not reply ACK to the 5 attempts. ");
                            }
                            logTrace("_transferPacket: send packet");
                            _send(packet);

                            logTrace("_transferPacket: set timeout " + responseTimeout);
                            _setTimeout(responseTimeout);
                            input = _recv();

                            if (input == -1) {
                                logWarn("_transferPacket: (timeout) no answer to the command posted, (!)reentering");
                                continue L1;
                            }

                            if (input == 6) {
                                logTrace("_transferPacket: getted ACK, ok!");
                                break;
                            }
                            logWarn("_transferPacket: getted non-ACK " + BGByteBuffer.toString(input));
                            sendAttempt++;
                        }
                    }

                    // Reached both when the packet was just acknowledged and when the device
                    // answered the ENQ with ACK.
                    if (input == 6) {
                        try {
                            // now wait STX-packet
                            BGByteBuffer result = readStxPacket();
                            logTrace("_transferPacket: ok, send ACK");
                            // The answer is acknowledged only after its checksum has passed. On
                            // failure NAK is sent and the handshake starts again, with a new ENQ
                            // that finds the answer still waiting.
                            _send((byte) 6);
                            return result;
                        } catch (PrinterConnectException e) {
                            logWarn("_transferPacket: error read stx-packet, send NAK, (!)reentering");
                            _send((byte) 21);
                            continue L1;
                        }
                    }

                    return null;
                }

                throw new PrinterConnectException("reset: ENQ incorrect response to the 5 attempts.");
            } catch (SerialPortException e) {
                throw new PrinterConnectException(e);
            }
        }

        throw new PrinterConnectException("there was no normal transfer to the 5 attempts (enters to transfer packet).");
    }

    /**
     * Reads one framed answer: STX byte, length byte, body, checksum byte. It returns only the
     * body. Any timeout, wrong start byte, short body or checksum mismatch throws a
     * PrinterConnectException, which callers use to answer NAK.
     */
    private BGByteBuffer readStxPacket() throws jssc.SerialPortException, PrinterConnectException {

        logTrace("_readSTX: set timeout 120000");
        // The first byte gets a long wait because the answer may come only after the device
        // finishes its work; the later parts use the normal responseTimeout.
        _setTimeout(120000);

        int stxInt = _recv();
        if (stxInt == -1) {
            logWarn("_readSTX: (timeout) error read STX-byte");
            throw new PrinterConnectException("error read STX-byte");
        }
        logTrace("_readSTX: ok read STX-byte");
        if (stxInt != 2) {
            logWarn("_readSTX: error STX-byte: STX=0x" + BGByteBuffer.toString((byte) stxInt));
            throw new PrinterConnectException("error STX-byte");
        }

        int plen = _recv();
        if (plen == -1) {
            logWarn("_readSTX: (timeout) error read STX-packet (len)");
            throw new PrinterConnectException("error read STX-packet (len)");
        }
        logTrace("_readSTX: ok read len=" + plen);

        logTrace("_readSTX: set timeout " + responseTimeout);
        _setTimeout(responseTimeout);
        // The body must come back as exactly plen bytes; a null or shorter result is treated the
        // same as a timeout.
        BGByteBuffer packet = _recv(plen);
        if (packet == null || packet.getBytes().length != plen) {
            logWarn("_readSTX: error read STX-packet (body): body=" + packet + ", len=" + plen);
            throw new PrinterConnectException("error read STX-packet (body)");
        }
        logTrace("_readSTX: ok read body " + packet.toString());

        int lrc = _recv();
        if (lrc == -1) {
            logWarn("_readSTX: (timeout) error read STX-packet (checksum)");
            throw new PrinterConnectException("error read STX-packet (checksum)");
        }
        logTrace("_readSTX: ok read lrc");

        // Rebuilds length plus body in the same order used when sending, so both sides compute the
        // checksum over the same bytes.
        BGByteBuffer lrcPacket = new BGByteBuffer();
        lrcPacket.pushEnd((byte) plen);
        lrcPacket.pushEnd(packet);
        byte checkLRC = lrcPacket.getLRC();

        logTrace("_readSTX: RECV (full): " + BGByteBuffer.toString((byte) 2) + "|" + BGByteBuffer.toString(plen) + "|" + packet.toString() + "|" + BGByteBuffer.toString(lrc));

        // The checksum byte arrives as an int from 0 to 255, so it is cast to byte before being
        // compared with the signed result of getLRC.
        if (checkLRC == ((byte) lrc)) {
            return packet;
        }
        logWarn("_readSTX: STX-packet checksum/LRC failed (read=0x" + BGByteBuffer.toString((byte) lrc) + ", calc=0x" + BGByteBuffer.toString(checkLRC) + ")");
        throw new PrinterConnectException("error read STX-packet (checksum failed)");
    }

    /**
     * Command 0xFC takes no password. The reply holds six one-byte fields in a fixed order, and
     * the bytes left after them are decoded as the device name in windows-1251.
     */
    public String getName() throws PrinterConnectException, PrinterShtrihErrorException {
        logTrace("try getName()");
        BGByteBuffer reply = sendCommand(new BGByteBuffer((byte) 0xFC));
        byte typePrinter = reply.popBeginByte();
        byte modelPrinter = reply.popBeginByte();
        byte protocolVersion = reply.popBeginByte();
        byte protocolMilestone = reply.popBeginByte();
        byte modelNumber = reply.popBeginByte();
        byte codeLang = reply.popBeginByte();

        String name = null;
        try {
            name = new String(reply.getBytes(), "windows-1251");
        } catch (UnsupportedEncodingException e) {
        }

        StringBuilder sb = new StringBuilder(128);
        sb.append(name + " (");
        // Only type 0 with model 0 is labelled as a supported kind. Any other pair is still
        // described, but marked as unsupported together with its numbers.
        if (typePrinter == 0 && modelPrinter == 0) {
            sb.append("тип:ККМ/ФР");
        } else {
            sb.append("неподдерживаемое устро-во: тип " + typePrinter + "." + modelPrinter);
        }
        sb.append(", модель:" + modelNumber);
        sb.append(", протокол:" + protocolVersion + "." + protocolMilestone);
        sb.append(", язык:" + codeLang + (codeLang == 0 ? "(RU)" : ""));
        sb.append(")");

        return sb.toString();
    }

    /**
     * Sends command 0x10 with the password and unpacks the reply by fixed offsets. Offsets 1 and 2
     * are flag bytes read bit by bit, and 3 and 4 hold the mode and submode that _waitToNoPrint
     * relies on. Indexes up to 10 are read, so a shorter reply ends in an index exception.
     */
    public PrinterStatus getStatusShort() throws PrinterConnectException, PrinterShtrihErrorException {
        logTrace("try getStatusShort()");
        Object status = null;
        BGByteBuffer send = new BGByteBuffer((byte) 0x10);
        send.pushEnd(password);
        BGByteBuffer reply = sendCommand(send);

        PrinterStatus result = new PrinterStatus();

        result.operatorNum = (int) reply.getBytes()[0];

        result.rulonOpJournal = FrkUtils.testBit(reply.getBytes()[1], 0);
        result.rulonVoucherTape = FrkUtils.testBit(reply.getBytes()[1], 1);
        result.haveEKLZ = FrkUtils.testBit(reply.getBytes()[1], 5);
        result.paperOpJournal = FrkUtils.testBit(reply.getBytes()[1], 6);
        result.paperVoucherTape = FrkUtils.testBit(reply.getBytes()[1], 7);

        result.leverPrintheadControlTape = FrkUtils.testBit(reply.getBytes()[2], 0);
        result.leverPrintheadVoucherTape = FrkUtils.testBit(reply.getBytes()[2], 1);
        result.coverCorpsFR = FrkUtils.testBit(reply.getBytes()[2], 2);
        result.moneyBox = FrkUtils.testBit(reply.getBytes()[2], 3);
        result.filledEKLZ = FrkUtils.testBit(reply.getBytes()[2], 6);

        result.mode = (int) reply.getBytes()[3];
        result.submode = (int) reply.getBytes()[4];

        // The operation counter is split: its low byte sits at offset 5 and its high byte at
        // offset 10. With 0x34 and 0x01 the counter is 52 + 256 = 308.
        result.operationCount = BGByteBuffer.byte2int(reply.getBytes()[5]) + BGByteBuffer.byte2int(reply.getBytes()[10]) * 256;

        // Raw voltage bytes are scaled by fixed divisors, so a backup byte of 153 reads 3.0 and a
        // power byte of 108 reads 12.0.
        result.voltageBackupBattery = BGByteBuffer.byte2int(reply.getBytes()[6]) / 51.0f;
        result.voltagePowerSource = BGByteBuffer.byte2int(reply.getBytes()[7]) / 9.0f;

        result.errorFP = (int) reply.getBytes()[8];
        result.errorEKLZ = (int) reply.getBytes()[9];
        return result;
    }

    /**
     * The flag byte is 0x03 when dblSize is set and 0x02 otherwise. The text is always sent as a
     * 40-byte padded or cut field.
     */
    void printLine(String line, boolean dblSize) throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try printLine(" + line + "," + dblSize + ")");
        BGByteBuffer send = new BGByteBuffer((byte) 0x17);
        send.pushEnd(password);
        send.pushEnd(dblSize ? (byte) 0x03 : (byte) 0x02);
        send.pushEnd(encodeString(line, 40));
        sendCommand(send);
    }

    /**
     * Sends command 0x25 with the password and a single parameter byte of 0x01.
     */
    void cut() throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try cut()");
        BGByteBuffer send = new BGByteBuffer((byte) 0x25);
        send.pushEnd(password);
        send.pushEnd((byte) 0x01);
        sendCommand(send);
    }

    /**
     * Polls the short status until the submode is neither 4 nor 5, sleeping sleepMs between polls.
     * It throws after maxCount polls that still showed those submodes, so sleepMs 500 and maxCount
     * 10 give up after about 5 seconds. A maxCount of zero or less returns at once without any
     * query.
     */
    public void _waitToNoPrint(int sleepMs, int maxCount) throws PrinterShtrihErrorException, PrinterConnectException {
        if (maxCount > 0) {
            int count = 0;
            PrinterStatus status = null;
            while (count < maxCount) {
                status = getStatusShort();
                if (status.submode != 4 && status.submode != 5) {    // if not PrintingVoucher
                    return; // ready status
                }

                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again before the exception is thrown, so callers
                    // further up can still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new PrinterConnectException(e);
                }
                count++;
            }
            throw new PrinterConnectException("too many wait to substatus with noprint (last mode " + status.modeNumString() + ", submode " + status.submode + ")");
        }
    }

    /**
     * Body layout: password, price and quantity as 5-byte little-endian numbers, five single-byte
     * parameters, then the name as a 40-byte field. Each int parameter is cut to its low byte.
     */
    public void sale(long price, long quantity, int vasTax, String name, int inNumberGroup, int paymentArifm, int paymentPredMetod, int paymentPredSubject) throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try sale(" + price + "," + quantity + "," + vasTax + ",\"" + name + "\"," + inNumberGroup + "," + paymentArifm + "," + +paymentPredMetod + "," + paymentPredSubject + ")");
        BGByteBuffer send = new BGByteBuffer((byte) 0x80);
        send.pushEnd(password);
        send.pushEnd(encodeNumber(price, 5));
        send.pushEnd(encodeNumber(quantity, 5));
        send.pushEnd((byte) vasTax);
        send.pushEnd((byte) inNumberGroup);
        send.pushEnd((byte) paymentArifm);
        send.pushEnd((byte) paymentPredMetod);
        send.pushEnd((byte) paymentPredSubject);
        send.pushEnd(encodeString(name, 40));
        sendCommand(send);
    }

    /**
     * Same layout as sale, differing only in the command byte 0x82.
     */
    public void saleback(long price, long quantity, int vasTax, String name, int inNumberGroup, int paymentArifm, int paymentPredMetod, int paymentPredSubject) throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try saleback(" + price + "," + quantity + "," + vasTax + ",\"" + name + "\"," + inNumberGroup + "," + paymentArifm + "," + +paymentPredMetod + "," + paymentPredSubject + ")");
        BGByteBuffer send = new BGByteBuffer((byte) 0x82);
        send.pushEnd(password);
        send.pushEnd(encodeNumber(price, 5));
        send.pushEnd(encodeNumber(quantity, 5));
        send.pushEnd((byte) vasTax);
        send.pushEnd((byte) inNumberGroup);
        send.pushEnd((byte) paymentArifm);
        send.pushEnd((byte) paymentPredMetod);
        send.pushEnd((byte) paymentPredSubject);
        send.pushEnd(encodeString(name, 40));
        sendCommand(send);
    }

    /**
     * Two-byte command FF 46. Unlike sale it has a type byte, a 6-byte price, a computed sum, five
     * 0xFF filler bytes and a 128-byte name field.
     */
    public void saleV2(int type /*0 - пр.Продажа, 1 - воз.Продажи*/, long price, long quantity,
                       int Section /*Отдел*/, String Name /*Название товара*/, int TaxValue /*Ставка налога */,
                       int Payment /*Платеж */, int Subject /*Предмет */
    ) throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try saleV2(" + type + "," + price + "," + quantity + "," + Section + ",\"" + Name + "\"," + TaxValue + "," + Payment + "," + Subject + ")");
        BGByteBuffer send = new BGByteBuffer();
        send.pushEnd((byte) 0xFF);
        send.pushEnd((byte) 0x46);    // 70d

        send.pushEnd(password);
        send.pushEnd((byte) type);

        send.pushEnd(encodeNumber(price, 6));
        send.pushEnd(encodeNumber(quantity, 5));
        // The sum is quantity * price / 1000000 using long division, so any remainder is dropped.
        // For example, quantity 2000000 and price 150 give 300.
        send.pushEnd(encodeNumber((long) (quantity * price / 1000000), 5));

        send.pushEnd((byte) 0xFF); // unused
        send.pushEnd((byte) 0xFF); // unused
        send.pushEnd((byte) 0xFF); // unused
        send.pushEnd((byte) 0xFF); // unused
        send.pushEnd((byte) 0xFF); // unused

        send.pushEnd((byte) TaxValue);
        send.pushEnd((byte) Section);
        send.pushEnd((byte) Payment /*Платеж */);
        send.pushEnd((byte) Subject /*Предмет */);

        send.pushEnd(encodeString(Name, 128));

        sendCommand(send);
    }

    /**
     * The four payment amounts are 5-byte numbers and roundPriceType takes 2 bytes. The result is
     * decoded from the reply bytes 1 to 5, after the first byte that sendCommand leaves in place.
     */
    public long closeCheck(long paymentCash, long payment2, long payment3, long payment4,
                           int roundPriceType, String title, int taxB, int taxC, int taxD, int taxType) throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try closeCheck(" + paymentCash + "," + payment2 + "," + payment3 + "," + payment4 + "," + roundPriceType + ",\"" + title + "\"," + taxB + "," + taxC + "," + taxD + "," + taxType + ")");
        BGByteBuffer send = new BGByteBuffer((byte) 0x85);
        send.pushEnd(password);
        send.pushEnd(encodeNumber(paymentCash, 5));
        send.pushEnd(encodeNumber(payment2, 5));
        send.pushEnd(encodeNumber(payment3, 5));
        send.pushEnd(encodeNumber(payment4, 5));
        send.pushEnd(encodeNumber(roundPriceType, 2));
        send.pushEnd((byte) taxB);
        send.pushEnd((byte) taxC);
        send.pushEnd((byte) taxD);
        send.pushEnd((byte) taxType);
        send.pushEnd(encodeString(title, 40));

        // The reply must hold at least 6 bytes after the code and error byte are stripped, or
        // decodeNumber reads past the array.
        return decodeNumber(sendCommand(send).getBytes(), 1, 5);
    }

    /**
     * Sends command 0x13 with only the password; the reply is checked for errors and otherwise
     * ignored.
     */
    public void buzzer() throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try buzzer()");
        BGByteBuffer send = new BGByteBuffer((byte) 0x13);
        send.pushEnd(password);
        sendCommand(send);
    }

    /**
     * Sends command 0x40 with only the password; any error byte from the device is raised as an
     * exception.
     */
    public void xreport() throws PrinterConnectException, PrinterShtrihErrorException {
        logTrace("try xreport()");
        BGByteBuffer send = new BGByteBuffer((byte) 0x40);
        send.pushEnd(password);
        sendCommand(send);
    }

    /**
     * Sends command 0x41 with only the password; any error byte from the device is raised as an
     * exception.
     */
    public void zreport() throws PrinterConnectException, PrinterShtrihErrorException {
        logTrace("try zreport()");
        BGByteBuffer send = new BGByteBuffer((byte) 0x41);
        send.pushEnd(password);
        sendCommand(send);
    }

    /**
     * Sends command 0x42 with only the password; any error byte from the device is raised as an
     * exception.
     */
    public void divreport() throws PrinterConnectException, PrinterShtrihErrorException {
        logTrace("try divreport()");
        BGByteBuffer send = new BGByteBuffer((byte) 0x42);
        send.pushEnd(password);
        sendCommand(send);
    }

    /**
     * Sends command 0x8C with only the password; any error byte from the device is raised as an
     * exception.
     */
    public void repeatDoc() throws PrinterConnectException, PrinterShtrihErrorException {
        logTrace("try repeatDoc()");
        BGByteBuffer send = new BGByteBuffer((byte) 0x8C);
        send.pushEnd(password);
        sendCommand(send);
    }


    /**
     * Sends the bytes built from the caller's string as they are, with no password added, so the
     * string must already hold everything the command needs. It still goes through sendCommand's
     * code and error checks, and returns whatever reply bytes follow.
     */
    public BGByteBuffer pureCmd(String hexOfBytes) throws PrinterConnectException, PrinterShtrihErrorException {
        logTrace("try pureCmd(" + hexOfBytes + ")");
        BGByteBuffer send = new BGByteBuffer(hexOfBytes);
        return sendCommand(send);
    }

    /**
     * Sends command 0xB0 with only the password; any error byte from the device is raised as an
     * exception.
     */
    public void continuePrint() throws PrinterConnectException, PrinterShtrihErrorException {
        logTrace("try continuePrint()");
        BGByteBuffer send = new BGByteBuffer((byte) 0xB0);
        send.pushEnd(password);
        sendCommand(send);
    }


    /**
     * Sends command 0x88 with only the password; any error byte from the device is raised as an
     * exception.
     */
    public void cancelCheck() throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try cancelCheck()");
        BGByteBuffer send = new BGByteBuffer((byte) 0x88);
        send.pushEnd(password);
        sendCommand(send);
    }

    /**
     * Sends command 0xE0 with only the password; any error byte from the device is raised as an
     * exception.
     */
    public void openDay() throws PrinterShtrihErrorException, PrinterConnectException {
        logTrace("try openDay()");
        BGByteBuffer send = new BGByteBuffer((byte) 0xE0);
        send.pushEnd(password);
        sendCommand(send);
    }


    // command FF0C - TLV
    public void sendTLV(int tag, byte[] value) throws PrinterShtrihErrorException, PrinterConnectException {
        // The FF prefix makes sendCommand check the second code byte 0x0C in the reply.
        logTrace("try sendTLV(" + tag + ")");
        BGByteBuffer send = new BGByteBuffer();
        send.pushEnd((byte) 0xFF);
        send.pushEnd((byte) 0x0C);
        send.pushEnd(password);
        send.pushEnd(buildTLV(tag, value));
        sendCommand(send);
    }

    /**
     * Tag and length are each 2 little-endian bytes followed by the raw value, so tag 1008
     * (0x03F0) becomes F0 03. Values longer than 65535 bytes do not fit the length field; value
     * must not be null.
     */
    private static BGByteBuffer buildTLV(int tag, byte[] value) {
        BGByteBuffer result = new BGByteBuffer();
        result.pushEnd(encodeNumber(tag, 2));
        result.pushEnd(encodeNumber(value.length, 2));
        result.pushEnd(value, value.length);
        return result;
    }


    public void open() throws PrinterConnectException {
        try {
            _open();
            // An empty packet with waitAnswer false only tests the link. A NAK returns at once,
            // and an ACK drains and acknowledges any answer left waiting on the device.
            transferPacket(new BGByteBuffer(), false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The port is closed on any failure, so a failed open() leaves no port held, and the
            // cause is rethrown as a PrinterConnectException.
            close();
            throw (ex instanceof PrinterConnectException) ? (PrinterConnectException) ex : new PrinterConnectException(ex);
        }
    }

    /**
     * Any SerialPortException raised while closing is printed rather than rethrown, so close() can
     * be called from error paths without hiding the first exception.
     */
    public void close() {
        try {
            _close();
        } catch (jssc.SerialPortException e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes the device and always returns a text description instead of throwing. It opens and
     * closes the port itself, so it must not be called while open() holds the port.
     */
    public String _touch() {
        String result = null;

        boolean printerIs = false;

        try {
            _open();
            // Up to 5 ENQ tries. A timeout or a NAK ends the loop at once, while an ACK or garbage
            // goes round again after handling the waiting data.
            for (int i = 0; i < 5; i++) {
                logTrace("_touch: start: send ENQ" + (i > 0 ? (" (attempt " + (i + 1) + ")") : ""));
                _send((byte) 5); // ENQ
                logTrace("_touch: set timeout 1000");
                _setTimeout(1000);
                int input = _recv();

                if (input == -1) {
                    logTrace("_touch: timeout");
                    result = "no reaction";
                    break;
                } else if (input == 21) { // NAK
                    logTrace("_touch: getted NAK");
                    result = "OK reaction";
                    printerIs = true;
                    break;
                } else if (input == 6) { // ACK
                    logTrace("_touch: getted ACK");
                    printerIs = true;
                    BGByteBuffer packet = null;
                    try {
                        packet = readStxPacket();
                    } catch (PrinterConnectException e) {
                        logTrace("_touch: error read STX: " + e.toString());
                    }
                    if (packet != null) {
                        logTrace("_touch: ACK reaction, readed STX: " + packet.toString());
                        result = "ACK reaction, readed STX: " + packet.toString();
                        // The waiting answer is acknowledged or refused just as transferPacket
                        // does, so the device does not keep resending it.
                        _send((byte) 6);
                    } else {
                        logTrace("_touch: ACK reaction, but error read STX");
                        result = "ACK reaction, but error read STX";
                        _send((byte) 21);
                    }
                } else {
                    logTrace("_touch: getted garbage midden...");
                    // Garbage after an earlier ACK clears the flag, so the result reflects only
                    // the last reply seen.
                    printerIs = false;
                    BGByteBuffer midden = new BGByteBuffer((byte) input);
                    logTrace("_touch: set timeout 2000");
                    _setTimeout(2000);
                    midden.pushEnd(_recv_all());
                    result = "garbage midden: '" + midden.toString() + "'";
                    logTrace("_touch: garbage midden: " + midden.toString());
                }
            }
            // The name is asked for on the still-open port, and any failure is added to the result
            // as a stack trace instead of being thrown.
            if (printerIs) {
                try {
                    result += "; name: " + getName();
                } catch (Throwable e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    result += "; error get name: " + sw.toString();
                }
            }
        } catch (Throwable e) {
            result = "device touch error: " + e.toString();
        } finally {
            try {
                // Close errors are only logged, so the text already built is still returned.
                _close();
            } catch (Throwable e) {
                if (logger != null) logger.error("_touch: error close port", e);
            }
        }

        return result;
    }

    /**
     * Every trace line gets the same prefix, so driver output can be filtered in shared logs.
     */
    private void logTrace(String msg) {
        if (logger != null) {
            logger.trace("shtrih2-driver: " + msg);
        }
    }

    /**
     * Same null check and prefix as logTrace, at warn level, for retries and failed reads.
     */
    private void logWarn(String msg) {
        if (logger != null) {
            logger.warn("shtrih2-driver: " + msg);
        }
    }

}
