/*
 * Prints checks on a Java print service. check builds an XML document from the check lines and
 * foPrint turns it into pages using the configured XSL, FOUtils and FOP's AWT renderer, then sends
 * them through a PrinterJob. setConfig must run first, because it picks the print service, creates
 * the DocumentBuilder and reads the stylesheet and job settings that check, name, status and
 * getStatus depend on. A successful check keeps a copy of its arguments so repeatcheck can print
 * it again. The unsupported operations throw NotImplementedException and clear that copy.
 */
package ru.seltevo.frkold.driver.fop;

import java.awt.Toolkit;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.math.BigDecimal;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.FOUtils;
import ru.seltevo.frkold.driver.ICashCheckDriver;
import ru.seltevo.frkold.server.FrkException;
import ru.seltevo.frkold.server.NotImplementedException;
import ru.seltevo.frkold.server.PrinterConnectException;
import ru.seltevo.frkold.server.PrinterErrorException;
import ru.seltevo.frkold.utils.FrkUtils;

public class Driver implements ICashCheckDriver {
    private PrintService printService;
    /**
     * Set only after a check prints successfully; null means there is nothing to repeat.
     */
    private String[] repeatCheckParametersStored;
    private DocumentBuilder docBuilder;
    private String jobName;
    /**
     * -1 means the job keeps the printer's default copy count.
     */
    private int jobCopies;
    private String xslName;
    private static final Logger logger = Logger.getLogger(Driver.class);

    /**
     * A non-empty "printer" value must exactly match a service name, and the error lists every
     * available name in quotes; with no value, the default service is used. "xsl" is required, and
     * jobCopies falls back to -1.
     */
    public void setConfig(Map<String, String> config) throws Exception {
        String printerName = config.get("printer");
        if (printerName != null && !printerName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService ps : printServices) {
                sb.append("'").append(ps.getName()).append("',");
                if (printerName.equals(ps.getName()))
                    printService = ps;
            }
            if (printService == null)
                throw new Exception("error lookup print service '" + printerName + "'; available: " + sb.toString());
        } else {
            printService = PrintServiceLookup.lookupDefaultPrintService();
            if (printService == null)
                throw new Exception("error lookup default print service");
        }

        // init docBuilderFactory
        DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
        dFactory.setNamespaceAware(true);
        docBuilder = dFactory.newDocumentBuilder();

        xslName = config.get("xsl");
        if (xslName == null)
            throw new Exception("not found param 'xsl'");

