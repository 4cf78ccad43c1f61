package ru.seltevo.frk.driver.atol;

import java.io.UnsupportedEncodingException;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import ru.seltevo.frk.driver.atol3.PrinterAtolErrorException;
import ru.seltevo.frk.driver.zatol.AtolPrinterType;
import ru.seltevo.frk.driver.zatol.ModePOS;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.DeviceSerialPort;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

public class AtolPrinter extends DeviceSerialPort {

	private Logger logger;

	// описание настраиваемых структур
	private AtolPrinterType printerType = null;
	private BGByteBuffer operatorPassword = null;
	private BGByteBuffer accessPassword = null;

	// ############################################################################################

	/**
	 * Конструктор.
	 *
	 * @param portParameters настройки порта
	 * @param printerType тип принтера
	 * @param accessPassword пароль доступа
	 * @param operatorPassword пароль оператора
	 * @param logger логгер
	 */
	public AtolPrinter(
		SerialParameters portParameters,
		AtolPrinterType printerType, long accessPassword, long operatorPassword,
		Logger logger
	) {
		super(portParameters);

		this.printerType = printerType;
		// The access password is 2 BCD bytes, so at most 4 digits are kept. The operator password
		// is 4 bytes, so at most 8 digits are kept.
		this.accessPassword = toBcd(accessPassword, 2);
		this.operatorPassword = toBcd(operatorPassword, 4);
		this.logger = logger;
	}

	// ############################################################################################

