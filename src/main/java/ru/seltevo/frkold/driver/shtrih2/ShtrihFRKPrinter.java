/*
 * Talks to a cash-register printer over a serial port with a framed request–reply protocol. Each
 * command method builds a buffer that starts with a command byte. Most of them then append the
 * 4-byte operator password and fixed-width fields made by encodeNumber and encodeString.
 * _sendCommand frames the buffer as STX, length, body, LRC and passes it to _transferPacket, which
 * runs the ENQ handshake, sends the frame, reads the STX reply through _readSTX and acknowledges
 * it. _sendCommand then checks that the reply echoes the command code and carries a zero error
 * byte. open must succeed before commands are sent, while _touch opens and closes the port itself
 * for a one-off probe.
 */
package ru.seltevo.frkold.driver.shtrih2;

import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.driver.shtrih.PrinterShtrihErrorException;
import ru.seltevo.frkold.driver.shtrih.PrinterStatus;
import ru.seltevo.frkold.server.PrinterConnectException;
import ru.seltevo.frkold.utils.BGByteBuffer;
import ru.seltevo.frkold.utils.DeviceSerialPort;
import ru.seltevo.frkold.utils.FrkUtils;
import ru.seltevo.frkold.utils.SerialParameters;

public class ShtrihFRKPrinter extends DeviceSerialPort {

	/**
	 * Single control bytes of the link handshake: ENQ asks the device for its state, NAK and ACK
	 * are the two answers _transferPacket accepts, and STX starts a framed packet in both
	 * directions.
	 */
	private static final byte SS_ENQ = 0x05;
	private static final byte SS_STX = 0x02;
	private static final byte SS_ACK = 0x06;
	private static final byte SS_NAK = 0x15;
	
	/**
	 * The operator password as 4 little-endian bytes, appended right after the command byte by
	 * every command method except getName and pureCmd.
	 */
	private BGByteBuffer bPassword = null;

	/**
	 * Read timeout in ms used while waiting for ACK after a packet is sent and while reading the
	 * body of a reply packet.
	 */
	private int oneByteTimeout = 100;
	
	private static final Logger logTrace = Logger.getLogger(ShtrihFRKPrinter.class);

	/**
	 * The password is encoded once here, so for example 30 is stored as 1E 00 00 00.
	 */
	public ShtrihFRKPrinter(SerialParameters portParam, int oneByteTimeout, long pass) {
		super(portParam);
		this.oneByteTimeout = oneByteTimeout;
		bPassword = encodeNumber(pass, 4);
	}

	/**
	 * Returns exactly `bytes` bytes: the windows-1251 text, cut off at the limit or padded with
	 * zero bytes, and all zeros for null.
	 */
	private static BGByteBuffer encodeString(String string, int bytes){
		byte[] msgbytesLEN = new byte[bytes];
		if (string != null) {
			byte[] msgbytes = null;
                        try {
                            msgbytes = string.getBytes("windows-1251");
                        } catch (UnsupportedEncodingException e) { }
			System.arraycopy(msgbytes, 0, msgbytesLEN, 0, Math.min(bytes, msgbytes.length));
		}
		return new BGByteBuffer(msgbytesLEN, bytes);
	}

	/**
	 * Builds a little-endian field of `bytes` bytes; higher bytes of the number beyond that width
	 * are dropped.
	 */
	private static BGByteBuffer encodeNumber(long number, int bytes){
		// A negative value is shifted by 256^bytes, so -1 with 2 bytes becomes 65535 and encodes
		// as FF FF.
		if (number < 0) { 	//дополнение до двух
			long summan = 1;
			for (int i=0; i<bytes; i++) summan *= 256;
			number += summan;
		}
		BGByteBuffer ret = new BGByteBuffer();
		for (int n=0; n<bytes; n++) {
			if (number > 0) {
				byte number1 = (byte)(number % 256);
				ret.pushEnd(number1);
				number /= 256;
			} else {
				ret.pushEnd((byte)0x0);
			}
		}
		return ret;
	}

