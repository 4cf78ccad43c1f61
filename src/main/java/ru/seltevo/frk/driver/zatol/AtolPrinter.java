/*
 * Drives a cash register over a serial port through one framed byte protocol. Each public
 * operation builds a command buffer of a command byte, numbers packed as BCD and text in code page
 * 866, then passes it to exchange and usually checks the reply with checkError. exchange runs the
 * whole round trip: an ENQ/ACK handshake, sending the STX/ETX frame with DLE masking and an LRC,
 * waiting for the device's ENQ, then reading and checking the reply frame. Operations that need a
 * register mode call setMode first, which leaves the current mode, confirms mode 0.0 with a state
 * query and then enters the target mode using the stored mode password. The report methods then
 * poll that state query until the device leaves its busy submode.
 */
package ru.seltevo.frk.driver.zatol;

import java.io.UnsupportedEncodingException;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import ru.seltevo.frk.driver.atol3.PrinterAtolErrorException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.DeviceSerialPort;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

/**
 * Besides the serial port from the parent class, its state is fixed at construction: the printer
 * type, the logger and the two BCD-encoded passwords.
 */
public class AtolPrinter extends DeviceSerialPort {
	private Logger logger;
	private AtolPrinterType printerType = null;
	/**
	 * Four BCD bytes, so the mode password keeps at most its 8 low decimal digits.
	 */
	private BGByteBuffer modePassword = null;
	/**
	 * Two BCD bytes, so the access password keeps at most its 4 low decimal digits, e.g. 123456 is
	 * sent as 0x34 0x56.
	 */
	private BGByteBuffer accessPassword = null;

        public AtolPrinter(SerialParameters serialParameters, AtolPrinterType printerType,
			long accessPassword, long modePassword, Logger logger) {
                super(serialParameters);
		this.printerType = printerType;
		this.accessPassword = toBcd(accessPassword, 2);
		this.modePassword = toBcd(modePassword, 4);
		this.logger = logger;
	}