	/**
	 * Отправка драйверной команды.
	 *
	 * @param command команда
	 *
	 * @return результат команды
	 *
	 * @throws PrinterConnectException ошибка передачи команды
	 */
	private BGByteBuffer sendCommand(BGByteBuffer command) throws PrinterConnectException {

		try {
			// The order matters. The access password is prepended before masking, so its bytes get
			// escaped too. ETX and the LRC are added after masking and stay raw. The LRC is taken
			// before STX is added, so it covers the masked data plus ETX but not STX.
			BGByteBuffer comm = new BGByteBuffer(command);
			// при необходимости добавляем в начало пароль доступа
			if (printerType.isMustAccessPassword()) {
				// This is a copy, so the caller's buffer is not changed by the framing below.
				comm.pushBegin(accessPassword);
			}

			// делаем маскирование ETX/DLE
			comm.maskbyte((byte)0x10, (byte)0x10);
			comm.maskbyte((byte)0x3, (byte)0x10);

			// добавляем в конец ETX и контрольную сумму, они не маскируются
			comm.pushEnd((byte)0x3);
			comm.pushEnd(comm.getLRC());
			// добавляем в начало STX
			comm.pushBegin((byte)0x2);

			// буфер ответа
			BGByteBuffer peeloff = new BGByteBuffer();

			// максимальная длина данных в ответе
			int dataLenF = printerType.getDataN();

			// спрашиваем, можно ли сейчас послать запрос
			boolean isEnqPossible = false;
			// There are up to 100 rounds of up to 5 ENQs each. NAK waits 500 ms and a timeout just
			// retries, both inside the same round. An incoming ENQ or any other byte starts a new
			// round. Five tries with no ACK end the search.
			for (int i = 0; i < 100; i++) {
				// до 5 запросов подряд; при ENQ или постороннем ответе серия начинается заново
				boolean isRestart = false;
				for (int j = 0; j < 5; j++) {
					_send((byte)0x05); // ENQ
					this._setTimeout(500);
					int l = _recv();
					if (l == (byte)0x15) { // NAK
						try {
							Thread.sleep(500);
						}
						catch (InterruptedException e) {}
					}
					else if (l == -1) {
						// не ответило, пробуем еще раз
						continue;
					}
					else if (l == 0x05) { // ENQ
						try {
							Thread.sleep(500);
						}
						catch (InterruptedException e) {}
						isRestart = true;
						break;
					}
					else if (l == 0x06) { // ACK
						isEnqPossible = true;
						break;
					}
					else {
						isRestart = true;
						break;
					}
				}
				if (!isRestart) break;
			}
			if (!isEnqPossible) {
				_send((byte)0x04); // EOT
				throw new PrinterConnectException("there was no good (ACK) reaction to ENQ.");
			}

			// попытки передачи буфера командной строки
			boolean isAckReceived = false;
			boolean isEnqReceived = false;
			// There are up to 10 sends of the framed command. ACK is answered with EOT, and then
			// the reply must be awaited. NAK, a timeout or any other byte causes a resend.
			for (int i = 0; i < 10; i++) {

				// шлем посылку запроса
				_send(comm);

				this._setTimeout(500);
				int j = _recv();
				if (j == 6) { // ACK
					_send((byte)0x04); // EOT
					isAckReceived = true;
					break;
				}
				else if (j == 5) { // ENQ
					// ENQ засчитывается только на повторной попытке
					if (i > 0) {
						isEnqReceived = true;
						break;
					}
				}
			}

			if (!isAckReceived && !isEnqReceived) {
				_send((byte)0x04); // EOT
				throw new PrinterConnectException("there was no good (ACK or ENQ) reaction to sended data.");
			}

			if (!isEnqReceived) {
				// ждем готовности ответа на команду
				for (int i = 0; i < 100; i++) {
					// ответ ждем 2 мин
					this._setTimeout(1000*60*2);
					int j = _recv();
					if (j == -1) { // не ответило через таймаут
						break;
					}
					else if (j == 5) { // ENQ
						isEnqReceived = true;
						break;
					}
				}
			}

			if (!isEnqReceived) {
				throw new PrinterConnectException("there was no good (ENQ) reaction for command.");
			}

			// запрашиваем пакет
			_send((byte)0x06); // ACK

			// до 10 попыток чтения ответа
			readLoop:
			for (int i = 0; i < 10; i++) {

				boolean flgDataBlockRecv = false;
				boolean isRepeatRequest = false;
				// ждем STX, пропуская посторонние байты (не более 100)
				for (int j = 0; j < 100; j++) {
					_setTimeout(2000);
					int l = _recv();
					if (l == -1) {
						break;
					}
					else if (l == 2) {
						flgDataBlockRecv = true;
						break;
					}
					else if (l == 5) {
						// повторный запрос передачи - подтверждаем и начинаем попытку заново
						_send((byte)0x06);
						isRepeatRequest = true;
						break;
					}
				}
				if (isRepeatRequest) {
					continue;
				}
				if (!flgDataBlockRecv) {
					break;
				}

				// читаем блок данных, пока не получим корректный ответ либо следующий блок
				while (true) {
					// чистим старые данные
					peeloff.clear();
					boolean isDLE = false;
					boolean isNextBlock = false;
					// A block may hold up to dataLenF + 1 bytes before ETX. A timeout in the
					// middle of a block drops it and goes back to waiting for STX.
					for (int j = 0; j <= dataLenF; j++) {
						_setTimeout(500);
						int l = _recv();
						if (l == -1) {
							break;
						}
						// Both the DLE and the byte it escapes are stored, so the LRC check below
						// covers the masked form, the same form the sender summed. An escaped 0x03
						// therefore never ends the block. unmaskbyte strips the escapes only when
						// the reply is returned.
						if (isDLE) {
							isDLE = false;
						}
						else if (l == 0x10) { // DLE
							isDLE = true;
						}
						else if (l == 0x3) { // ETX - конец данных, далее LRC
							_setTimeout(500);
							int bLRC = _recv();
							if (bLRC == -1) {
								break;
							}
							// peeloff holds the data without the closing ETX, so 0x03 is XOR-ed in
							// to match a checksum that covers the ETX, just as the outgoing
							// checksum does. On a mismatch the NAK asks for a resend, and the
							// outer loop goes back to waiting for STX.
							if ((byte)(peeloff.getLRC() ^ (byte)0x03) != (byte)bLRC) {
								// ошибка LRC
								_send((byte)0x15); // NAK
								break;
							}
							_send((byte)0x06); // ACK
							_setTimeout(500);
							bLRC = _recv();
							// After the ACK, a timeout or EOT means the reply is complete.
							if ((bLRC == -1) || (bLRC == 0x04)) { // таймаут или EOT
								peeloff.unmaskbyte((byte)0x10);
								return peeloff;
							}
							// Another block follows. peeloff is cleared, so only the last block is
							// returned. Each extra block counts against the same 10 attempts.
							if (bLRC == 2) { // STX следующего блока
								isNextBlock = true;
								break;
							}
							// Any other byte gets one more read. If that read times out, the reply
							// is complete. Otherwise this attempt ends and STX is awaited again.
							_setTimeout(500);
							if (_recv() == -1) {
								peeloff.unmaskbyte((byte)0x10);
								return peeloff;
							}
							break;
						}
						peeloff.pushEnd((byte)l);
					}
					if (!isNextBlock) {
						break;
					}
					if (++i > 10) {
						break readLoop;
					}
				}
			}

			throw new PrinterConnectException("there was no good read reply.");

		}
		catch (jssc.SerialPortException e) {
			throw new PrinterConnectException(e.toString());
		}
	}

	/**
	 * Проверяет полученный ответ на наличие в нем ошибки.
	 *
	 * @param buf ответ
	 *
	 * @throws PrinterAtolErrorException ошибка АТОЛ
	 */
	private static final void checkError(BGByteBuffer buf) throws PrinterAtolErrorException {
		// Only a 3-byte reply of 0x55, a non-zero code and 0x00 counts as an error. A zero code
		// passes, and so does any reply of another length.
		if ((buf.getBytes().length == 3) && (buf.getBytes()[0] == (byte)0x55) && (buf.getBytes()[1] != (byte)0x00) && (buf.getBytes()[2] == (byte)0x00)) {
			throw new PrinterAtolErrorException(BGByteBuffer.byte2int(buf.getBytes()[1]));
		}
	}