	/**
	 * Reads `bytes` bytes from offset as an unsigned little-endian number; for example 10 27
	 * decodes to 16 + 39*256 = 10000.
	 */
	private static long decodeNumber(byte[] buffer, int offset, int bytes){
		long mul = 1;
		long num = 0;
		for (int i=offset; i<offset+bytes; i++){
			num += BGByteBuffer.byte2int(buffer[i]) * mul;
			mul *= 256;
		}
		return num;
	}

	/**
	 * Returns the reply body with its first two bytes (echoed command code and error code) already
	 * removed, so callers index their fields from 0.
	 */
	private BGByteBuffer _sendCommand(BGByteBuffer command) throws PrinterShtrihErrorException, PrinterConnectException {
		BGByteBuffer stxpacket = new BGByteBuffer(command);
		byte l = (byte)stxpacket.getBytes().length;
		// The length byte and the LRC are added before STX, so the checksum covers the length and
		// the body but not STX.
		stxpacket.pushBegin(l);
		stxpacket.pushEnd(stxpacket.getLRC());
		stxpacket.pushBegin(SS_STX);

		trace("SEND (full packet): " + stxpacket.toString());

		BGByteBuffer reply = _transferPacket(stxpacket, true);

		trace("RECV (packet body): "+reply.toString());

		byte code = reply.popBeginByte();
		// A code mismatch is treated as a link fault, not a device error; it also catches a stale
		// reply that _transferPacket returns when the device answered ENQ with ACK.
		if (code != command.getBytes()[0])
			throw new PrinterConnectException("protocol error: not equals code from ask (0x"+BGByteBuffer.toString(command.getBytes()[0])+") and reply (0x"+BGByteBuffer.toString(code)+")");

		byte berr = reply.popBeginByte();
		// Any non-zero status byte becomes a device error carrying its unsigned value.
		if (berr != 0) throw new PrinterShtrihErrorException(BGByteBuffer.byte2int(berr));

		return reply;
	}


	/**
	 * With wantToSend false the call only clears the link: on NAK it returns null, and on ACK it
	 * reads and returns the waiting reply.
	 */
	private BGByteBuffer _transferPacket(BGByteBuffer packet, boolean wantToSend) throws PrinterConnectException{
		int waitedByte = -1;

		enter:
		for (int enternum=0; enternum<5; enternum++){
			try {
				for (int i=0; i<5; i++){ 

					trace("_transferPacket: send ENQ");
					_send(SS_ENQ);
					trace("_transferPacket: set timeout 10000");
					// Waits up to 10 s for the answer to ENQ.
					_setTimeout(10000);
					waitedByte = _recv();

					if (waitedByte == -1) {
						trace("_transferPacket: (timeout) there was no reaction to ENQ");
						// This exception is not caught by the catch clauses below, so a silent
						// device fails at once, without further ENQ attempts.
						throw new PrinterConnectException("there was no reaction to ENQ. (Проверьте включен ли принтер)");
					}
					if (waitedByte == SS_NAK) {
						trace("_transferPacket: getted NAK");
						break; 
					}
					if (waitedByte == SS_ACK) {
						trace("_transferPacket: getted ACK");
						break;
					}

					// Any other byte is taken as noise: the rest of the input is drained with a 2
					// s timeout and ENQ is sent again, up to 5 times.
					trace("_transferPacket: getted unknown response (not NAK or ACK)...");
					trace("_transferPacket: set timeout 2000");
					_setTimeout(2000);
					BGByteBuffer buf = _recv_all();
					buf.pushBegin((byte)waitedByte);
					trace("_transferPacket: read garbage midden (with first byte): "+buf.toString());
				}

				if ((waitedByte != SS_NAK) && (waitedByte != SS_ACK)) {
					throw new PrinterConnectException("reset: ENQ incorrect response to the 5 attempts.");
				}

				// NAK is the only state in which the packet is sent; with ACK the device already
				// holds a reply, which is read below instead.
				if ((waitedByte == SS_NAK) && (wantToSend)){

					for (int i=0; i<5; i++){ 
						trace("_transferPacket: send packet");
						_send(packet);
						trace("_transferPacket: set timeout "+oneByteTimeout);
						_setTimeout(oneByteTimeout);
						waitedByte = _recv();
						// A missing answer restarts the handshake from ENQ, using up one outer
						// pass.
						if (waitedByte == -1) {     //no reaction
							trace("_transferPacket: (timeout) no answer to the command posted, (!)reentering");
							continue enter;
						}
						if (waitedByte == SS_ACK) {
							trace("_transferPacket: getted ACK, ok!");
							//проглатываем STX-пакет ниже по коду
							break; 
						}
						// A byte other than ACK causes the same packet to be sent again, up to 5
						// times.
						trace("_transferPacket: getted non-ACK "+BGByteBuffer.toString(waitedByte));
					}

					if (waitedByte != SS_ACK){
						throw new PrinterConnectException("send command error: printer not reply ACK to the 5 attempts. ");
					}

				}

				if (waitedByte == SS_ACK){
					try {
						BGByteBuffer stx = _readSTX();			//проглатываем STX-пакет - это должен быть ответ на команду
						trace("_transferPacket: ok, send ACK");
						_send(SS_ACK);
						return stx;
					} catch (PrinterConnectException e) {
						trace("_transferPacket: error read stx-packet, send NAK, (!)reentering");
						// NAK asks the device to send its reply again on the next handshake.
						_send(SS_NAK);
						continue;
					}
				}

				return null;
			} catch (UnsupportedCommOperationException e){
				throw new PrinterConnectException(e);
			} catch (IOException e){
				throw new PrinterConnectException(e);
			}
		}
		throw new PrinterConnectException("there was no normal transfer to the 5 attempts (enters to transfer packet).");
	}

