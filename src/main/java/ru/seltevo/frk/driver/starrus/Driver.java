/*
 * Adapts the generic cash-check driver commands to calls on a StarrusPrinter reached at the
 * configured address and port. init stores the address, port and cutter flag, and getStatus
 * reports the address and port. Every printing or reporting command parses an operator password
 * from its first argument and builds a fresh StarrusPrinter, so no printer object outlives a call.
 * Receipt text and fiscal checks bracket their device calls between _startBatch and _doBatch.
 * divreport, closecheck_fix, returnscheck and continueprint throw NotImplementedException.
 */
package ru.seltevo.frk.driver.starrus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.FrkException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.utils.FrkUtils;

/**
 * Драйвер печати чеков для принтеров "Стар Русь"
 */
public class Driver implements ICashCheckDriver {

	/**
	 * Set only by init and read whenever a command builds a printer, so init must run before any
	 * command.
	 */
	private String address;
	private int port;
	/**
	 * Stays false unless init reads a cutterDisabled parameter; the current value is passed to
	 * parseBoolean as the fallback.
	 */
	private boolean cutterDisabled = false;

	private static final Logger log = Logger.getLogger(Driver.class);

	@Override
	public void init(Map<String, String> parameters) throws Exception {
		address = parameters.get("address");
		port = FrkUtils.parseInt(parameters.get("port"));
		cutterDisabled = FrkUtils.parseBoolean(parameters.get("cutterDisabled"), cutterDisabled);
	}

	@Override
	public void touchDriver() throws Exception {
		// Only logs; nothing is sent to the device.
		log.debug("not implemented");
	}

	@Override
	public void shutdown() {
	}

	@Override
	public String getStatus() {
		// The ':' is a char, but because a String precedes it, concatenation yields text such as
		// "device=host:9100".
		return "device="+address+':'+port;
	}

	@Override
	public void printtext(String... arg) throws FrkException {
		// arg[0] is the operator password; the remaining arguments are printed in order, one string
		// each.
		int password = FrkUtils.parseInt(arg[0]);
		// printtext, purecommand and printCheck parse the password as an int, while the other
		// commands parse it as a long.
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);