	/**
	 * Переводит long в BCD.
	 *
	 * @param value число
	 * @param size результирующий размер в байтах
	 *
	 * @return BCD
	 */
	private static BGByteBuffer toBcd(long value, int size) {
		// The lower digit goes in the low nibble, and the last byte is the least significant.
		// Example: toBcd(1234, 2) gives 0x12 0x34. Digits beyond 2*size are dropped: toBcd(12345,
		// 2) gives 0x23 0x45.
		byte[] buffer = new byte[size];
		for (int i = 0; i < size; i++) {
			long h = (value % 10L);
			value = value / 10L;
			long l = (value % 10L);
			value = value / 10L;
			buffer[size-i-1] = (byte)((l << 4) + h);
		}

		return new BGByteBuffer(buffer);
	}

	/**
	 * Переводит BCD в long.
	 *
	 * @param value BCD
	 *
	 * @return число
	 */
	private static long bcdToLong(BGByteBuffer value) {
		// This is the inverse of toBcd, with the last byte least significant. Example: 0x12 0x34
		// gives 1234.
		long result = 0;
		long indx = 1;
		for (int i = 0; i < value.getBytes().length; i++) {
			int bh = value.getBytes()[value.getBytes().length - i - 1] & 0xFF;
			result += (bh % 16) * indx;
			indx = indx * 10;
			result += (bh / 16) * indx;
			indx = indx * 10;
		}

		return result;
	}

	/**
	 * Преобразует строку в байты кодировки CP866.
	 *
	 * @param value строка
	 * @param maxLen максимальный размер
	 *
	 * @return байты строки или <code>null</code>
	 */
	private static BGByteBuffer encodeString(String value, int maxLen) {
		BGByteBuffer dst = null;
		if (value != null) {
			try {
				byte[] bytes = value.getBytes("866");
				// The result is cut to maxLen bytes, not characters. It is null when value is null
				// or the "866" charset cannot be found.
				int len = Math.min(maxLen, bytes.length);
				dst = new BGByteBuffer(bytes, len);
			}
			catch (UnsupportedEncodingException e) {
				dst = null;
			}
		}
		return dst;
	}

	// ############################################################################################

	// запрос имени
	public String getName() throws PrinterConnectException, PrinterAtolErrorException {
		BGByteBuffer tresult = null;

		trace("get name");

		tresult = sendCommand(new BGByteBuffer((byte)0xa5));
		checkError(tresult);

		// читаем тело
		byte errorCode = tresult.popBeginByte();
		if (errorCode != 0) {
			throw new PrinterConnectException("error code ('"+errorCode+"') not 0");
		}

		byte protocolSupport = tresult.popBeginByte();
		if (protocolSupport != 0x01) {
			throw new PrinterConnectException("protocol version "+protocolSupport+" unsupported");
		}

		String kktTypeName = null;
		byte kktType = tresult.popBeginByte();
		switch (kktType) {
			case 0x00:
				kktTypeName = "Тип не определен";
				break;
			case 0x01:
				kktTypeName = "ККМ";
				break;
			case 0x02:
				kktTypeName = "Весы";
				break;
			case 0x03:
				kktTypeName = "Блок Memo PlusTM";
				break;
			case 0x04:
				kktTypeName = "Принтер этикеток";
				break;
			case 0x05:
				kktTypeName = "Терминал сбора данных";
				break;
			case 0x06:
				kktTypeName = "Дисплей покупателя";
				break;
			case 0x07:
				kktTypeName = "Сканер штрих-кода, PIN-клавиатура, ресторанная клавиатура";
				break;
			default : 
				kktTypeName = "неизвестно ("+kktType+")";
		}

		String kktModelName = null;
		byte kktModel = tresult.popBeginByte();
		if (kktType == 0x01) {
			kktModelName = kktModelName(kktModel);
		}
		else {
			kktModelName = "Неизвестно: тип '"+kktType+"', модель '"+kktModel+"'";
		}

		StringBuilder work = new StringBuilder();
		// These are two bytes, the first one high.
		int kktModeValue = ((tresult.popBeginByte() & 0xFF)<<8) + (tresult.popBeginByte() & 0xFF);
		if (kktType == 0x01) {
			if ((kktModeValue & (0x0001 << 15)) != 0) {
				work.append("Off-Line;");
			}
			if ((kktModeValue & (0x0001 << 14)) != 0) {
				work.append("On-Line;");
			}
			if ((kktModeValue & (0x0001 << 12)) != 0) {
				work.append("Фискальный регистратор;");
			}
			if ((kktModeValue & (0x0001 << 11)) != 0) {
				work.append("Фискальная плата;");
			}
		}
		if (work.length() == 0) {
			work.append("Неизвестно (маска "+kktModeValue+")");
		}

		int major = (int)bcdToLong(tresult.popBegin(1));
		int minor = (int)bcdToLong(tresult.popBegin(1));
		int region = (int)bcdToLong(tresult.popBegin(1));
		String regionName = null;
		// The build is 2 BCD bytes. Example: 0x12 0x34 gives 1234.
		int build = (int)bcdToLong(tresult.popBegin(2));
		String kktVersion = major+"."+minor+"."+build+".";
		switch (region) {
			case 0x00:
				regionName = "Русская";
				break;
			case 0x01:
				regionName = "Армянская";
				break;
			case 0x02:
				regionName = "Молдавская";
				break;
			case 0x03:
				regionName = "Украинская";
				break;
			case 0x04:
				regionName = "Литовская";
				break;
			case 0x05:
				regionName = "Туркменская";
				break;
			case 0x06:
				regionName = "Монгольская";
				break;
			case 0x07:
				regionName = "Белорусская";
				break;
			case 0x08:
				regionName = "Латвийская";
				break;
			case 0x09:
				regionName = "Грузинская";
				break;
			case 0x0A:
				regionName = "Казахская";
				break;
			case 0x0B:
				regionName = "Эстонская";
				break;
			case 0x0C:
				regionName = "Азербайджанская";
				break;
			case 0x0D:
				regionName = "Киргизская";
				break;
			case 0x0E:
				regionName = "Таджикская";
				break;
			case 0x0F:
				regionName = "Узбекская";
				break;
			case 0x10:
				regionName = "Польская";
				break;
			case 0x11:
				regionName = "Румынская";
				break;
			case 0x12:
				regionName = "Болгарская";
				break;
			case 0x13:
				regionName = "Английская";
				break;
			case 0x14:
				regionName = "Финская";
				break;
			default:
				regionName = "?"+String.valueOf(region);
		}
		kktVersion += regionName;

		String out = null;
		try {
			// After all the fixed fields are popped, the rest of the reply is the device name in
			// CP866.
			out = new String(tresult.getBytes(), "866");
		}
		catch (UnsupportedEncodingException e) {}

		out += " (тип:'"+kktTypeName;
		out += "', модель:'"+kktModelName;
		out += "', режим(ы):'"+work.toString();
		out += "', версия:'"+kktVersion+"')";

		return out;
	}

