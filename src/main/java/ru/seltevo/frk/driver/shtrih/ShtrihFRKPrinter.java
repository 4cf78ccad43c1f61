/*
 * Drives a fiscal receipt printer over a serial port with a framed byte protocol built on single
 * control bytes: ENQ 0x05, STX 0x02, ACK 0x06 and NAK 0x15. Each public operation builds a command
 * buffer, usually the command code followed by the 4-byte password. Several of them first call
 * reset() to bring the link to an idle state, where ENQ is answered by NAK. sendCommand then
 * frames the buffer, waits for ACK, reads the reply with readFrame, acknowledges it and checks the
 * echoed code and error byte. The port must be open, through open() or the superclass, before any
 * command; _touch opens and closes the port on its own.
 */
package ru.seltevo.frk.driver.shtrih;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.DeviceSerialPort;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

public class ShtrihFRKPrinter extends DeviceSerialPort {
	/**
	 * Password encoded once, little-endian in 4 bytes, and appended after the command code of
	 * every command except 0xFC and raw commands.
	 */
	private BGByteBuffer passwordBytes = null;
	/**
	 * Base reply timeout in ms; it is doubled for the ACK wait and for the pause before each reset
	 * attempt.
	 */
	private int timeout = 100;
	private Logger logger;
	
	public ShtrihFRKPrinter(SerialParameters serialParameters, int replyTimeout, long password, Logger logger) {
		super(serialParameters);

		timeout = replyTimeout;
		passwordBytes = toBytes(password, 4);
		this.logger = logger;
	}
		
	/////////////////////////////////////
	// low level protocol
	// 
	
	
	private static BGByteBuffer toFixedBytes(String text, int maxLen) {
		// The zero-filled array pads short text and truncates long text to exactly maxLen bytes,
		// e.g. "AB" with maxLen 40 gives two text bytes and 38 zeros; null text gives all zeros.
		byte[] textBytes = new byte[maxLen];
		
		if (text != null) {
			byte[] textBytesTmp = null;
			try {
				// windows-1251 encodes each Cyrillic character as one byte, so maxLen counts
				// characters.
				textBytesTmp = text.getBytes("windows-1251");
			}
			catch (UnsupportedEncodingException e) {
			}
			System.arraycopy(textBytesTmp, 0, textBytes, 0, Math.min(maxLen, textBytesTmp.length));
		}
		
		return new BGByteBuffer(textBytes, maxLen);
	}
	
	/**
	 * Encodes little-endian in exactly len bytes; a negative value has 2^(8*len) added, e.g. -1
	 * with len 2 becomes 65535, giving FF FF.
	 */
	private static BGByteBuffer toBytes(long value, int len) {
		if (value < 0) {
			long m = 1;
			for(int i = 0; i < len; i++)
				m = m << 8;
			value = value + m;
		}
			
		BGByteBuffer bytes = new BGByteBuffer();
		// Each pass emits the low byte, e.g. 300 with len 2 gives 0x2C then 0x01; bytes above len
		// are dropped, so larger values are truncated.
		for(int i = 0; i < len; i++) {
		    if (value > 0) {
				bytes.pushEnd((byte)(value % 256));
				value = value / 256;
		    } else {
				bytes.pushEnd((byte)0);
			}
	    }
		return bytes;
	}
	
