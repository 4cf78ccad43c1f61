/*
 * Emulates a cash check driver without any device: each call writes its name and string arguments
 * to standard output through log, and most methods return fixed strings. The only calculation is
 * in check, which sums the line amounts and returns the change. The synchronized instance methods
 * share this object's lock, while log locks on the class.
 */
package ru.seltevo.frkold.driver.emu;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.driver.ICashCheckDriver;
import ru.seltevo.frkold.server.FrkException;
import ru.seltevo.frkold.server.PrinterErrorException;

public class Driver implements ICashCheckDriver {
    private static final Logger logger = Logger.getLogger(Driver.class);

    public void setConfig(Map<String, String> config) {
        log("setConfig");
    }

    public void touchDriver() {
        logger.debug("emulator is always ready (;");
    }

    synchronized public void buzzer(String operatorPass) {
        log("buzzer", operatorPass);
    }

    synchronized public void printtext(String... parameters) {
        // Wrapping the array in an Object[] hands it to log as one parameter, so its items are
        // printed by the String[] branch.
        log("printtext", new Object[]{parameters});
        // Prints the expected argument layout: password, then a list of lines.
        System.out.println("#(pass,[lines,])");
    }

    synchronized public String name(String operatorPass) {
        log("name", operatorPass);
        return "driver-emulator";
    }

    synchronized public String status(String operatorPass) {
        log("status", operatorPass);
        return "Состояние: OK";
    }

    synchronized public void xreport(String adminPass) {
        log("xreport", adminPass);
    }

    synchronized public void zreport(String adminPass) {
        log("zreport", adminPass);
    }

    synchronized public void divreport(String adminPass) {
        log("divreport", adminPass);
    }

    synchronized public String check(String... parameters) throws PrinterErrorException {
        log("check", new Object[]{parameters});
        System.out.println("#(pass,clientsumma,[summ|'STRING',text,division])");

        // Index 1 holds the amount paid and index 0 the password; a non-numeric value here makes
        // the BigDecimal constructor throw NumberFormatException.
        BigDecimal clientsumma = new BigDecimal(parameters[1]);
        BigDecimal summa = BigDecimal.ZERO;

        // Lines come in triples from index 2: amount or "STRING", text, division, so stepping by 3
        // visits only amount slots; e.g.
        // ["p","100","30","milk","1","STRING","hi","0","20.5","bread","2"] sums 30 + 20.5 = 50.5.
        for (int i = 2; i < parameters.length; i += 3) {
            String s = parameters[i];
            // A "STRING" slot marks a text-only line, and an amount BigDecimal cannot parse adds
            // nothing to the total.
            if (!"STRING".equals(s)) {
                try {
                    summa = summa.add(new BigDecimal(s));
                } catch (Exception e) {
                }
            }
        }

        // Paying exactly the total passes and leaves zero change; paying less raises
        // PrinterErrorException quoting both amounts.
        if (clientsumma.compareTo(summa) < 0)
            throw new PrinterErrorException("Денег внесено (" + clientsumma.toPlainString() + ") меньше суммы чека (" + summa.toPlainString() + ")");

        // With the example above and 100 paid, this returns "49.5".
        return clientsumma.subtract(summa).toPlainString();
    }

    synchronized public String returnscheck(String pass, String divisionNumber, String summa, String text) {
        log("returnscheck", pass, divisionNumber, summa, text);
        System.out.println("#(pass,divisionNumber,summa,text)");
        return "123456789.0";
    }

    public String closecheck_fix(String pass, String summa) {
        log("closecheck_fix", pass, summa);
        System.out.println("#(pass,summa)");
        return "123456789.0";
    }

    public void continueprint(String pass) {
        log("continueprint", pass);
    }

    public String purecommand(String operatorPass, String command) {
        log("purecommand", operatorPass, command);
        return "emulator ;)";
    }

    public void repeatcheck(String operatorPass) {
        log("repeatcheck", operatorPass);
    }

    synchronized public void cancelcheck(String operatorPass) throws FrkException {
        log("cancelcheck", operatorPass);
    }

    /**
     * Prints "driver emulator: name(" followed by each String argument in single quotes, comma
     * separated, then ")"; null, and values that are neither String nor String[], print nothing.
     */
    synchronized static private void log(String function, Object... parameters) {
        System.out.print("driver emulator: " + function + "(");
        if (parameters != null) {
            boolean isfirst = true;
            for (Object param : parameters) {
                if (param instanceof String) {
                    if (isfirst) isfirst = false;
                    else System.out.print(",");
                    System.out.print("'" + param + "'");
                } else if (param instanceof String[]) {
                    boolean isFirstInArray = true;
                    String[] strings = (String[]) param;
                    for (String item : strings) {
                        if (isFirstInArray) isFirstInArray = false;
                        else System.out.print(",");
                        System.out.print("'" + item + "'");
                    }
                }
            }
        }
        System.out.println(")");
    }

    public void shutdown() {
        log("#shutdown");
    }

    public String getStatus() {
        return "good (:";
    }
}