	/**
	 * Reads STX, length, body and LRC, checks the LRC against the one computed over the length and
	 * body, and returns the body alone.
	 */
	private BGByteBuffer _readSTX() throws IOException, PrinterConnectException, UnsupportedCommOperationException {
		trace("_readSTX: set timeout 120000");
		// Only the first byte gets the long 120 s wait; the body and LRC are then read with
		// oneByteTimeout.
		_setTimeout(120000);
		int b = _recv();
		if (b == -1) {
			trace("_readSTX: (timeout) error read STX-byte");
			throw new PrinterConnectException("error read STX-byte");
		}
		trace("_readSTX: ok STX-byte");
	
		if (b != SS_STX) {
			trace("_readSTX: error STX-byte: STX=0x"+BGByteBuffer.toString((byte)b));
			throw new PrinterConnectException("error STX-byte");
		}
		
		int len = _recv();
		
		if (len == -1) {
			trace("_readSTX: (timeout) error read STX-packet (len)");
			throw new PrinterConnectException("error read STX-packet (len)");
		}
		trace("_readSTX: ok len="+len);

		trace("_readSTX: set timeout "+oneByteTimeout);
		_setTimeout(oneByteTimeout);
		BGByteBuffer body = _recv(len);
			
		// A short read is rejected here, because the LRC check alone would run on incomplete data.
		if ((body == null) || (body.getBytes().length != len)) {
			trace("_readSTX: error read STX-packet (body): body="+body+", len="+len);
			throw new PrinterConnectException("error read STX-packet (body)");
		}
		trace("_readSTX: ok body " + body.toString());
	
		int lrc = _recv();
			
		if (lrc == -1) {
			trace("_readSTX: (timeout) error read STX-packet (checksum)");
			throw new PrinterConnectException("error read STX-packet (checksum)");
		}
		trace("_readSTX: ok lrc");

		BGByteBuffer stxpack = new BGByteBuffer();
		stxpack.pushEnd((byte)len);
		stxpack.pushEnd(body);
		byte cs = stxpack.getLRC();
	
		trace("_readSTX: RECV (full): "+BGByteBuffer.toString((byte)SS_STX)+"|"+BGByteBuffer.toString(len)+"|"+body.toString()+"|"+BGByteBuffer.toString(lrc));

		if (cs == (byte)lrc) {
			return body;
		} else {
			trace("_readSTX: STX-packet checksum/LRC failed");
			throw new PrinterConnectException("error read STX-packet (checksum failed)");
		}

	}

