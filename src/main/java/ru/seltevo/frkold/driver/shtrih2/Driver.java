/*
 * Drives a fiscal cash printer over a serial port by translating each request from the
 * ICashCheckDriver interface into calls on a ShtrihFRKPrinter. Nearly every operation is
 * synchronized and follows the same pattern: parse the password from the first argument, build a
 * fresh ShtrihFRKPrinter from the shared serialParameters and oneByteTimeout, open it, run the
 * commands, and close it in a finally block. setConfig fills the shared settings that later
 * operations read. Most printing operations first call _waitToNoPrint, and cut afterwards only
 * when cutterForceManual is set. Money crosses the interface as decimal strings and is sent to the
 * device as whole hundredths.
 */
package ru.seltevo.frkold.driver.shtrih2;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.driver.ICashCheckDriver;
import ru.seltevo.frkold.driver.shtrih.PrinterShtrihErrorException;
import ru.seltevo.frkold.driver.shtrih.PrinterStatus;
import ru.seltevo.frkold.server.DriverException;
import ru.seltevo.frkold.server.PrinterConnectException;
import ru.seltevo.frkold.utils.BGByteBuffer;
import ru.seltevo.frkold.utils.CheckLine;
import ru.seltevo.frkold.utils.FrkUtils;
import ru.seltevo.frkold.utils.SerialParameters;

public class Driver implements ICashCheckDriver {

    /**
     * Port settings shared by every operation. setConfig changes them and each new
     * ShtrihFRKPrinter is built from them, so a changed port or baud rate applies from the next
     * call on.
     */
    private SerialParameters serialParameters = new SerialParameters();
    /**
     * Passed unchanged into every ShtrihFRKPrinter constructor, including the probing printer in
     * touchDriver.
     */
    private int oneByteTimeout = 100;
    private static final Logger logger = Logger.getLogger(Driver.class);
    /**
     * Together with waitNoprintNumtry, this is handed to _waitToNoPrint before every printing
     * operation except buzzer, name, status, purecommand and cancelcheck.
     */
    private int waitNoprintTimeout = 1000;
    private int waitNoprintNumtry = 20;
    /**
     * Read only by printtext, where it makes the cut marker do nothing.
     */
    private boolean cutterDisabled = false;
    /**
     * When true, reports, checks, repeats, continued printing and emergency closing each end with
     * an explicit printer.cut().
     */
    private boolean cutterForceManual = false;
    