	private BGByteBuffer sendCommand(BGByteBuffer commandData) throws PrinterShtrihErrorException, PrinterConnectException {
		try {
			// Формируем сообщение на основе переданной команды
			BGByteBuffer data = new BGByteBuffer(commandData);
			
			// The length byte counts only the command and its data; it is added before the LRC so
			// the checksum covers it, and STX is added last so the checksum excludes it.
			data.pushBegin((byte)data.getBytes().length);
			data.pushEnd(data.getLRC());
			data.pushBegin((byte)0x02);
			trace("SEND: " + data.toString());
			_send(data);
			
			// The device must first answer the frame with a single byte within twice the reply
			// timeout; -1 is taken as no answer.
			_setTimeout(timeout << 1);
			int reaction = _recv();
			if (reaction == -1) {
				throw new PrinterConnectException("echo error: no answer to the command posted");
			}

			// Any other reaction, NAK included, gives null without an exception.
			if (reaction != 0x06) {
				return null;
			}
			//Получаем ответ
			_setTimeout(STX_READ_TIMEOUT);
			
			// After ACK the reply frame may come much later, so the read allows STX_READ_TIMEOUT
			// (60 s).
			BGByteBuffer recvData = readFrame();
			if (recvData == null) {
				return null;
			}

			// The frame is acknowledged before its content is checked, so a code mismatch or
			// device error still leaves the link in step.
			_send((byte)0x06);
			
			// The reply's first byte must echo the command code, which is the first byte of
			// commandData.
			if (recvData.popBeginByte() != commandData.getBytes()[0])
				throw new PrinterConnectException("protocol error: not equals code from ask and reply");
			
			byte[] byteErrorCode = new byte[1];
			byteErrorCode[0] = recvData.popBeginByte();
			int errorCode  = BGByteBuffer.byte2int(byteErrorCode[0]);
				
			// A nonzero device error becomes an exception; on success the returned buffer holds
			// only the data after the code and error bytes, which is what callers index from 0.
			if (errorCode != 0)
				throw new PrinterShtrihErrorException(errorCode);
			
			return recvData;
		}
		
		catch (SerialPortException e) {
			throw new PrinterConnectException(e.toString());
		}
	}
	
	private static final int STX_READ_TIMEOUT = 60000;
	
	private static final int PTR_RESET_TIMEOUT = 10000;
	
	/**
	 * Reads one frame (STX, length, body, LRC) and returns just the body; any timeout, wrong start
	 * byte, short body or LRC mismatch gives null. It never answers ACK or NAK itself, so callers
	 * must.
	 */
	private BGByteBuffer readFrame() throws SerialPortException {
		int val = _recv();
		if (val == -1)
			return null;
		if (val != 0x02) {
			trace("_readSTX: error: STX=0x"+(new BGByteBuffer((byte)val)).toString()); 
			return null;
		}
		
		// читаем байт длины STX сообщения
		val = _recv();
		if (val == -1)
			return null;
		
		int len = val;
    	
    	// читаем STX сообщение
    	BGByteBuffer body = _recv(len);
    	if (body == null || (body.getBytes().length != len)) {
			trace("_readSTX: error: body="+body+", len="+len); 
			return null;
    	}
    	
    	// читаем LRC байт
    	val = _recv();
    	if (val == -1)
    		return null;
    	byte LRC = (byte)val;
    	
    	// обрабатываем
		BGByteBuffer recvData = new BGByteBuffer();
		// The LRC is recomputed over the length byte plus body, the same span that sendCommand
		// covers when it sends.
		recvData.pushEnd((byte)len);
		recvData.pushEnd(body);
		byte myLRC = recvData.getLRC();
		
		// The trace works on a copy with LRC and STX added, so recvData itself is not changed.
		trace("RECV: " + new BGByteBuffer(recvData).pushEnd(LRC).pushBegin((byte)0x02).toString());
			
	    if (myLRC != LRC) {
			trace("_readSTX: error LRC");
	    	return null;
	    }
	    	
	    // убираем байт длины STX сообщения
	    recvData.popBeginByte();
	    return recvData;
	}
	
	
	/////////////////////////////////////
	// PUBLIC API методы
	// 

	public String getName() throws PrinterConnectException, PrinterShtrihErrorException {
		String ret = null;
		
		reset();
		
		// Command 0xFC is sent without the password.
		BGByteBuffer replyBytes = sendCommand(new BGByteBuffer((byte)0xFC));
		
		if (replyBytes != null) {
			// Reply layout: type, subtype, protocol major and minor, model, language, then the
			// name in all remaining bytes.
			byte num = replyBytes.popBeginByte();
			byte subnum = replyBytes.popBeginByte();
			byte protocol_MAJOR = replyBytes.popBeginByte();
			byte protocol_MINOR = replyBytes.popBeginByte();
			byte model = replyBytes.popBeginByte();
			byte lang = replyBytes.popBeginByte();
			String name = null;
			try {
				name = new String(replyBytes.getBytes(), "windows-1251");
			}
			catch (UnsupportedEncodingException e) {
			}
			ret = name+" (";
			if (num == 0 && subnum == 0)
				ret = ret + "тип:ККМ/ФР";
			else
				ret = ret + "неподдерживаемое устро-во: тип "+num+"."+subnum;
			
			ret = ret+", модель:"+model;
			ret = ret+", протокол:"+protocol_MAJOR+"."+protocol_MINOR;
			// The language code 0 is shown as RU; the bytes are printed as signed Java bytes.
			ret = ret+", язык:"+lang+(lang == 0 ? "(RU)" : "");
			ret = ret+")";
		}
		
		return ret;
	}
	
