/*
 * Drives a cash register over a serial line with a framed byte protocol. Each public operation
 * builds a command buffer, sends it through exchange or transmit, and checks the reply with
 * checkErrorReply. transmit runs the whole handshake: it gets the line with ENQ/ACK, sends an
 * STX…ETX+LRC command frame, then waits for the device's ENQ and reads one or more reply frames,
 * logging every byte through the overridden _send and _recv. Replies are parsed by popping bytes
 * off the front of the returned buffer, with numbers in BCD via toBcd and fromBcd and text in code
 * page 866. Report, check and day operations first call setMode, which leaves the current mode and
 * reads it back before entering a new one.
 */
package ru.seltevo.frk.driver.atol3;

import java.io.UnsupportedEncodingException;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import ru.seltevo.frk.driver.zatol.AtolPrinterType;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.server.PrinterErrorException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.DeviceSerialPort;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

/**
 * Extends the serial port wrapper, so open must succeed before any exchange. All device state
 * lives on the device; the object only holds the passwords, the printer type and the logger.
 */
public class AtolPrinter extends DeviceSerialPort {
	/**
	 * Supplies three per-model settings used below: whether frames need the access password, the
	 * reply frame length limit dataN, and the default text length for printed lines and cashier
	 * names.
	 */
	private AtolPrinterType printerType = null;

	/**
	 * Both passwords are converted to BCD once in the constructor. The access password is put in
	 * front of every frame when the type requires it. The operator password is only sent by
	 * setMode.
	 */
	private BGByteBuffer operatorPassword = null;
	private BGByteBuffer accessPassword = null;
	
	private Logger log;
	
	/**
	 * The access password becomes 2 BCD bytes (4 digits) and the operator password 4 BCD bytes (8
	 * digits). Higher digits are lost, so 30 becomes 00 30.
	 */
	public AtolPrinter(final SerialParameters serialParameters, final AtolPrinterType type, final long accessPassword, final long operatorPassword, final Logger log) {
		super(serialParameters);
		printerType = type;
		this.accessPassword = toBcd(accessPassword, 2);
		this.operatorPassword = toBcd(operatorPassword, 4);
		this.log = log;
	}
		
	/**
	 * Plain request and reply: the device's answer frame is always read, so the result is never
	 * null unless transmit throws.
	 */
	private BGByteBuffer exchange( BGByteBuffer data) throws PrinterConnectException 
	{
		return transmit(data, false);
	}
	
