/*
 * Drives a fiscal cash printer over a serial port, acting as one ICashCheckDriver implementation.
 * init copies settings from a string map into fields. Each operation then builds a fresh
 * ShtrihFRKPrinter from the stored serial parameters, the byte timeout and a password parsed from
 * its first argument, opens it, sends commands and closes it in a finally block. Most printing
 * operations first wait until the printer stops printing, and some then cut or beep depending on
 * configuration flags. Every method that talks to the printer is synchronized except _check, which
 * check and checkreturn call while already holding the lock.
 */
package ru.seltevo.frk.driver.shtrih2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.driver.shtrih.PrinterShtrihErrorException;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

public class Driver implements ICashCheckDriver {
    
    /**
     * Port settings shared by every operation's printer. init fills them, and touchDriver probes
     * with its own separate SerialParameters object, so probing leaves these untouched.
     */
    private SerialParameters serialParams = new SerialParameters();
    /**
     * Passed to every ShtrihFRKPrinter this driver builds. init can override it through the
     * "oneByteTimeout" key.
     */
    private int oneByteTimeout = 100;
    private static final Logger log = Logger.getLogger(Driver.class);
    /**
     * Together with waitNoprintNumtry, passed to _waitToNoPrint before any operation that prints.
     */
    private int waitNoprintTimeout = 1000;
    private int waitNoprintNumtry = 20;
    /**
     * Only printtext reads this flag, to skip its cut marker. Reports and checks ignore it.
     */
    private boolean cutterDisabled = false;
    /**
     * When set, a cut follows each report, check close, continueprint and repeatcheck.
     */
    private boolean cutterForceManual = false;
    /**
     * When set, the printer beeps after a check is closed in _check or closecheck_fix.
     */
    private boolean buzzerOnCheck = false;

    /**
     * Applies configuration keys to the fields. Serial keys are applied only when present, so the
     * defaults in SerialParameters survive when a key is absent. Numeric and boolean keys pass the
     * current field value to FrkUtils as the fallback. Calling init again therefore layers new
     * keys over earlier ones.
     */
    @Override
    public void init(Map<String, String> props) {
        if (props.containsKey("portName"))
            this.serialParams.setPortName(props.get("portName"));
        if (props.containsKey("baudRate"))
            this.serialParams.setBaudRate(props.get("baudRate"));
        if (props.containsKey("flowControlIn"))
            this.serialParams.setFlowControlIn(props.get("flowControlIn"));
        if (props.containsKey("flowControlOut"))
            this.serialParams.setFlowControlOut(props.get("flowControlOut"));
        if (props.containsKey("databits"))
            this.serialParams.setDatabits(props.get("databits"));
        if (props.containsKey("stopbits"))
            this.serialParams.setStopbits(props.get("stopbits"));
        if (props.containsKey("parity"))
            this.serialParams.setParity(props.get("parity"));

        // The current value is the fallback, so a missing "oneByteTimeout" key keeps 100 unless an
        // earlier init call changed it.
        this.oneByteTimeout= FrkUtils.parseInt(props.get("oneByteTimeout"), this.oneByteTimeout);

        this.waitNoprintTimeout= FrkUtils.parseInt(props.get("waitNoprintTimeout"), this.waitNoprintTimeout);
        this.waitNoprintNumtry= FrkUtils.parseInt(props.get("waitNoprintNumtry"), this.waitNoprintNumtry);

        this.cutterDisabled= FrkUtils.parseBoolean(props.get("cutterDisabled"), this.cutterDisabled);
        this.cutterForceManual= FrkUtils.parseBoolean(props.get("cutterForceManual"), this.cutterForceManual);
        this.buzzerOnCheck= FrkUtils.parseBoolean(props.get("buzzerOnCheck"), this.buzzerOnCheck);
    }

