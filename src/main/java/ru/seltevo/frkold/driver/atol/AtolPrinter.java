/*
 * Drives a cash register over a serial link using a framed byte protocol. Each public operation
 * builds a command buffer from a command byte and BCD-packed fields, passes it to _transferPacket,
 * and usually checks the reply with _testUPacket. _transferPacket runs the whole exchange: an
 * ENQ/ACK handshake, sending the DLE-escaped, STX/ETX-framed packet with an LRC byte, waiting for
 * the device's ENQ, then reading and verifying the reply frame. Passwords are BCD-encoded once in
 * the constructor and reused by every exchange. Report and check operations chain several
 * exchanges: they switch the device mode first, then poll its state until printing ends.
 */
package ru.seltevo.frkold.driver.atol;

import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.server.PrinterConnectException;
import ru.seltevo.frkold.utils.BGByteBuffer;
import ru.seltevo.frkold.utils.DeviceSerialPort;
import ru.seltevo.frkold.utils.FrkUtils;
import ru.seltevo.frkold.utils.SerialParameters;

public class AtolPrinter extends DeviceSerialPort {
	/**
	 * Link-control bytes used by _transferPacket; $int2str prints them by name in the trace log.
	 */
	private static final byte SS_ENQ		= 0x05;
	private static final byte SS_ACK		= 0x06;
	private static final byte SS_STX		= 0x02;
	private static final byte SS_ETX		= 0x03;
	private static final byte SS_EOT		= 0x04;
	private static final byte SS_NAK		= 0x15;
	private static final byte SS_DLE		= 0x10;

	/**
	 * Timeouts are passed to _setTimeout before each read, and T3/T4 are passed to Thread.sleep;
	 * T5 is by far the longest because it covers waiting for the device to finish the command and
	 * signal ENQ.
	 */
	private static final int T1			= 	500;
	private	static final int T2			=	2000;
	private static final int T3			=	500;
	private	static final int T4			=	500;
	private	static final int T5			=	120000;
	private static final int T6			=	500;
	private	static final int T7			=	500;

	/**
	 * Supplies three things to the exchange: whether the access password prefixes every packet,
	 * the maximum reply data length (getDataN), and the line length used by printLine.
	 */
	private AtolPrinterType	printerType		= null;
	/**
	 * Both passwords are kept as packed BCD: the access password in 2 bytes (4 digits) and the
	 * operator password in 4 bytes (8 digits).
	 */
	private BGByteBuffer	bOperPassword	= null;
	private BGByteBuffer	bAccessPassword	= null;

	private Logger logTrace;

	public AtolPrinter(SerialParameters portParam, AtolPrinterType printerType, long accessPassword, long operPassword, Logger logTrace) {
		super(portParam);

		this.printerType	= printerType;
		// For example, access password 1234 becomes the bytes 0x12 0x34.
		this.bAccessPassword= encodeNumber(accessPassword, 2);
		this.bOperPassword	= encodeNumber(operPassword, 4);

		this.logTrace = logTrace;
	}
	