        /**
         * Performs one full command/reply transaction and returns the reply payload, without the
         * STX, ETX and LRC bytes and with DLE masking removed. Every timeout or bad reply ends in
         * PrinterConnectException, and a SerialPortException is rewrapped as one too. No reply
         * content is checked here; callers do that.
         */
        private BGByteBuffer exchange(BGByteBuffer command) throws PrinterConnectException {

                try {
			BGByteBuffer outbyteBuffer = new BGByteBuffer(command);
			// The access password goes ahead of the command bytes, so it is covered by the masking
			// and the LRC below.
			if (printerType.isMustAccessPassword())
				outbyteBuffer.pushBegin(accessPassword);

			// Data bytes equal to DLE or ETX are masked with DLE, so that a bare ETX only marks
			// the end of the frame; the reader below mirrors this by passing over the byte after
			// each DLE and calling unmaskbyte at the end.
			outbyteBuffer.maskbyte((byte) 0x10, (byte) 0x10);
			outbyteBuffer.maskbyte((byte) 0x03, (byte) 0x10);

			outbyteBuffer.pushEnd((byte) 0x03);
			// The LRC is taken after ETX is appended and before STX is prepended, so it covers the
			// data and ETX but not STX.
			outbyteBuffer.pushEnd(outbyteBuffer.getLRC());
			outbyteBuffer.pushBegin((byte) 0x02);

			BGByteBuffer inbyteBuffer = new BGByteBuffer();

			int count = 0;
			// Upper bound on bytes read into one reply frame; the loop below reads up to ln + 1
			// bytes, counting DLE escape bytes.
			int ln = printerType.getDataN();
			int errcount2 = 10;
			int errcount3 = 100;
			boolean gotAnswer = false;

			// ENQ until ACK; any other reply starts a new series of attempts
			enquiry:
			for (count = 0; count < errcount3; ++count) {

				// A series ends without ACK after five consecutive timeouts or NAKs, because the
				// break below then also leaves the outer loop.
				for (int i = 0; i < 5; ++i) {
					_send((byte) 0x05);
					_setTimeout(500);
					int q = _recv();
					// NAK: wait and send ENQ again within the same series.
					if (q == 21) {
						try { Thread.sleep(500); } catch (InterruptedException e) {}
					}
					else if (q != -1) {
						// A device ENQ makes the driver wait before starting a new series; any
						// byte other than ACK also starts a new series, up to 100 series.
						if (q == 5) {
							try { Thread.sleep(500); } catch (InterruptedException e) {}
						}
						else if (q == 6) {
							gotAnswer = true;
							break;
						}
						continue enquiry;
					}
				}

				// Reached after ACK or after five attempts without any usable byte; both leave the
				// ENQ phase.
				break;
			}

			// EOT closes the session before the failure is reported.
			if (!gotAnswer) {
				_send((byte) 0x04);
				throw new PrinterConnectException("there was no good (ACK) reaction to ENQ.");
			}

			boolean acked = false;
			boolean gotENQ = false;

			// Up to 10 sends of the frame, each waiting 500 ms. A timeout or any unexpected byte
			// simply resends it.
			for (count = 0; count < errcount2; ++count){
				_send(outbyteBuffer);
				_setTimeout(500);
				int q = _recv();
				if (q == -1){
					continue;
				}else if (q == 6){
					acked = true;
					_send((byte) 0x04);
					break;
				}else if (q == 5 && count > 0){
					gotENQ = true;
					break;
				}
			}

			if (!acked && !gotENQ) {
				_send((byte) 0x04);
				throw new PrinterConnectException("there was no good (ACK or ENQ) reaction to sended data.");
			}

			// After ACK and EOT the device may take a long time to execute the command, so up to
			// 100 bytes are read with a 120 s timeout each, waiting for its ENQ. A timeout ends
			// the wait.
			if (!gotENQ) {
				for (count = 0; count < 100; ++count){
					_setTimeout(120000);
					int q = _recv();
					if (q == -1){
						break;
					}else if (q == 5){
						gotENQ = true;
						break;
					}
				}
			}

			if (!gotENQ){
				throw new PrinterConnectException("there was no good (ENQ) reaction for command.");
			}

			// ACK to the device's ENQ invites it to send the reply frame.
			_send((byte) 0x06);

			// Up to 10 attempts to read a reply frame. The counter is also advanced on each
			// additional STX frame and on each bad LRC, since those paths leave or continue with
			// the same count.
			readReply:
			for (count = 0; count < errcount2; ++count){
				boolean begstr = false;
				int c = 0;

				// Skips at most 100 bytes looking for STX. An ENQ here is answered with ACK and
				// starts a new attempt; a 2 s timeout ends reading altogether.
				while (c<100) {
					_setTimeout(2000);
					int q = _recv();
					if (q == -1)
						break readReply; /* timeout */
					if (q == 2){
						begstr = true;
						break;
					}else if (q == 5){
						_send((byte) 0x06);
						continue readReply;
					}
					++c;
				}

				if (!begstr)
					break;

				frame:
				while (true) {
					// The buffer is cleared at the start of every frame, so when the device sends
					// further frames after STX, only the last one is returned.
					inbyteBuffer.clear();
					boolean dleon = false;
					// The byte after a DLE is stored unexamined, so a masked ETX is never mistaken
					// for the end. DLE bytes are stored too and stripped later by unmaskbyte.
					for (int i = 0; i <= ln; ++i) {
						_setTimeout(500);
						int q = _recv();
						if (q == -1) {
							break frame;
						} else if (dleon == true) {
							dleon = false;
						} else {
							if (q == 0x10)
								dleon = true;
							else if (q == 0x03) {
								_setTimeout(500);
								q = _recv();
								if (q == -1) {
									break frame;
								}
								/* 0x03 - end code */
								if ((inbyteBuffer.getLRC() ^ 0x03) != (byte) q) { /* bad hash summ */
									_send((byte) 0x15);
									break frame;
								}
								_send((byte) 0x06);
								_setTimeout(500);
								q = _recv();
								// After the frame is acknowledged, a timeout or EOT ends the
								// session and the unmasked data is returned.
								if (q == -1 || q == 0x04) { // end_transract
									inbyteBuffer.unmaskbyte((byte) 0x10);
									return inbyteBuffer;
								} else if (q == 0x02) { // more data
									if (++count > errcount2)
										break readReply;
									continue frame;
								} else {
									_setTimeout(500);
									if (_recv() == -1) {
										inbyteBuffer.unmaskbyte((byte) 0x10);
										return inbyteBuffer;
									}
									break frame;
								}
							}
						}

						inbyteBuffer.pushEnd((byte) q);
					}
					// Reached when ln + 1 bytes arrive without ETX; the frame is abandoned and the
					// next read attempt begins.
					break;
				}
			}

			throw new PrinterConnectException("there was no good read reply.");

                } catch (SerialPortException e) {
                        throw new PrinterConnectException(e.toString());
                }
	}

