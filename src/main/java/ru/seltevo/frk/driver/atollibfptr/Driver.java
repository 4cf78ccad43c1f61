/*
 * Adapts the libfptr10 fiscal-register library, reached through IFptr, to the ICashCheckDriver
 * interface. init builds one shared Fptr handle and pushes settings into it. Each device operation
 * then opens a DeviceSession, stages values with setParam, runs library commands through
 * executeCommand, and closes the connection when its try-with-resources block ends. Staged
 * parameters live in the single shared handle until the next command uses them, which is why the
 * public operations are synchronized on the driver instance. Receipts go through printCheck, which
 * registers lines, records payment, closes the receipt and cancels it if the device still reports
 * it open.
 */
package ru.seltevo.frk.driver.atollibfptr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;
import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterErrorException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.FrkUtils;

public class Driver implements ICashCheckDriver
{
	/**
	 * Single native handle shared by every method; it stays null until init succeeds, so init must
	 * run before anything else, and shutdown destroys it.
	 */
	private IFptr				fptr				= null;
	private static final Logger	logger				= Logger.getLogger(Driver.class);
	private String				defaultCashierName	= null;
	private String				defaultCashierINN	= null;
	/**
	 * Upper bound on open() attempts in openWithRetry; with a value of 0 or less the retry loop
	 * never runs and the no-connection exception is thrown at once.
	 */
	private int					reconnectAttempts	= 3;
	/**
	 * Set when the settings contain UserPassword=input; that pair is then kept out of the library
	 * settings, and passwords given per call are applied by applyUserPassword instead.
	 */
	private boolean				userPasswordRequired = false;
	private String				userPassword		= null;

	@Override
	public void init(final Map<String, String> settings) throws Exception
	{
		try
		{
			// Creating Fptr links the native library, so a missing native install shows up here as
			// UnsatisfiedLinkError; both failure kinds are rewrapped as DriverException.
			fptr = new Fptr();
		}
		catch (UnsatisfiedLinkError e)
		{
			throw new DriverException("error init native libfptr10 (not installed?): " + e.getMessage(), e);
		}
		catch (Throwable e)
		{
			throw new DriverException("error init libfptr10: " + e.getMessage(), e);
		}

		// Every entry, including defaultCashierName and the other driver-level keys, is passed to
		// the library as a single setting; only UserPassword=input is held back.
		for (Map.Entry<String, String> setting : settings.entrySet())
		{
			// Both key and value are resolved, so a name such as Port is first looked up as the
			// IFptr field LIBFPTR_Port, then as Port, and stays the literal text Port if neither
			// field exists.
			final String k = resolveConstant(setting.getKey()), v = resolveConstant(setting.getValue());
			if ("UserPassword".equalsIgnoreCase(k) && "input".equalsIgnoreCase(v))
			{
				userPasswordRequired = true;
				continue;
			}
			fptr.setSingleSetting(k, v);
		}
		// Settings staged by setSingleSetting take effect only here, so this call must come after
		// the loop.
		fptr.applySingleSettings();

		defaultCashierName = settings.get("defaultCashierName");
		defaultCashierINN = settings.get("defaultCashierINN");
		// The current value, 3, is passed to FrkUtils.parseInt as the fallback argument.
		reconnectAttempts = FrkUtils.parseInt(settings.get("reconnectAttemptsNum"), reconnectAttempts);
	}

	/**
	 * Uses reflection to read a static field of IFptr and turns it into text with String.valueOf,
	 * so an int constant becomes its decimal string. getDeclaredField sees only fields declared in
	 * IFptr itself. Any exception, such as a missing field, makes the method fall through to the
	 * next lookup and finally return the input unchanged.
	 */
	private String resolveConstant(final String k)
	{
		try
		{
			return String.valueOf(IFptr.class.getDeclaredField("LIBFPTR_" + k).get(null));
		}
		catch (Exception e1)
		{
			try
			{
				return String.valueOf(IFptr.class.getDeclaredField(k).get(null));
			}
			catch (Exception e2)
			{
				return k;
			}
		}
	}