	/**
	 * Подать звуковой сигнал ккм.
	 *
	 * @throws PrinterAtolErrorException ошибка АТОЛ
	 * @throws PrinterConnectException ошибка связи с ККМ либо протокола
	 */
	public void buzzer() throws PrinterAtolErrorException, PrinterConnectException {
		sendCommand(new BGByteBuffer((byte)0x47)); // 'G' - buzzer
	}

	/**
	 * Возвращает статус ккм.
	 *
	 * @return статус
	 *
	 * @throws PrinterAtolErrorException ошибка АТОЛ
	 * @throws PrinterConnectException ошибка связи с ККМ либо протокола
	 *
	 */
	public PrinterStatus getStatus() throws PrinterAtolErrorException, PrinterConnectException {
		PrinterStatus tstatus = new PrinterStatus();
		BGByteBuffer tresult = null;

		trace("get status");

		tresult = sendCommand(new BGByteBuffer((byte)0x3F)); // '?' - get status
		checkError(tresult);

		// читаем тело
		byte errorCode = tresult.popBeginByte();
		// After 'D' is popped, 29 bytes must remain, so the whole reply is 30 bytes. The fields
		// below are popped in the order they appear, so they must not be reordered.
		if ((errorCode != 0x44) || (tresult.getBytes().length != 29)) { // 'D'
			throw new PrinterConnectException("protocol error: strange reply to command \"get status\"");
		}

		tstatus.cashier = (short)bcdToLong(tresult.popBegin(1));
		tstatus.hallNumber = (short)bcdToLong(tresult.popBegin(1));

		// дата-время
		int year = (int)bcdToLong(tresult.popBegin(1));
		int month = (int)bcdToLong(tresult.popBegin(1));
		int day = (int)bcdToLong(tresult.popBegin(1));
		int hour = (int)bcdToLong(tresult.popBegin(1));
		int minute = (int)bcdToLong(tresult.popBegin(1));
		int second = (int)bcdToLong(tresult.popBegin(1));
		StringBuilder work = new StringBuilder();
		work.append(day).append(".").append(month).append(".").append(year).append(" ");
		work.append(hour).append(":").append(minute).append(":").append(second);
		tstatus.datetime = work.toString();

		// флаги
		byte flags = tresult.popBeginByte();
		tstatus.isFiscal = FrkUtils.testBit(flags, 0);
		tstatus.isDayOpen = FrkUtils.testBit(flags, 1);
		tstatus.isCashBoxNotOpen = FrkUtils.testBit(flags, 2);
		tstatus.isWeightPaperHave = FrkUtils.testBit(flags, 3);
		tstatus.isCoverOpen = FrkUtils.testBit(flags, 5);
		tstatus.isBatteriesLow = FrkUtils.testBit(flags, 7);

		// серийник
		tstatus.serial = bcdToLong(tresult.popBegin(4));

		// тип ккм
		tstatus.modelName = kktModelName(tresult.popBeginByte());

		// пропускаем 2 байта
		tresult.popBegin(2);

		// режим пос
		byte mode = tresult.popBeginByte();
		// The low nibble is passed first and the high nibble second. Example: 0x21 gives (1, 2).
		tstatus.mode = ModePOS.getMode(mode & 0x0f, ((mode & ~0x0f) >> 4));

		// номер чека
		tstatus.checkNumber = (int)bcdToLong(tresult.popBegin(2));

		// номер смены
		tstatus.dayNumber = (int)bcdToLong(tresult.popBegin(2));

		// пропускаем байт
		tresult.popBeginByte();

		// сумма в чеке
		tstatus.checkSum = bcdToLong(tresult.popBegin(5));

		// разделитель
		tstatus.decimalDot = (short)bcdToLong(tresult.popBegin(1));

		// порт
		tstatus.port = (short)bcdToLong(tresult.popBegin(1));


		// общая сумма
		trace("get total");
		tresult = sendCommand(new BGByteBuffer((byte)0x4D)); // 'M' - get total
		checkError(tresult);
		// читаем тело
		byte rc = tresult.popBeginByte();
		// After 'M' is popped, 7 BCD bytes remain, which is up to 14 digits.
		if ((rc != 0x4D) || (tresult.getBytes().length != 7)) { // 'M'
			throw new PrinterConnectException("protocol error: strange reply to command \"get total\"");
		}
		tstatus.cashTotal = bcdToLong(tresult);


		// данные последнего X-отчета
		trace("get last x");
		tresult = sendCommand(new BGByteBuffer((byte)0x58)); // 'X' - get last x
		checkError(tresult);
		byte code = tresult.popBeginByte();
		byte error = tresult.popBeginByte();
		// The reply may carry 7 or 14 bytes after the code and error byte. Only the first 7 are
		// read.
		if ((code != 0x55) || ((tresult.getBytes().length != 7) && (tresult.getBytes().length != 14))) { // 'U'
			throw new PrinterConnectException("protocol error: strange reply to command \"get last x\"");
		}
		if (error != 0) {
			throw new PrinterAtolErrorException(BGByteBuffer.byte2int(error));
		}
		tstatus.lastShiftSalesTotal = bcdToLong(tresult.popBegin(7));

		return tstatus;
	}