	/**
	 * Only a reply of exactly three bytes shaped 0x55, nonzero, 0x00 counts as an error and is
	 * thrown with its code, e.g. 0x55 0x3D 0x00 yields code 0x3D. All other replies pass
	 * untouched.
	 */
	private static final void checkError(BGByteBuffer answer) throws PrinterAtolErrorException{
		if (answer.getBytes().length == 3) {
			if (answer.getBytes()[0] == 0x55) {
				if (answer.getBytes()[1] != 0x00 && answer.getBytes()[2] == 0x00) 
					throw new PrinterAtolErrorException(BGByteBuffer.byte2int(answer.getBytes()[1]));
			}
		}
	}

	/**
	 * Packs the low 2 * size1 decimal digits of l as packed BCD, most significant byte first. For
	 * example, toBcd(1234, 2): the first pass takes 4 and 3 into out[1] = 0x34, the second takes 2
	 * and 1 into out[0] = 0x12. Higher digits are dropped.
	 */
	private static BGByteBuffer toBcd(long l, int size1) {
		byte[] out = new byte[size1];
		for (int i = 0; i < size1; ++i) {
			long x1 = l % 10;
			l /= 10;
			long x2 = l % 10;
			l /= 10;
			out[size1 - i - 1] = (byte) (x2 * 16 + x1);
		}
		return new BGByteBuffer(out);
	}

	/**
	 * Reverses toBcd by walking the bytes from the last one, low nibble then high nibble, each
	 * worth ten times the previous digit. For example, 0x12 0x34 gives 4 + 30 + 200 + 1000 = 1234.
	 * A nibble above 9 is added as is, e.g. 0x0A counts as ten in its place.
	 */
	private static long fromBcd(BGByteBuffer bcd) {
		long l = 0;
		long r = 1;
		for (int i = 0; i < bcd.getBytes().length; ++i) {
			int q = bcd.getBytes()[bcd.getBytes().length - i - 1] & 0xFF;
			l += (q % 16) * r;
			r *= 10;
			l += (q / 16) * r;
			r *= 10;
		}

		return l;
	}

	/**
	 * Encodes the text in code page 866 and keeps at most maxLength bytes. For example, a
	 * 50-character line with a limit of 40 is cut to its first 40 bytes. A null string, or a JVM
	 * without that charset, yields null.
	 */
	private static BGByteBuffer encodeString (String s1, int maxLength) {
		if (s1 != null) 
			try {
				final int size1 = s1.getBytes("866").length;
				byte[] buffer = s1.getBytes("866");
				final int sz = size1 > maxLength ? maxLength : size1;
				return new BGByteBuffer(buffer, sz);
			} catch (UnsupportedEncodingException e) {
			}

		return null;
	}


	/**
	 * Parses the device-information reply field by field from the front: status byte (must be 0),
	 * protocol version (must be 1), device type, model, a 16-bit mode mask and BCD version bytes.
	 * The remaining bytes are decoded as the name, and the parsed fields are appended in
	 * parentheses.
	 */
	public String getName() throws PrinterConnectException, PrinterAtolErrorException {
		String result = null;

		log("get name");

		BGByteBuffer anscom = exchange (new BGByteBuffer((byte) 0xA5));
		checkError(anscom);

		byte q = anscom.popBeginByte();
		if (q != 0)
			throw new PrinterConnectException("error code ('"+ q +"') not 0");

		q = anscom.popBeginByte();
		if (q != 1)
			throw new PrinterConnectException("protocol version " + q + " unsupported");

		String devicetype = null;
		final byte deviceCode = anscom.popBeginByte();
		switch (deviceCode) {
			case 0: devicetype = "Тип не определен"; break;
			case 1: devicetype = "ККМ"; break;
			case 2: devicetype = "Весы"; break;
			case 3: devicetype = "Блок Memo PlusTM"; break;
			case 4: devicetype = "Принтер этикеток"; break;
			case 5: devicetype = "Терминал сбора данных"; break;
			case 6: devicetype = "Дисплей покупателя"; break;
			case 7: devicetype = "Сканер штрих-кода, PIN-клавиатура, ресторанная клавиатура"; break;
			default: devicetype = "неизвестно (" + deviceCode + ")"; break;
		}

		String name = null;


		q = anscom.popBeginByte();
		// Model codes are looked up only for device type 1; other types get a generic text with
		// both raw codes.
		if (deviceCode == 1)
			name = modelName(q);
		else
			name = "Неизвестно: тип '" + deviceCode + "', модель '" + q + "'";

		StringBuilder moda = new StringBuilder();

		// Big-endian 16-bit mask, e.g. bytes 0x90 0x00 give 0x9000, which sets the 0x8000 and
		// 0x1000 flags. The flags are read only for device type 1, and if none match, the raw mask
		// is reported.
		int maska =  (anscom.popBeginByte() & 0xFF) * 256 + (anscom.popBeginByte() & 0xFF);
		if (deviceCode == 1) {
			if ((maska & 0x8000) != 0) moda.append("Off-Line;");
			if ((maska & 0x4000) != 0) moda.append("On-Line;");
			if ((maska & 0x1000) != 0) moda.append("Фискальный регистратор;");
			if ((maska & 0x0800) != 0) moda.append("Фискальная плата;");
		}

		if (moda.length() == 0)
			moda.append("Неизвестно (маска " + maska + ")");

		// The third version byte is a region code and is read before the two-byte build number,
		// but it is printed last: bytes 0x03 0x01 0x00 0x12 0x34 give "3.1.1234." followed by the
		// name for region 0.
		int i1 = (int) fromBcd(anscom.popBegin(1));
		int i2 = (int) fromBcd(anscom.popBegin(1));
		int ii = (int) fromBcd(anscom.popBegin(1));
		int i3 = (int) fromBcd(anscom.popBegin(2));

		String version = String.valueOf(i1) + "." + String.valueOf(i2) + "." + String.valueOf(i3) + "." + regionName(ii);

		result = null;
		try {
			result = new String(anscom.getBytes(), "866");
		} catch (UnsupportedEncodingException e) {
		}

		result += " (тип:'" + devicetype + "', модель:'" + name + "', режим(ы):'" + moda + "', версия:'" + version + "')";

		return result;
	}