	/**
	 * Returns the reply data found between STX and ETX, without the LRC, after unmaskbyte has run
	 * on it. Any failed step throws PrinterConnectException, and port errors are wrapped the same
	 * way, so callers only need to handle that one type for link failures. The packet argument is
	 * copied before the password and framing are added, so callers can reuse it.
	 */
	private BGByteBuffer _transferPacket(BGByteBuffer packet) throws PrinterConnectException {
		try {
			// подготовить команду
			BGByteBuffer packcmd = new BGByteBuffer(packet);
			
			// The password goes in before escaping, so its bytes are escaped and covered by the
			// LRC like the command bytes.
			if (printerType.isMustAccessPassword())
				packcmd.pushBegin(bAccessPassword);
			
			// DLE is escaped before ETX so the DLE bytes inserted in front of ETX are not escaped
			// a second time.
			packcmd.maskbyte((byte) SS_DLE, (byte) SS_DLE);
			packcmd.maskbyte((byte) SS_ETX, (byte) SS_DLE);	

			// The LRC is computed after ETX is appended, so it covers the escaped data plus ETX.
			// STX is added last, which leaves it outside the checksum.
			packcmd.pushEnd((byte) SS_ETX);
			packcmd.pushEnd(packcmd.getLRC());
			packcmd.pushBegin((byte) SS_STX);
			
			// буфер для чтения данных
			BGByteBuffer buf = new BGByteBuffer();
		
			// переменные хранения
			int BC				= 0;		// счетчик байт
			// Set when the previous byte was a DLE escape, so the next byte is stored literally;
			// this is what keeps an escaped ETX from ending the frame.
			boolean DLE_Flag	= false;	// флаг на байт маскировки
			// BC counts stored bytes in the current reply frame and stops reading once it passes
			// BMax.
			int BMax			= printerType.getDataN();	// значение N5
	
			// установка
			int N				= 10;
			// N caps packet resends, and N1 caps handshake rounds that ended on an unexpected
			// byte.
			int N1				= 100;
			
			// 2.
			// считаем, что байт не был получен
			boolean isReadACK	= false;
			
			// Each round sends ENQ up to 5 times. Silence (-1) retries at once, and NAK sleeps T3
			// then retries. ACK ends the handshake. Any other byte counts an error and starts a
			// new round; when it is a device ENQ, the code first sleeps T4. The outer loop repeats
			// only through continue enqLoop, so five silent or NAK answers in one round end the
			// handshake without ACK.
			int erc = 0;
			enqLoop: while (erc < N1) {
				for (int rc=0; rc<5; rc++) {
					// 3.
					this._send((byte) SS_ENQ);
					
					// 4.
					this._setTimeout(T1);
					int b = this._recv();
						
					// 5.
					if (b == SS_NAK) {	// ACK ожидали, а NAK пришел, тогда ждем
						try {
							Thread.sleep(T3);
						} catch (InterruptedException e) {
						} 
					} else if (b != -1) {
						// 6.
						if (b == SS_ENQ) {	// ENQ от устройства, ждем и начинаем заново
							try {
								Thread.sleep(T4);
							} catch (InterruptedException e) {
							}
						} else if (b == SS_ACK) {
							isReadACK = true;
							break;
						}
						erc++;
						continue enqLoop;
					}
				}
				break;
			}
			
			// EOT closes the session so the device is not left waiting after a failed handshake.
			if (!isReadACK) {
				this._send((byte) SS_EOT);
				throw new PrinterConnectException("there was no good (ACK) reaction to ENQ.");
			}

			// 7. передаем команду
			isReadACK	= false;
			boolean isReadENQ	= false;
			// The packet is resent up to N times on silence or any unexpected byte. ACK is
			// answered with EOT. A device ENQ counts as a reply only after at least one resend (rc
			// > 0).
			for (int rc=0; rc<N; rc++) {
				$trace("send: "+packcmd.toString());
				this._send(packcmd);
				
				// 8.
				this._setTimeout(T1);
				int b = this._recv();
					
				// 9.
				if (b != -1) {
					if (b == SS_ACK) {
						this._send((byte) SS_EOT);
						isReadACK = true;
						break;
					} else if (b == SS_ENQ && rc > 0) {
						isReadENQ = true;
						break;
					}
				}
			}

			if (!isReadACK && !isReadENQ) {
				this._send((byte) SS_EOT);
				throw new PrinterConnectException("there was no good (ACK or ENQ) reaction to sended data.");
			}

			// After ACK, reads up to 100 bytes with the long T5 timeout and discards them until
			// the device sends ENQ to offer its reply. A timeout ends the wait early.
			if (!isReadENQ)
				for (int rc=0; rc<100; rc++) {
					this._setTimeout(T5);
					int b = this._recv();
					if (b == -1)
						break;
					if (b == SS_ENQ) {
						isReadENQ = true;
						break;
					}
				}

			if (!isReadENQ)
				throw new PrinterConnectException("there was no good (ENQ) reaction for command.");

			// подтверждаем готовность принять ответ
			this._send((byte) SS_ACK);

			// обработка 10. через 14.
			int frc = 0;
			// Up to 10 attempts to receive the reply frame. A bad checksum, a timeout inside the
			// frame or an overlong frame each end the current attempt, and the next attempt scans
			// for STX again. frc is also bumped when the device retransmits after ACK.
			attempts: for (; frc<10; frc++) {
				boolean isReadSTX = false;
				
				// 10.
				for (int rc=0; rc<100; rc++) {
					// STX is searched for among up to 100 bytes. A timeout abandons all remaining
					// attempts, because isReadSTX stays false. A device ENQ is answered with ACK
					// and uses up one attempt.
					this._setTimeout(T2);
					int b = this._recv();
						
					// 11.
					if (b == -1)	break;
					if (b == SS_STX) {
						isReadSTX = true;
						break;
					} else if (b == SS_ENQ) {	// а NAK, по-моему, не должно приходить
						this._send((byte) SS_ACK);
						continue attempts;
					}
				}
				
				// 11.
				if (!isReadSTX)
					break;
				
				// 12.
				readData: while (true) {
					// Each frame starts from an empty buffer, so a retransmitted frame replaces
					// the data from a rejected one.
					buf.clear();
					BC				= 0;		// счетчик байт
					DLE_Flag		= false;	// флаг на байт маскировки
					// BC <= BMax allows at most BMax + 1 stored bytes. Leaving the loop this way
					// falls through to the break below, which goes to the next attempt.
					while (BC <= BMax) {
						this._setTimeout(T1);
						int b = this._recv();
						
						if (b == -1)
							break readData;
						
						if (DLE_Flag)
							DLE_Flag = false;
						else
							if (b == SS_DLE)
								DLE_Flag = true;
							else if (b == SS_ETX) {
								this._setTimeout(T1);
								int b1 = this._recv();
								if (b1 == -1)
									break readData;
								else
									if ((buf.getLRC() ^ SS_ETX) == (byte) b1) {
										// ура, все сошлось, 
										// ответили ACK
										_send((byte) SS_ACK);
										// и ждем EOT
										this._setTimeout(T1);
										// After our ACK the device should send EOT, and silence is
										// accepted too. STX means it is sending the frame again:
										// that costs an attempt, and readData restarts without
										// scanning for STX.
										b1 = this._recv();	// сбрасываем
										if (b1 == -1 || b1 == SS_EOT) {
											// снимаем защиту от '10'
											buf.unmaskbyte((byte) SS_DLE);
											// ура, ура, ура
											return buf;
										} else if (b1 == SS_STX) {
											// Because frc is also advanced by the outer loop,
											// retransmissions and failed attempts share the same
											// budget.
											if (++frc > 10)	// даем 10 попыток на чтение
												break readData;
											else
												continue readData;
										} else {
											// все-таки надо прочесть еще
											this._setTimeout(T1);
											// After an unexpected byte, one more read is made, and
											// only silence is accepted as the end of the exchange.
											b1 = this._recv();
											if (b1 == -1) {
												// снимаем защиту от '10'
												buf.unmaskbyte((byte) SS_DLE);
												// ура, ура, ура
												return buf;
											} else {
												break readData;	// error byte
											}
										}
									} else {
										// NAK asks the device to resend. The next attempt then
										// waits for its new STX.
										this._send((byte) SS_NAK);
										break readData;	// error byte
									}
							}
						// маскированные байты тоже сохраняем, маскировка снимается в конце
						buf.pushEnd((byte) b);
						BC++ ;
					}
					// превышена длина данных
					break;
				}
			}
			
			// прочли, или еще что
			throw new PrinterConnectException("there was no good read reply.");
		} catch (IOException e) {
			// Port errors carry only their toString text; the stack trace is not kept.
			throw new PrinterConnectException(e.toString());
		} catch (UnsupportedCommOperationException e) {
			throw new PrinterConnectException(e.toString());
		}
	}