    /**
     * Diagnostic scan that logs every available serial port, then tries each combination of
     * settings below on each port and logs what _touch returns. It changes no driver state and
     * throws no checked exceptions.
     */
    @Override
    public synchronized void touchDriver() {
        StringBuilder strportsarr=new StringBuilder();
        String[] portNames= SerialPortList.getPortNames();
        strportsarr.append("available serial ports:\n");
        for (String portname:portNames){
            strportsarr.append(portname).append("\n");
        }
        // With no ports, the note is logged and the loops below run zero times.
        if (portNames.length<=0){
            strportsarr.append("not available com ports!\n");
        }
        log.debug(strportsarr.toString());
        
        // Only the baud rate varies. Every other setting has a single candidate, so each port gets
        // exactly 7 probes, for example 14 log lines for two ports.
        int[] baudRates={2400,4800,9600,19200,38400,57600,115200};
        int[] flowControlInValues={SerialPort.FLOWCONTROL_NONE};
        int[] flowControlOutValues={SerialPort.FLOWCONTROL_NONE};
        int[] databitsValues={SerialPort.DATABITS_8};
        int[] stopbitsValues={SerialPort.STOPBITS_1};
        int[] parityValues={SerialPort.PARITY_NONE};
        
        SerialParameters probeParams = new SerialParameters();
        // The printer is built once on probeParams and probeParams is changed in place before each probe. The loops
        // therefore only reconfigure this object between _touch calls. Password 0 is used.
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(probeParams, this.oneByteTimeout, 0, log);
        
        for (String portname:portNames){
            probeParams.setPortName(portname);
            for (int baudRate:baudRates){
                probeParams.setBaudRate(baudRate);
                for (int flowControlIn:flowControlInValues){
                    probeParams.setFlowControlIn(flowControlIn);
                    for (int flowControlOut:flowControlOutValues){
                        probeParams.setFlowControlOut(flowControlOut);
                        for (int databits:databitsValues){
                            probeParams.setDatabits(databits);
                            for (int stopbits:stopbitsValues){
                                probeParams.setStopbits(stopbits);
                                for (int parity:parityValues){
                                    probeParams.setParity(parity);
                                    // The label is built from probeParams after all setters ran,
                                    // so it shows the exact settings used for this probe.
                                    StringBuilder stat=new StringBuilder();
                                    stat.append(probeParams.getPortName()).append(",BR:").append(probeParams.getBaudRateString())
                                            .append(",DB:").append(probeParams.getDatabitsString())
                                            .append(",SB:").append(probeParams.getStopbitsString())
                                            .append(",P:").append(probeParams.getParityString());
                                    String res=printer._touch();
                                    stat.append(" -> ").append(res).append("\n");
                                    log.debug(stat.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a connection, sends the beep command and closes. Unlike the printing operations it
     * does not wait for printing to finish first.
     */
    @Override
    public synchronized void buzzer(String passwordText) throws PrinterShtrihErrorException, ru.seltevo.frk.server.PrinterConnectException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer.buzzer();
        } finally {
            // The close in finally runs even when open or buzzer throws, so the port is released
            // before the exception reaches the caller.
            printer.close();
        }
    }

    @Override
    public synchronized void printtext(String... strs) throws PrinterShtrihErrorException, ru.seltevo.frk.server.PrinterConnectException, DriverException {
        // strs[0] is the password and the remaining elements are the lines to print.
        int password = FrkUtils.parseInt(strs[0]);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            // Waits for any current printing to end before new lines are sent.
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
            // Starts at 1 because index 0 holds the password. A call with only a password prints
            // nothing but still opens, waits and closes.
            for (int i = 1; i < strs.length; i++) {
                // The "!CUT%)" marker requests a cut. With the cutter disabled the marker is skipped.
                if ("!CUT%)".equals(strs[i])) {
                    if (!this.cutterDisabled)
                        printer.cut();
                } else {
                    // The false flag differs from the true that _check passes for text-only lines
                    // of a check.
                    printer.printLine(strs[i], false);
                }
            }
        } finally {
            printer.close();
        }
    }

    /**
     * Asks the printer for its name and returns it. If open or getName throws, the exception
     * propagates after close, and no value is returned.
     */
    @Override
    public synchronized String name(String passwordText) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        String driverName=null;
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            driverName =printer.getName();
        } finally {
            printer.close();
        }
        return driverName;
    }

    /**
     * Reads the short status once and formats each field as a Russian "label: value" line. Boolean
     * flags become words, and each word pair reads in the order true first. The last line has no
     * trailing newline.
     */
    @Override
    public synchronized String status(String passwordText) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        StringBuffer retstatus=new StringBuffer(1024);
        PrinterStatus ps;
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            ps=printer.getStatusShort();
            retstatus.append("Порядковый номер оператора: ").append(ps.operatorNum).append("\n");
            retstatus.append("Рулон операционного журнала: ").append(ps.rulonOpJournal?"есть":"нет").append("\n");
            retstatus.append("Рулон чековой ленты: ").append(ps.rulonVoucherTape?"есть":"нет").append("\n");
            retstatus.append("ЭКЛЗ: ").append(ps.haveEKLZ?"есть":"нет").append("\n");
            retstatus.append("Оптический датчик операционного журнала: ").append(ps.paperOpJournal?"бумага есть":"бумаги нет").append("\n");
            retstatus.append("Оптический датчик чековой ленты: ").append(ps.paperVoucherTape?"бумага есть":"бумаги нет").append("\n");
            retstatus.append("Рычаг термоголовки контрольной ленты: ").append(ps.leverPrintheadControlTape?"опущен":"поднят").append("\n");
            retstatus.append("Рычаг термоголовки чековой ленты: ").append(ps.leverPrintheadVoucherTape?"опущен":"поднят").append("\n");
            retstatus.append("Крышка корпуса ФР: ").append(ps.coverCorpsFR?"поднята":"опущена").append("\n");
            retstatus.append("Денежный ящик: ").append(ps.moneyBox?"открыт":"закрыт").append("\n");
            retstatus.append("ЭКЛЗ почти заполнена: ").append(ps.filledEKLZ?"да":"нет").append("\n");
            // The mode is shown as "#<number> : <description>", with both parts coming from
            // PrinterStatus helpers.
            retstatus.append("Режим ФР: ").append("#"+ps.modeNumString()+" : "+ps.modeString()).append("\n");
            retstatus.append("Подрежим ФР: ").append("#"+ps.submode+" : "+ps.submodeString()).append("\n");
            retstatus.append("Количество операций в чеке: ").append(ps.operationCount).append("\n");
            retstatus.append("Напряжение резервной батареи: ").append(ps.voltageBackupBattery).append("\n");
            retstatus.append("Напряжение источника питания: ").append(ps.voltagePowerSource).append("\n");
            retstatus.append("Код ошибки ФП: ").append(ps.errorFP).append("\n");
            retstatus.append("Код ошибки ЭКЛЗ: ").append(ps.errorEKLZ);
        } finally {
            printer.close();
        }
        return retstatus.toString();
    }

    /**
     * Prints an X report after printing has stopped. When cutterForceManual is set, it cuts the
     * paper afterwards.
     */
    @Override
    public synchronized void xreport(String passwordText) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
            printer.xreport();
            if (this.cutterForceManual)
                printer.cut();
        } finally {
            printer.close();
        }
    }