	public void buzzer() throws PrinterAtolErrorException, PrinterConnectException {
		// The reply is discarded and not passed to checkError, so a device error is not reported
		// here.
		exchange(new BGByteBuffer((byte) 'G'));
	}

	/**
	 * Costs three exchanges: the status query here, then getTotal and getLastX. Each of them can
	 * throw, and no partial status is returned.
	 */
	public PrinterStatus getStatus() throws PrinterAtolErrorException, PrinterConnectException {

		final PrinterStatus result = new PrinterStatus();

		log("get status");

		BGByteBuffer anscom = exchange (new BGByteBuffer((byte) '?'));
		checkError(anscom);

		// The first byte is popped before the length test, so the reply must be 'D' followed by
		// exactly 29 bytes.
		if (anscom.popBeginByte() != 'D' || anscom.getBytes().length != 29)
                        throw new PrinterConnectException("protocol error: strange reply to command \"get status\"");

		result.cashier = (short) fromBcd(anscom.popBegin(1));
		result.hallNumber = (short) fromBcd(anscom.popBegin(1));
		int year = (int) fromBcd(anscom.popBegin(1));
		int month = (int) fromBcd(anscom.popBegin(1));
		int day = (int) fromBcd(anscom.popBegin(1));
		int hours = (int) fromBcd(anscom.popBegin(1));
		int minutes = (int) fromBcd(anscom.popBegin(1));
		int seconds = (int) fromBcd(anscom.popBegin(1));
                StringBuilder sb = new StringBuilder();
                // Fields are not zero-padded, e.g. day 5, month 3, year 24 at 9:07:00 gives
                // "5.3.24 9:7:0".
                sb.append(day).append(".").append(month).append(".").append(year).append(" ").append(hours).append(":").append(minutes).append(":").append(seconds);
		result.datetime = sb.toString();
		{ //bitcoded flags
			byte flag = anscom.popBeginByte();
			result.isFiscal = FrkUtils.testBit(flag, 0);
			result.isDayOpen = FrkUtils.testBit(flag, 1);
			result.isCashBoxNotOpen = FrkUtils.testBit(flag, 2);
			result.isWeightPaperHave = FrkUtils.testBit(flag, 3);

			result.isCoverOpen = FrkUtils.testBit(flag, 5);
			result.isBatteriesLow = FrkUtils.testBit(flag, 7);
		}
		result.serial = fromBcd(anscom.popBegin(4));
		result.modelName = modelName(anscom.popBeginByte());
		anscom.popBegin(2); // two bytes not used

		{ //bitcoded flags
			byte flag = anscom.popBeginByte();
			final int mode = flag & 0x0f;
			// Low nibble is the mode and high nibble the submode, e.g. 0x23 gives mode 3, submode
			// 2.
			final int submode = (flag & (~0x0f)) >> 4;
			result.mode = ModePOS.getMode(mode, submode);
		}

		result.checkNumber = (int) fromBcd(anscom.popBegin(2));
		result.dayNumber = (int) fromBcd(anscom.popBegin(2));
		// This skipped byte is the one isCheckOpen inspects, at index 21 of the same 29-byte
		// remainder.
		anscom.popBeginByte();

		result.checkSum = fromBcd(anscom.popBegin(5));

		result.decimalDot = (short) fromBcd(anscom.popBegin(1));
		result.port = (short) fromBcd(anscom.popBegin(1));

		result.cashTotal = getTotal();
		result.lastShiftSalesTotal = getLastX();


		return result;
	}