	public PrinterStatus getStatusShort() throws PrinterConnectException, PrinterShtrihErrorException {
		PrinterStatus st = null;
		
		reset();
		
		BGByteBuffer data = new BGByteBuffer((byte)0x10);
		// A successful command leaves 11 data bytes that are read by fixed index below.
		data.pushEnd(passwordBytes);
		
		BGByteBuffer replyBytes = sendCommand(data);
		
		if (replyBytes != null) {
			st = new PrinterStatus();
			
			// Operator number, mode and submode use a plain (int) cast of the signed byte, not
			// byte2int, unlike the counters below.
			st.operatorNum = (int)replyBytes.getBytes()[0];
			
			st.rulonOpJournal = FrkUtils.testBit(replyBytes.getBytes()[1], 0);
			st.rulonVoucherTape = FrkUtils.testBit(replyBytes.getBytes()[1], 1);
			st.haveEKLZ  = FrkUtils.testBit(replyBytes.getBytes()[1], 5);

			st.paperOpJournal  = FrkUtils.testBit(replyBytes.getBytes()[1], 6);
			st.paperVoucherTape  = FrkUtils.testBit(replyBytes.getBytes()[1], 7);
			st.leverPrintheadControlTape = FrkUtils.testBit(replyBytes.getBytes()[2], 0);

			st.leverPrintheadVoucherTape = FrkUtils.testBit(replyBytes.getBytes()[2], 1);
			st.coverCorpsFR = FrkUtils.testBit(replyBytes.getBytes()[2], 2);
			st.moneyBox = FrkUtils.testBit(replyBytes.getBytes()[2], 3);
			
			st.filledEKLZ = FrkUtils.testBit(replyBytes.getBytes()[2], 6);
			
			st.mode = (int)replyBytes.getBytes()[3];
			st.submode = (int)replyBytes.getBytes()[4];

			// The count joins byte 10 as high and byte 5 as low, e.g. 0x01 and 0x2C give 256 + 44
			// = 300.
			st.operationCount = (BGByteBuffer.byte2int(replyBytes.getBytes()[10])<<8)+BGByteBuffer.byte2int(replyBytes.getBytes()[5]);

			// The raw bytes are scaled by 51 and by 9, e.g. 153/51 = 3.0 and 216/9 = 24.0.
			st.voltageBackupBattery = (float)BGByteBuffer.byte2int(replyBytes.getBytes()[6]) / 51;
			st.voltagePowerSource = (float)BGByteBuffer.byte2int(replyBytes.getBytes()[7]) / 9;
			
			st.errorFP = (int)replyBytes.getBytes()[8];
			st.errorEKLZ = (int)replyBytes.getBytes()[9];
		}
		
		return st;
	}
	
	final void printLine(String text, boolean doubleWidth) throws PrinterShtrihErrorException, PrinterConnectException {
		BGByteBuffer data = new BGByteBuffer((byte)0x17);
		data.pushEnd(passwordBytes);
		// A flag byte of 0x03 or 0x02 is chosen by doubleWidth, and the text always takes 40
		// bytes.
		data.pushEnd(doubleWidth ? (byte)0x03 : (byte)0x02);
		data.pushEnd(toFixedBytes(text, 40));
		
		// The reply is ignored, so a refused command goes unnoticed here; no reset is done first.
		sendCommand(data);
	}
	

	final void cut() throws PrinterShtrihErrorException, PrinterConnectException {
		BGByteBuffer data = new BGByteBuffer((byte)0x25);
		data.pushEnd(passwordBytes);
		data.pushEnd((byte)0x01);
		
		sendCommand(data);
	}
	