	/**
	 * Runs the three protocol phases in order, and a failure in one skips the rest. The phases are
	 * accept (ENQ until ACK), transfer (send the frame until ACK or ENQ), and receive (wait for
	 * ENQ, ACK it, read frames until EOT or silence). noread stops after transfer and returns
	 * null. Every serial failure becomes a PrinterConnectException, so callers see one exception
	 * type for link problems.
	 */
	private BGByteBuffer transmit( BGByteBuffer data,  boolean noread) throws PrinterConnectException 
	{
		try{
		// Works on a copy, so the caller's buffer keeps its unframed content.
		BGByteBuffer buffer = new BGByteBuffer(data);

		if( printerType.isMustAccessPassword()) 
			buffer.pushBegin(accessPassword);
		// The 0x10 pass runs before the 0x03 pass. Masks added for 0x03 are therefore not masked
		// again. This matches the receive loop, which treats the byte after a 0x10 as data.
		buffer.maskbyte( (byte)0x10, (byte)0x10);
		buffer.maskbyte( (byte)0x03, (byte)0x10);
		// ETX is appended before the LRC is taken, so the checksum covers the masked payload plus
		// ETX but not STX. The receive side does the same by XORing ETX into its own LRC.
		buffer.pushEnd( (byte)0x03);
		buffer.pushEnd( buffer.getLRC());
		buffer.pushBegin( (byte)0x02);

		BGByteBuffer bufferRec = new BGByteBuffer();
		int STX = 0x02;
		int ETX = 0x03;
		int NAK = 0x15;
		int ACK = 0x06;
		int ENQ = 0x05;
		int EOT = 0x04;
		
		// Timeouts are in milliseconds and quantities are retry counts. Only some of them feed the
		// loops below. For example, the wait for the device's first ENQ uses a literal 120000 ms
		// per read instead of cmdReceiveTimeout.
		int cmdAcceptTimeout = 500;
		int cmdAcceptQuantity = 5;
		int cmdDelayTimeout = 500;
		int cmdTransferTimeout = 500;
		int cmdTransferQuantity = 10;
		int cmdReceiveTimeout = 2000;
		int cmdReceiveQuantity = 100;
		int dataN = printerType.getDataN();
		int dataTimeout = 500;
		int dataQ = 100;
		int cmdAnswerQuantity = 10;
		
		int i, n;
		boolean result = false;
		
		// COMMAND ACCEPT (приём команды) 
		// помещение устройства в режим приёма команды  
		acceptLoop:
		for( i = 0; i < dataQ; ) 
		{ 
			// One round sends at most cmdAcceptQuantity ENQs. A timeout (-1) or NAK retries within
			// the round, with NAK pausing cmdDelayTimeout first. An answering ENQ or any
			// unexpected byte starts a new round and counts against dataQ; ENQ also pauses first.
			// ACK ends both loops with result true.
			for( n = 0; n < cmdAcceptQuantity; n++) 
			{ 
				_send( (byte)ENQ); 
				_setTimeout(cmdAcceptTimeout);
				int code = _recv(); 
				if( code == NAK) 
					try { Thread.sleep(cmdDelayTimeout); } catch( InterruptedException e) {} 
				else if( code != -1) 
				{
					if( code == ENQ) 
						try { Thread.sleep(cmdDelayTimeout); } catch( InterruptedException e) {} 
					else if( code == ACK) { 
						result = true; 
						break; } 
					// любой другой ответ - начинаем серию запросов заново
					i++;
					continue acceptLoop;
				}
			} 
			// Reached when ACK broke the inner loop or all attempts in a round timed out or got
			// NAK. Either way the outer loop stops here, and result tells which case it was.
			break; 
		}
		
		// result is reused by the transfer phase, so it has to start that phase as false.
		if( result) 
			result = false; // указание на то что ENQ  вернул ACK но надо его проверить позже 
		else
		{ 
			_send( (byte)EOT); // конец передачи для освобождения линии
			throw new PrinterConnectException("there was no good (ACK) reaction to ENQ.");
		}
		
		// COMMAND TRANSFER (передача команды)
		// передача команды
		boolean fENQ = false;
		// Resends the whole frame on timeout or any other byte, up to cmdTransferQuantity times.
		// ACK is answered with EOT to release the line before the reply is awaited.
		for( i = 0; i < cmdTransferQuantity; i++) 
		{ 
			_send(buffer); 
			_setTimeout(cmdTransferTimeout);
			int code = _recv(); 
			if( code == -1) 
				continue; 
			else if( code == ACK) { 
				_send( (byte)EOT); // конец передачи
				result = true; 
				break; 
			} 
			else if( code == ENQ && i > 0) { 
				fENQ = true; 
				break; 
			} 
		}
		
		if( !result && !fENQ) 
		{ 
			_send( (byte)EOT); // конец передачи для освобождения линии
			throw new PrinterConnectException("there was no good (ACK or ENQ) reaction to sended data.");
		}
		
		// Used by buzzer: the command is confirmed by ACK but no reply frame is collected.
		if( noread) 
		{ 
			return null; 
		}
		
		// COMMAND RECEIVE  ожидание чтения => ответ устройства 
		if( !fENQ) 
		{ 
			// Waits up to 100 reads of 120 s each for the device's ENQ. Other bytes are skipped,
			// and the first timeout ends the wait.
			for( i = 0; i < cmdReceiveQuantity; i++) 
			{ 
				_setTimeout(120000);
				int code = _recv(); 
				if( code == -1) 
					break; 
				else if( code == ENQ) { 
					fENQ = true; 
					break; 
				} 
			} 
		}
		
		if( !fENQ) 
		{ 
			throw new PrinterConnectException("there was no good (ENQ) reaction for command.");
		}
		
		// The ACK grants the device the line. ACKcount then limits how many STX waits and frames
		// are attempted in total.
		_send( (byte)ACK);
		int ACKcount = 0;
		answerLoop:
		while(ACKcount < cmdAnswerQuantity) {
			// DATA RECEIVE 
			// получаем данные ожидая стартового байта 
			boolean fSTX = false;
			for( i = 0; i < cmdReceiveQuantity; i++) 
			{ 
				_setTimeout(cmdReceiveTimeout);
				int code = _recv(); 
				// Bytes other than STX, ENQ or a timeout are dropped while waiting for a frame
				// start. An ENQ here is re-ACKed and costs one attempt.
				if( code == STX) {  fSTX = true; break; } 
				else if( code == -1) break; 
				else if( code == ENQ) { _send( (byte)ACK); ACKcount++; continue answerLoop; } 
			} 
			
			if( !fSTX) 
			{ 
				throw new PrinterConnectException("there was no good read reply."); 
			}
			
			// получаем данные после стартового байта 
			frameLoop: 
			while( true) 
			{ 
				// The buffer is cleared at the start of each frame, so when the device sends
				// several frames only the last one is returned.
				bufferRec.clear();
				boolean fDLE = false;
				// Reads at most dataN+1 bytes. Reaching that count without an ETX leaves frameLoop
				// through the break below and goes back to waiting for STX.
				for( i = 0; i <= dataN; i++) 
				{ 
					_setTimeout(dataTimeout);
					int code = _recv(); 
					if( code == -1) 
						break frameLoop; // возврат на начало STX 
					// The DLE byte and the masked byte after it are both stored raw. They are
					// removed only by unmaskbyte on return, which keeps the LRC check below over
					// the same masked bytes the device summed.
					if( fDLE) 
						fDLE = false; 
					else if( code == 0x10) 
						fDLE = true; 
					else if( code == ETX) {
						/*ETX possible end segment*/ 
						_setTimeout(dataTimeout);
						code = _recv();
						if( code == -1) 
							break frameLoop; // возврат на начало STX 
						// For example, a frame with bytes 41 42 has LRC 41^42 = 03, and XOR with
						// ETX 03 gives 00, which must equal the received check byte.
						byte LRC= (byte)(bufferRec.getLRC()^ETX);
						if( LRC != ((byte)code)) 
						{ // LRC недошёл до приёмника
							_send( (byte)NAK);
							break frameLoop; 
						} 
						// After ACKing a good frame, silence or EOT means the reply is complete.
						// STX means another frame follows. Any other byte gets one more read:
						// silence then returns the data, otherwise the reply is discarded and the
						// STX wait starts over.
						_send( (byte)ACK); 
						_setTimeout(dataTimeout);
						code = _recv();
						if( code == -1 || code == EOT)
						{
							bufferRec.unmaskbyte((byte)0x10);
							return bufferRec;
						}
						if( code == STX) {
							// следующий пакет ответа читаем сразу
							if( ++ACKcount > cmdAnswerQuantity)
								break answerLoop;
							continue frameLoop;
						}
						_setTimeout(dataTimeout);
						int second = _recv();
						if( second == -1) {
							bufferRec.unmaskbyte((byte)0x10);
							return bufferRec;
						}
						break frameLoop; // возврат на начало STX 
					} 
					bufferRec.pushEnd( (byte)code); 
				} 
				break; 
			}
			// Each failed frame, timed-out wait or overlong frame costs one of cmdAnswerQuantity
			// attempts. When they run out, the throw below fires.
			ACKcount++;
		}

		throw new PrinterConnectException("there was no good read reply.");
		}
		catch(SerialPortException e)
		{
			throw new PrinterConnectException(e.toString());
		}
	}
	
	/**
	 * Only a 3-byte reply that starts with 0x55 and has a nonzero second byte is treated as an
	 * error. Every other reply passes through unchanged for the caller to parse.
	 */
	private final void checkErrorReply(BGByteBuffer replyData)throws PrinterErrorException, PrinterConnectException {
		if( ( replyData.getBytes().length == 3) 
			&& (replyData.getBytes()[0] == 0x55) 
			&& (replyData.getBytes()[1] != 0x00)) 
		{
			int errorCode = BGByteBuffer.byte2int(replyData.getBytes()[1]);
			int error2ndCode = BGByteBuffer.byte2int(replyData.getBytes()[2]);

			// For code 238 the method asks the device for register 0x37 and throws an exception
			// carrying that register data instead of the plain code. That extra exchange can
			// itself throw first.
			if( errorCode == 238) // ошибка обмена ФН-ККТ
			{
				BGByteBuffer reply = this.getRegister( 0x37 /*55dec*/, 0, 0);
				throw new PrinterAtolRegister55ErrorException(reply);
			}
			else
				throw new PrinterAtolErrorException(errorCode,error2ndCode);
		}
	}
	