	// функция пробивки позиции
	public void sale(long price, long quantity, int typeTax, String comment) throws PrinterConnectException, PrinterAtolErrorException {
		trace("sale("+price+", "+quantity+", "+typeTax+", "+comment+")");
		BGByteBuffer tresult = null;

		trace("register flag=1");
		// The same price, quantity and tax are registered twice, first with flag 1 and then with
		// flag 0, and the comment is printed between the two. Price and quantity take 5 BCD bytes
		// each, which is up to 10 digits. The tax takes 1 byte, which is up to 2 digits.
		BGByteBuffer tbcomm = new BGByteBuffer((byte)0x52); // 'R' - on register
		tbcomm.pushEnd((byte)1); // флаг
		// цена
		tbcomm.pushEnd(toBcd(price, 5));
		// количество
		tbcomm.pushEnd(toBcd(quantity, 5));
		// налог
		tbcomm.pushEnd(toBcd(typeTax, 1));
		// послать команду
		tresult = sendCommand(tbcomm);
		checkError(tresult);

		if (comment != null) {
			printLine(comment);
		}

		trace("register flag=0");
		tbcomm = new BGByteBuffer((byte)0x52); // 'R' - on register
		tbcomm.pushEnd((byte)0); // флаг
		// цена
		tbcomm.pushEnd(toBcd(price, 5));
		// количество
		tbcomm.pushEnd(toBcd(quantity, 5));
		// налог
		tbcomm.pushEnd(toBcd(typeTax, 1));
		// послать команду
		tresult = sendCommand(tbcomm);
		checkError(tresult);
	}

	// функция закрытия чека
	public void closeCheck(long sum, int type) throws PrinterConnectException, PrinterAtolErrorException {
		trace("close check");
		BGByteBuffer tresult = null;

		// чек
		BGByteBuffer tbcomm = new BGByteBuffer((byte)0x4A); // 'J' - закрыть чек
		tbcomm.pushEnd((byte)0);
		tbcomm.pushEnd(toBcd(type, 1)); // тип
		// The sum is 5 BCD bytes, which is up to 10 digits. The type is 1 BCD byte.
		tbcomm.pushEnd(toBcd(sum, 5));
		// послать команду
		tresult = sendCommand(tbcomm);
		checkError(tresult);
	}