	@Override
	public void touchDriver() throws Exception
	{
		logger.debug("not implemented");
	}

	@Override
	public void shutdown()
	{
		fptr.destroy();
	}

	@Override
	public String getStatus()
	{
		// Flattens the library's multi-line settings text into one line: newlines become spaces,
		// four-space runs collapse to one, and the space before a colon after a quote is removed.
		final String driverVersion = fptr.version(), settings = fptr.getSettings().replace('\n', ' ').replace("    ", " ").replace("\" :", "\":");
		return "driverversion: " + driverVersion + ", settings: " + settings;
	}

	/**
	 * Ties one device connection to a try-with-resources block. The constructor opens the
	 * connection with retries and applies the caller's password, and close() runs when the block
	 * ends, even when the body throws. As an inner class it uses the driver's fptr and
	 * reconnectAttempts directly.
	 */
	private class DeviceSession implements AutoCloseable
	{
		private void openWithRetry() throws PrinterErrorException
		{
			// With reconnectAttempts = 3, open() is tried at most three times, with a one-second
			// pause after each failure with error #2. That waits about three seconds before the
			// final exception.
			for (int cnt = 1; cnt <= reconnectAttempts; cnt++)
				try
				{
					executeCommand(fptr::open, "open()" + (cnt > 1 ? ", [!] try #" + cnt : ""));
					return;
				}
				catch (PrinterErrorException e)
				{
					// Only library error code 2, which the message below reports as no connection,
					// is retried; any other open() failure is rethrown at once.
					if (fptr.errorCode() != 2)
						throw e;

					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e2)
					{
						// Converts the interruption into the one checked exception type the method
						// declares.
						throw new PrinterErrorException(e2.toString());
					}
				}
			throw new PrinterErrorException("Не удалось подключиться к принтеру? Метод открытия соединения несколько раз (" + reconnectAttempts
					+ ") вернул ошибку: #2 Нет связи");
		}

		public DeviceSession(String userPassword) throws PrinterErrorException
		{
			openWithRetry();
			// The password is applied only after the connection is open.
			applyUserPassword(userPassword);
		}