	/**
	 * Fills from the last byte backwards, two decimal digits per byte. Example: 1234 with len 2
	 * gives 0x34 at index 1, then 0x12 at index 0, so the buffer is 12 34.
	 */
	private static BGByteBuffer toBcd(long val, int len) {
		byte[] bcdBytes = new byte[len];
		for (int i = 0; i < len; i++) {
			long c = val%10;
			c += ((val/10)%10)*16;
			bcdBytes[len-i-1] = (byte) c;
			val /= 100;
		}// for
		return new BGByteBuffer(bcdBytes);
	}// toBcd()
	
	/**
	 * Reads from the last byte, so the first byte holds the most significant digits. Example: 12
	 * 34 gives 4 + 3·10 + 2·100 + 1·1000 = 1234. Nibbles are not checked for the range 0 to 9.
	 */
	private static long fromBcd(BGByteBuffer data) {
		long res = 0;
		long ves = 1;
		for (int i = 0; i < data.getBytes().length; i++){
			int b = data.getBytes()[data.getBytes().length - i - 1] & 0xFF;
			// unpacking byte
			res += ((b%16)*ves);
			ves *= 10;
			res += ((b/16)*ves);
			ves *= 10;
		}// for
		return res;
	}// fromBcd()
	
	/**
	 * Returns null for null text or when the 866 charset is unavailable. Otherwise it returns the
	 * first len encoded bytes, for example "abc" with len 2 gives 61 62. The result is never
	 * padded.
	 */
	private static BGByteBuffer encodeText(String text, int len) {
		if(text!=null) {
			try{
				byte[] textBytes = text.getBytes("866");
				len = Math.min(len, textBytes.length);
				return new BGByteBuffer(textBytes, len);
			}catch(UnsupportedEncodingException e){}
		}
		return null;
	}// encodeText(String)
	
	/**
	 * Always yields exactly maxLen bytes when the text fits, for example "ab" with 5 gives 61 62
	 * 00 00 00. Null text becomes all zero bytes.
	 */
	private static BGByteBuffer encodeTextPadded(String text, int maxLen) {
		BGByteBuffer res = encodeText(text, maxLen);
		if(res==null) res = new BGByteBuffer();
		int len = maxLen - res.getBytes().length;
		for(int i = 0; i < len; i++) res.pushEnd((byte)0);
		return res;
	}
	
	// ========================= публичное ==========================

	public String getName() throws PrinterConnectException, PrinterErrorException 
	{
		String errorMessage = null;
		logTrace("get name");
		
		BGByteBuffer data = exchange(new BGByteBuffer( (byte)0xA5));
		checkErrorReply(data);
		
		// The reply layout after the error byte is: protocol version (must be 1), type, model, two
		// mode bytes, BCD major, minor, country, two-byte build, and then the device name filling
		// the rest of the buffer.
		byte errorCode = data.popBeginByte();
		if( errorCode != 0)
		{
			throw new PrinterConnectException("error code ('" + errorCode + "') not 0");
		}
		byte protocolVersion = data.popBeginByte();
		if( protocolVersion != 1)
		{
			throw new PrinterConnectException("protocol version " + protocolVersion + " unsupported");
		}
			
		byte kkmTypeCode = data.popBeginByte();
		String kkmTypeStr = null;
		switch( kkmTypeCode)
		{
			case 0:
			{
				kkmTypeStr = "Тип не определен";
				break;
			}
			case 1:
			{
				kkmTypeStr = "ККМ";
				break;
			}
			case 2:
			{
				kkmTypeStr = "Весы";
				break;
			}
			case 3:
			{
				kkmTypeStr = "Блок Memo PlusTM";
				break;
			}
			case 4:
			{
				kkmTypeStr = "Принтер этикеток";
				break;
			}
			case 5:
			{
				kkmTypeStr = "Терминал сбора данных";
				break;
			}
			case 6:
			{
				kkmTypeStr = "Дисплей покупателя";
				break;
			}
			case 7:
			{
				kkmTypeStr = "Сканер штрих-кода, PIN-клавиатура, ресторанная клавиатура";
				break;
			}
			default:
			{
				kkmTypeStr = "неизвестно (" + kkmTypeCode + ")";
				break;
			}
		}
		
		byte kkmModelCode = data.popBeginByte();
		String kkmModelStr = null;
		// Model codes are only looked up for type 1. For other types the raw numbers are shown,
		// because the model table is only used for that type.
		if( kkmTypeCode == 1)
		{
			kkmModelStr = modelNameByCode(kkmModelCode);
		}
		else
		{
			kkmModelStr = "Неизвестно: тип '" + kkmTypeCode + "', модель '" + kkmModelCode + "'";
		}
		
		int modeByte1 = data.popBeginByte() & 0xFF;
		int modeByte2 = data.popBeginByte() & 0xFF;
		// The first mode byte is the high half. For example, 80 00 gives 0x8000 and "Off-Line;".
		// Bits are decoded only for type 1, and the raw mask is shown when no known bit is set.
		int modeCode = modeByte1*256 + modeByte2;
		StringBuilder modeStr = new StringBuilder();
		if( kkmTypeCode == 1) 
		{
			if( (modeCode & 0x8000) != 0)
			{
				modeStr.append("Off-Line;");
			}
			if( (modeCode & 0x4000) != 0)
			{
				modeStr.append("On-Line;");
			}
			if( (modeCode & 0x1000) != 0)
			{
				modeStr.append("Фискальный регистратор;");
			}
			if( (modeCode & 0x0800) != 0)
			{
				modeStr.append("Фискальная плата;");
			}
		}
		if( modeStr.length() == 0)
		{
			modeStr.append("Неизвестно (маска " + modeCode + ")");
		}
		
		int versionMajor =  (int)fromBcd( data.popBegin(1));
		int versionMinor =  (int)fromBcd( data.popBegin(1));
		int versionCountryCode =  (int)fromBcd( data.popBegin(1));
		int versionBuild =  (int)fromBcd( data.popBegin(2));
		// Printed as major.minor.build.country; the country code sits between minor and build in
		// the reply but is printed last.
		String versionString = String.valueOf(versionMajor) + "." 
							+ String.valueOf(versionMinor) + "." 
							+ String.valueOf(versionBuild) + "."
							+ countryName( versionCountryCode);
		
		String kkmName = null;
		try
		{
			// Whatever bytes remain after the fixed fields are taken as the name, so every field
			// above must be popped first.
			kkmName = new String(data.getBytes(), "866");
		}
		catch( UnsupportedEncodingException e)
		{
		}
		
		kkmName += " (тип:'" + kkmTypeStr
				+ "', модель:'" + kkmModelStr
				+ "', режим(ы):'" + modeStr
				+ "', версия:'" + versionString
				+ "')";
		
		return kkmName; 
	}
	