	/**
	 * Command 0xFC is sent without the password; the reply holds six single-byte fields followed
	 * by the device name text.
	 */
	public String getName() throws PrinterConnectException, PrinterShtrihErrorException {

		trace("try getName()");

		BGByteBuffer reply = _sendCommand(new BGByteBuffer((byte)0xFC));

		byte type = reply.popBeginByte();
		byte subtype = reply.popBeginByte();
		byte pver = reply.popBeginByte();
		byte subpver = reply.popBeginByte();
		byte model = reply.popBeginByte();
		byte lang = reply.popBeginByte();
		String devicename = null;
                try{
			// Whatever remains after the six popped bytes is the name, decoded as windows-1251.
			devicename = new String(reply.getBytes(), "windows-1251");
                } catch (UnsupportedEncodingException e) { }

		StringBuilder name = new StringBuilder(128);
		name.append(devicename).append(" (");
		// Only type 0 with subtype 0 is labelled as a supported device; other types are still
		// reported, just marked as unsupported.
		if ((type == 0) && (subtype == 0)) name.append("тип:ККМ/ФР");
		else name.append("неподдерживаемое устро-во: тип ").append(type).append(".").append(subtype);
		name.append(", модель:").append(model); //номер модели
		name.append(", протокол:").append(pver).append(".").append(subpver);
		name.append(", язык:").append(lang).append((lang == 0)?("(RU)"):(""));
		name.append(")");

		return name.toString();

	}

	/**
	 * Reply layout: byte 0 operator, bytes 1 and 2 flag bits, 3 mode, 4 submode, 5 and 10
	 * operation count, 6 and 7 voltages, 8 and 9 error codes.
	 */
	public PrinterStatus getStatusShort() throws PrinterConnectException, PrinterShtrihErrorException {

		trace("try getStatusShort()");

		PrinterStatus ps = null;

		BGByteBuffer cmd = new BGByteBuffer((byte)0x10);
		cmd.pushEnd(bPassword);
		BGByteBuffer reply = _sendCommand(cmd);

		ps = new PrinterStatus();
		// These casts keep the signed byte value, so bytes above 0x7F come out negative, unlike
		// the fields read through byte2int.
		ps.operatorNum = (int)reply.getBytes()[0];
		ps.rulonOpJournal = FrkUtils.testBit(reply.getBytes()[1], 0);
		ps.rulonVoucherTape = FrkUtils.testBit(reply.getBytes()[1], 1);
		ps.haveEKLZ = FrkUtils.testBit(reply.getBytes()[1], 5);
		ps.paperOpJournal = FrkUtils.testBit(reply.getBytes()[1], 6);
		ps.paperVoucherTape = FrkUtils.testBit(reply.getBytes()[1], 7);
		ps.leverPrintheadControlTape = FrkUtils.testBit(reply.getBytes()[2], 0);
		ps.leverPrintheadVoucherTape = FrkUtils.testBit(reply.getBytes()[2], 1);
		ps.coverCorpsFR = FrkUtils.testBit(reply.getBytes()[2], 2);
		ps.moneyBox = FrkUtils.testBit(reply.getBytes()[2], 3);
		ps.filledEKLZ = FrkUtils.testBit(reply.getBytes()[2], 6);
		ps.mode = (int)reply.getBytes()[3];
		ps.submode = (int)reply.getBytes()[4];
		// Byte 10 is the high part and byte 5 the low part, so 01 and 2C give 256 + 44 = 300.
		ps.operationCount = BGByteBuffer.byte2int(reply.getBytes()[10])*256 + BGByteBuffer.byte2int(reply.getBytes()[5]);
		// Raw readings are scaled by fixed divisors: 153/51 gives 3.0 and 216/9 gives 24.0.
		ps.voltageBackupBattery = ((float)BGByteBuffer.byte2int(reply.getBytes()[6]))/51F;
		ps.voltagePowerSource = ((float)BGByteBuffer.byte2int(reply.getBytes()[7]))/9F;
		ps.errorFP = (int)reply.getBytes()[8];
		ps.errorEKLZ = (int)reply.getBytes()[9];

		return ps;

	}