    @Override
    public void setConfig(final Map<String, String> config) {
        // Serial keys are applied only when present, so a partial map leaves the other port
        // settings as they were.
        if (config.containsKey("portName")) serialParameters.setPortName(config.get("portName"));
        if (config.containsKey("baudRate")) serialParameters.setBaudRate(config.get("baudRate"));
        if (config.containsKey("flowControlIn")) serialParameters.setFlowControlIn(config.get("flowControlIn"));
        if (config.containsKey("flowControlOut")) serialParameters.setFlowControlOut(config.get("flowControlOut"));
        if (config.containsKey("databits")) serialParameters.setDatabits(config.get("databits"));
        if (config.containsKey("stopbits")) serialParameters.setStopbits(config.get("stopbits"));
        if (config.containsKey("parity")) serialParameters.setParity(config.get("parity"));
        // The current field value is passed as the fallback, so repeated setConfig calls layer
        // over one another instead of resetting omitted keys to defaults.
        oneByteTimeout = FrkUtils.parseInt(config.get("oneByteTimeout"), oneByteTimeout);
        waitNoprintTimeout = FrkUtils.parseInt(config.get("waitNoprintTimeout"), waitNoprintTimeout);
        waitNoprintNumtry = FrkUtils.parseInt(config.get("waitNoprintNumtry"), waitNoprintNumtry);
        cutterDisabled = FrkUtils.parseBoolean(config.get("cutterDisabled"), cutterDisabled);
        cutterForceManual = FrkUtils.parseBoolean(config.get("cutterForceManual"), cutterForceManual);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void touchDriver() {
        // Scans the host for printers and only logs the results; it changes no driver state and
        // ignores serialParameters. The first pass lists every serial port and records which ones
        // can be opened. The second pass probes each of those ports with every combination from
        // the arrays below.
        StringBuilder sb = new StringBuilder();
        List<CommPortIdentifier> comports = new ArrayList<CommPortIdentifier>();
        Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
        sb.append("available serial ports:\n");
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = portEnum.nextElement();
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                sb.append(portIdentifier.getName()).append(" (");
                try {
                    // Opening with the owner name "CommUtil" and a 50 ms wait, then closing at
                    // once, only tests whether the port is free. Ports that fail here are logged
                    // with the reason and are not probed.
                    CommPort thePort = portIdentifier.open("CommUtil", 50);
                    thePort.close();
                    sb.append("available");
                    comports.add(portIdentifier);
                } catch (PortInUseException e) {
                    sb.append("is in use, current owner is '" + e.currentOwner + "'");
                } catch (Exception e) {
                    sb.append("failed to open: " + e.toString());
                }
                sb.append(")\n");
            }
        }
        // With an empty list, the probing loops below run zero times, so this log line is the only
        // outcome.
        if ( comports.isEmpty() ) {
            sb.append("not available com ports!\n");
        }
        logger.debug(sb.toString());
        // Every other array has one entry, so each available port gets exactly seven probes, one
        // per baud rate, all with 8 data bits, 1 stop bit, no parity and flow control 0.
        int[] baudrates = new int[] {2400,4800,9600,19200,38400,57600,115200};        
        int[] flowcontrolins = new int[] {0};
        int[] flowcontrolouts = new int[] {0};
        int[] databits = new int[] {SerialPort.DATABITS_8};
        int[] stopbits = new int[] {SerialPort.STOPBITS_1};
        int[] paritys = new int[] {SerialPort.PARITY_NONE};        
        SerialParameters portParam = new SerialParameters();
        // One printer, created with password 0, serves every probe. The loops change portParam,
        // the object it was built with, before each _touch call.
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(portParam, oneByteTimeout, 0);
        for (CommPortIdentifier comport : comports) {
            portParam.setPortName(comport.getName());
            for (int baudRate : baudrates) {
                portParam.setBaudRate(baudRate);
                for (int flowControlIn : flowcontrolins) {
                    portParam.setFlowControlIn(flowControlIn);
                    for (int flowControlOut : flowcontrolouts) {
                        portParam.setFlowControlOut(flowControlOut);
                        for (int databit : databits) {
                            portParam.setDatabits(databit);
                            for (int stopbit : stopbits) {
                                portParam.setStopbits(stopbit);
                                for (int parity : paritys) {
                                    portParam.setParity(parity);
                                    // A new builder for each probe, so each log line describes one
                                    // parameter combination and its _touch result.
                                    sb = new StringBuilder();
                                    sb.append(portParam.getPortName()).append(",BR:").append(portParam.getBaudRateString());
                                    sb.append(",DB:").append(portParam.getDatabitsString()).append(",SB:")
                                        .append(portParam.getStopbitsString()).append(",P:").append(portParam.getParityString());
                                    String result = printer._touch();
                                    sb.append(" -> ").append(result).append("\n");
                                    logger.debug(sb.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void buzzer(String operatorPass) throws PrinterShtrihErrorException, PrinterConnectException, DriverException {
        // The password is parsed and given to the printer. The buzzer is sounded without waiting
        // for printing to finish.
        int oppass = FrkUtils.parseInt(operatorPass);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, oppass);
        try {
            printer.open();
            printer.buzzer();
        } finally {
            printer.close();
        }
    }
    
    @Override
    public synchronized void printtext(String... parameters) throws PrinterShtrihErrorException, PrinterConnectException, DriverException {
        // parameters[0] is the operator password and each later element is one line. When there is
        // only a password, nothing is printed after the wait.
        int oppass = FrkUtils.parseInt(parameters[0]);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, oppass);
        try {
            printer.open();
            // Waiting for the printer to become idle before sending lines keeps new text from
            // reaching the device while an earlier document is still printing.
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            for (int i=1; i<parameters.length; i++ ) {
                // The "!CUT%)" marker cuts only when the cutter is enabled; otherwise the marker
                // is skipped.
                if ("!CUT%)".equals(parameters[i])) { if (!cutterDisabled) printer.cut(); }
                else printer.printLine(parameters[i], false);
            }
        } finally {
            printer.close();
        }
    }

    @Override
    public synchronized String name(String operatorPass) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
        // name stays null if getName throws, but the exception propagates, so a normal return
        // always carries the getName result.
        int oppass = FrkUtils.parseInt(operatorPass);
        String name = null;
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, oppass);
        try {
            printer.open();
            name = printer.getName();
        } finally {
            printer.close();
        }
        return name;
    }

    @Override
    public synchronized String status(String operatorPass) throws PrinterConnectException, PrinterShtrihErrorException, DriverException  {
        int oppass = FrkUtils.parseInt(operatorPass);
        // Builds a multi-line Russian report from one short-status request. Each boolean flag
        // becomes a word pair, and the mode and submode lines show a number followed by its text.
        StringBuffer status = new StringBuffer(1024);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, oppass);
        try {
            printer.open();
            PrinterStatus ps = printer.getStatusShort();
            status.append("Порядковый номер оператора: ").append(ps.operatorNum);
            status.append("\nРулон операционного журнала: ").append(ps.rulonOpJournal?"есть":"нет");
            status.append("\nРулон чековой ленты: ").append(ps.rulonVoucherTape?"есть":"нет");
            status.append("\nЭКЛЗ: ").append(ps.haveEKLZ?"есть":"нет");
            status.append("\nОптический датчик операционного журнала: ").append(ps.paperOpJournal?"бумага есть":"бумаги нет");
            status.append("\nОптический датчик чековой ленты: ").append(ps.paperVoucherTape?"бумага есть":"бумаги нет");
            status.append("\nРычаг термоголовки контрольной ленты: ").append(ps.leverPrintheadControlTape?"опущен":"поднят");
            status.append("\nРычаг термоголовки чековой ленты: ").append(ps.leverPrintheadVoucherTape?"опущен":"поднят");
            status.append("\nКрышка корпуса ФР: ").append(ps.coverCorpsFR?"поднята":"опущена");
            status.append("\nДенежный ящик: ").append(ps.moneyBox?"открыт":"закрыт");
            status.append("\nЭКЛЗ почти заполнена: ").append(ps.filledEKLZ?"да":"нет");
            status.append("\nРежим ФР: ").append("#"+ps.modeNumString()+" : "+ps.modeString());
            status.append("\nПодрежим ФР: ").append("#"+ps.submode+" : "+ps.submodeString());
            status.append("\nКоличество операций в чеке: ").append(ps.operationCount);
            status.append("\nНапряжение резервной батареи: ").append(ps.voltageBackupBattery);
            status.append("\nНапряжение источника питания: ").append(ps.voltagePowerSource);
            status.append("\nКод ошибки ФП: ").append(ps.errorFP);
            status.append("\nКод ошибки ЭКЛЗ: ").append(ps.errorEKLZ);            
        } finally {
            printer.close();
        }
        return status.toString();
    }
    
    @Override
    public synchronized void xreport(String adminPass) throws PrinterConnectException, PrinterShtrihErrorException, DriverException  {
        // Reports are built with the administrator password. xreport, divreport and zreport differ
        // only in the printer command they call.
        int adminpass = FrkUtils.parseInt(adminPass);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, adminpass);
        try {
            printer.open();
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            printer.xreport();
            if (cutterForceManual) printer.cut();
        } finally {
            printer.close();
        }
    }
    
    @Override
    public synchronized void divreport(String adminPass) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int adminpass = FrkUtils.parseInt(adminPass);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, adminpass);
        try {
            printer.open();
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            printer.divreport();
            if (cutterForceManual) printer.cut();
        } finally {
            printer.close();
        }
    }