	/**
	 * Treats a reply of exactly three bytes 0x55, nonzero, 0x00 as a device error. The middle byte
	 * is the error code, so 55 0A 00 raises an error with code 0x0A passed through byte2int. Other
	 * replies pass untouched, and nothing is popped from the buffer.
	 */
	private static final void _testUPacket(BGByteBuffer packet) throws PrinterAtolErrorException {
		if (packet.getBytes().length == 3)
			if ((packet.getBytes()[0] == 0x55)) {	// 'U'
				if (packet.getBytes()[1] != 0x00)
					if (packet.getBytes()[2] == 0x00)
						throw new PrinterAtolErrorException(BGByteBuffer.byte2int(packet.getBytes()[1]));
			}
	}

	/**
	 * Packed BCD, two decimal digits per byte, most significant byte first, in a fixed width;
	 * digits beyond 2*bytes are dropped. For 1234 in 2 bytes: n=0 takes 4 and 3, giving
	 * digits[1]=0x34; n=1 takes 2 and 1, giving digits[0]=0x12.
	 */
	private static BGByteBuffer encodeNumber(long number, int bytes) {
		byte[] digits = new byte[bytes];
		
		long digit1, digit2;
		for (int n=0; n<bytes; n++) {
			digit1	= number % 10;	number /= 10;
			digit2	= number % 10;	number /= 10;
			digits[bytes - n - 1] = (byte) (digit1 + digit2 * 0x10);
		}
		
		return new BGByteBuffer(digits);
	}

	/**
	 * Inverse of encodeNumber over the whole buffer. It walks from the last byte, adding the low
	 * nibble and then the high nibble with rising powers of ten, so 0x12 0x34 gives 4 + 30 + 200 +
	 * 1000 = 1234.
	 */
	private static long decodeNumber(BGByteBuffer buffer) {
		long number = 0;
		
		long mul = 1;
		int digit1, digit2;
		byte b;
		for (int n=0; n<buffer.getBytes().length; n++) {
			b  = buffer.getBytes()[buffer.getBytes().length - n - 1];
			digit1	= (b & 0xFF) % 16;
			number	+= digit1 * mul;
			mul		*= 10;

			digit2	= (b & 0xFF) / 16;
			number	+= digit2 * mul;
			mul		*= 10;
		}
		
		return number;
	}
	
	/**
	 * Encodes in code page 866 and passes the smaller of maxbytes and the encoded length to the
	 * buffer. A null string or an unavailable charset yields null.
	 */
	private static BGByteBuffer encodeString(String string, int maxbytes) {
		if (string != null)
			try {
				byte[] msgbytes	= string.getBytes("866");
				int bytes = Math.min(maxbytes, msgbytes.length);
				return new BGByteBuffer(msgbytes, bytes);
			} catch (UnsupportedEncodingException e) {	// неизвестная кодировка
				return null;
			}
		else
			return null;
	}