	/**
	 * Polls the short status up to maxAttempts times and sleeps timeoutMsec after each null status
	 * or submode 4 or 5. With maxAttempts <= 0 it returns at once. Each poll also runs reset()
	 * through getStatusShort. For example, three attempts that all see submode 4 give three polls,
	 * three sleeps and then the exception.
	 */
	public void _waitToNoPrint(int timeoutMsec, int maxAttempts) throws PrinterShtrihErrorException, PrinterConnectException {
		if (maxAttempts > 0) {
			PrinterStatus st = null;
			
			for(int i = 0; i < maxAttempts; i++) {
				st = getStatusShort();
				// ждем, если подрежим == 4 или 5, т.е. активно печатает или ожидание печати
				if (st == null || st.submode == 4 || st.submode == 5) {
					try {
						Thread.sleep(timeoutMsec);
					}
					catch (InterruptedException e) {
						// The interrupt flag is restored before the wrap, so callers can still see
						// the interrupt.
						Thread.currentThread().interrupt();
						throw new PrinterConnectException(e);
					}
				} else
					break;
			}
			
			if (st == null)
				throw new PrinterConnectException("status command refused by device after all attempts");
			
			if (st.submode == 4 || st.submode == 5)
				throw new PrinterConnectException("too many wait to substatus with noprint (last mode "+st.modeNumString()+", submode "+st.submode+")");
		}
	}
	
	// 
	// Продажа/Возврат
	//
	
	// 	Продажа
	public void sale(long priceInCop, long quantityInMlGr, int departmentNum, String posName, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
		// Frame data: password 4, price 5, quantity 5, department 1, four tax bytes and a 40-byte
		// name, 60 bytes in all with the code; the int casts keep only the low 8 bits.
		BGByteBuffer data = new BGByteBuffer((byte)0x80);
		data.pushEnd(passwordBytes);
		data.pushEnd(toBytes(priceInCop, 5));
		data.pushEnd(toBytes(quantityInMlGr, 5));
		
		data.pushEnd((byte)departmentNum);
		data.pushEnd((byte)tax1);
		data.pushEnd((byte)tax2);
		data.pushEnd((byte)tax3);
		data.pushEnd((byte)tax4);
		data.pushEnd(toFixedBytes(posName, 40));
		
		// Unlike printLine, a missing reply is an error here.
		if (sendCommand(data) == null)
			throw new PrinterConnectException("sale: no valid reply to the command posted");
	}
	
	// 	Возврат продажи
	public void saleback(long priceInCop, long quantityInMlGr, int departmentNum, String posName, int tax1, int tax2, int tax3, int tax4) throws PrinterShtrihErrorException, PrinterConnectException {
		// Same layout and checks as sale, only the command code differs.
		BGByteBuffer data = new BGByteBuffer((byte)0x82);
		data.pushEnd(passwordBytes);
		data.pushEnd(toBytes(priceInCop, 5));
		data.pushEnd(toBytes(quantityInMlGr, 5));
		
		data.pushEnd((byte)departmentNum);
		data.pushEnd((byte)tax1);
		data.pushEnd((byte)tax2);
		data.pushEnd((byte)tax3);
		data.pushEnd((byte)tax4);
		data.pushEnd(toFixedBytes(posName, 40));
		
		if (sendCommand(data) == null)
			throw new PrinterConnectException("saleback: no valid reply to the command posted");
	}
	
	//
	// Закрытие чека
	//
	public long closeCheck(long sum, long sum2, long sum3, long sum4, int docCode, String adminName, int line1, int line2, int line3, int line4) throws PrinterShtrihErrorException, PrinterConnectException {
		long ret = 0;
		
		BGByteBuffer data = new BGByteBuffer((byte)0x85);
		data.pushEnd(passwordBytes);
		// Four 5-byte sums, a 2-byte document code, four line bytes and a 40-byte name follow the
		// password.
		data.pushEnd(toBytes(sum, 5));
		data.pushEnd(toBytes(sum2, 5));
		data.pushEnd(toBytes(sum3, 5));
		data.pushEnd(toBytes(sum4, 5));
		data.pushEnd(toBytes(docCode, 2));
		data.pushEnd((byte)line1);
		data.pushEnd((byte)line2);
		data.pushEnd((byte)line3);
		data.pushEnd((byte)line4);
		data.pushEnd(toFixedBytes(adminName, 40));
		
		BGByteBuffer replyBytes = sendCommand(data);

		if (replyBytes != null) {
			byte[] b = replyBytes.getBytes();
			
			// With no reply the method returns 0.
			int p = 1;
			long v = 1;
			// 5-байтное значение из ответа, младший байт первым
			for(int i = 0; i < 5; i++) {
				// Skips b[0] and reads b[1..5] low byte first, e.g. b[1]=0x10 and b[2]=0x27 with
				// zeros after give 16 + 39*256 = 10000.
				ret = ret + BGByteBuffer.byte2int(b[1+i])*v;
				v = v << 8;
			}
		}
		
		return ret;
	}
	