    @Override
    public synchronized void zreport(String adminPass) throws PrinterConnectException,
            PrinterShtrihErrorException, DriverException {
        int adminpass = FrkUtils.parseInt(adminPass);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, adminpass);
        try {
            printer.open();
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            printer.zreport();
            if (cutterForceManual) printer.cut();
        } finally {
            printer.close();
        }
    }
    
    @Override
    public synchronized String check(String... parameters) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
        // Layout: parameters[0] is the operator password, parameters[1] is the amount paid, and
        // then come triples of (sum or "STRING", text, department). The array length must be 2
        // plus a multiple of 3, because a partial last triple makes parameters[i+1] or
        // parameters[i+2] go out of bounds. Everything is parsed before the port is opened, so a
        // parse failure never reaches the device.
        int oppass = FrkUtils.parseInt(parameters[0]);
        BigDecimal clientsumma = FrkUtils.parseBigDecimal(parameters[1]);
        BigDecimal mul100 = new BigDecimal(100);
        logger.debug("Driver: check(clientsumma="+clientsumma+"):");
        List<CheckLine> lines = new ArrayList<CheckLine>();
        for ( int i=2; i<parameters.length; i+=3) {
            String s = parameters[i];
            String t = parameters[i+1];
            String d = parameters[i+2];
            if ("STRING".equals(s)) {
                // A null sum marks a text-only line. Its department value is ignored and stored as
                // 0.
                lines.add(new CheckLine(null, t, 0));
                logger.debug("Driver: TEXT: "+t);
            } else {
                lines.add(new CheckLine(FrkUtils.parseBigDecimal(s), t, FrkUtils.parseInt(d)));
                logger.debug("Driver: SALE: sum="+s+";txt="+t+";dep="+d);                
            }
        }
        long subn = 0;
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, oppass);
        try {        
            printer.open();
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            for (CheckLine cl : lines) {
                // Lines are sent in input order, so text and sales appear on the receipt in the
                // order the caller gave them.
                if (cl.getSumma()==null) {
                    printer.printLine(cl.getText(), true); // печатаем текст
                } else {
                    // The sum is converted to hundredths, and longValue drops any extra fraction:
                    // "12.50" becomes 1250, and "12.345" becomes 1234.5, which truncates to 1234.
                    // The quantity argument is always passed as 1000.
                    printer.sale(1000, cl.getSumma().multiply(mul100).longValue(), cl.getDivision(), cl.getText(), 0, 0, 0, 0); // печатаем строку с продажей
                }
            }
            // The client amount goes through the same hundredths conversion. The long returned by
            // closeCheck is kept as subn for the result string.
            subn = printer.closeCheck(clientsumma.multiply(mul100).longValue(), 0, 0, 0, 0, "", 0, 0, 0, 0); // закрываем чек
            
            printer.buzzer();
            if (cutterForceManual) printer.cut();
        } finally {
            printer.close();
        }
        // Formats hundredths as a decimal string: subn 1250 gives "12" + "." + "50", and subn 5
        // gives "0.05", because %02d pads the remainder to two digits.
        return new StringBuilder(String.valueOf(subn/100)).append(".").append(String.format("%02d", subn%100)).toString(); 
    }

    @Override
    public synchronized String returnscheck(String operatorPass,
            String divisionNumber, String summa,
            String text) throws PrinterConnectException,
            PrinterShtrihErrorException, DriverException {
        int oppass = FrkUtils.parseInt(operatorPass);
        int divisionN = FrkUtils.parseInt(divisionNumber);
        BigDecimal clientsumma = FrkUtils.parseBigDecimal(summa);        
        // One return line and its closing payment both use this same amount, so the check closes
        // on exactly the sum that was refunded.
        long sum = clientsumma.multiply(new BigDecimal(100)).longValue();
        long subn = 0;
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, oppass);
        try {        
            printer.open();
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            printer.saleback(1000, sum, divisionN, text, 0, 0, 0, 0); // печатаем строку возврата
            subn = printer.closeCheck(sum, 0, 0, 0, 0, "", 0, 0, 0, 0); // закрываем чек
            
            printer.buzzer();
            if (cutterForceManual) printer.cut();
        } finally {
            printer.close();
        }
        return new StringBuilder(String.valueOf(subn/100)).append(".").append(String.format("%02d", subn%100)).toString(); 
    }

    @Override
    public synchronized String closecheck_fix(String adminPass, String summa) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
        // Closes a check that is already open on the device, using the administrator password, the
        // given payment and a fixed text. No sale lines are added here.
        int adminpass = FrkUtils.parseInt(adminPass);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, adminpass);
        long subn = 0;
        BigDecimal clientsumma = FrkUtils.parseBigDecimal(summa);        
        long sum = clientsumma.multiply(new BigDecimal(100)).longValue();        
        try {
            printer.open();
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            // The returned subn is formatted as "units.hundredths", the same way as in check.
            subn = printer.closeCheck(sum, 0, 0, 0, 0, "экстренное закрытие чека", 0, 0, 0, 0); // закрываем чек
            if (cutterForceManual) printer.cut();
        } finally {
            printer.close();
        }
        return new StringBuilder(String.valueOf(subn/100)).append(".").append(String.format("%02d", subn%100)).toString(); 
    }
 
    @Override
    public synchronized void continueprint(String pass) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
        // The password argument is passed as is. The call waits for idle, resumes printing with
        // continuePrint, and cuts only when forced.
        int ipass = FrkUtils.parseInt(pass);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, ipass);
        try {
            printer.open();
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            printer.continuePrint();
            if (cutterForceManual) printer.cut();
        } finally {
            printer.close();
        }
    }

    @Override
    public synchronized String purecommand(String operatorPass, String command) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int pass = FrkUtils.parseInt(operatorPass);
        // "?" is returned when pureCmd returns null. Otherwise the response buffer's toString text
        // is returned.
        String ret = "?";
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, pass);
        try {
            printer.open();
            BGByteBuffer bb = printer.pureCmd(command);
            if (bb != null) ret = bb.toString();
        } finally {
            printer.close();
        }
        return ret;
    }

    @Override
    public synchronized void repeatcheck(String operatorPass) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
        int pass = FrkUtils.parseInt(operatorPass);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, pass);
        try {
            printer.open();
            printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
            // repeatDoc runs after the same idle wait as other printing, and a cut follows only
            // when forced.
            printer.repeatDoc();
            if (cutterForceManual) printer.cut();
        } finally {
            printer.close();
        }
    }

    @Override
    public synchronized void cancelcheck(String operatorPass)
            throws PrinterConnectException, PrinterShtrihErrorException,
            DriverException {
        int pass = FrkUtils.parseInt(operatorPass);
        ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, oneByteTimeout, pass);
        try {
            printer.open();
            // Cancelling runs right after opening, without the idle wait used by printing
            // operations.
            printer.cancelCheck();
        } finally {
            printer.close();
        }
    }
    
    @Override
    public void shutdown() {
    }

    @Override
    public String getStatus() {
        // Reports only the configured port name and baud rate, without touching the device, and is
        // not synchronized with the printer operations.
        return new StringBuilder()
            .append("portName=").append(serialParameters.getPortName())
            .append(", baudRate = ").append(serialParameters.getBaudRate())
            .toString();
    }

}