	/**
	 * Sends command 0xA5 and consumes the reply from the front in a fixed order: error code (must
	 * be 0), protocol version (must be 1), device type, model, a two-byte mode mask, then BCD
	 * version fields. Whatever bytes remain are decoded as the device's own name, and the parsed
	 * fields are appended to it in parentheses.
	 */
	public String getName() throws PrinterConnectException, PrinterAtolErrorException {
		String	name	= null;

		$trace("get name");

		BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0xA5));
		
		_testUPacket(reply);
		
		byte errcode = reply.popBeginByte();
		if (errcode != 0)
			throw new PrinterConnectException("error code ('" + errcode + "') not 0");
		
		byte protver = reply.popBeginByte();
		if (protver != 1)
			throw new PrinterConnectException("protocol version " + protver + " unsupported");
		
		byte type = reply.popBeginByte();
		switch (type) {
			case 1:	name = "ККМ";	break;
			case 2:	name = "Весы";	break;
			case 3:	name = "Блок Memo PlusTM";	break;
			case 4:	name = "Принтер этикеток";	break;
			case 5:	name = "Терминал сбора данных";	break;
			case 6:	name = "Дисплей покупателя";	break;
			case 7:	name = "Сканер штрих-кода, PIN-клавиатура, ресторанная клавиатура";	break;
			default:
				name = "неизвестно (" + type + ")";
		}
		String stype = name;
		
		byte model = reply.popBeginByte();
		String smodel;
		// Model names are looked up only for device type 1; other types report the raw codes.
		if (type == 1)
			smodel = getPOSModelName(model);
		else
			smodel = "Неизвестно: тип '" + type + "', модель '" + model + "'";
		
		StringBuilder modeName = new StringBuilder();
		// Java evaluates the operands left to right, so the first popped byte is the high byte.
		// For example, 0x90 0x00 gives 0x9000, which sets the Off-Line and fiscal-registrar flags.
		int mode = (reply.popBeginByte() & 0xFF) * 0x100 + (reply.popBeginByte() & 0xFF);
		if (type == 1) {
			if ((mode & 0x8000) != 0)
				modeName.append("Off-Line;");
			if ((mode & 0x4000) != 0)
				modeName.append("On-Line;");
			if ((mode & 0x1000) != 0)
				modeName.append("Фискальный регистратор;");
			if ((mode & 0x0800) != 0)
				modeName.append("Фискальная плата;");
		}
		// Non-register types, or a mask with none of the four bits set, report the raw mask in
		// decimal.
		if (modeName.length() == 0)
			modeName.append("Неизвестно (маска " + mode + ")");
		
		// Номер версии
		int ver			= (int) decodeNumber(reply.popBegin(1));
		int subver		= (int) decodeNumber(reply.popBegin(1));
		int langcode	= (int) decodeNumber(reply.popBegin(1));
		int build		= (int) decodeNumber(reply.popBegin(2));

		// Formatted as version.subversion.build.language, with the language code mapped to a table
		// name.
		String sver = String.valueOf(ver) + "." + String.valueOf(subver) + "." + String.valueOf(build) + "." + getLangTableName(langcode);
		
		String sname = null;		
		try {
			sname	= new String(reply.getBytes(), "866");
		} catch (UnsupportedEncodingException e) {}
		
		name = sname;
		
		name += " (тип:'" + stype;
		name += "', модель:'" + smodel;
		name += "', режим(ы):'" + modeName;
		name += "', версия:'" + sver + "'";
		name += ")";
		
		return name;
	}
	
	public void buzzer() throws PrinterAtolErrorException, PrinterConnectException {
		this._transferPacket(new BGByteBuffer((byte) 0x47));
	}
	
	/**
	 * Sends 0x3F. The first byte must be 0x44 with exactly 29 bytes after it, and the fields are
	 * then popped in their fixed order. Every field except the flags byte, model and mode byte is
	 * BCD. Two further exchanges fill the cash total and last X value, so one call makes three
	 * round trips.
	 */
	public PrinterStatus getStatus() throws PrinterAtolErrorException, PrinterConnectException {
		PrinterStatus ps = new PrinterStatus();
		
		$trace("get status");
		
		BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0x3F));
		
		_testUPacket(reply);
		
		byte b = reply.popBeginByte();
		if ((b == 0x44) && (reply.getBytes().length == 29)) {	// non-unpack protocol
			// номер кассира
			ps.cashman		= (short) decodeNumber(reply.popBegin(1));
			ps.number		= (short) decodeNumber(reply.popBegin(1));
			// дата и время
			int ye = (int) decodeNumber(reply.popBegin(1));
			int mo = (int) decodeNumber(reply.popBegin(1));
			int da = (int) decodeNumber(reply.popBegin(1));
			int ho = (int) decodeNumber(reply.popBegin(1));
			int mi = (int) decodeNumber(reply.popBegin(1));
			int se = (int) decodeNumber(reply.popBegin(1));
			StringBuilder sb = new StringBuilder();
			// The year is a single BCD byte, so the date reads as day.month.two-digit-year, with
			// no zero padding; 5 March of year 24 gives 5.3.24.
			sb
				.append(da).append(".").append(mo).append(".").append(ye)
				.append(" ")
				.append(ho).append(":").append(mi).append(":").append(se);
			ps.datetime		= sb.toString();
			// флаги состояния
			byte flags = reply.popBeginByte();
			// режим фиксации
			ps.isFiscal					= FrkUtils.testBit(flags, 0);
			// день открыт
			ps.isDayOpen				= FrkUtils.testBit(flags, 1);
			// денежный ящик не открыт (ошибка блокировки)
			ps.isCashBoxNotOpen			= FrkUtils.testBit(flags, 2);
			// в чековом аппарате есть бумага
			ps.isWeightPaperHave		= FrkUtils.testBit(flags, 3);
			// крышка отрыта
			ps.isCoverOpen				= FrkUtils.testBit(flags, 5);
			// батарейки на кассе разряжаются или отсутствуют
			ps.isBatteriesLow			= FrkUtils.testBit(flags, 7);
			// заводской номер ККМ
			long serial		= decodeNumber(reply.popBegin(4));
			ps.serial = serial;
			// модель ККМ
			byte bmodel		= reply.popBeginByte();
			ps.modelName	= getPOSModelName(bmodel);
			// Модификация
			reply.popBegin(2);
			// Номер режима
			byte bmode		= reply.popBeginByte();
			// The low nibble of the mode byte is the first argument and the high nibble the
			// second: 0x21 gives getMode(1, 2).
			ps.mode			= ModePOS.getMode(bmode & 0x0F, (bmode & (~0x0F)) >> 4);
			// Номер последнего чека
			ps.checkNumber	= (int) decodeNumber(reply.popBegin(2));
			// Номер смены
			ps.dayNumber	= (int) decodeNumber(reply.popBegin(2));
			// Код НДС
			reply.popBeginByte();
			// Сумма текущего чека
			ps.checkSum		= decodeNumber(reply.popBegin(5));
			// Десятичная точка
			ps.decimalDot	= (short) decodeNumber(reply.popBegin(1));
			// Номер интерфейса
			ps.port			= (short) decodeNumber(reply.popBegin(1));
			
			ps.cashTotal	= getTotal();
			ps.lastX		= getLastX();
			
			return ps;
		} else
			throw new PrinterConnectException("protocol error: error reply");
	}

	/**
	 * Sends 0x4D. The reply must echo 0x4D followed by exactly 7 bytes, which are decoded as one
	 * 14-digit BCD number.
	 */
	private long getTotal() throws PrinterConnectException, PrinterAtolErrorException {
		$trace("get total");

		BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0x4D));
		_testUPacket(reply);
		byte b = reply.popBeginByte();
		if ((b == 0x4D) && (reply.getBytes().length == 7)) {	// non-unpack protocol
			return decodeNumber(reply);
		} else
			throw new PrinterConnectException("protocol error: error reply");
	}

	/**
	 * Sends 0x58. The reply is 0x55, an error byte, then 7 BCD bytes. Both leading bytes are
	 * popped before the length check, so the 7 counts only the value. A nonzero error byte is
	 * thrown with its code.
	 */
	private long getLastX() throws PrinterConnectException, PrinterAtolErrorException {
		$trace("get last x");

		BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0x58));	// 88 decimal
		_testUPacket(reply);
		byte b = reply.popBeginByte();
		byte e = reply.popBeginByte();
		if ((b == 0x55) && (reply.getBytes().length == 7)) {	// non-unpack protocol
			if (e != 0)
				throw new PrinterAtolErrorException(BGByteBuffer.byte2int(e));
			else
				return decodeNumber(reply);
		} else
			throw new PrinterConnectException("protocol error: error reply");
	}

	/**
	 * Sends registration command 0x52 twice with the same fields, first with flag byte 1 and then
	 * 0, and prints the optional text between the two. Price and quantity take 5 BCD bytes (10
	 * digits) and the division 1 byte, so price 12345 is sent as 00 00 01 23 45.
	 */
	public void sale(long price, long quantity, int division, String text) throws PrinterConnectException, PrinterAtolErrorException {
		// признак добавления 1
		$trace("register flag=1");	
		BGByteBuffer cmd = new BGByteBuffer((byte) 0x52);
		cmd.pushEnd((byte) 1);		// признак добавления 1
		cmd.pushEnd(encodeNumber(price, 5));
		cmd.pushEnd(encodeNumber(quantity, 5));
		cmd.pushEnd(encodeNumber(division, 1));
		BGByteBuffer reply = this._transferPacket(cmd);
		_testUPacket(reply);

		if (text != null)
			printLine(text);
		
		// признак добавления 0
		$trace("register flag=0");	
		cmd = new BGByteBuffer((byte) 0x52);
		cmd.pushEnd((byte) 0);		// признак добавления 0
		cmd.pushEnd(encodeNumber(price, 5));
		cmd.pushEnd(encodeNumber(quantity, 5));
		cmd.pushEnd(encodeNumber(division, 1));
		reply = this._transferPacket(cmd);
		_testUPacket(reply);

		return;
	}

	/**
	 * Sends 0x4A with flag byte 0, payment type 1 as BCD 0x01, and the sum in 5 BCD bytes.
	 */
	public void closeCheck(long sum) throws PrinterConnectException, PrinterAtolErrorException {
		$trace("close check");	
		BGByteBuffer cmd = new BGByteBuffer((byte) 0x4A);
		cmd.pushEnd((byte) 0);		// флаги
		cmd.pushEnd(encodeNumber(1, 1));	// тип оплаты
		cmd.pushEnd(encodeNumber(sum, 5));	// сумма
		BGByteBuffer reply = this._transferPacket(cmd);
		_testUPacket(reply);
	}
	
	/**
	 * Command 0x59 is sent only when the status shows an open check, so the return value tells
	 * whether a check was cancelled.
	 */
	public boolean testOnOpenCheckAndNulled() throws PrinterConnectException, PrinterAtolErrorException {
		boolean isCheckOpen = false;
		if (isCheckOpen()) {
			// обнуляем чек
			isCheckOpen = true;
			BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0x59));
			_testUPacket(reply);
		} else
			isCheckOpen = false;
		return isCheckOpen;
	}

	/**
	 * Uses the same status reply as getStatus but reads only index 21 of the 29 data bytes. That
	 * is the byte getStatus skips just before the check sum. Either of its two low bits set counts
	 * as an open check.
	 */
	private boolean isCheckOpen() throws PrinterConnectException, PrinterAtolErrorException {
		$trace("isCheckOpen()");
		
		// приходится лезть в статус ...
		$trace("get status");
		BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0x3F));
		_testUPacket(reply);
		byte b = reply.popBeginByte();
		if ((b == 0x44) && (reply.getBytes().length == 29)) {
			byte sc = reply.getBytes()[21];
			if ((sc & 0x03) != 0)
				return true;
			else
				return false;
		} else
			throw new PrinterConnectException("protocol error: error reply");
	}

	/**
	 * The text is cut to the printer type's line length before sending with command 0x4C.
	 */
	void printLine(String text) throws PrinterConnectException, PrinterAtolErrorException {
		$trace("print line");	
		BGByteBuffer cmd = new BGByteBuffer((byte) 0x4C);
		cmd.pushEnd(encodeString(text, printerType.getStrLen()));
		BGByteBuffer reply = this._transferPacket(cmd);
		_testUPacket(reply);
	}

	/**
	 * Switches through changeMode to the mode the code calls m_1_0, then refuses if a check is
	 * still open.
	 */
	public void openCheck() throws PrinterAtolErrorException, PrinterConnectException {
		changeMode(ModePOS.m_1_0);
		if (isCheckOpen())
			throw new PrinterAtolErrorException("Нельзя начать регистрацию - состояние чека не 'чек закрыт'");
	}

	/**
	 * Enters mode m_2_0 and sends 0x67 with the report type as one BCD byte. It then polls every
	 * 500 ms while the state is m_2_2. Ending in m_2_0 is success unless the paper or link flags
	 * are set; any other mode counts as an interrupted report. On interruption the thread's
	 * interrupt flag is restored before throwing.
	 */
	public void xreport(int type) throws PrinterConnectException, PrinterAtolErrorException {
		changeMode(ModePOS.m_2_0);

		$trace("xreport");

		BGByteBuffer cmd = new BGByteBuffer((byte) 0x67);
		cmd.pushEnd(encodeNumber(type, 1));
		BGByteBuffer reply = this._transferPacket(cmd);
		_testUPacket(reply);
		
		// ждем, пока иссякнет печать
		PrinterStatus ps;
		do {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}
			ps = getStatePOS();
		} while (ps.mode == ModePOS.m_2_2);
		
		if (ps.mode == ModePOS.m_2_0) {
			if (ps.flPrinterNoPaper)
				throw new PrinterAtolErrorException("Нет бумаги");
			else
				if (ps.flPrinterNoLink)
					throw new PrinterAtolErrorException("Нет связи с принтером чека");
				else
					return;
		} else
			throw new PrinterAtolErrorException("Снятие отчета прервалось");
	}

	/**
	 * Like xreport but with mode m_3_0, command 0x5A and a 333 ms poll while in m_3_2. Here
	 * success is reaching m_7_1, after which it waits until the device leaves that mode. Any other
	 * end state is reported by checking paper, link and mechanical flags in that order.
	 */
	public void zreport() throws PrinterConnectException, PrinterAtolErrorException {
		changeMode(ModePOS.m_3_0);

		$trace("zreport");
		
		BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0x5A));
		_testUPacket(reply);

		// ждем, пока иссякнет печать
		PrinterStatus ps;
		do {
			try {
				Thread.sleep(333);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}
			ps = getStatePOS();
		} while (ps.mode == ModePOS.m_3_2);
		
		if (ps.mode == ModePOS.m_7_1) {
			// печать ... ждем ...
			while (getStatePOS().mode == ModePOS.m_7_1) {
				try {
					Thread.sleep(333);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new PrinterAtolErrorException("Снятие отчета прервалось");
				}
			}
			return;
		} else {
			if (ps.flPrinterNoPaper)
				throw new PrinterAtolErrorException("Нет бумаги");
			else
				if (ps.flPrinterNoLink)
					throw new PrinterAtolErrorException("Нет связи с принтером чека");
				else
					if (ps.flPrinterMechError)
						throw new PrinterAtolErrorException("Механическая ошибка печатающего устройства");
					else
						throw new PrinterAtolErrorException("Снятие отчета прервалось");
		}
	}

	/**
	 * Sends command 0x75 with a single parameter byte 0.
	 */
	public void cut() throws PrinterConnectException, PrinterAtolErrorException {
		BGByteBuffer cmd = new BGByteBuffer((byte) 0x75);
		cmd.pushEnd((byte) 0);
		BGByteBuffer reply = this._transferPacket(cmd);
		_testUPacket(reply);
		return;
	}

	/**
	 * Sends 0x45 and expects 0x55 followed by exactly a mode byte, split into nibbles as in
	 * getStatus, and a flags byte whose bits 0 to 2 map to the three printer fault flags. Only
	 * mode and flags are filled in the returned status.
	 */
	private PrinterStatus getStatePOS() throws PrinterConnectException, PrinterAtolErrorException {
		$trace("get state POS");
		
		BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0x45));
		byte b = reply.popBeginByte();
		if ((b == 0x55) && (reply.getBytes().length == 2)) {
			byte mode			= reply.popBeginByte();
			byte flags			= reply.popBeginByte();
			PrinterStatus ps	= new PrinterStatus();
			ps.mode				= ModePOS.getMode(mode & 0x0F, (mode & (~0x0F)) >> 4);
			ps.flPrinterNoPaper			= FrkUtils.testBit(flags, 0);
			ps.flPrinterNoLink			= FrkUtils.testBit(flags, 1);
			ps.flPrinterMechError		= FrkUtils.testBit(flags, 2);
			return ps;
		} else
			throw new PrinterAtolErrorException("protocol error: error reply");
	}

	/**
	 * Always sends 0x48 first and checks through getStatePOS that the device has reached m_0_0, so
	 * entering any mode starts from there. For any other target it then sends 0x56 with the mode
	 * number as one BCD byte followed by the operator password.
	 */
	private void changeMode(ModePOS mode) throws PrinterAtolErrorException, PrinterConnectException {
		$trace("leave mode");
		
		BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0x48));	/* H */
		_testUPacket(reply);
		PrinterStatus ps = getStatePOS();
		if (ps.mode != ModePOS.m_0_0)
			throw new PrinterAtolErrorException("ККМ не может выйти из режима " + ps.mode.toString());
		
		if (mode != ModePOS.m_0_0) {
			$trace("enter mode " + mode.getMode());
			
			BGByteBuffer cmd = new BGByteBuffer((byte) 0x56);	/* V */
			cmd.pushEnd(encodeNumber(mode.getMode(), 1));
			cmd.pushEnd(bOperPassword);
			reply = this._transferPacket(cmd);
			_testUPacket(reply);
		}
	}
	
	/**
	 * The command buffer is built from the hexDump string by BGByteBuffer. The reply comes back
	 * raw, without the device-error check.
	 */
	public BGByteBuffer pureCmd(String hexDump) throws PrinterConnectException {
		$trace("pure command");	
		BGByteBuffer reply = this._transferPacket(new BGByteBuffer(hexDump));
		return reply;
	}

	// возврат продажи
	public synchronized void saleBack(long price, long quantity, String text) throws PrinterConnectException, PrinterAtolErrorException {
		// признак добавления 1
		$trace("saleback flag=1");	
		// Same two-step flag 1 / flag 0 sequence as sale, using command 0x57 and no division
		// field.
		BGByteBuffer cmd = new BGByteBuffer((byte) 0x57);
		cmd.pushEnd((byte) 1);		// признак добавления 1
		cmd.pushEnd(encodeNumber(price, 5));
		cmd.pushEnd(encodeNumber(quantity, 5));
		BGByteBuffer reply = this._transferPacket(cmd);
		_testUPacket(reply);

		if (text != null)
			printLine(text);
		
		// признак добавления 0
		$trace("saleback flag=0");	
		cmd = new BGByteBuffer((byte) 0x57);
		cmd.pushEnd((byte) 0);		// признак добавления 0
		cmd.pushEnd(encodeNumber(price, 5));
		cmd.pushEnd(encodeNumber(quantity, 5));
		reply = this._transferPacket(cmd);
		_testUPacket(reply);
		
		return;
	}

	/**
	 * Any failure while opening closes the port before it is reported, so a half-opened port is
	 * not left behind.
	 */
	public void open() throws PrinterConnectException {
		try {
			super._open();
		} catch (Exception e) {
			e.printStackTrace();
			close();
			throw new PrinterConnectException(e.toString());
		}
	}
	
	/**
	 * Close errors are only logged, and only when a trace logger was given.
	 */
	public void close() {
		try {
			super._close();
		} catch (IOException e) {
			if (logTrace != null)
				logTrace.error("error close", e);
		}
	}
	
	/**
	 * Overriding both primitives puts every byte of the exchange, including handshake bytes, into
	 * the trace log.
	 */
	@Override
	protected void _send(byte b) throws IOException {
		$trace("send: " + $int2str(BGByteBuffer.byte2int(b)));
		super._send(b);
	}

	@Override
	protected int _recv() throws IOException {
		int i = super._recv();
		$trace("recv: " + $int2str(i));
		return i;
	}
	
	/**
	 * -1 is the value _transferPacket treats as "no byte before timeout". Control bytes print by
	 * name, and anything else as two-digit upper-case hex, for example 10 becomes "0A".
	 */
	private static String $int2str(int i) {
		switch (i) {
		case -1:			return "<not>";
		case SS_STX:		return "STX";
		case SS_NAK:		return "NAK";
		case SS_ETX:		return "ETX";
		case SS_EOT:		return "EOT";
		case SS_ACK:		return "ACK";
		case SS_ENQ:		return "ENQ";
		case SS_DLE:		return "DLE";
		default:
			String shex = Integer.toHexString(i).toUpperCase();
			if (shex.length() == 1)	shex = "0" + shex;
			return shex;
		}
	}
	
	private void $trace(String message) {
		if (this.logTrace != null)
			this.logTrace.trace("atol-driver: " + message);
	}

	/**
	 * Unknown codes come back as "?" followed by the number.
	 */
	private static final String getLangTableName(int code) {
		switch (code) {
		case 0:  return "Русская";
		case 1:  return "Армянская";
		case 2:  return "Молдавская";
		case 3:  return "Украинская";
		case 4:  return "Литовская";
		case 5:  return "Туркменская";
		case 6:  return "Монгольская";
		case 7:  return "Белорусская";
		case 8:  return "Латвийская";
		case 9:  return "Грузинская";
		case 10: return "Казахская";
		case 11: return "Эстонская";
		case 12: return "Азербайджанская"; 
		case 13: return "Киргизская";
		case 14: return "Таджикская"; 
		case 15: return "Узбекская";
		case 16: return "Польская"; 
		case 17: return "Румынская";
		case 18: return "Болгарская";
		case 19: return "Английская";
		case 20: return "Финская";
		default: return "?" + String.valueOf(code);
		}
	}

	/**
	 * Any code not in the table yields a message that includes the raw code.
	 */
	private static final String getPOSModelName(byte model) {
		String smodel = null;
		switch (model) {
		case 13:	smodel = "Триум-Ф";			break;
		case 14:	smodel = "ФЕЛИКС-Р Ф";			break;
		case 15:	smodel = "ФЕЛИКС-02К (ФЕЛИКС-02Ф)";	break;
		case 16:	smodel = "«Меркурий-140Ф» (ФЕЛИКС-03Ф)";	break;
		case 20:	smodel = "ТОРНАДО";		break;
		case 22:	smodel = "Меркурий-130";		break;
		case 23:	smodel = "Меркурий MS-K, версия 02";	break;
		case 24:	smodel = "ФЕЛИКС-Р К, версия 01";	break;
		case 27:	smodel = "ФЕЛИКС-3СК, версия 01";	break;
		case 29:	smodel = "FPrint-01K";		break;
		case 30:	smodel = "FPrint-02K";		break;
		case 31:	smodel = "FPrint-03K";		break;
		case 32:	smodel = "FPrint-88K";		break;
		case 33:	smodel = "BIXOLON-01K";		break;
		case 34:	smodel = "МИКРО-ФР-01К";		break;
		case 35:	smodel = "FPrint-5200K";		break;
		case 36:	smodel = "Flaton-11K";		break;
		case 37:	smodel = "PayVKP-80K";		break;
		case 38:	smodel = "PayPPU-700K";		break;
		case 39:	smodel = "PayCTS-2000K";		break;
		}
		if (smodel == null) {
			smodel = "Неизвестная ККМ, код " + model;
		}
		return smodel;
	}

	/**
	 * Never throws. It first probes the link with one 0xA5 exchange, then calls getName, which
	 * repeats that exchange, and the returned text says which step failed.
	 */
	public String touch() {
		String name = null;
		try {
			@SuppressWarnings("unused")
			BGByteBuffer reply = this._transferPacket(new BGByteBuffer((byte) 0xA5));
		} catch (Exception e) {
			return "error transfer: " + e.toString();
		}
		
		try {
			name = this.getName();
		} catch (Exception e) {
			return "ok transfer; error get name: " + e.toString();
		}
		
		return "ok transfer; name: " + name;
	}
}