	private long getTotal() throws PrinterConnectException, PrinterAtolErrorException {

		log("get total");

		BGByteBuffer anscom = exchange (new BGByteBuffer((byte) 'M'));
		checkError(anscom);


		// The reply must be 'M' followed by 7 bytes; all 7 are read as one 14-digit BCD number.
		if (anscom.popBeginByte() != 'M' || anscom.getBytes().length != 7)
                        throw new PrinterConnectException("protocol error: strange reply to command \"get total\"");

		return fromBcd(anscom);
	}

	private long getLastX() throws PrinterConnectException, PrinterAtolErrorException {

		log("get last x");

		BGByteBuffer anscom = exchange (new BGByteBuffer((byte) 'X'));
		checkError(anscom);

		// Both header bytes are popped before the length test, so 7 or 14 bytes must remain; only
		// the first 7 are read as BCD.
		final byte code = anscom.popBeginByte();
		final byte error = anscom.popBeginByte();

		if (code != 0x55 || !(anscom.getBytes().length == 7  || anscom.getBytes().length == 14))
                        throw new PrinterConnectException("protocol error: strange reply to command \"get last x\"");

		if (error != 0) { /* code error */
			throw new PrinterAtolErrorException(BGByteBuffer.byte2int(error));
		}

		return fromBcd(anscom.popBegin(7));
	}

	/**
	 * Sends command 0x52 twice with the same BCD fields: 5 bytes each for summ and price (10
	 * digits) and 1 byte for tax1 (2 digits). The first call has flag 1, the optional comment line
	 * is printed between them, and the second call has flag 0. An error at any step stops the
	 * remaining ones.
	 */
	public void sale(long summ, long price, int tax1, String comment) throws PrinterConnectException, PrinterAtolErrorException {
		log("sale(" + summ + ", " + price + ", " + tax1 + ", " + comment + ")");

		log("register flag=" + 1);
		BGByteBuffer send = new BGByteBuffer((byte) 0x52);
		send.pushEnd((byte) 1);
		send.pushEnd(toBcd(summ, 5));
		send.pushEnd(toBcd(price, 5));
		send.pushEnd(toBcd(tax1, 1));	
		
		BGByteBuffer anscom = exchange (send);
		checkError(anscom);

		if (comment != null)
			printLine(comment);

		log("register flag=" + 0);
		send = new BGByteBuffer((byte) 0x52);
		send.pushEnd((byte) 0);
		send.pushEnd(toBcd(summ, 5));
		send.pushEnd(toBcd(price, 5));
		send.pushEnd(toBcd(tax1, 1));	
		
		anscom = exchange (send);
		checkError(anscom);
	}

	public void closeCheck(long summ, int pType) throws PrinterConnectException, PrinterAtolErrorException {
		log("close check");

		// Payload: a zero byte, pType as one BCD byte, and summ as five BCD bytes.
		BGByteBuffer send = new BGByteBuffer((byte) 'J');
		send.pushEnd((byte) 0);
		send.pushEnd(toBcd(pType, 1));
		send.pushEnd(toBcd(summ, 5));

		BGByteBuffer anscom = exchange (send);
		checkError(anscom);
	}

	/**
	 * Returns true only when the status showed an open check, in which case command 0x59 has also
	 * been sent. Otherwise it returns false with no further exchange.
	 */
	public boolean testOnOpenCheckAndNulled() throws PrinterConnectException, PrinterAtolErrorException {
		boolean result = false;
		if (isCheckOpen()) {
			result = true;
			BGByteBuffer  anscom = exchange(new BGByteBuffer((byte) 0x59));
			checkError(anscom);
		}
		return result;
	}