	/**
	 * Maps the country byte of the version to a language name, or "?n" for codes outside 0 to 20.
	 */
	private final static String countryName( int versionCountryCode)
	{
		switch( versionCountryCode)
		{
			case 0: 
				return "Русская";
			case 1: 
				return "Армянская";
			case 2: 
				return "Молдавская";
			case 3: 
				return "Украинская";
			case 4: 
				return "Литовская";
			case 5: 
				return "Туркменская";
			case 6: 
				return "Монгольская";
			case 7: 
				return "Белорусская";
			case 8: 
				return "Латвийская";
			case 9: 
				return "Грузинская";
			case 10: 
				return "Казахская";
			case 11: 
				return "Эстонская";
			case 12: 
				return "Азербайджанская";
			case 13: 
				return "Киргизская";
			case 14: 
				return "Таджикская";
			case 15: 
				return "Узбекская";
			case 16: 
				return "Польская";
			case 17: 
				return "Румынская";
			case 18: 
				return "Болгарская";
			case 19: 
				return "Английская";
			case 20: 
				return "Финская";
			default: 
				return "?" + String.valueOf( versionCountryCode);
		}
	}
	
	// используется для определения доступности устройства (например вызов с ожиданием ответа)
	public String touch()
	{
		// Never throws: a transfer failure and a name failure are reported as different text, so a
		// caller can tell a dead link from a bad reply. getName repeats the same request.
		BGByteBuffer data;
		
		try
		{
			data = exchange( new BGByteBuffer( (byte)0xA5));
		}
		catch( Exception e)
		{
			return "error transfer: " + e.toString();
		}
		
		String kkmName = null;
		try 
		{
			kkmName = getName();
		} 
		catch( Exception e)
		{
			return "ok transfer; error get name: " + e.toString();
		}
		
		return "ok transfer; name: " + kkmName; 
	}
	
	/**
	 * Sent with noread, so the method returns as soon as the device ACKs the frame, and no error
	 * reply is checked.
	 */
	public void buzzer() throws PrinterAtolErrorException, PrinterConnectException {
		BGByteBuffer data = new BGByteBuffer( (byte)'G');
		
		transmit(data, true);
	}
	
	public PrinterStatus getStatus() throws PrinterErrorException, PrinterConnectException
	{
		PrinterStatus status = new PrinterStatus();
		logTrace("get status");
		
		BGByteBuffer data = exchange(new BGByteBuffer( (byte)'?') );
		
		checkErrorReply(data);
		// After the 'D' tag exactly 29 bytes must remain. The pops below consume all of them, in
		// this order: cashier, hall, six date/time bytes, flags, four serial bytes, model, two
		// skipped bytes, mode, check number, day number, one skipped byte, five sum bytes, decimal
		// dot and port.
		if (data.popBeginByte()!='D' || data.getBytes().length!=29)
			throw new PrinterConnectException("protocol error: strange reply to command \"get status\"");
		
		 status.cashier = (short) fromBcd(data.popBegin(1));
		 status.hallNumber = (short) fromBcd(data.popBegin(1));
		 int year = (int) fromBcd(data.popBegin(1));
		 int month = (int) fromBcd(data.popBegin(1));
		 int day = (int) fromBcd(data.popBegin(1));
		 int hour = (int) fromBcd(data.popBegin(1));
		 int minute = (int) fromBcd(data.popBegin(1));
		 int second = (int) fromBcd(data.popBegin(1));
		// Fields are joined without zero padding, as day.month.year hour:minute:second.
		StringBuilder datetime = new StringBuilder();
		datetime.append(day).append(".").append(month).append(".").append(year).append(" ").append(hour).append(":").append(minute).append(":").append(second);
		status.datetime = datetime.toString();
		// Bit 4 of the flags byte is not mapped to any status field.
		byte flags = data.popBeginByte();
		status.isFiscal =  FrkUtils.testBit(flags, 0); 
		status.isDayOpen =  FrkUtils.testBit(flags, 1);
		status.isCashBoxNotOpen = FrkUtils.testBit(flags, 2);
		status.isWeightPaperHave = FrkUtils.testBit(flags, 3);
		status.isCoverOpen = FrkUtils.testBit(flags, 5);
		status.isActiveFN =  FrkUtils.testBit(flags, 6);
		status.isBatteriesLow = FrkUtils.testBit(flags, 7);
		status.serial = fromBcd( data.popBegin(4));
		status.modelName =  modelNameByCode(data.popBeginByte());
		data.popBegin(2);
		// The low nibble is the mode and the high nibble the submode, the same split getPosState
		// uses.
		int modeAndRegim = data.popBeginByte();
	    int m = modeAndRegim & 0x0F;
	    int r = (modeAndRegim >> 4) & 0x0F;
		status.mode = ModePOS.getMode(m,r);
		status.checkNumber =	(int)fromBcd( data.popBegin(2));			
		status.dayNumber =	(int)fromBcd( data.popBegin(2));
		// This is the byte isCheckOpen tests at index 21.
		data.popBeginByte();
		status.checkSum = fromBcd( data.popBegin(5));
		status.decimalDot = (short)fromBcd( data.popBegin(1));
		status.port = (short) fromBcd( data.popBegin(1));
		// These two calls are separate exchanges, so a status read costs three round trips, and a
		// failure in either one loses the whole status.
		status.cashTotal = getTotal();
		status.lastShiftSalesTotal = getLastX();
		
		return status;
	}
	
	/**
	 * Снятие общих данных ФП
	 */

	private long getTotal() throws PrinterConnectException, PrinterErrorException
	{
		// Expects the 'M' tag followed by exactly 7 BCD bytes, which is a value of up to 14
		// digits.
		logTrace("get total");
		BGByteBuffer data = exchange( new BGByteBuffer( (byte)'M'));
		checkErrorReply( data);

		if( data.popBeginByte() != 'M'
				|| data.getBytes().length != 7)
		{
			throw new PrinterConnectException("protocol error: strange reply to command \"get total\"");
		}
		
		return fromBcd(data);
	}
	
	/**
	 * Снятие данных последнего X отчета без гашения.
	 */