	// аннулирует чек, если он открыт
	public boolean testOnOpenCheckAndNulled() throws PrinterConnectException, PrinterAtolErrorException {
		boolean result = false;
		if (isCheckOpen()) {
			result = true;
			BGByteBuffer tresult = null;
			tresult = sendCommand(new BGByteBuffer((byte)0x59)); // 'Y' - аннулировать чек
			checkError(tresult);
		}
		return result;
	}

	/**
	 * Проверяет открыт ли чек.
	 *
	 * @return <code>true</code> - открыт, <code>false</code> - не открыт.
	 *
	 * @throws PrinterConnectException ошибка связи с ККМ либо протокола
	 * @throws PrinterAtolErrorException ошибка АТОЛ
	 */
	private boolean isCheckOpen() throws PrinterConnectException, PrinterAtolErrorException {
		trace("isCheckOpen()");
		BGByteBuffer tresult = null;

		// запрос статуса
		trace("get status");
		tresult = sendCommand(new BGByteBuffer((byte)0x3F)); // '?' - get status
		checkError(tresult);
		// читаем тело
		byte errorCode = tresult.popBeginByte();
		if ((errorCode != 'D') || (tresult.getBytes().length != 29)) { // 'D'
			throw new PrinterConnectException("protocol error: strange reply to command \"get status\"");
		}
		// After 'D' is popped, index 21 is the byte that getStatus skips after the shift number. A
		// check counts as open when either of its two low bits is set.
		byte isFiscal = tresult.getBytes()[21];
		if ((isFiscal & 0x03) != 0) {
			return true;
		}
		return false;
	}

	// просто вывод строки
	final void printLine(String comment) throws PrinterConnectException, PrinterAtolErrorException {
		trace("print line");
		BGByteBuffer tresult = null;

		BGByteBuffer tbcomm = new BGByteBuffer((byte)0x4C); // 'L' - print line
		tbcomm.pushEnd(encodeString(comment, printerType.getStrLen()));
		// послать команду
		tresult = sendCommand(tbcomm);
		checkError(tresult);
	}

	// начало регистрации: режим 1.0 и закрытый чек
	public void openCheck() throws PrinterAtolErrorException, PrinterConnectException {
		// Mode 1.0 is entered first. An open check is reported as an error and is not annulled
		// here.
		setMode(ModePOS.m_1_0);
		if (isCheckOpen()) {
			throw new PrinterAtolErrorException("Нельзя начать регистрацию - состояние чека не 'чек закрыт'");
		}
	}