	//
	// Комманды для формирования [X/Z]-отчетов
	//
	
	// 	звуковой сигнал
	public void buzzer() throws PrinterShtrihErrorException, PrinterConnectException {
		BGByteBuffer data = new BGByteBuffer((byte)0x13);
		data.pushEnd(passwordBytes);
		
		// No reset is done before this command.
		sendCommand(data);
	}
	
	//	печать X-отчета
	public void xreport() throws PrinterConnectException, PrinterShtrihErrorException {
		reset();
		
		BGByteBuffer data = new BGByteBuffer((byte)0x40);
		data.pushEnd(passwordBytes);
		
		sendCommand(data);
	}
	
	//	снятие Z-отчета
	public void zreport() throws PrinterConnectException, PrinterShtrihErrorException {
		reset();
		
		BGByteBuffer data = new BGByteBuffer((byte)0x41);
		data.pushEnd(passwordBytes);
		
		sendCommand(data);
	}
	
	//	печать отчёта по секциям
	public void divreport() throws PrinterConnectException, PrinterShtrihErrorException {
		reset();
		
		BGByteBuffer data = new BGByteBuffer((byte)0x42);
		data.pushEnd(passwordBytes);
		
		sendCommand(data);
	}
	
	//
	// Повтор документа
	//
	public void repeatDoc() throws PrinterConnectException, PrinterShtrihErrorException {
		reset();
		
		BGByteBuffer data = new BGByteBuffer((byte)0x8C);
		data.pushEnd(passwordBytes);
		
		sendCommand(data);
	}
	
	//
	// "Сырые" команды
	//
	public BGByteBuffer pureCmd(String cmd) throws PrinterConnectException, PrinterShtrihErrorException {
		reset();
		
		// The reply data is handed back as is, or null when the device did not acknowledge the
		// command or its reply frame was invalid.
		return sendCommand(new BGByteBuffer(cmd));
	}
	
	//
	// Продолжить печать
	//
	public void continuePrint() throws PrinterConnectException, PrinterShtrihErrorException {
		reset();
		
		BGByteBuffer data = new BGByteBuffer((byte)0xB0);
		data.pushEnd(passwordBytes);
		
		sendCommand(data);
	}
	
	//
	// Аннулирование чека
	//
	public void cancelCheck() throws PrinterShtrihErrorException, PrinterConnectException {
		reset();
		
		BGByteBuffer data = new BGByteBuffer((byte)0x88);
		data.pushEnd(passwordBytes);
		
		sendCommand(data);
	}
	