        jobName = config.get("jobName");
        jobCopies = FrkUtils.parseInt(config.get("jobCopies"), -1);
    }

    /**
     * Only logs the available services and the default one at debug level; the local variable
     * shadows the field, so the configured service stays unchanged.
     */
    public void touchDriver() {
        logger.debug("fop driver ready");
        StringBuilder sb = new StringBuilder();
        sb.append("available print services:\n");
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService ps : printServices) {
            sb.append("'").append(ps.getName()).append("'\n");
        }
        sb.append("default print service:\n");
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        sb.append(printService != null ? "'" + printService.getName() + "'" : "<not>").append("\n");
        logger.debug(sb.toString());
    }

    synchronized public void buzzer(String operatorPass) {
        // Beeps through the local AWT toolkit, not through the printer.
        Toolkit.getDefaultToolkit().beep();
    }

    synchronized public void printtext(String... parameters) throws NotImplementedException {
        // Clearing the stored check makes a following repeatcheck fail instead of reprinting an
        // older check.
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    synchronized public String name(String operatorPass) {
        return printService.getName();
    }

    synchronized public String status(String operatorPass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Атрибуты:\n");
        // Lists the name and value of every attribute the selected service reports.
        for (Attribute attribute : printService.getAttributes().toArray()) {
            sb
                    .append(attribute.getName())
                    .append(": ")
                    .append(attribute.toString())
                    .append("\n");
        }
        return sb.toString();
    }

    synchronized public void xreport(String adminPass) throws NotImplementedException {
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    synchronized public void zreport(String adminPass) throws NotImplementedException {
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    synchronized public void divreport(String adminPass) throws NotImplementedException {
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    synchronized public String check(String... parameters) throws FrkException {
        // Builds <data clientsumma summa> with one <line> child per triple, carrying n, summ, text
        // and dep.
        Document doc = docBuilder.newDocument();
        Element dataEl = (Element) doc.appendChild(doc.createElement("data"));

        BigDecimal clientsumma = new BigDecimal(parameters[1]);
        BigDecimal summa = BigDecimal.ZERO;

        int index = 1;
        // After index 1 the arguments must form whole triples, because i + 1 and i + 2 are read
        // without a bounds check.
        for (int i = 2; i < parameters.length; i += 3) {
            String s = parameters[i];
            String t = parameters[i + 1];
            String d = parameters[i + 2];
            Element lineEl = (Element) dataEl.appendChild(doc.createElement("line"));
            // A "STRING" line gets only text and, below, its number n.
            if ("STRING".equals(s))
                lineEl.setAttribute("text", t);
            else {
                try {
                    summa = summa.add(new BigDecimal(s));
                } catch (Exception e) {
                    // An amount that cannot be parsed aborts the whole check before anything is
                    // printed.
                    throw new PrinterErrorException("Неверная сумма строки чека: '" + s + "'");
                }
                lineEl.setAttribute("summ", s);
                lineEl.setAttribute("text", t);
                lineEl.setAttribute("dep", d);
            }
            // n counts every line from 1, text-only lines included.
            lineEl.setAttribute("n", String.valueOf(index++));
        }

        // Checked after all lines are summed, so a shortfall prevents printing. For example, 100
        // paid against 30 and 20.5 gives summa 50.5 and returns "49.5".
        if (clientsumma.compareTo(summa) < 0)
            throw new PrinterErrorException("Денег внесено (" + clientsumma.toPlainString() + ") меньше суммы чека (" + summa.toPlainString() + ")");

        dataEl.setAttribute("clientsumma", clientsumma.toPlainString());
        dataEl.setAttribute("summa", summa.toPlainString());

        try {
            foPrint(doc);
        } catch (Throwable e) {
            throw new PrinterConnectException("Ошибка трансформации или печати", e);
        }

        // Cloning keeps later changes to the caller's array out of the stored copy.
        repeatCheckParametersStored = parameters.clone();

        return clientsumma.subtract(summa).toPlainString();
    }

    private void foPrint(Document xml) throws TransformerException, FOPException, PrinterException {
        // The renderer is filled by the FO rendering with its preview dialog turned off, and is
        // then handed to the PrinterJob as its Pageable. A null jobName and a jobCopies of -1
        // leave the job's defaults in place.
        AWTRenderer renderer = new AWTRenderer();
        renderer.setPreviewDialogDisplayed(false);
        FOUtils.render(new DOMSource(xml), new StreamSource(xslName), renderer, "application/X-fop-awt-preview");
        // print
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setPrintService(printService);
        printerJob.setPageable(renderer);
        if (jobName != null)
            printerJob.setJobName(jobName);
        if (jobCopies != -1)
            printerJob.setCopies(jobCopies);
        printerJob.print();
    }

    synchronized public String returnscheck(String pass, String divisionNumber, String summa, String text) throws NotImplementedException {
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    public String closecheck_fix(String pass, String summa) throws NotImplementedException {
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    public void continueprint(String pass) throws NotImplementedException {
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    public String purecommand(String operatorPass, String command) throws NotImplementedException {
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    public void repeatcheck(String operatorPass) throws FrkException {
        // The field is read once, then the synchronized check prints the stored arguments and
        // stores them again if it succeeds.
        String[] stored = repeatCheckParametersStored;
        if (stored != null) {
            check(stored);
        } else {
            // Raised when no check has succeeded since startup or since the last clearing
            // operation.
            throw new PrinterErrorException("Повтор чека делается после чека");
        }
    }

    synchronized public void cancelcheck(String pass) throws FrkException {
        repeatCheckParametersStored = null;
        throw new NotImplementedException();
    }

    public void shutdown() {
        // do nothing
    }

    public String getStatus() {
        // Throws NullPointerException if setConfig has not selected a service.
        return "printService=" + printService.getName();
    }
}