		// Each string and cut request falls between these two calls, the same bracket printCheck
		// uses.
		printer._startBatch();
		for (int i = 1; i < arg.length; i++) {
			// With the cutter disabled, the cut marker is skipped.
			if ("!CUT%)".equals(arg[i])) {
				if (!cutterDisabled)
					printer.CutPaper(true);
			} else {
				printer.PrintString(arg[i]);
			}
		}
		printer._doBatch();
	}

	@Override
	public String name(String arg) throws FrkException {
		// Returns a fixed name and ignores the argument.
		return "--РП Система 1ФА";
	}

	@Override
	public String status(String arg) throws FrkException {
		long password = FrkUtils.parseLong(arg);
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);
		DeviceStatus st = printer.LongDeviceStatus();
		return formatStatus(st);
	}

	/**
	 * Joins the status fields as one "label: value" line each; the date fields go through
	 * FrkUtils.formatDate.
	 */
	private String formatStatus(DeviceStatus status) {
		return
			"Версия: " + status.versionMajor +"."+ status.versionMinor +"."+ status.build + " ("+FrkUtils.formatDate(status.softwareDate)+")"+
			"\nСрок аренды: " + FrkUtils.formatDate(status.leasedTo) +
			"\nКод состояния устройства: " + status.mode+
			"\nФаза жизни ФН: " + status.fnStatus+
			"\nПоследнее состояние принтера: " + status.lastPrinterStatus+
			"\nСрок жизни ФН: " + FrkUtils.formatDate(status.fnExpirationDate)+
			"\nФлаги состояния ФН: " + status.fnFlags+
			"\nТекущий статус принтера: " + status.currentPrinterStatuses+
			"\nТекущая дата и время: " + FrkUtils.formatDate(status.currentDateTime)+
			"\nРежим аренды: " + status.leaseMode+
			"\nСерийный номер ФН: " + status.fnSerialNumber+
			"\nНомер последнего сформированного фискального документа: " + status.fnLastFiscalDocumentNumber+
			"\nПризнак скорого завершения аренды: " + status.leaseExpiredSoon+
			"\nДата и время последнего фискального документа: " + FrkUtils.formatDate(status.fnLastFiscalDocumentDate);
	}

	@Override
	public void xreport(String arg) throws FrkException {
		long password = FrkUtils.parseLong(arg);
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);
		// The X report: a shift report that leaves the shift open, unlike zreport.
		printer.IntermediateTurnReport();
	}

	@Override
	public void divreport(String arg) throws FrkException {
		throw new NotImplementedException();
	}

	@Override
	public void zreport(String arg) throws FrkException {
		long password = FrkUtils.parseLong(arg);
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);
		// The Z report closes the current shift; openday or printCheck's OpenTurnIfNeed opens a
		// new one.
		printer.CloseTurn();
	}

	@Override
	public String closecheck_fix(String arg0, String arg1) throws FrkException {
		throw new NotImplementedException();
	}

	@Override
	public void buzzer(String arg) throws FrkException {
		long password = FrkUtils.parseLong(arg);
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);

		printer.IdentDevice(true);
		// Identification is switched on for one second. The finally block switches it off even
		// after an interrupt, and the interrupt flag is restored for the caller.
		try {Thread.sleep(1000);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
		finally{printer.IdentDevice(false);}
	}

	//типы чеков, используемые в драйвере с точки зрения принтера
	private static int checkTypePayment = 0;
	/**
	 * These codes go to OpenDocument and AddLineToDocument; check passes 0 and checkreturn passes
	 * 2.
	 */
	private static int checkTypeRefund = 2;

	/**
	 * Builds one check and returns the change as a plain string; arg[0] is the operator password,
	 * arg[1] is the tendered sum.
	 */
	private String printCheck(int checkType, String... arg) throws FrkException {
		List<Check.CheckLine> lines = new ArrayList<Check.CheckLine>();
		FrkUtils.CommandCheckParameters ccp = FrkUtils.processCommandCheckParameters(arg, lines, log);

		// A type carried in the command parameters overrides the one the caller chose: PAYMENT
		// maps to 0 and PAYMENTREFUND to 2. Any other value leaves t at -1, and because -1
		// differs, checkType becomes -1.
		if (ccp.checkType != null){
			int saveCheckType = checkType;
			int t = -1;
			switch (ccp.checkType) {
				case PAYMENT:
					t = checkTypePayment;
					break;
				case PAYMENTREFUND:
					t = checkTypeRefund;
					break;
				case PAYMENTCORRECTION:
					throw new NotImplementedException("checkType=PAYMENTCORRECTION");
				default:break;
			}

			// Logs only a real change, for example checkreturn given PAYMENT goes from 2 to 0.
			if (t != saveCheckType){
				log.debug("Driver: overwrite check type from "+saveCheckType+" to "+t);
				checkType = t;
			}
		}


		int password = FrkUtils.parseInt(arg[0]);
		// сумма, пришедшая в команде для чека
		BigDecimal clientsumma = FrkUtils.processCommandCheckClientsumma(arg[1]);
		// для прихода - внесённая сумма, иначе - сумма позиций в чеке
		BigDecimal typeclientsumma = checkType == checkTypePayment ? clientsumma :
				ccp.totalPositionSumma;
		// множитель перевода денег в копейки
		BigDecimal kopeikadiv = new BigDecimal(100);

		log.debug("Driver: check/checkreturn(clientsumma=" + typeclientsumma + ",type=" + checkType + "):");

		BigDecimal summa = ccp.totalPositionSumma;
		Integer tax = ccp.tax;
		Integer payMethod = ccp.payMethod;
		Integer objectCalculations = ccp.payObject;
		Integer paymentType = ccp.paymentType;

		// если внесли меньше, чем сумма в чеке.
		if ( checkType == checkTypePayment && typeclientsumma.compareTo(summa) < 0) {
			throw new PrinterStarrusException("Денег внесено ("+typeclientsumma.toPlainString()+") меньше суммы чека ("+summa.toPlainString()+")");
		}
		boolean needSendPhoneOrEmail = false;
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);
		printer._startBatch();
		// Opening the shift inside the batch lets a check print without a prior openday.
		printer.OpenTurnIfNeed();
		printer.OpenDocument(checkType);
		for (Check.CheckLine line : lines) {
			// A line with no sum is plain text and is not a sale position.
			if ( line.getSumma() == null ){
				printer.AddPostText(line.getText());
			} else {
				int ct = checkType;
				int Quantity = 1000; //FIXME понять как отображать количество позиции, выглядит что 1*def сумма
				// Kopecks, truncated: 12.345 * 100 = 1234.5 becomes 1234.
				long priceWithoutDiscountMarkup = line.getSumma().multiply( kopeikadiv ).longValue();

				Integer lineTax = line.tax;
				Integer linePayMethod = line.payMethod;
				Integer linePayObject = line.payObject;

				// в случае если нет в линии то глобальный
				linePayMethod = linePayMethod == null ? payMethod : linePayMethod;
				linePayObject = linePayObject == null? objectCalculations : linePayObject;
				int checkPayMethodCode = linePayMethod == null ? -1 : linePayMethod.intValue();
				int objectCalculationsCode = linePayObject == null ? -1 : linePayObject.intValue();

				lineTax = lineTax == null ? tax : lineTax;
				int checkTaxCode= lineTax == null ? -1 : lineTax.intValue();

				printer.AddLineToDocument(ct, Quantity, priceWithoutDiscountMarkup, checkPayMethodCode, objectCalculationsCode, checkTaxCode, line.getText());

				// The customer email is attached once, after the first priced line. If no line has
				// a sum, it is never attached.
				if (!needSendPhoneOrEmail)
				{
					if ( ccp.customerEmail != null ){
						printer.AddPhoneOrEmailOfCustomer(ccp.customerEmail);
						needSendPhoneOrEmail =true;
					}
				}

			}
		}

		// The tendered amount goes to one of four slots. With null or 1 it is all cash, and with
		// 2, 3 or 4 it fills the matching cashless slot. For example, 150.00 with type 3 gives
		// cashSumm 0 and cashlessSumm2 15000.
		long cashSumm = typeclientsumma.multiply(kopeikadiv).longValue();
		long cashlessSumm1 = 0;
		long cashlessSumm2 = 0;
		long cashlessSumm3 = 0;
		if(paymentType == null || paymentType == 1) {
			cashSumm = typeclientsumma.multiply(kopeikadiv).longValue();
		} else if(paymentType == 2){
			cashSumm = 0;
			cashlessSumm1 = typeclientsumma.multiply(kopeikadiv).longValue();
		} else if(paymentType == 3){
			cashSumm = 0;
			cashlessSumm2 = typeclientsumma.multiply(kopeikadiv).longValue();
		} else if(paymentType == 4){
			cashSumm = 0;
			cashlessSumm3 = typeclientsumma.multiply(kopeikadiv).longValue();
		} else {
			// Thrown after the lines were added but before CloseDocument and _doBatch run.
			throw new DriverException("payment type must be 1..4");
		}
		printer.CloseDocument(cashSumm, cashlessSumm1, cashlessSumm2, cashlessSumm3);
		printer._doBatch();

		// The change as plain text, for example 150.00 - 120.50 gives "29.50".
		return typeclientsumma.subtract(summa).toPlainString();
	}

	@Override
	public String check(String... arg) throws FrkException {
		return printCheck(checkTypePayment, arg);
	}

	@Override
	public String checkreturn(String... arg) throws FrkException {
		return printCheck(checkTypeRefund, arg);
	}

	@Override
	public String returnscheck(String arg0, String arg1, String arg2, String arg3) throws FrkException {
		throw new NotImplementedException();
	}

	@Override
	public void repeatcheck(String arg) throws FrkException {
		long password = FrkUtils.parseLong(arg);
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);
		// Reprints the last document the device saved.
		printer.PrintLastSavedDocument();
	}

	@Override
	public String purecommand(String arg0, String arg1) throws FrkException {
		int password = FrkUtils.parseInt(arg0);
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);
		// Passes arg1 to the printer unchanged and returns the printer's reply as a string.
		return printer.pureCmd(arg1);
	}

	@Override
	public void continueprint(String arg) throws FrkException {
		throw new NotImplementedException();
	}

	@Override
	public void cancelcheck(String arg) throws FrkException {
		long password = FrkUtils.parseLong(arg);
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);
		// Cancels the open document through a separate printer object, outside any batch.
		printer.CancelDocument();
	}

	@Override
	public void openday(String arg) throws FrkException {
		long password = FrkUtils.parseLong(arg);
		StarrusPrinter printer = new StarrusPrinter(this.address, this.port, password);
		// Opens the shift explicitly, while printCheck opens one only when needed.
		printer.OpenTurn();
	}
}