	private boolean isCheckOpen() throws PrinterConnectException, PrinterAtolErrorException {
		log("isCheckOpen()");

		BGByteBuffer  anscom = null;

		log("get status");

		anscom = exchange(new BGByteBuffer((byte) 0x3f));
		checkError(anscom);

		if (anscom.popBeginByte() != 'D' || anscom.getBytes().length != 29)
                        throw new PrinterConnectException("protocol error: strange reply to command \"get status\"");

		// Same status reply as getStatus. With 'D' already popped, index 21 is the byte getStatus
		// skips after the day number, and any of its low two bits counts as an open check.
		return (anscom.getBytes()[21] & 0x03) != 0;
	}

	/**
	 * Package-private; sale and saleBack use it for their comment lines. The text is cut to the
	 * printer type's string length in bytes.
	 */
	void printLine(String line) throws PrinterConnectException, PrinterAtolErrorException {
		log("print line");

		BGByteBuffer send = new BGByteBuffer((byte) 0x4c);
		send.pushEnd(encodeString(line, printerType.getStrLen()));

		BGByteBuffer  anscom = exchange(send);
		checkError(anscom);
	}

	/**
	 * setMode switches to mode 1.0 before the open-check test, so the device is left in that mode
	 * even when this throws.
	 */
	public void openCheck() throws PrinterAtolErrorException, PrinterConnectException {
		setMode(ModePOS.m_1_0);
		if (isCheckOpen())
			throw new PrinterAtolErrorException("Нельзя начать регистрацию - состояние чека не 'чек закрыт'");
	}

	/**
	 * Switches to mode 2.0, sends 0x67 with type as one BCD byte, then polls the device state.
	 * Success requires the device to return to 2.0 with neither the no-paper nor the no-link flag
	 * set; any other end mode is reported as an interrupted report.
	 */
	public void xreport(int type) throws PrinterConnectException, PrinterAtolErrorException {
		setMode(ModePOS.m_2_0);

		log("xreport");

		BGByteBuffer send = new BGByteBuffer((byte) 0x67);
		send.pushEnd(toBcd(type, 1));

		BGByteBuffer  anscom = exchange(send);
		checkError(anscom);

		PrinterStatus st;

		// Polls every 500 ms; the loop ends only when the mode leaves m_2_2, an exchange throws or
		// the thread is interrupted.
		do {
			try { Thread.sleep(500); } catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up can still see it.
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}
			st = getPosState();
		} while (st.mode == ModePOS.m_2_2);