		@Override
		public void close() throws PrinterErrorException
		{
			executeCommand(fptr::close, "close()");
		}
	}

	@Override
	public synchronized void printtext(String... lines) throws PrinterErrorException
	{
		// No password is passed, so applyUserPassword leaves the library settings as they are.
		try (DeviceSession ds = new DeviceSession(null))
		{
			// The index starts at 1, so lines[0] is never printed; an element equal to the exact
			// marker "!CUT%)" cuts the paper instead of being printed.
			for (int i = 1; i < lines.length; i++)
				if ("!CUT%)".equals(lines[i]))
					executeCommand(fptr::cut, "cut()");
				else
				{
					// The text must be staged on the handle before printText, because the command
					// reads it from the staged parameters.
					fptr.setParam(65536, lines[i]);
					executeCommand(fptr::printText, "printText(" + lines[i] + ")");
				}
		}
	}

	@Override
	public synchronized String name(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			// The log title names this request LIBFPTR_DT_MODEL_INFO; the getParam reads below
			// must follow queryData, before any other command replaces its results.
			fptr.setParam(65587, 17);
			executeCommand(fptr::queryData, "queryData(LIBFPTR_DT_MODEL_INFO)");

			final long modelId = fptr.getParamInt(65544);
			final String modelName = fptr.getParamString(65603), firmwareVersion = fptr.getParamString(65604);

			// With a name M, id 57 and firmware 5.0, the result is "M (57) 5.0".
			return String.format("%s (%s) %s", modelName, modelId, firmwareVersion);
		}
	}

	/**
	 * Library commands return an int, and a negative value means failure. The code and description
	 * are then read from the same handle and thrown as "#code: description", for example "#2:
	 * ...". Every device command in this class goes through here, so any failure aborts the
	 * surrounding operation.
	 */
	private void executeCommand(Supplier<Integer> command, String title) throws PrinterErrorException
	{
		logTrace("run libfptr command: " + title);
		if (command.get() < 0)
		{
			logTrace("get error code " + fptr.errorCode() + " (" + fptr.errorDescription() + "), throw exception");
			throw new PrinterErrorException(String.format("#%d: %s", fptr.errorCode(), fptr.errorDescription()));
		}
	}

	/**
	 * Used for void setParam calls: it only logs the title and runs the action, with no error-code
	 * check.
	 */
	private void executeAction(Runnable command, String title)
	{
		logTrace("run libfptr command: " + title);
		command.run();
	}

	// состояние ККТ
	@Override
	public synchronized String status(String userPassword) throws PrinterErrorException
	{
		// One queryData fills all the values read below, so every getParam call must come before
		// any further command on the handle.
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			fptr.setParam(65587, 0);
			executeCommand(fptr::queryData, "queryData(LIBFPTR_DT_STATUS)");

			final long operatorNumber = fptr.getParamInt(65588);
			final long logicalNumber = fptr.getParamInt(65589);
			final long shiftState = fptr.getParamInt(65592);

			final long model = fptr.getParamInt(65544);
			final long mode = fptr.getParamInt(65547);
			final long submode = fptr.getParamInt(65596);

			final long receiptNumber = fptr.getParamInt(65597);
			final long documentNumber = fptr.getParamInt(65598);
			final long shiftNumber = fptr.getParamInt(65599);

			final long fillOutCheckType = fptr.getParamInt(65545);
			final long logicalPaperWidth = fptr.getParamInt(65601);
			final long physicalPaperWidth = fptr.getParamInt(65602);
			final double receiptSum = fptr.getParamDouble(65600);

			final boolean kktFiscalized = fptr.getParamBool(65591);
			final boolean fnFiscalized = fptr.getParamBool(65662);
			final boolean fnPresent = fptr.getParamBool(65707);

			final boolean drawerOpened = fptr.getParamBool(65593);
			final boolean paperPresent = fptr.getParamBool(65594);
			final boolean coverOpened = fptr.getParamBool(65595);

			final boolean printerConnectionLost = fptr.getParamBool(65605);
			final boolean printerError = fptr.getParamBool(65606);
			final boolean cutterError = fptr.getParamBool(65607);
			final boolean printerOverheat = fptr.getParamBool(65608);

			final boolean kktBlocked = fptr.getParamBool(65708);

			final Date dateTimeValue = fptr.getParamDateTime(65590);

			final String serialNumber = fptr.getParamString(65559);

			final String modelName = fptr.getParamString(65603);
			final String driverVersionName = fptr.getParamString(65604);

			// Numeric codes and flags are put into the text as their raw values, one per line.
			return "Номер кассира: " + operatorNumber//
					+ "\nНомер ККТ в магазине: " + logicalNumber//
					+ "\nДата и время ККТ: " + dateTimeValue //
					+ "\nФлаг фискализации ККТ: " + kktFiscalized//
					+ "\nФлаг фискализации ФН: " + fnFiscalized//
					+ "\nФлаг наличия ФН в ККТ: " + fnPresent//
					+ "\nСостояние смены: " + shiftState//
					+ "\nДенежный ящик открыт: " + drawerOpened//
					+ "\nНаличие бумаги: " + paperPresent//
					+ "\nКрышка открыта: " + coverOpened//
					+ "\nЗаводской номер ККТ: " + serialNumber//
					+ "\nНомер модели ККТ: " + model//
					+ "\nРежим.Подрежим ККТ: " + mode + "." + submode//
					+ "\nНомер чека (внутренний счетчик ККТ): " + receiptNumber//
					+ "\nНомер документа (внутренний счетчик ККТ): " + documentNumber//
					+ "\nНомер открытой смены: " + shiftNumber//
					+ "\nТип открытого чека: " + fillOutCheckType//
					+ "\nСумма текущего чека: " + receiptSum//
					+ "\nШирина чековой ленты, симв.: " + logicalPaperWidth//
					+ "\nШирина чековой ленты, пикс.: " + physicalPaperWidth//
					+ "\nНазвание ККТ: " + modelName//
					+ "\nВерсия ПО ККТ: " + driverVersionName//
					+ "\nПотеряно соединение с печатным механизмом: " + printerConnectionLost//
					+ "\nНевосстановимая ошибка печатного механизма: " + printerError//
					+ "\nОшибка отрезчика: " + cutterError//
					+ "\nПерегрев печатного механизма: " + printerOverheat//
					+ "\nККТ заблокирована из-за ошибок: " + kktBlocked;
		}
	}

	// x-отчёт
	@Override
	public synchronized void xreport(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			fptr.setParam(65546, 1);
			executeCommand(fptr::report, "report(LIBFPTR_RT_X)");
		}
	}

	// отчёт по отделам
	@Override
	public synchronized void divreport(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			fptr.setParam(65546, 9);
			executeCommand(fptr::report, "report(LIBFPTR_RT_DEPARTMENTS)");
		}
	}

	// z-отчёт
	@Override
	public synchronized void zreport(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			// The shift is closed under the default cashier; checkDocumentClosed afterwards turns
			// a device-side failure into an exception.
			operatorLogin(defaultCashierName, defaultCashierINN);

			fptr.setParam(65546, 0);
			executeCommand(fptr::report, "report(LIBFPTR_RT_CLOSE_SHIFT)");
			executeCommand(fptr::checkDocumentClosed, "checkDocumentClosed()");
		}
	}

	@Override
	public synchronized String closecheck_fix(String userPassword, String printableText) throws NotImplementedException
	{
		throw new NotImplementedException();
	}

	// звуковой сигнал
	@Override
	public synchronized void buzzer(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			executeCommand(fptr::beep, "beep()");
		}
	}

	/**
	 * The receiptType passed in comes from check or checkreturn and may be replaced by an explicit
	 * check type in the arguments. The method validates the sum before any connection is made,
	 * then opens a session and performs login, receipt setup, line registration, payment and close
	 * in that order. Any failure is turned into a PrinterErrorException after a cancel check.
	 */
	private synchronized String printCheck(int receiptType, final String... args) throws PrinterErrorException, DriverException
	{
		List<Check.CheckLine> lines = new ArrayList<>();

		// lines is passed in empty and later drives the registration loop as the receipt's items.
		FrkUtils.CommandCheckParameters parameters = FrkUtils.processCommandCheckParameters(args, lines, logger);

		// если явно задан тип чека, он заменяет полученный из основного метода
		if (parameters.checkType != null)
		{
			int newReceiptType = -1;
			switch (parameters.checkType)
			{
				case PAYMENT:
					newReceiptType = 1;
					break;
				case PAYMENTREFUND:
					newReceiptType = 2;
					break;
				case PAYMENTCORRECTION:
				{
					final int LIBFPTR_RT_SELL_CORRECTION = 7;
					newReceiptType = LIBFPTR_RT_SELL_CORRECTION;
					throw new NotImplementedException("checkType=PAYMENTCORRECTION");
				}
				default:
					break;
			}
			// The parsed type replaces the caller's type only when they differ, and each override
			// is logged.
			if (newReceiptType != receiptType)
			{
				logger.debug("Driver: overwrite check type from " + receiptType + " to " + newReceiptType);
				receiptType = newReceiptType;
			}
		}

		// args[0] is the password and args[1] the client sum, so fewer than two arguments throws
		// ArrayIndexOutOfBoundsException.
		final String userPassword = args[0];
		final BigDecimal clientsumma = FrkUtils.processCommandCheckClientsumma(args[1]);
		// For a sale, the tendered amount is the client sum. Any other type starts from zero, and
		// a refund later switches to totalPositionSumma, so a refund pays exactly the sum of its
		// positions.
		BigDecimal summaAva = (receiptType == 1) ? clientsumma : BigDecimal.ZERO;

		logger.debug("Driver: check/checkreturn(clientsumma=" + summaAva + ",type=" + receiptType + "):");

		final BigDecimal totalPositionSumma = parameters.totalPositionSumma;
		final Integer tax = parameters.tax;
		final Integer payMethod = parameters.payMethod;
		final Integer payObject = parameters.payObject;
		// The cashier name falls back to the configured default, but the INN does not.
		final String cashierName = (parameters.cashierName != null) ? parameters.cashierName : defaultCashierName;
		final String cashierINN = parameters.cashierINN;
		final Integer payType = parameters.paymentType;

		// A sale with 100 tendered against positions worth 150 fails here, before the device is
		// opened.
		if (receiptType == 1 && (summaAva.compareTo(totalPositionSumma) < 0))
			throw new PrinterErrorException("Денег внесено (" + summaAva.toPlainString() + ") меньше суммы чека (" + totalPositionSumma.toPlainString() + ")");

		// при возврате оплачивается сумма всех позиций
		if (receiptType == 2)
			summaAva = totalPositionSumma;

		// Any failure is kept here rather than thrown, so the finally block can cancel an open
		// receipt first. cashReceiptSum stays 0 unless the payment step was reached.
		Exception ex = null;
		double cashReceiptSum = 0;
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			try
			{
				operatorLogin(cashierName, cashierINN);

				// указываем тип чека
				fptr.setParam(65545, receiptType);

				if (parameters.onlyElCheck)
					executeAction(() -> {
						fptr.setParam(65572, true);
					}, "setParam(LIBFPTR_PARAM_RECEIPT_ELECTRONICALLY, true)");

				if (parameters.customerEmail != null)
					executeAction(() -> {
						fptr.setParam(1008, parameters.customerEmail);
					}, "setParam(1008, " + parameters.customerEmail + ")");

				// Each custom tag is sent with the setParam overload matching its value type
				// (byte[], Long or String); a value of any other type is skipped without notice.
				for (Map.Entry<Integer, Object> customTagEntry : parameters.customTags.entrySet())
				{
					Object value = customTagEntry.getValue();
					if (value instanceof byte[])
					{
						byte[] byteValue = (byte[]) value;
						executeAction(() -> {
							fptr.setParam(customTagEntry.getKey(), byteValue);
						}, "setParam(" + customTagEntry.getKey() + ", [...])");
					}
					else if (value instanceof Long)
					{
						long longValue = (long) value;
						executeAction(() -> {
							fptr.setParam(customTagEntry.getKey(), longValue);
						}, "setParam(" + customTagEntry.getKey() + ", " + longValue + ")");
					}
					else if (value instanceof String)
					{
						String strValue = (String) value;
						executeAction(() -> {
							fptr.setParam(customTagEntry.getKey(), strValue);
						}, "setParam(" + customTagEntry.getKey() + ", \"" + strValue + "\")");
					}
				}

				// openReceipt runs only after the receipt type, electronic flag, e-mail and custom
				// tags are staged, since it uses them.
				executeCommand(fptr::openReceipt, "openReceipt(LIBFPTR_PARAM_RECEIPT_TYPE=" + receiptType + ")");

				// регистрация позиций
				for (final Check.CheckLine line : lines)
					if (line.getSumma() == null)
					{
						// A line with no sum is printed as plain text inside the open receipt
						// instead of being registered as a position.
						fptr.setParam(65536, line.getText());
						fptr.setParam(65537, 1);
						executeCommand(fptr::printText, "printText(" + line.getText() + ")");
					}
					else
					{
						// A priced line is always registered with quantity 1, so its sum is the
						// unit price.
						executeAction(() -> {
							fptr.setParam(65631, line.getText());
						}, "setParam(LIBFPTR_PARAM_COMMODITY_NAME, " + line.getText() + ")");
						executeAction(() -> {
							fptr.setParam(65632, line.getSumma().doubleValue());
						}, "setParam(LIBFPTR_PARAM_PRICE, " + line.getSumma().doubleValue() + ")");
						executeAction(() -> {
							fptr.setParam(65633, 1);
						}, "setParam(LIBFPTR_PARAM_QUANTITY, 1)");
						executeAction(() -> {
							fptr.setParam(65654, true);
						}, "setParam(LIBFPTR_PARAM_COMMODITY_PIECE, true)");

						// A tax set on the line overrides the receipt-level tax, and with neither
						// set, 0 is sent; for example, line tax null and receipt tax 3 gives 3.
						final Integer finTax = line.tax != null ? line.tax : tax;
						executeAction(() -> {
							fptr.setParam(65569, finTax != null ? finTax : 0);
						}, "setParam(LIBFPTR_PARAM_TAX_TYPE, " + (finTax != null ? finTax : 0) + ")");

						final Integer finPayMethod = line.payMethod != null ? line.payMethod : payMethod;
						final Integer finPayObject = line.payObject != null ? line.payObject : payObject;
						// Tags 1212 and 1214 are sent only when the line or the receipt supplies a
						// value.
						if (finPayObject != null)
						{
							executeAction(() -> {
								fptr.setParam(1212, finPayObject.intValue());
							}, "setParam(1212[payObject], " + finPayObject + ")");
						}
						if (finPayMethod != null)
						{
							executeAction(() -> {
								fptr.setParam(1214, finPayMethod.intValue());
							}, "setParam(1214[payMethod], " + finPayMethod + ")");
						}
						executeAction(() -> {
							fptr.setParam(65568, line.getDep());
						}, "setParam(LIBFPTR_PARAM_DEPARTMENT, " + line.getDep() + ")");
						executeCommand(fptr::registration, "registration()");
					}

				// формируем данные об оплате (процесс оплаты)
				fptr.setParam(65564, (payType != null) ? payType : 0);
				// A sale of 150 with 200 tendered sends a payment of 200, while a refund sends the
				// position total.
				fptr.setParam(65565, summaAva.doubleValue());
				executeCommand(fptr::payment, "payment(TYPE=" + ((payType != null) ? payType : 0) + ", SUM=" + summaAva.doubleValue() + ")");

				// Read right after payment(), before closeReceipt runs another command, and
				// returned by the method as text.
				cashReceiptSum = fptr.getParamDouble(65567);

				// закрываем чек
				executeCommand(fptr::closeReceipt, "closeReceipt()");
			}
			catch (Exception e)
			{
				// All exceptions, checked and runtime, are caught so that the cancel check below
				// always runs.
				ex = e;
			}
			finally
			{
				// The cancel check also runs after a success. If it had to cancel, the result
				// becomes an error whose message says the receipt was annulled, and it wraps the
				// earlier error if there was one. Throwing from this block still closes the
				// session, because it sits inside the try-with-resources.
				if (cancelIfNotClosed())
					if (ex == null)
						ex = new PrinterErrorException("После успешного закрытия чек почему-то остался открыт. Чек был аннулирован.");
					else
						ex = new PrinterErrorException("Возможно ввиду ошибки \"" + ex.toString() + "\" чек остался открыт. Чек был аннулирован.");

				// Exceptions other than PrinterErrorException are rethrown as
				// PrinterErrorException carrying their toString text.
				if (ex != null)
					if (ex instanceof PrinterErrorException)
						throw (PrinterErrorException) ex;
					else
						throw new PrinterErrorException(ex.toString());
			}
		}

		return String.valueOf(cashReceiptSum);
	}

	/**
	 * Returns true only when it has issued cancelReceipt. That happens when checkDocumentClosed
	 * itself fails or when flag 65644 read after it is false. The return value of cancelReceipt is
	 * not checked.
	 */
	private boolean cancelIfNotClosed()
	{
		try
		{
			executeCommand(fptr::checkDocumentClosed, "checkDocumentClosed()");
		}
		catch (PrinterErrorException e)
		{
			logTrace("error call checkDocumentClosed, call the method cancelReceipt()");
			fptr.cancelReceipt();
			return true;
		}

		if (!fptr.getParamBool(65644))
		{
			logTrace("checkDocumentClosed() said that the document is not close, call the method cancelReceipt()");
			fptr.cancelReceipt();
			return true;
		}
		return false;
	}

	// чек
	@Override
	public synchronized String check(String... args) throws PrinterErrorException, DriverException
	{
		// Type 1 is the one printCheck treats as a sale: the tendered sum is checked against the
		// positions.
		return printCheck(1, args);
	}

	// возврат
	@Override
	public synchronized String checkreturn(String... args) throws PrinterErrorException, DriverException
	{
		// Type 2 is the one printCheck treats as a refund, paying the sum of all positions.
		return printCheck(2, args);
	}

	@Override
	public synchronized String returnscheck(String pass, String pos, String sum, String mode) throws NotImplementedException
	{
		throw new NotImplementedException();
	}

	@Override
	// повтор чека
	public synchronized void repeatcheck(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			// The log title names report type 2 LIBFPTR_RT_LAST_DOCUMENT.
			fptr.setParam(65546, 2);
			executeCommand(fptr::report, "report(LIBFPTR_RT_LAST_DOCUMENT)");
		}
	}

	@Override
	// выполнение произвольной команды
	public synchronized String purecommand(String userPassword, String inputDataHex) throws PrinterErrorException
	{
		// Returned unchanged when the device gives back no response bytes.
		String resultDataHex = "?";
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			fptr.setParam(65556, 10000);
			// The input string is turned into raw bytes by BGByteBuffer, and the response bytes
			// are turned back into text by its toString.
			fptr.setParam(65557, new BGByteBuffer(inputDataHex).getBytes());
			executeCommand(fptr::runCommand, "runCommand(" + inputDataHex + ")");
			final byte[] bytes = fptr.getParamByteArray(65558);
			if (bytes != null)
				resultDataHex = new BGByteBuffer(bytes).toString();
		}
		return resultDataHex;
	}

	@Override
	// complete print
	public synchronized void continueprint(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			executeCommand(fptr::continuePrint, "continuePrint()");
		}
	}

	@Override
	// cancelreceipt
	public synchronized void cancelcheck(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			executeCommand(fptr::cancelReceipt, "cancelReceipt()");
		}
	}

	@Override
	// открыть день
	public synchronized void openday(String userPassword) throws PrinterErrorException
	{
		try (DeviceSession ds = new DeviceSession(userPassword))
		{
			// The shift is opened under the default cashier, and checkDocumentClosed afterwards
			// surfaces any device-side failure.
			operatorLogin(defaultCashierName, defaultCashierINN);

			executeCommand(fptr::openShift, "openShift()");
			executeCommand(fptr::checkDocumentClosed, "checkDocumentClosed()");
		}
	}

	/**
	 * The name and INN tags are staged only when non-null, but the login command runs even when
	 * both are null.
	 */
	private void operatorLogin(String operatorName, String operatorVatin) throws PrinterErrorException
	{
		if (operatorName != null)
			fptr.setParam(1021, operatorName);
		if (operatorVatin != null)
			fptr.setParam(1203, operatorVatin);
		executeCommand(fptr::operatorLogin, "operatorLogin(" + operatorName + ", " + operatorVatin + ")");
	}

	private void logTrace(String message)
	{
		logger.trace("atollibfptr-driver: " + message);
	}

	/**
	 * Changes the library password only when UserPassword=input was configured and a non-null
	 * password is given. It goes through setSingleSetting and applySingleSettings, the same path
	 * init uses.
	 */
	private void applyUserPassword(String inputUserPassword)
	{
		// пароль устанавливается, только если в настройках задано UserPassword=input
		if (userPasswordRequired && inputUserPassword != null && !inputUserPassword.equals(userPassword))
		{
			logTrace("set user password");
			fptr.setSingleSetting("UserPassword", inputUserPassword);
			fptr.applySingleSettings();
		}
	}
}