    /**
     * Same sequence as xreport, but issues printer.divreport instead.
     */
    @Override
    public synchronized void divreport(String passwordText) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
            printer.divreport();
            if (this.cutterForceManual)
                printer.cut();
        } finally {
            printer.close();
        }
    }

    /**
     * Same sequence as xreport, but issues printer.zreport.
     */
    @Override
    public synchronized void zreport(String passwordText) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
            printer.zreport();
            if (this.cutterForceManual)
                printer.cut();
        } finally {
            printer.close();
        }
    }

    /**
     *
     * @param checkType: 1-check, 2-checkreturn
     */
    public String _check(int checkType, String...strs) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        // Filled in place by processCommandCheckParameters with the parsed check lines. The loop
        // below walks it in order.
        List<Check.CheckLine> positions=new ArrayList<>();

        /* Парсинг строки */
        FrkUtils.CommandCheckParameters cCheckParams=FrkUtils.processCommandCheckParameters(strs, positions, log);

        // A check type parsed from the arguments overrides the one passed in. PAYMENT maps to 1
        // and PAYMENTREFUND to 2, so checkreturn with a PAYMENT line prints a sale.
        if(cCheckParams.checkType != null) {
            int checkType2 = -1;
            switch (cCheckParams.checkType) {
                case PAYMENT:
                    checkType2 = 1;
                    break;
                case PAYMENTREFUND:
                    checkType2 = 2;
                    break;
                case PAYMENTCORRECTION:
                    throw new NotImplementedException("checkType=PAYMENTCORRECTION");
            }
            if (checkType2 != checkType) {
                log.debug("Driver: overwrite check type from " + checkType + " to " + checkType2);
                checkType = checkType2;
            }
        }
        BigDecimal clientsumma = new BigDecimal(0);
        Integer tax = null;
        Integer payMethod = null;
        Integer payObject = null;
        Integer paymentType = null;

        // strs[0] is the password and strs[1] is the client's money. The remaining elements were
        // parsed above.
        int password = FrkUtils.parseInt(strs[0]);

        //After parse
        clientsumma= FrkUtils.processCommandCheckClientsumma(strs[1]);
        // A sale keeps the sum handed over. A return starts from zero and adds each priced
        // position's sum in the loop, so the close pays back exactly the returned total.
        if(checkType == 1)
            clientsumma = clientsumma;
        // Возврат прихода
        else
            clientsumma = BigDecimal.ZERO;

        // Rubles are multiplied by 100 to get kopecks. longValue drops any fraction, so 12.345
        // becomes 1234.
        BigDecimal PRICE_MULTIPLIER = new BigDecimal(100);

        log.debug("Driver: check/checkreturn(clientsumma="+clientsumma+",type="+checkType
                +"):");
        tax = cCheckParams.tax;
        payMethod = cCheckParams.payMethod;
        payObject = cCheckParams.payObject;
        paymentType = cCheckParams.paymentType;

        // This check runs before the port is opened, so a short payment fails without touching the
        // printer. For example, paying 100 on a 150 total throws here.
        if(checkType == 1 && clientsumma.compareTo(cCheckParams.totalPositionSumma)<0) {
            throw new PrinterShtrihErrorException("Денег внесено ("+clientsumma.toPlainString()+") меньше суммы чека ("+cCheckParams.totalPositionSumma.toPlainString()+")");
        }

        long sumCheckRet = 0;
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);

            // From here on tax is never null, so the ternary on t below always takes the first
            // branch.
            if (tax == null) {
                tax = 0;
            }

            for (Check.CheckLine clino : positions) {
                // A position without a sum is printed as plain text and registers no sale.
                if (clino.getSumma() == null) {
                    printer.printLine(clino.getText(), true);
                    continue;
                }
                // A per-line payMethod or payObject replaces the check-level value only for this
                // position.
                Integer payMethod_ = payMethod;
                Integer payObject_ = payObject;
                if (clino.payMethod != null) {
                    payMethod_ = clino.payMethod;
                }
                if (clino.payObject != null) {
                    payObject_ = clino.payObject;
                }
                if (clino.tax != null) {
                    // A per-line tax is logged with a stack trace and otherwise ignored. The
                    // check-level tax applies to every position.
                    log.error("item-tax isnt supported in shtrih2 at the moment, ignored", new Exception());
                }
                // The old commands are used only when neither a line nor the check gives payMethod
                // or payObject. Tax and the trailing zeros are passed unchanged.
                if (payMethod_ == null && payObject_ == null) {
                    // Старый формат
                    if (checkType == 1) {
                        /* Кол-во: всегда 1000 единиц */
                        printer.sale(1000L,   clino.getSumma().multiply(PRICE_MULTIPLIER).longValue(), //Цена (в копейках)
                                 clino.getDep(), 
                                 clino.getText(), 
                                 tax, 0,0,0); 
                    } else {
                        /* Кол-во: всегда 1000 единиц */
                        printer.saleback(1000L,   clino.getSumma().multiply(PRICE_MULTIPLIER).longValue(), //Цена (в копейках)
                                 clino.getDep(), 
                                 clino.getText(), 
                                 tax, 0,0,0); 
                        // Only the return branch adds to clientsumma. A sale already holds the
                        // customer's money.
                        clientsumma = clientsumma.add(clino.getSumma());
                    }
                } else {

                    int t = tax != null ? tax : 0;
                    int pm = payMethod_ != null ? payMethod_ : 0;
                    int po = payObject_ != null ? payObject_ : 0;

                    // checkType tells saleV2 whether this is a sale or a return. A missing
                    // payMethod or payObject is sent as 0.
                    printer.saleV2(checkType, 1000000L, //Кол-во: всегда 1000 единиц для старых железок, 1000000 для ШТРИХ-М
                               clino.getSumma().multiply(PRICE_MULTIPLIER).longValue(), //Цена (в копейках)
                               clino.getDep(),
                               clino.getText(),
                               t,pm,po);
                    if (checkType == 2) {
                        clientsumma = clientsumma.add(clino.getSumma());
                    }
                }
            }

            //ОФД
            if (cCheckParams.customerEmail != null) {
                // Each fiscal tag is sent as a tag number with the string's bytes in
                // OFD_TAG_ENCODING, after all positions and before the check is closed.
                printer.sendTLV(1008, cCheckParams.customerEmail.getBytes(OFD_TAG_ENCODING));
            }
            if (cCheckParams.cashierName != null) {
                printer.sendTLV(1021, cCheckParams.cashierName.getBytes(OFD_TAG_ENCODING));
            }
            if (cCheckParams.cashierINN != null) {
                printer.sendTLV(1203, cCheckParams.cashierINN.getBytes(OFD_TAG_ENCODING));
            }
            // Custom tags are sent by value type. A Long is cut to its low byte, so 300 is sent as
            // 44. Values of any other type are skipped.
            for (Map.Entry<Integer, Object> prop : cCheckParams.customTags.entrySet()) {
                if (prop.getValue() instanceof byte[]) {
                    printer.sendTLV(prop.getKey(), (byte[]) prop.getValue());
                } else if (prop.getValue() instanceof Long) {
                    printer.sendTLV(prop.getKey(), new byte[]{((Long) prop.getValue()).byteValue()});
                } else if (prop.getValue() instanceof String) {
                    printer.sendTLV(prop.getKey(), ((String) prop.getValue()).getBytes(OFD_TAG_ENCODING));
                }
            }

            // The whole amount goes into one of four payment slots. The paymentType chain below
            // moves it out of the cash slot when needed.
            long param00=clientsumma.multiply(PRICE_MULTIPLIER).longValue(); // Сумма наличными
            long param01=0;
            long param02=0;
            long param03=0;
            // Type 2 moves the amount to the second slot and types 3 and 4 to the third and
            // fourth. For example, 150.00 with type 2 gives 0, 15000, 0, 0.
            if (paymentType==null || paymentType==1) {
                //наличные
            } else if (paymentType==2) {
                param00= 0;
                param01=clientsumma.multiply(PRICE_MULTIPLIER).longValue(); //Сумма по чеку электронными
            } else if (paymentType==3) {
                param00= 0;
                param02=clientsumma.multiply(PRICE_MULTIPLIER).longValue(); //вид оплаты 3
            } else if (paymentType==4) {
                param00= 0;
                param03=clientsumma.multiply(PRICE_MULTIPLIER).longValue(); //вид оплаты 4
            } else {
                // This throw happens inside the try after the positions were sent, so finally
                // still closes the printer.
                throw new DriverException("payment type must be 1..4");
            }

            int param10=0; //Скидка/прекредитная 0-1000000 – значение 0-100%
            String param20=""; //нет описаний 
            // The check-level tax, or 0 when none was given, is the only tax passed to the close.
            int param30=tax;
            int param40=0; //налог2 не используем
            int param50=0; //налог3 не используем
            int param60=0; //налог4 не используем

            // The returned value is in kopecks, judging by the formatting below.
            long sumCheck = printer.closeCheck(param00,param01,param02,param03,  // Сумма по чеку нал/электр/предоплата/постоплата
                    param10,param20,
                    param30,param40,param50,param60);
            if (this.buzzerOnCheck)
                printer.buzzer();
            if (this.cutterForceManual)
                printer.cut();

            // Kopecks become a "rubles.kopecks" string, so 12345 gives "123.45" and 5 gives
            // "0.05".
            return String.valueOf(sumCheck/100)+"."+String.format("%02d", sumCheck%100);
        } finally {
            printer.close();
        }
    }

    /**
     * A sale check. The parsed arguments can still turn it into a return.
     */
    @Override
    public synchronized String check(String...strs) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        return _check(1, strs);
    }

    /**
     * A return check. The parsed arguments can still turn it into a sale.
     */
    @Override
    public synchronized String checkreturn(String...strs) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        return _check(2, strs);
    }

    /**
     * Not supported by this driver. Every call throws NotImplementedException without touching the
     * printer.
     */
    @Override
    public synchronized String returnscheck(String passwordText, String checknumstr, String clientsummastr, String departmentstr) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        throw new NotImplementedException();
    }

    /**
     * Closes an open check with the given amount as cash, the fixed description text and tax 0,
     * then beeps or cuts per the flags. It returns the printer's total formatted as in _check.
     */
    @Override
    public synchronized String closecheck_fix(String passwordText, String summastr) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        long sumCheck = 0;
        // The sum is parsed before the port is opened, so a bad value fails without touching the
        // printer. For example, "99.9" becomes 9990 kopecks.
        long param00=FrkUtils.parseBigDecimal(summastr).multiply(new BigDecimal(100)).longValue();
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
            long param01=0;
            long param02=0;
            long param03=0;

            int param10=0; //Скидка/прекредитная 0-1000000 – значение 0-100%
            String param20="экстренное закрытие чека";
            int param30=0; //оставить 0 - по обороту
            int param40=0; //налог2 не используем
            int param50=0; //налог3 не используем
            int param60=0; //налог4 не используем

            sumCheck = printer.closeCheck(param00,param01,param02,param03,  // Сумма по чеку нал/электр/предоплата/постоплата
                    param10,param20,
                    param30,param40,param50,param60);
            if (this.buzzerOnCheck)
                printer.buzzer();
            if (this.cutterForceManual)
                printer.cut();

        } finally {
            printer.close();
        }

        return String.valueOf(sumCheck/100)+"."+String.format("%02d", sumCheck%100);
    }

    /**
     * Asks the printer to resume printing once the current print has finished, and cuts afterwards
     * when cutterForceManual is set.
     */
    @Override
    public synchronized void continueprint(String passwordText) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
            printer.continuePrint();
            if (this.cutterForceManual)
                printer.cut();
        } finally {
            printer.close();
        }
    }

    /**
     * Sends a raw command string through pureCmd and returns the response buffer as text. It
     * returns "?" when pureCmd gives null.
     */
    @Override
    public synchronized String purecommand(String passwordText, String commandstr) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        String retv="?";

        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            BGByteBuffer cmd = printer.pureCmd(commandstr);
            if(cmd!=null)
                retv=cmd.toString();
            else
                retv="?";
        } finally {
            printer.close();
        }

        return retv;
    }

    /**
     * Reprints the last document after printing stops, and cuts afterwards when cutterForceManual
     * is set.
     */
    @Override
    public synchronized void repeatcheck(String passwordText) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
            printer.repeatDoc();
            if (this.cutterForceManual)
                printer.cut();
        } finally {
            printer.close();
        }
    }

    /**
     * Cancels the open check right after opening, without waiting for printing to finish.
     */
    @Override
    public synchronized void cancelcheck(String passwordText) throws ru.seltevo.frk.server.PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer.cancelCheck();
        } finally {
            printer.close();
        }
    }

    /**
     * Nothing to release, because each operation opens and closes its own connection.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Reports the configured serial parameters without contacting the printer. It is not
     * synchronized.
     */
    @Override
    public String getStatus() {
        return serialParams.getStringStatus();
    }

    /**
     * Opens a shift after printing stops. Unlike the reports, it never cuts.
     */
    @Override
    public synchronized void openday(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int password = FrkUtils.parseInt(passwordText);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParams, this.oneByteTimeout, password, log);
        try {
            printer.open();
            printer._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
            printer.openDay();
        } finally {
            printer.close();
        }
    }
}