	void printLine(String string, boolean control) throws PrinterShtrihErrorException, PrinterConnectException {
		trace("try printLine("+string+","+control+")");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x17);
		cmd.pushEnd(bPassword);
		// Bit 1 is always set, and bit 0 is added when control is true.
		cmd.pushEnd((byte)(control?0x03:0x02));
		// The text is always sent as a 40-byte field, cut off or zero-padded by encodeString.
		cmd.pushEnd(encodeString(string, 40));
		_sendCommand(cmd);
	}

	void cut() throws PrinterShtrihErrorException, PrinterConnectException {
		trace("try cut()");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x25);
		cmd.pushEnd(bPassword);
		// Command 0x25 takes one parameter byte, sent as 1 here.
		cmd.pushEnd((byte)1);
		_sendCommand(cmd);
	}

	private void runline(int lines, boolean check, boolean control)  throws PrinterShtrihErrorException, PrinterConnectException {
		BGByteBuffer cmd = new BGByteBuffer((byte)0x29);
		cmd.pushEnd(bPassword);
		// check sets bit 1 and control sets bit 0, so both true gives 0x03.
		cmd.pushEnd((byte)((check?0x02:0)|(control?0x01:0)));
		// Only the low 8 bits of lines are sent.
		cmd.pushEnd((byte)(lines));
		_sendCommand(cmd);
	}


	/**
	 * Polls status while the submode is 4 or 5, sleeping `timeout` ms between polls. If numtry is
	 * 0 or less it returns at once. It throws on an interrupt, or when all numtry polls saw one of
	 * these submodes.
	 */
	public void _waitToNoPrint(int timeout, int numtry) throws PrinterShtrihErrorException, PrinterConnectException {
		if (numtry>0){
			PrinterStatus ps = null;
    	    	for (int i=0; i<numtry; i++){		//ждём выхода из подрежима печати
				ps = getStatusShort();
				if ((ps.submode == 4) || (ps.submode == 5)) {
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException e) {
						// Restores the interrupt flag before wrapping, so callers up the stack can
						// still see the interrupt.
						Thread.currentThread().interrupt();
						throw new PrinterConnectException(e);
					}
				} else {
					return;
				}
			}
			// ps is set here, because at least one poll ran when numtry is above 0.
			throw new PrinterConnectException("too many wait to substatus with noprint (last mode "+ps.modeNumString()+", submode "+ps.submode+")");
		}
	}

	/**
	 * Command 0x80: quantity and price as 5-byte little-endian fields, then the department byte,
	 * four tax bytes and 40 bytes of text.
	 */
	public void sale(long number, long price, int roomDivision, String text, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
		trace("try sale("+number+","+price+","+roomDivision+","+text+","+tax1+","+tax2+","+tax3+","+tax4+")");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x80);
		cmd.pushEnd(bPassword);
		cmd.pushEnd(encodeNumber(number, 5));
		cmd.pushEnd(encodeNumber(price, 5));
		cmd.pushEnd((byte)roomDivision);
		cmd.pushEnd((byte)tax1);
		cmd.pushEnd((byte)tax2);
		cmd.pushEnd((byte)tax3);
		cmd.pushEnd((byte)tax4);
		cmd.pushEnd(encodeString(text, 40));
		_sendCommand(cmd);
	}

	/**
	 * Uses the same field layout as sale, with command byte 0x82.
	 */
	public void saleback(long number, long price, int roomDivision, String text, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
		trace("try saleback("+number+","+price+","+roomDivision+","+text+","+tax1+","+tax2+","+tax3+","+tax4+")");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x82);
		cmd.pushEnd(bPassword);
		cmd.pushEnd(encodeNumber(number, 5));
		cmd.pushEnd(encodeNumber(price, 5));
		cmd.pushEnd((byte)roomDivision);
		cmd.pushEnd((byte)tax1);
		cmd.pushEnd((byte)tax2);
		cmd.pushEnd((byte)tax3);
		cmd.pushEnd((byte)tax4);
		cmd.pushEnd(encodeString(text, 40));
		_sendCommand(cmd);
	}

	/**
	 * Command 0x85 carries four 5-byte sums, a 2-byte discount (a negative value goes as two's
	 * complement, so -1 is FF FF), four tax bytes and 40 bytes of text.
	 */
	public long closeCheck(long summa, long summa2, long summa3, long summa4, int discount, String text, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
		trace("try closeCheck("+summa+","+summa2+","+summa3+","+summa4+","+discount+","+text+","+tax1+","+tax2+","+tax3+","+tax4+")");

		BGByteBuffer cmd = new BGByteBuffer((byte)0x85);
		cmd.pushEnd(bPassword);
		cmd.pushEnd(encodeNumber(summa, 5));
		cmd.pushEnd(encodeNumber(summa2, 5));
		cmd.pushEnd(encodeNumber(summa3, 5));
		cmd.pushEnd(encodeNumber(summa4, 5));
		cmd.pushEnd(encodeNumber(discount, 2));
		cmd.pushEnd((byte)tax1);
		cmd.pushEnd((byte)tax2);
		cmd.pushEnd((byte)tax3);
		cmd.pushEnd((byte)tax4);
		cmd.pushEnd(encodeString(text, 40));
		BGByteBuffer reply = _sendCommand(cmd);
		// Skips the first reply byte and decodes the next five as an unsigned little-endian
		// number.
		long submit = decodeNumber(reply.getBytes(), 1, 5);
		return submit;
	}

	public void buzzer() throws PrinterShtrihErrorException, PrinterConnectException {
		trace("try buzzer()");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x13);
		cmd.pushEnd(bPassword);
		_sendCommand(cmd);
	}

	/**
	 * The report commands 0x40, 0x41 and 0x42 send only the password and ignore the reply body.
	 */
	public void xreport() throws PrinterConnectException, PrinterShtrihErrorException {
		trace("try xreport()");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x40);
		cmd.pushEnd(bPassword);
		_sendCommand(cmd);
	}
	public void zreport() throws PrinterConnectException, PrinterShtrihErrorException {
		trace("try zreport()");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x41);
		cmd.pushEnd(bPassword);
		_sendCommand(cmd);
	}
	public void divreport() throws PrinterConnectException, PrinterShtrihErrorException {
		trace("try divreport()");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x42);
		cmd.pushEnd(bPassword);
		_sendCommand(cmd);
	}
	public void repeatDoc() throws PrinterConnectException, PrinterShtrihErrorException {
		trace("try repeatDoc()");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x8C);
		cmd.pushEnd(bPassword);
		_sendCommand(cmd);
	}

	/**
	 * Sends the parsed bytes as they are, with no password added; their first byte is the code the
	 * reply must echo.
	 */
	public BGByteBuffer pureCmd(String hexDump) throws PrinterConnectException, PrinterShtrihErrorException {
		trace("try pureCmd("+hexDump+")");
		return _sendCommand(new BGByteBuffer(hexDump));
	}

	public void continuePrint() throws PrinterConnectException, PrinterShtrihErrorException {
		trace("try continuePrint()");
		BGByteBuffer cmd = new BGByteBuffer((byte)0xB0);
		cmd.pushEnd(bPassword);
		_sendCommand(cmd);
	}

	public void cancelCheck() throws PrinterShtrihErrorException, PrinterConnectException {
		trace("try cancelCheck()");
		BGByteBuffer cmd = new BGByteBuffer((byte)0x88);
		cmd.pushEnd(bPassword);
		_sendCommand(cmd);
	}

	public void open() throws PrinterConnectException {
		try {
			super._open();
			_setChars((byte)0x00, (byte)0x00);	//default pure settings
			// An empty packet with wantToSend false only runs the ENQ handshake, which checks that
			// the device answers and reads out any reply it still holds.
			_transferPacket(new BGByteBuffer(), false);
		} catch (Exception e) {
			e.printStackTrace();
			// The port is closed before rethrowing, so a failed open never leaves it held.
			close();
			if (e instanceof PrinterConnectException) {
				throw (PrinterConnectException)e;
			} else {
				throw new PrinterConnectException(e);
			}
		}
	}

	public void close(){
		try {
			super._close();
		} catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Probes the device and returns a text message instead of throwing; every error is folded into
	 * the message and the port is always closed in finally.
	 */
	public String _touch() {
		String message = null;
		boolean isPrinterValid = false;

		try {
			_open();
			_setChars((byte)0x00, (byte)0x00);	//default pure settings

			// Timeout and NAK end the loop; ACK and noise both lead to another ENQ, so the last of
			// up to 5 answers decides isPrinterValid.
			for (int i=0; i<5; i++){ 

				trace("_touch: start: send ENQ"+((i>0) ? (" (attempt "+(i+1)+")") : (""))); 
				_send(SS_ENQ);
				trace("_touch: set timeout 1000");
				_setTimeout(1000);
				int b = _recv();
	
				if (b == -1) {     //no reaction
					trace("_touch: timeout");
					message = "no reaction";
					break;
				}
	
				if (b == SS_NAK) {
					trace("_touch: getted NAK");
					message = "OK reaction";
					isPrinterValid = true;
					break;
				}
	
				if (b == SS_ACK) {
					trace("_touch: getted ACK");
					BGByteBuffer stx = null;
					try {
						stx = _readSTX(); //проглатываем STX-пакет
					} catch (PrinterConnectException e) {
						trace("_touch: error read STX: "+e.toString());
					}
	
					if (stx != null) { 
						trace("_touch: ACK reaction, readed STX: "+stx.toString());
						// The pending reply is acknowledged when it read correctly and refused
						// with NAK otherwise, and then ENQ is sent again.
						_send(SS_ACK);
						message = "ACK reaction, readed STX: "+stx.toString();
					} else {
						trace("_touch: ACK reaction, but error read STX");
						_send(SS_NAK);
						message = "ACK reaction, but error read STX";
					}
	
					isPrinterValid = true;
					continue;
				}
	
				trace("_touch: getted garbage midden...");
				BGByteBuffer bufrecv = new BGByteBuffer((byte)b);
				trace("_touch: set timeout 2000");
				_setTimeout(2000);
				BGByteBuffer buf = _recv_all();
				bufrecv.pushEnd(buf);
				message = "garbage midden: '" + bufrecv.toString() + "'";

				trace("_touch: garbage midden: "+bufrecv.toString());

				isPrinterValid = false;
				continue;

			}

			if (isPrinterValid) {
				try {
					// The name is fetched only after the link proved responsive, and a failure
					// there keeps the earlier message with the stack trace appended.
					message += "; name: " + getName();
				} catch (Throwable e){
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					message += "; error get name: " + sw.toString();
				}
			}

		} catch (Throwable e) {
			message = "device touch error: " + e.toString();
		} finally {
			try {
				_close();
			} catch (Throwable e){
				logTrace.error("_touch: error close port", e);
			}
		}

		return message;
	}


	/**
	 * Prefixes every message so this driver's lines can be told apart, and writes them at trace
	 * level.
	 */
	private static void trace(String message){
		if (logTrace != null) logTrace.trace("shtrih2-driver: "+message);
	}

}