		if (st.mode == ModePOS.m_2_0) {
			if (st.flPrinterNoPaper)
				throw new PrinterAtolErrorException("Нет бумаги");

			if (st.flPrinterNoLink)
				throw new PrinterAtolErrorException("Нет связи с принтером чека");
		} else {
            throw new PrinterAtolErrorException("Снятие отчета прервалось");
		}
	}

	/**
	 * Switches to mode 3.0, sends 0x5a, and polls every 333 ms while in submode 3.2. If the device
	 * then enters 7.1, it waits for it to leave that state without checking where it ends up. Any
	 * other mode throws, and paper, link and mechanical flags are checked in that order.
	 */
	public void zreport() throws PrinterConnectException, PrinterAtolErrorException {
		setMode(ModePOS.m_3_0);

		log("zreport");

		BGByteBuffer send = new BGByteBuffer((byte) 0x5a);
		BGByteBuffer  anscom = exchange(send);
		checkError(anscom);

		PrinterStatus st;

		do {
			try { Thread.sleep(333); } catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}
			st = getPosState();
		} while (st.mode == ModePOS.m_3_2);

		if (st.mode == ModePOS.m_7_1) {
			while (getPosState().mode == ModePOS.m_7_1) {
				try { Thread.sleep(333); } catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new PrinterAtolErrorException("Снятие отчета прервалось");
				}
			}
		} else {
			if (st.flPrinterNoPaper)
				throw new PrinterAtolErrorException("Нет бумаги");
			else if (st.flPrinterNoLink)
				throw new PrinterAtolErrorException("Нет связи с принтером чека");
			else if (st.flPrinterMechError)
				throw new PrinterAtolErrorException("Механическая ошибка печатающего устройства");
			else
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
		}
	}

	public void cut() throws PrinterConnectException, PrinterAtolErrorException {
		BGByteBuffer send = new BGByteBuffer((byte) 0x75);
		send.pushEnd((byte) 0);
		BGByteBuffer anscom = exchange (send);
		checkError(anscom);
	}

	/**
	 * Reads the state query's reply, which must be 0x55 followed by exactly two bytes: a
	 * mode/submode byte (split as in getStatus) and error flags in bits 0 to 2. checkError is not
	 * called here; a reply of any other shape throws.
	 */
	private PrinterStatus getPosState() throws PrinterConnectException, PrinterAtolErrorException {
		//get state POS
		
		log("get state POS");

		BGByteBuffer  anscom = exchange(new BGByteBuffer((byte) 0x45));
		if (anscom.popBeginByte() != 0x55 || anscom.getBytes().length != 2)
                        throw new PrinterAtolErrorException("protocol error: error reply");

		byte q = anscom.popBeginByte();
		byte err = anscom.popBeginByte();

		PrinterStatus result = new PrinterStatus();

		final int mode = q & 0x0f;
		final int submode = (q & (~0x0f)) >> 4;
		result.mode = ModePOS.getMode(mode, submode);

		result.flPrinterNoPaper = FrkUtils.testBit(err, 0);
		result.flPrinterNoLink = FrkUtils.testBit(err, 1);
		result.flPrinterMechError = FrkUtils.testBit(err, 2);

		return result;
	}

	/**
	 * Always sends 0x48 first and requires the state query to show mode 0.0 before entering the
	 * target, so every call passes through 0.0 even when the device is already in the target mode.
	 * The mode number goes out as one BCD byte followed by the four-byte mode password.
	 */
	private void setMode(ModePOS mode) throws PrinterAtolErrorException, PrinterConnectException {
		log("leave mode");

		checkError(exchange(new BGByteBuffer((byte) 0x48)));

		PrinterStatus st = getPosState();

		if (st.mode != ModePOS.m_0_0) {
			throw new PrinterAtolErrorException("ККМ не может выйти из режима " + st.mode.toString());
		}	

		if (mode != ModePOS.m_0_0) {
			log("enter mode " + mode.getMode());

			//set mode
			BGByteBuffer send = new BGByteBuffer((byte) 0x56);
			send.pushEnd(toBcd(mode.getMode(), 1));
			send.pushEnd(modePassword);

			BGByteBuffer anscom = exchange (send);
			checkError(anscom);
		}
	}

	/**
	 * Sends the string converted by BGByteBuffer and returns the raw reply without checkError, so
	 * callers must interpret any error reply themselves.
	 */
	public BGByteBuffer pureCmd(String cmd) throws PrinterConnectException {
		log("pure command");
		return exchange(new BGByteBuffer(cmd));
	}


        /**
         * Same two-step flag 1 / comment / flag 0 pattern as sale, but with command 0x57 and no
         * tax field.
         */
        public synchronized void saleBack(long summ, long price, String comment) throws PrinterConnectException, PrinterAtolErrorException {
                log("saleback flag=" + 1);
                BGByteBuffer send = new BGByteBuffer((byte) 0x57);
                send.pushEnd((byte) 1);
                send.pushEnd(toBcd(summ, 5));
                send.pushEnd(toBcd(price, 5));

                BGByteBuffer anscom = exchange (send);
                checkError(anscom);

                if (comment != null)
                        printLine(comment);

                log("saleback flag=" + 0);
                send = new BGByteBuffer((byte) 0x57);
                send.pushEnd((byte) 0);
                send.pushEnd(toBcd(summ, 5));
                send.pushEnd(toBcd(price, 5));

                anscom = exchange (send);
                checkError(anscom);
        }

	/**
	 * Enters mode 1.0, then sends 0x9A with a zero byte and, if given, the text cut to the printer
	 * type's string length.
	 */
	public void openDay(String text) throws PrinterConnectException, PrinterAtolErrorException {
		setMode(ModePOS.m_1_0);

		log("open day");

		BGByteBuffer send = new BGByteBuffer((byte) 0x9A);
		send.pushEnd((byte) 0x00);
		if (text != null)
			send.pushEnd(encodeString(text, printerType.getStrLen()));

		BGByteBuffer anscom = exchange (send);
		checkError(anscom);
	}


	/**
	 * Any exception while opening, not only a serial error, closes the port and is rethrown as
	 * PrinterConnectException, so callers see one exception type.
	 */
	public void open() throws PrinterConnectException {
		try {
			super._open();
		} catch (Exception e) {
			e.printStackTrace();
			this.close();
			throw new PrinterConnectException(e.toString());
		}
	}

	/**
	 * Close errors are only logged, so this method can be called from error paths such as open
	 * without masking the original failure.
	 */
	public void close() {
		try {
			super._close();
		} catch (jssc.SerialPortException e) {
                        if (logger != null)
                                logger.error("error close", e);
                }
	}

        /**
         * These overrides route every byte sent or received through the trace log; control bytes
         * appear by name.
         */
        @Override
        protected void _send(byte send) throws SerialPortException {
                log("-> " + controlName(BGByteBuffer.byte2int(send)));
		super._send(send);
	}

        @Override
        protected void _send(BGByteBuffer buffer) throws SerialPortException {
                log("-> " + buffer.toString());
		super._send(buffer);
	}

        @Override
        protected int _recv() throws jssc.SerialPortException {
                int q = super._recv();

                log("<- " + controlName(q));
                return q;
	}

	/**
	 * Maps a received value (-1 for a timeout) or a sent byte to a protocol name; any other value
	 * becomes upper-case hex, padded to two digits, e.g. 0x3F gives "3F". A negative value other
	 * than -1 prints as eight hex digits.
	 */
	private static String controlName(int r) { //signed value!
		switch (r) {
			case -1: return "<not>";
			case 2: return "STX";
			case 3: return "ETX";
			case 4: return "EOT";
			case 5: return "ENQ";
			case 6: return "ACK";
			case 0x15: return "NAK";
			case 0x10: return "DLE";
			default: 
				{
					String t = Integer.toHexString(r).toUpperCase();
					if (t.length() == 1)
						t = "0" + t;
					return t;
				}
		}
	}

	/**
	 * Trace level with a fixed prefix; a null logger turns all driver logging off.
	 */
	private void log(String message) {
		if (logger != null)
			logger.trace("atol-driver: " + message);
	}

	/**
	 * Codes without a name print as "?" followed by the number, e.g. "?21".
	 */
	private static final String regionName(int code) {
		switch (code) {
			case 0: return "Русская";
			case 1: return "Армянская";
			case 2: return "Молдавская";
			case 3: return "Украинская";
			case 4: return "Литовская";
			case 5: return "Туркменская";
			case 6: return "Монгольская";
			case 7: return "Белорусская";
			case 8: return "Латвийская";
			case 9: return "Грузинская";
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
	 * An unknown code is printed as a signed byte, so 0xC8 shows as -56.
	 */
	private static final String modelName(byte code) {
		String result = null;

		switch (code) {
			case (byte) 0x0d: result = "Триум-Ф"; break;
			case (byte) 0x0e: result = "ФЕЛИКС-Р Ф"; break;
			case (byte) 0x0f: result = "ФЕЛИКС-02К (ФЕЛИКС-02Ф)"; break;
			case (byte) 0x10: result = "«Меркурий-140Ф» (ФЕЛИКС-03Ф)"; break;
			case (byte) 20: result = "ТОРНАДО"; break;
			case (byte) 22: result = "Меркурий-130"; break;
			case (byte) 23: result = "Меркурий MS-K, версия 02"; break;
			case (byte) 24: result = "ФЕЛИКС-Р К, версия 01"; break;
			case (byte) 27: result = "ФЕЛИКС-3СК, версия 01"; break;
			case (byte) 29: result = "FPrint-01K"; break;
			case (byte) 30: result = "FPrint-02K"; break;
			case (byte) 31: result = "FPrint-03K"; break;
			case (byte) 32: result = "FPrint-88K"; break;
			case (byte) 33: result = "BIXOLON-01K"; break;
			case (byte) 34: result = "МИКРО-ФР-01К"; break;
			case (byte) 35: result = "FPrint-5200K"; break;
			case (byte) 36: result = "Flaton-11K"; break;
			case (byte) 37: result = "PayVKP-80K"; break;
			case (byte) 38: result = "PayPPU-700K"; break;
			case (byte) 39: result = "PayCTS-2000K"; break;
			case (byte) 63: result = "FPrint-22ПТК"; break;
			case (byte) 67: result = "FPrint-11ПТК"; break;
			case (byte) 69: result = "FPrint-77ПТК"; break;
			case (byte) 72: result = "FPrint-190АК"; break;
		}

		if (result == null)
			result = "Неизвестная ККМ, код " + code;

		return result;
	}


        /**
         * Never throws: it reports the result as text. A failure of the first raw exchange counts
         * as a link error; after that getName repeats the same request and parses it, so a
         * successful touch costs two exchanges.
         */
        public String touch() {

                try {
                        exchange (new BGByteBuffer((byte) 0xA5)); // device info request used as a link check
                } catch (Exception e) {
                        return "error transfer: " + e.toString();
                }

                
                String name = null;
                try {
                        name = getName();
                } catch (Exception e) {
                    return "ok transfer; error get name: " + e.toString();
                }

                return "ok transfer; name: " + name;
        }

}