	private long getLastX() throws PrinterConnectException, PrinterErrorException
	{
		logTrace("get last x");
		BGByteBuffer data = exchange( new BGByteBuffer( (byte)'X'));
		checkErrorReply( data);
		
		byte tagCode = data.popBeginByte();
		byte statusCode = data.popBeginByte();
		
		// The status byte is popped before the length check, so 7 or 14 bytes must remain after
		// tag and status. Only the first 7 are decoded.
		if( tagCode != 'U'
				|| (data.getBytes().length != 7 && data.getBytes().length != 14))
		{
			throw new PrinterConnectException("protocol error: strange reply to command \"get last x\"");
		}
		
		if( statusCode != 0)
		{
			throw new PrinterAtolErrorException( BGByteBuffer.byte2int(statusCode));
		}
		
		return fromBcd( data.popBegin(7));
	}

	/**
	 * The same 'R' body goes out twice, with first byte 1 and then 0. An error on the first send
	 * stops before the second. A non-null label is printed between the two at the printer type's
	 * default width.
	 */
	public void sale_old(long price, long quantity, int taxType, String label) throws PrinterConnectException, PrinterErrorException {
		logTrace("sale_old(" + price + ", " + quantity + ", " + taxType + ", " + label + ")");

		logTrace("register flag=1");
		BGByteBuffer data1 = new BGByteBuffer((byte)'R');
		data1.pushEnd((byte)1);
		data1.pushEnd(toBcd(price,5));
		data1.pushEnd(toBcd(quantity,5));
		data1.pushEnd(toBcd(taxType,1));
		checkErrorReply(exchange(data1));
		
		if (label!=null)
			printLine(label, -1);
		
		logTrace("register flag=0");
		BGByteBuffer data2 = new BGByteBuffer((byte)'R');
		data2.pushEnd((byte)0);
		data2.pushEnd(toBcd(price,5));
		data2.pushEnd(toBcd(quantity,5));
		data2.pushEnd(toBcd(taxType,1));
		checkErrorReply(exchange(data2));
	}
	
	/**
	 * Each frame is a flag byte, the 64-byte zero-padded label, 6-byte BCD price, 5-byte BCD
	 * quantity, two zero bytes, six zero BCD bytes, tax, department, 16 zero bytes and a final
	 * zero. The frame goes out with flag 3 and then 2.
	 */
	public void sale(String label, long price, long quantity, final int taxType, final int department) throws PrinterConnectException, PrinterErrorException {
		logTrace("sale(title=\"" + label + "\", price=" + price + ", quantity=" + 
				quantity + ", tax=" + taxType + ", division=" + department + ")");

		logTrace("register flag=1");
		BGByteBuffer data1 = new BGByteBuffer((byte)0xE6);
		data1.pushEnd((byte)3);
		data1.pushEnd(encodeTextPadded(label, 64));
		data1.pushEnd(toBcd(price,6));
		data1.pushEnd(toBcd(quantity,5));
		data1.pushEnd((byte)0);
		data1.pushEnd((byte)0);
		data1.pushEnd(toBcd(0,6));
		data1.pushEnd(toBcd(taxType,1));
		// A one-byte BCD field keeps two digits, so tax or department 123 would be sent as 0x23.
		data1.pushEnd(toBcd(department,1));
		data1.pushEnd(encodeTextPadded("",16));
		data1.pushEnd((byte)0);
		checkErrorReply(exchange(data1));

		logTrace("register flag=0");
		BGByteBuffer data2 = new BGByteBuffer((byte)0xE6);
		data2.pushEnd((byte)2);
		data2.pushEnd(encodeTextPadded(label, 64));
		data2.pushEnd(toBcd(price,6));
		data2.pushEnd(toBcd(quantity,5));
		data2.pushEnd((byte)0);
		data2.pushEnd((byte)0);
		data2.pushEnd(toBcd(0,6));
		data2.pushEnd(toBcd(taxType,1));
		data2.pushEnd(toBcd(department,1));
		data2.pushEnd(encodeTextPadded("",16));
		data2.pushEnd((byte)0);
		checkErrorReply(exchange(data2));
	}

	public void sale_EBh(String label, long price, long quantity, final int taxType, 
			final int department, final int paymentSign, final int itemPaymentSign) 
	throws PrinterConnectException, PrinterErrorException{
		logTrace("sale_EBh(title=\"" + label + "\", price=" + price + ", quantity=" + 
				quantity + ", tax=" + taxType + ", division=" + department +
				", payMethod="+paymentSign+", payObject="+itemPaymentSign+")");
		// The first send uses register flag 1 and the second 0. If the first fails, the second is
		// not sent.
		sendSaleEBh(1, label, price, quantity, taxType, department, paymentSign, itemPaymentSign);
		sendSaleEBh(0, label, price, quantity, taxType, department, paymentSign, itemPaymentSign);
	}// sale_EBh(String, long, long, int, int, int, int)
	
	private void sendSaleEBh(int reg_num, String label, long price, long quantity, final int taxType, 
			final int department, final int paymentSign, final int itemPaymentSign) 
	throws PrinterConnectException, PrinterErrorException {
		logTrace("register flag=" + reg_num);
		BGByteBuffer data1 = new BGByteBuffer((byte)0xEB);
		data1.pushEnd(FrkUtils.makeByte(0,0,0,1,0,0,1, reg_num));
		data1.pushEnd(toBcd(price,7));
		data1.pushEnd(toBcd(quantity,5));
		// The sum is price times quantity divided by 1000 with truncation. For example, price 1050
		// and quantity 3000 give 3150.
		data1.pushEnd(toBcd(price*quantity/1000,7));
		data1.pushEnd(toBcd(taxType,1));
		data1.pushEnd(toBcd(0,7));
		data1.pushEnd(toBcd(department,1));
		data1.pushEnd(toBcd(itemPaymentSign, 1));
		data1.pushEnd(toBcd(paymentSign, 1));
		data1.pushEnd((byte)0);
		data1.pushEnd(toBcd(0,7));
		data1.pushEnd((byte)0);
		data1.pushEnd((byte)0);
		// The label is cut to 128 bytes in 866 encoding and not padded, so the frame length
		// depends on the text.
		data1.pushEnd(encodeText(label, 128));
		checkErrorReply(exchange(data1));
	}// sendSaleEBh(int, String, long, long, int, int, int, int)
	