	// построение Х отчета
	public void xreport(int kktPwd) throws PrinterConnectException, PrinterAtolErrorException {
		setMode(ModePOS.m_2_0);
		trace("xreport");
		PrinterStatus status = null;
		BGByteBuffer tresult = null;

		// команда X-отчета
		BGByteBuffer bc = new BGByteBuffer((byte)0x67); // 'g' - х-отчет
		bc.pushEnd(toBcd(kktPwd, 1));
		tresult = sendCommand(bc);
		checkError(tresult);

		// There is no limit on polls. The loop ends only when the mode leaves 2.2, when
		// sendCommand throws, or when the thread is interrupted.
		while (true) {
			// ждем пока выйдет из режима 2.2
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}

			// опрашиваем статус режима
			status = readState();
			if (status.mode != ModePOS.m_2_2) {
				break;
			}
		}
		// если нет основного режима
		if (status.mode != ModePOS.m_2_0) {
			throw new PrinterAtolErrorException("Снятие отчета прервалось");
		}
		else if (status.flPrinterNoPaper) {
			throw new PrinterAtolErrorException("Нет бумаги");
		}
		else if (status.flPrinterNoLink) {
			throw new PrinterAtolErrorException("Нет связи с принтером чека");
		}
	}

	// построение Z отчета
	public void zreport() throws PrinterConnectException, PrinterAtolErrorException {
		setMode(ModePOS.m_3_0);
		trace("zreport");
		PrinterStatus status = null;
		BGByteBuffer tresult = null;

		// команда Z-отчета
		BGByteBuffer bc = new BGByteBuffer((byte)0x5A); // 'Z' - z-отчет
		tresult = sendCommand(bc);
		checkError(tresult);

		while (true) {
			// ждем пока выйдет из режима 3.2
			try {
				Thread.sleep(333);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}

			// опрашиваем статус режима
			status = readState();
			if (status.mode != ModePOS.m_3_2) {
				break;
			}
		}

		// если нет дальнейшего адекватного режима
		if (status.mode != ModePOS.m_7_1) {
			if (status.flPrinterNoPaper) {
				throw new PrinterAtolErrorException("Нет бумаги");
			}
			else if (status.flPrinterNoLink) {
				throw new PrinterAtolErrorException("Нет связи с принтером чека");
			}
			else if (status.flPrinterMechError) {
				throw new PrinterAtolErrorException("Механическая ошибка печатающего устройства");
			}
			throw new PrinterAtolErrorException("Снятие отчета прервалось");
		}

		// ждем выхода из режима 7.1
		while (true) {
			// опрашиваем статус режима
			status = readState();
			if (status.mode != ModePOS.m_7_1) {
				break;
			}

			try {
				Thread.sleep(333);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PrinterAtolErrorException("Снятие отчета прервалось");
			}
		}
	}

	// отрезка бумаги
	public void cut() throws PrinterConnectException, PrinterAtolErrorException {
		BGByteBuffer tresult = null;

		BGByteBuffer tbcomm = new BGByteBuffer((byte)0x75); // 'u' - cut
		tbcomm.pushEnd((byte)0);
		// послать команду
		tresult = sendCommand(tbcomm);
		checkError(tresult);
	}

	// определить в каком режиме пос находимся
	private PrinterStatus readState() throws PrinterConnectException, PrinterAtolErrorException {
		PrinterStatus result = null;

		BGByteBuffer tresult = null;
		trace("get state POS");
		tresult = sendCommand(new BGByteBuffer((byte)0x45)); // 'E' - get state POS
		byte code = tresult.popBeginByte();
		// After 'U' is popped, exactly the mode byte and the flags byte must remain, 3 bytes in
		// all.
		if ((code != 0x55) || (tresult.getBytes().length != 2)) { // 'U'
			throw new PrinterAtolErrorException("protocol error: error reply");
		}
		byte mode = tresult.popBeginByte();
		byte flags = tresult.popBeginByte();
		result = new PrinterStatus();
		result.mode = ModePOS.getMode(mode & 0x0f, ((mode & ~0x0f) >> 4));
		result.flPrinterNoPaper = FrkUtils.testBit(flags, 0);
		result.flPrinterNoLink = FrkUtils.testBit(flags, 1);
		result.flPrinterMechError = FrkUtils.testBit(flags, 2);

		return result;
	}

	// функция выставления нужного режима pos
	private void setMode(ModePOS needMode) throws PrinterAtolErrorException, PrinterConnectException {
		BGByteBuffer tresult = null;

		trace("leave mode");
		// запрос выхода из текущего режима в 0.0
		tresult = sendCommand(new BGByteBuffer((byte)0x48)); // 'H' - выход из режима
		checkError(tresult);

		PrinterStatus status = readState();
		if (status.mode != ModePOS.m_0_0) {
			throw new PrinterAtolErrorException("ККМ не может выйти из режима "+status.mode.toString());
		}

		if (needMode != ModePOS.m_0_0) {
			// запрос на вход в необходимый режим
			trace("enter mode "+needMode.getMode());
			BGByteBuffer tbcomm = new BGByteBuffer((byte)0x56); // 'V' - вход в режим
			// режим
			tbcomm.pushEnd(toBcd(needMode.getMode(), 1));
			// пароль оператора
			tbcomm.pushEnd(operatorPassword);
			tresult = sendCommand(tbcomm);
			checkError(tresult);
		}
	}

	// отправка произвольной команды
	public BGByteBuffer pureCmd(String cmd) throws PrinterConnectException {
		trace("pure command");
		// Only the framing, passwords and handshake are added. The reply is returned without
		// checkError.
		return sendCommand(new BGByteBuffer(cmd));
	}

	/**
	 * Возврат прихода (товара).
	 *
	 * @param price цена
	 * @param quantity количество
	 * @param comment комментарий к паре <цена, количество>
	 *
	 * @throws PrinterConnectException ошибка связи с ККМ либо протокола
	 * @throws PrinterAtolErrorException ошибка АТОЛ
	 *
	 */
	public synchronized void saleBack(long price, long quantity, String comment) throws PrinterConnectException, PrinterAtolErrorException {
		trace("saleback flag=1");
		BGByteBuffer tresult = null;

		// This follows the same two-step pattern as sale: flag 1, the optional comment, then flag
		// 0, with no tax byte.
		BGByteBuffer tbcomm = new BGByteBuffer((byte)0x57); // 'W' - возврат
		tbcomm.pushEnd((byte)1); // флаг
		// цена
		tbcomm.pushEnd(toBcd(price, 5));
		// количество
		tbcomm.pushEnd(toBcd(quantity, 5));
		// послать команду
		tresult = sendCommand(tbcomm);
		checkError(tresult);

		if (comment != null) {
			printLine(comment);
		}

		trace("saleback flag=0");
		tbcomm = new BGByteBuffer((byte)0x57); // 'W' - возврат
		tbcomm.pushEnd((byte)0); // флаг
		// цена
		tbcomm.pushEnd(toBcd(price, 5));
		// количество
		tbcomm.pushEnd(toBcd(quantity, 5));
		// послать команду
		tresult = sendCommand(tbcomm);
		checkError(tresult);
	}

	// открывает смену
	public void openDay(String text) throws PrinterConnectException, PrinterAtolErrorException {
		setMode(ModePOS.m_1_0);

		trace("open day");
		BGByteBuffer tresult = null;

		BGByteBuffer tbcomm = new BGByteBuffer((byte)0x9A); // (154) открыть смену
		tbcomm.pushEnd((byte)0x00);
		if (text != null) {
			tbcomm.pushEnd(encodeString(text, printerType.getStrLen()));
		}

		// послать команду
		tresult = sendCommand(tbcomm);
		checkError(tresult);

	}

	// открывает соединение
	public void open() throws PrinterConnectException {
		try {
			super._open();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// The port is closed before the exception is rethrown.
			close();
			throw new PrinterConnectException(ex.toString());
		}
	}

	// закрывает соединение
	public void close() {
		try {
			super._close();
		}
		catch (jssc.SerialPortException ex) {
			if (logger != null) {
				logger.error("error close", ex);
			}
		}
	}

	@Override
	protected void _send(byte b) throws jssc.SerialPortException {
		trace("-> "+controlCodeName(BGByteBuffer.byte2int(b)));
		super._send(b);
	}

	@Override
	protected void _send(BGByteBuffer b) throws jssc.SerialPortException {
		trace("-> "+b.toString());
		super._send(b);
	}

	@Override
	protected int _recv() throws jssc.SerialPortException {
		// -1 means the read timed out. sendCommand relies on that value.
		int l = super._recv();
		trace("<- "+controlCodeName(l));
		return l;
	}

	private static String controlCodeName(int code) {
		switch(code) {
			case 0x02:
				return "STX";
			case 0x03:
				return "ETX";
			case 0x04:
				return "EOT";
			case 0x05:
				return "ENQ";
			case 0x06:
				return "ACK";
			case 0x10:
				return "DLE";
			case 0x15:
				return "NAK";
			case -1:
				return "<not>";
		}
		// Other codes are shown as two-digit upper-case hex. Example: 0x0A gives "0A".
		String result = Integer.toHexString(code).toUpperCase();
		if (result.length() == 1) {
			result = "0"+result;
		}
		return result;
	}

	private void trace(String str) {
		// The logger may be null, in which case tracing is simply skipped.
		if (logger != null) {
			logger.trace("atol-driver: "+str);
		}
	}

	// расшифровать модель ккм
	private static final String kktModelName(byte model) {
		String tkktTypeName = null;

		switch (model) {
			case 13:
				tkktTypeName = "Триум-Ф";
				break;
			case 14:
				tkktTypeName = "ФЕЛИКС-Р Ф";
				break;
			case 15:
				tkktTypeName = "ФЕЛИКС-02К (ФЕЛИКС-02Ф)";
				break;
			case 16:
				tkktTypeName = "«Меркурий-140Ф» (ФЕЛИКС-03Ф)";
				break;
			case 20:
				tkktTypeName = "ТОРНАДО";
				break;
			case 22:
				tkktTypeName = "Меркурий-130";
				break;
			case 23:
				tkktTypeName = "Меркурий MS-K, версия 02";
				break;
			case 24:
				tkktTypeName = "ФЕЛИКС-Р К, версия 01";
				break;
			case 27:
				tkktTypeName = "ФЕЛИКС-3СК, версия 01";
				break;
			case 29:
				tkktTypeName = "FPrint-01K";
				break;
			case 30:
				tkktTypeName = "FPrint-02K";
				break;
			case 31:
				tkktTypeName = "FPrint-03K";
				break;
			case 32:
				tkktTypeName = "FPrint-88K";
				break;
			case 33:
				tkktTypeName = "BIXOLON-01K";
				break;
			case 34:
				tkktTypeName = "МИКРО-ФР-01К";
				break;
			case 35:
				tkktTypeName = "FPrint-5200K";
				break;
			case 36:
				tkktTypeName = "Flaton-11K";
				break;
			case 37:
				tkktTypeName = "PayVKP-80K";
				break;
			case 38:
				tkktTypeName = "PayPPU-700K";
				break;
			case 39:
				tkktTypeName = "PayCTS-2000K";
				break;
			case 63:
				tkktTypeName = "FPrint-22ПТК";
				break;
			case 67:
				tkktTypeName = "FPrint-11ПТК";
				break;
			case 69:
				tkktTypeName = "FPrint-77ПТК";
				break;
			case 72:
				tkktTypeName = "FPrint-190АК";
				break;
		}
		if (tkktTypeName == null) {
			tkktTypeName = "Неизвестная ККМ, код "+model;
		}
		return tkktTypeName;
	}

	public String touch() {
		try {
			// The raw send comes first, so a link failure is reported apart from a failure to
			// parse the name. getName then sends 0xA5 again.
			sendCommand(new BGByteBuffer((byte)0xA5));
		}
		catch (Exception ex) {
			return "error transfer: "+ex.toString();
		}

		String name = null;
		try {
			name = this.getName();
		}
		catch (Exception ex) {
			return "ok transfer; error get name: "+ex.toString();
		}
		return "ok transfer; name: "+name;
	}
}