	// 	открыть смену
	public void openDay() throws PrinterShtrihErrorException, PrinterConnectException {
		reset();
		
		BGByteBuffer data = new BGByteBuffer((byte)0xE0);
		data.pushEnd(passwordBytes);
		
		sendCommand(data);
	}

	
	//	сброс до положительного ответа
	private boolean reset() throws PrinterConnectException {
		try {
			byte[] oP = new byte[1];
			
			// пробуем до 10-ти раз ввести на начальное состояние
			for(int i = 0; i < 10; i++) {
				try {
					// Each attempt first pauses twice the reply timeout; an interrupt here is
					// swallowed and the attempt goes on.
					Thread.sleep(timeout << 1);
				}
				catch (InterruptedException e) {
				}
			
				// посылаем ENQ
				oP[0] = 0x05;
				_send(oP[0]);
				trace("_reset: send ENQ ("+i+")");
				
				_setTimeout(PTR_RESET_TIMEOUT);
				// ждем ответа
				int val = _recv();
				// No byte within 10 s ends the reset at once instead of trying again.
				if (val == -1)
					throw new PrinterConnectException("reset: there was no reaction to ENQ. (Проверьте включен ли принтер)");
				
				else if (val == 0x15) { // получили NAK
					trace("_reset: getted NAK ("+i+")");
					return true;
				}
				
				else if (val == 0x06) { // получили ACK
					trace("_reset: getted ACK ("+i+")");
					BGByteBuffer stxMsg = readFrame();
					trace("_reset: STX message= "+stxMsg+" ("+i+")");

					if (stxMsg != null) {
						trace("_reset: send ACK ("+i+")");
						oP[0] = 0x06;
						_send(oP[0]);
					}
					else {
						trace("_reset: send NAK ("+i+")");
						oP[0] = 0x15;
						_send(oP[0]);
					}
				}
				else {
					trace("_reset: unknown response (not NAK or ACK) ("+i+")");
					// Leftover bytes are drained with a shorter 1 s timeout so the next ENQ starts
					// on an empty line.
					_setTimeout(1000);
					trace("_reset: read garbage midden: "+BGByteBuffer.toString((byte)val)+"... ("+i+")");
					BGByteBuffer readBuff = _recv_all();
					trace(readBuff.toString());
				}
			}

			// Reached after ten attempts that saw no NAK.
			throw new PrinterConnectException("reset: ENQ incorrect response to the "+"10"+" attempts.");
		}
		
		catch (SerialPortException e) {
			throw new PrinterConnectException(e.toString());
		}
	}
	
	/**
	 * Opens the port and brings the link idle; on any failure the port is closed and a
	 * PrinterConnectException is thrown, the original one when it already has that type.
	 */
	public boolean open() throws PrinterConnectException
	{
		try {
			super._open();
			reset();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			close();
			if (e instanceof PrinterConnectException)
				throw (PrinterConnectException)e;
			else
				throw new PrinterConnectException(e.toString());
		}
	}
	
	/**
	 * Close errors are only printed, so closing never throws.
	 */
	public void close() {
		try {
			super._close();
		}
		catch (SerialPortException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Diagnostic probe that never throws and returns a text summary. It opens the port itself,
	 * sends one ENQ without a prior reset and waits 100 ms. It reports the reaction and, when any
	 * byte came back, adds the device name. The finally block closes the port whatever happens.
	 */
	public String _touch() {
		String ret = null;
		boolean getName = false;
		try {
			_open();
			
			byte[] oP = new byte[1];

			// посылаем ENQ
			oP[0] = 0x05;
			_send(oP[0]);
			
			_setTimeout(100);
			// ждем ответа
			int val = _recv();
			
			if (val == -1) {
				ret = "no reaction";
			}
			else if (val == 0x15) {
				ret = "OK reaction";
				getName = true;
			}
			else if (val == 0x06) {
				BGByteBuffer stxMsg = readFrame();

				if (stxMsg != null) {
					oP[0] = 0x06;
					_send(oP[0]);
					ret = "ACK reaction, readed STX: "+stxMsg.toString();
				}
				else {
					oP[0] = 0x15;
					_send(oP[0]);
					ret = "ACK reaction, but error read STX";
				}
				getName = true;
			}
			else {
				BGByteBuffer readBuff = new BGByteBuffer((byte)val);
				_setTimeout(100);
				readBuff.pushEnd(_recv_all());
				
				ret = "garbage midden: '"+readBuff.toString()+"'";
				getName = true;
			}
			
			if (getName) {
				try {
					// getName runs its own reset and command on the port still open here; its
					// failure is added to the text with the stack trace.
					ret = ret + "; name: " + getName();
				}
				catch(Throwable e3) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e3.printStackTrace(pw);
					
					ret = ret + "; error get name: " + sw.toString();
				}
			}
		}
		catch(Throwable e) {
			ret = "device touch error: "+e.toString();
		}
		finally {
			try {
				_close();
			}
			catch (Throwable e) {
				if (logger != null) logger.error("error close port", e);
			}
		}
		
		return ret;
	}
	
	/**
	 * Tracing is skipped when no logger was given.
	 */
	private void trace(String message) { if (logger != null) logger.trace("shtrih-driver: "+message); }
}