	public void closeCheck( long total, int paymentSign) throws PrinterConnectException, PrinterErrorException {
		logTrace("close check(sum=" + total + ", type=" + paymentSign + ")");
		
		// The frame is a zero byte, a one-byte BCD payment type and a 10-digit BCD total.
		BGByteBuffer data = new BGByteBuffer( (byte)'J');
		data.pushEnd( (byte)0);
		data.pushEnd(toBcd(paymentSign,1));
		data.pushEnd(toBcd(total,5));
		checkErrorReply(exchange(data));
	}
	
	/**
	 * Проверка открыт ли чек и аннулирование
	 * @return true если чек был открыт и удалось отменить
	 * @throws PrinterConnectException 
	 * @throws PrinterErrorException
	 */
	public boolean testOnOpenCheckAndNulled() throws PrinterConnectException, PrinterErrorException
	{
		// Returns false without sending anything when no check is open. An error reply to 'Y'
		// throws, so true means the cancel was accepted.
		boolean result = false;
		
		if( isCheckOpen())
		{
			result = true;
			BGByteBuffer data = exchange( new BGByteBuffer( (byte)'Y')); 
			checkErrorReply(data);//для полноты проверки
		}
		
		return result;
	}
	
	/**
	 * Проверка состояния чека - открыт ли
	 */
	private boolean isCheckOpen() throws PrinterConnectException, PrinterErrorException
	{
		// Sends the same request as getStatus but reads only one byte. Index 21 counts from just
		// after the 'D' tag. If either of its two low bits is set, the check is reported open.
		logTrace("isCheckOpen()");
		logTrace("get status");
		
		BGByteBuffer data = exchange( new BGByteBuffer( (byte)'?') );
		
		checkErrorReply(data);
		if (data.popBeginByte()!='D' || data.getBytes().length!=29)
			throw new PrinterConnectException("protocol error: strange reply to command \"get status\"");
		
		if( ( data.getBytes()[21] & 0x03) != 0)
			return true;
		else
			return false;
	}

	void printLine(String message, int strLen) throws PrinterConnectException, PrinterErrorException {
		logTrace("print line(text=\"" + message + 
				"\", truncateTo=" + strLen + ")");
		BGByteBuffer data = new BGByteBuffer((byte)'L');
		// A positive strLen truncates the text. Zero or negative uses the printer type's line
		// length.
		data.pushEnd(encodeText(message, strLen>0? strLen: this.printerType.getStrLen()));
		checkErrorReply(exchange(data));
	}

	
	/**
	 * The mode switch comes first, so an open check makes this throw only after the device has
	 * already left its previous mode.
	 */
	public void openCheck() throws  PrinterErrorException, PrinterConnectException
	{
		setMode(ModePOS.m_1_0);
		
		if( isCheckOpen())
			throw new PrinterAtolErrorException("Нельзя начать регистрацию - состояние чека не 'чек закрыт'");
	}
	
	/**
	 * The regNum goes out as one BCD byte, so only two digits are kept.
	 */
	public void xreport(int regNum) throws PrinterConnectException, PrinterErrorException {		
		setMode(ModePOS.m_2_0);
					
		logTrace("xreport(type=" + regNum + ")");
		BGByteBuffer data = new BGByteBuffer((byte)'g');
		data.pushEnd(toBcd(regNum,1));
		checkErrorReply(exchange(data));
		
		PrinterStatus status;
		
		// Polls every 500 ms while the submode is m_2_2. An interrupt restores the thread's
		// interrupt flag before throwing.
		do{
			try{Thread.sleep(500);}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}
			status = getPosState();
		}while(status.mode == ModePOS.m_2_2);
		// A return to m_2_0 counts as finished, unless the printer flags show a paper, link or
		// mechanism fault. Any other mode throws.
		if(status.mode == ModePOS.m_2_0){
			if( status.flPrinterNoPaper)
			{
				throw new PrinterAtolErrorException( "Нет бумаги");
			}
			else if( status.flPrinterNoLink)
			{
				throw new PrinterAtolErrorException( "Нет связи с принтером чека");
			}
			else if( status.flPrinterMechError)
			{
				throw new PrinterAtolErrorException( "Механическая ошибка печатающего устройства");
			}
			return;
		}
		throw new PrinterAtolErrorException("Снятие отчета прервалось");
	}
	
	public void zreport() throws PrinterConnectException, PrinterErrorException {
		setMode(ModePOS.m_3_0);
		
		logTrace("zreport");
		checkErrorReply(exchange(new BGByteBuffer((byte)'Z')));
		
		logTrace("wait mode != 3.2 ...");
		PrinterStatus status;
		// Polls back to back with no sleep. Each getPosState call is a full exchange, so its
		// handshake timeouts set the pace.
		do{
			status = getPosState();
		}while(status.mode == ModePOS.m_3_2);
		
		// Not reaching m_7_1 is an error only when a printer flag explains it. Otherwise it is
		// only logged and the method carries on.
		if(status.mode != ModePOS.m_7_1){
			
			if( status.flPrinterNoPaper)
			{
				throw new PrinterAtolErrorException( "Нет бумаги");
			}
			else if( status.flPrinterNoLink)
			{
				throw new PrinterAtolErrorException( "Нет связи с принтером чека");
			}
			else if( status.flPrinterMechError)
			{
				throw new PrinterAtolErrorException( "Механическая ошибка печатающего устройства");
			}
			else if( status.flCutterError)
			{
				throw new PrinterAtolErrorException( "Ошибка отрезчика");
			}
			else if( status.flRecoverablePrinterError)
			{
				throw new PrinterAtolErrorException( "Восстановимая ошибка принтера (перегрев)");
			}
			// ошибка не распознана - только пишем в лог
			if (log != null) log.error("подавленная ошибка, пишется только в логи (ккт работает не согласно протоколу атол и не переходит в состояние 7.1)", new PrinterAtolErrorException("Снятие отчета прервалось?"));
		}
		// Then waits, polling every 666 ms, until the device leaves m_7_1.
		logTrace("wait mode != 7.1 ...");
		while(getPosState().mode == ModePOS.m_7_1){
			try{Thread.sleep(666);}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}
		}
	}
	
	/**
	 * Отрезка чека
	 */
	public void cut() throws PrinterConnectException, PrinterErrorException
	{
		BGByteBuffer data = new BGByteBuffer((byte)'u');
		data.pushEnd( (byte)0); 
		checkErrorReply(exchange( data));
	}	

	/**
	 * Does not call checkErrorReply: a 3-byte error reply fails the length check and becomes a
	 * protocol error here.
	 */
	private PrinterStatus getPosState() throws PrinterConnectException, PrinterAtolErrorException{
		logTrace("get state POS");
		
		PrinterStatus stat;
		BGByteBuffer data = exchange(new BGByteBuffer((byte)'E'));
		if(data.popBeginByte()!=0x55 || data.getBytes().length!=2) 
			throw new PrinterAtolErrorException("protocol error: error reply");	
		
		byte code1 = data.popBeginByte();
		byte code2 = data.popBeginByte();
		
		stat =  new PrinterStatus();
		// Example: code1 0x23 gives mode 3 and submode 2. The & 0x0F also removes the sign bits
		// that the byte shift brings in.
		stat.mode = ModePOS.getMode(code1 & 0x0F, (code1 >> 4) & 0x0F);
		// Bits 0 to 4 of the second byte map to five printer flags. xreport and zreport use them
		// to choose their error text.
		stat.flPrinterNoPaper = FrkUtils.testBit(code2, 0);
		stat.flPrinterNoLink = FrkUtils.testBit(code2, 1);
		stat.flPrinterMechError = FrkUtils.testBit(code2, 2);
		stat.flCutterError = FrkUtils.testBit(code2, 3);
		stat.flRecoverablePrinterError = FrkUtils.testBit(code2, 4);
		return stat;
	}
	
	/**
	 * Always leaves the current mode with 'H' first and confirms 0.0. Requesting 0.0 stops there.
	 * Any other mode is entered with its number in BCD and the operator password.
	 */
	private void setMode( ModePOS mode) throws PrinterErrorException, PrinterConnectException
	{
		logTrace("leave mode");
		BGByteBuffer data = new BGByteBuffer((byte)'H');
		checkErrorReply( exchange(data));
		
		// The device must report m_0_0 after 'H'. Otherwise the switch aborts and names the mode
		// it is stuck in.
		PrinterStatus status = getPosState();
		if(status.mode != ModePOS.m_0_0)
			throw new PrinterAtolErrorException("ККМ не может выйти из режима "+status.mode.toString());
		
		if( mode == ModePOS.m_0_0) return;
		
		logTrace("enter mode "+mode.getMode());
		// The mode number goes out as one BCD byte followed by the 4-byte operator password.
		data = new BGByteBuffer((byte)0x56);
		data.pushEnd(toBcd(mode.getMode(),1));
		data.pushEnd(this.operatorPassword);
		checkErrorReply(exchange(data));
	}
	
	/**
	 * The reply is returned without checkErrorReply, so an error reply reaches the caller as
	 * ordinary data.
	 */
	public BGByteBuffer pureCmd(final String cmd) throws PrinterConnectException {
		logTrace("pure command(hexDump=\""+cmd+"\")");
		return exchange(new BGByteBuffer(cmd));
	}// pureCmd(String)
	
	/**
	 * The first byte adds 1 on the first send and 0 on the second, plus 4 when mustPrintFromDop is
	 * set. docType goes out as a raw byte, not BCD.
	 */
	public synchronized void opencheck(int docType, boolean mustPrintFromDop) throws PrinterConnectException, PrinterErrorException, DriverException {
		logTrace("opencheck(type=" + docType + ", onlyElCheck=" + mustPrintFromDop + ")");
		logTrace("register flag=1");
		
		BGByteBuffer data1 = new BGByteBuffer((byte)0x92);
		if(mustPrintFromDop)
			data1.pushEnd((byte)(1+4));
		else
			data1.pushEnd((byte)(1+0));
		data1.pushEnd((byte)docType);
		checkErrorReply(exchange(data1));
		
		logTrace("register flag=0");				
		BGByteBuffer dataEnd = new BGByteBuffer((byte)0x92);
		if(mustPrintFromDop)
			dataEnd.pushEnd((byte)(0+4));
		else
			dataEnd.pushEnd((byte)(0+0));
		dataEnd.pushEnd((byte)docType);
		checkErrorReply(exchange(dataEnd));		
	}// opencheck(int, boolean)
	
	public void sendTLV( final int tagCode, final byte[] data) throws PrinterConnectException, PrinterErrorException {
		logTrace("try sendTLV("+tagCode+")");
		
		// The three bytes 1, 1, 0 come before the tag-length-value block.
		BGByteBuffer buf = new BGByteBuffer((byte)0xE8);
		buf.pushEnd((byte) 1);
		buf.pushEnd((byte) 1);
		buf.pushEnd((byte) 0);
		buf.pushEnd(buildTlv(tagCode, data));
		checkErrorReply(exchange(buf));
	}// sendTLV(int, byte[])
	
	/**
	 * Tag and length are each written as two bytes, low byte first. For example, tag 0x03F0 with 8
	 * data bytes gives F0 03 08 00 followed by the data. Lengths above 65535 do not fit those two
	 * bytes.
	 */
	private static BGByteBuffer buildTlv(final int tagCode, final byte[] data){
		BGByteBuffer result = new BGByteBuffer();
		result.pushEnd(new byte[] {(byte) (tagCode%256), (byte) ((tagCode/256)%256)}, 2);
		result.pushEnd(new byte[] {(byte) (data.length%256), (byte) ((data.length/256)%256)}, 2);
		result.pushEnd(data, data.length);
		return result;
	}
	
	// метод для теста
	public static void main(final String[] args) throws UnsupportedEncodingException{
		// Prints each expected byte layout above the buffer built by buildTlv, so the two can be
		// compared by eye.
		System.out.println("85 10|40 00|String(64)");
		String test = "1234567890123456789012345678901234567890123456789012345678901234";
		System.out.println(buildTlv(0x043D, test.getBytes()).toString());
		System.out.println("F0 03|08 00|31 32 33 34 35 36 37 38");
		test = "12345678";
		System.out.println(buildTlv(0x03F0, test.getBytes()).toString());
	}// main(String[])
	
	/**
	 * Enters m_1_0 first. A null cashier name sends just the command and the zero byte. Otherwise
	 * the name is cut to the printer type's line length.
	 */
	public void openDay(final String cashierName) throws PrinterConnectException, PrinterErrorException {
		setMode(ModePOS.m_1_0);
		logTrace("open day");
		BGByteBuffer buf = new BGByteBuffer((byte)0x9A);
		buf.pushEnd((byte)0);
		if(cashierName!=null)
			buf.pushEnd(encodeText(cashierName, printerType.getStrLen()));
		checkErrorReply(exchange(buf));
	}// openDay(String)

	/**
	 * Получение значения регистра ККТ.
	 * @param byte1 тип регистра
	 * @param byte2 второй байт параметров регистра
	 * @param byte3 третий байт параметров регистра
	 * @return данные регистра (после байтов тега и статуса)
	 * @throws PrinterConnectException 
	 * @throws PrinterErrorException 
	 */
	private BGByteBuffer getRegister( int byte1, int byte2, int byte3) throws PrinterConnectException, PrinterErrorException
	{
		logTrace("get register");
		
		BGByteBuffer data = new BGByteBuffer( (byte)0x91 /*145dec*/);
		data.pushEnd( (byte)byte1);
		data.pushEnd( (byte)byte2);
		data.pushEnd( (byte)byte3);
		
		BGByteBuffer data1 = exchange( data);
		checkErrorReply(data1);
		
		// The reply must carry the 'U' tag and a zero status. The bytes after those two are
		// returned to the caller.
		byte tag = data1.popBeginByte();
		byte status = data1.popBeginByte();
		if( tag != 'U')
			throw new PrinterConnectException("protocol error: strange reply to command \"get register\"");
		if( status != 0)
			throw new PrinterAtolErrorException( BGByteBuffer.byte2int(status));
		
		return data1;
	}

	/**
	 * On failure the port is closed before rethrowing, so a failed open does not leave it half
	 * open.
	 */
	public void open() throws PrinterConnectException {
		try {
			super._open();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			close();
			throw new PrinterConnectException(ex.toString());
		}
	}

	/**
	 * Errors are only logged, so close can be called from error paths, as open does, without
	 * masking the first exception.
	 */
	public void close() {
		try {
			super._close();
		}
		catch (SerialPortException ex) {
			if (log != null) log.error("error close", ex);
		}
	}

	/**
	 * The three overrides route every byte of the handshake through logTrace, in order, without
	 * changing what is sent or received.
	 */
	@Override
	protected void _send(byte data) throws SerialPortException {
		logTrace("-> " + formatByte(BGByteBuffer.byte2int(data)));
		super._send(data);
	}

	@Override
	protected void _send(BGByteBuffer data) throws SerialPortException {
		logTrace("-> " + data.toString());
		super._send(data);
	}

	@Override
	protected int _recv() throws SerialPortException {
		int data = super._recv();
		logTrace("<- " + formatByte(data));
		return data;
	}

	/**
	 * -1, the timeout result of _recv, prints as "<not>". Control bytes get their protocol name,
	 * for example 5 gives "05 (ENQ)". Single hex digits are zero-padded.
	 */
	private static String formatByte(int data) {
		String hex = Integer.toHexString(data).toUpperCase();
		if (hex.length() == 1) hex = "0" + hex;
		switch (data) {
		case -1:
			return "<not>";
		case 0x02:
			return hex + " (STX)";
		case 0x03:
			return hex + " (ETX)";
		case 0x04:
			return hex + " (EOT)";
		case 0x05:
			return hex + " (ENQ)";
		case 0x06:
			return hex + " (ACK)";
		case 0x10:
			return hex + " (DLE)";
		case 0x15:
			return hex + " (NAK)";
		default:
			return hex;
		}
	}

	/**
	 * A null logger is allowed everywhere, and this makes tracing a no-op in that case.
	 */
	private void logTrace(final String msg) {
		if (log != null) log.trace("atol-driver: " + msg);
	}// logTrace(String)

	/**
	 * Used by getName only for type 1, and by getStatus always. Codes 83 and 85 share one name,
	 * and any code not listed gives the "unknown" text with the number.
	 */
	private static final String modelNameByCode( final byte modelCode)
	{
		String result = null;
		
		switch(modelCode) {
		case 57:
			result = "АТОЛ 25Ф"; break;
		case 78:
			result = "АТОЛ 15Ф"; break;
		case 14:
			result = "ФЕЛИКС-Р Ф"; break;
		case 81:
			result = "АТОЛ 20Ф"; break;
		case 15:
			result = "ФЕЛИКС-02К (ФЕЛИКС-02Ф)"; break;
		case 22:
			result = "Меркурий-130"; break;
		case 64:
			result = "АТОЛ 52Ф"; break;
		case 83:	// Зарезервировано
		case 85:
			result = "Зарезервировано"; break;
		case 16:
			result = "«Меркурий-140Ф» (ФЕЛИКС-03Ф)"; break;
		case 13:
			result = "Триум-Ф"; break;
		case 20:
			result = "ТОРНАДО"; break;
		case 75:
			result = "АТОЛ 60Ф"; break;
		case 77:
			result = "АТОЛ 42ФС"; break;
		case 67:
			result = "АТОЛ 11Ф"; break;
		case 82:
			result = "АТОЛ 91Ф"; break;
		case 62:
			result = "АТОЛ 55Ф"; break;
		case 61:
			result = "АТОЛ 30Ф"; break;
		case 69:
			result = "АТОЛ 77Ф"; break;
		case 36:
			result = "Flaton-11K"; break;
		case 34:
			result = "МИКРО-ФР-01К"; break;
		case 31:
			result = "FPrint-03K"; break;
		case 30:
			result = "FPrint-02K"; break;
		case 29:
			result = "FPrint-01K"; break;
		case 63:// FPrint-22ПТK
			result = "АТОЛ FPrint-22ПТK/АТОЛ 22Ф"; break;
		case 33:
			result = "BIXOLON-01K"; break;
		case 39:
			result = "PayCTS-2000K"; break;
		case 37:
			result = "PayVKP-80K"; break;
		case 38:
			result = "PayPPU-700K"; break;
		case 32:
			result = "FPrint-88K"; break;
		case 35:
			result = "FPrint-5200K"; break;
		case 52:
			result = "FPrint-22K(???)"; break;
		case 86:
			result = "АТОЛ 150Ф"; break;
		case 84:
			result = "АТОЛ 92Ф"; break;
		case 80:
			result = "АТОЛ 50Ф"; break;
		case 47:
			result = "FPrint-55K(???)"; break;
		case 72:
			result = "АТОЛ 90Ф"; break;
		case 27:
			result = "ФЕЛИКС-3СК, версия 01"; break;
		case 24:
			result = "ФЕЛИКС-Р К, версия 01"; break;
		case 23:
			result = "Меркурий MS-K, версия 02"; break;
		case 54:
			result = "FPrintPay-01ПТК(???)"; break;
		case 53:
			result = "FPrint-77ПТК(???)"; break;
		case 51:
			result = "FPrint-11ПТК(???)"; break;
	}
		
		if( result == null)
		{
			result = "Неизвестная ККМ, код " + modelCode;
		}
		return result;
	}
}
