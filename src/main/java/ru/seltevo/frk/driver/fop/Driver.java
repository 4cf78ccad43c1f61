/*
 * Prints checks on a Java print service. It builds an XML document from the check arguments,
 * transforms it with the configured XSL template through Apache FOP, and sends the pages to a
 * PrinterJob. init must run first: it picks printService, builds the namespace-aware
 * DocumentBuilder and reads the xsl, jobName, jobCopies and method parameters. check renders the
 * document and keeps a copy of its arguments in lastCheckArgs so repeatcheck can print the same
 * check again. The unsupported commands clear that copy and throw NotImplementedException.
 */
package ru.seltevo.frk.driver.fop;

import java.awt.Toolkit;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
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
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.fop.render.print.PrintRenderer;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.common.FOUtils;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.server.FrkException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.server.PrinterErrorException;
import ru.seltevo.frk.utils.FrkUtils;

public class Driver implements ICashCheckDriver
{
	private javax.print.PrintService printService;
	private DocumentBuilder documentBuilder;
	/**
	 * A copy of the arguments of the last check that rendered without error; null means there is
	 * nothing to repeat.
	 */
	private String[] lastCheckArgs;
	private String jobName;
	private String xslPath;
	/**
	 * Defaults to 1 and is applied to the PrinterJob; with render method 2 it is also passed to
	 * the renderer options.
	 */
	private int jobCopies;
	/**
	 * 1 selects AWTRenderer with an explicit print, 2 selects PrintRenderer, and any other value
	 * makes renderDocument throw.
	 */
	private int renderMethod;

	private static final Logger log = Logger.getLogger(Driver.class);

	@Override
	public void init(Map<String, String> params) throws Exception
	{
		String printerName = params.get("printer");

		// With no printer parameter, the system default service is used, and init fails if none
		// exists.
		if (printerName ==null || printerName.isEmpty())
		{
			printService = PrintServiceLookup.lookupDefaultPrintService();
			if (printService == null)
				throw new Exception("error lookup default print service");
		}
		else
		{
			StringBuilder printerList = new StringBuilder();

			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
			// Every service name is collected into the error text, e.g. "'A','B',". If several
			// services share the requested name, the last match wins.
			for (PrintService printService : printServices)
			{
				printerList.append("'").append(printService.getName()).append("',");

				if( printerName.equals(printService.getName()) )
				{
					this.printService = printService;
				}
			}

			if (printService ==null)
			{
				throw new Exception("error lookup print service '"+printerName+"'; available: "+printerList.toString());
			}
		}

		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setNamespaceAware( true );
		documentBuilder = documentFactory.newDocumentBuilder();

		// xsl-шаблон
		xslPath = params.get("xsl");
		// The xsl path is required; jobName may stay null, and then no job name is set.
		if (xslPath == null) throw new Exception("not found param 'xsl'");

		// опциональные параметры печати
		jobName = params.get("jobName");
		jobCopies = FrkUtils.parseInt(params.get("jobCopies"), 1);
		renderMethod = FrkUtils.parseInt(params.get("method"), 1);
	}

	@Override
	public void touchDriver()
	{
		log.debug("fop driver ready");

		StringBuilder sb = new StringBuilder();
		sb.append("available print services:\n");
		// Only logs the available services and the default service at debug level; it changes no
		// state.
		for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null))
		{
			sb.append("'").append(printService.getName()).append("'\n");
		}

		sb.append("default print service:\n");
		PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
		sb.append(printService!=null? "'"+printService.getName()+"'" : "<not>").append("\n");

		log.debug(sb.toString());
	}

	@Override
	public synchronized void buzzer(String h)
	{
		Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public synchronized void printtext(String... strings) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public synchronized String name(String h)
	{
		// Requires a successful init; otherwise printService is null.
		return printService.getName();
	}

	@Override
	public synchronized String status(String h)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Атрибуты:\n");
		// Lists every attribute the print service reports, one "name: value" line each.
		Attribute[] attributes = printService.getAttributes().toArray();
		for (Attribute attribute : attributes)
		{
			sb.append(attribute.getName()).append(": ").append(attribute.toString()).append("\n");
		}
		return sb.toString();
	}

	@Override
	public synchronized void xreport(String h) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public synchronized void zreport(String h) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public synchronized void divreport(String h) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public synchronized String check(String... params) throws FrkException
	{
		Document document = documentBuilder.newDocument();
		Element data = (Element)document.appendChild(document.createElement("data"));

		// params[1] is the amount paid; the remaining parsing is done by
		// processCommandCheckParameters.
		BigDecimal clientsumma = FrkUtils.processCommandCheckClientsumma(params[1]);

		List<Check.CheckLine> checkLinesOut = new ArrayList<Check.CheckLine>();
		FrkUtils.CommandCheckParameters commandCheckParameters
			= FrkUtils.processCommandCheckParameters(params, checkLinesOut, log);
		BigDecimal summa = commandCheckParameters.totalPositionSumma;
		Integer defaultTax = commandCheckParameters.tax;
		Integer defaultPaymentType = commandCheckParameters.paymentType;
		// Numbering starts at 1 and counts text-only lines too, so the attribute n is the
		// element's position under data.
		int lineNumber = 1;
		for( Check.CheckLine line : checkLinesOut )
		{
			Element lineElement = (Element) data.appendChild( document.createElement("line"));
			// A line without a sum carries only text and n. A priced line also gets summ and dep.
			if( line.getSumma() == null )
			{
				lineElement.setAttribute("text", line.getText());
			}
			else
			{
				lineElement.setAttribute("summ", line.getSumma().toPlainString());
				lineElement.setAttribute("text", line.getText());
				lineElement.setAttribute("dep", String.valueOf(line.getDep()));
			}
			lineElement.setAttribute("n", String.valueOf(lineNumber++));
		}

		// The payment is checked only after the lines are built but before rendering, so a short
		// payment prints nothing.
		if( clientsumma.compareTo(summa) < 0)
		{
			throw new PrinterErrorException("Денег внесено ("+clientsumma.toPlainString()+") меньше суммы чека ("+summa.toPlainString()+")");
		}
		else
		{
			data.setAttribute("clientsumma", clientsumma.toPlainString());
			data.setAttribute("summa", summa.toPlainString());
			// String.valueOf turns a null paymentType or tax into the text "null".
			data.setAttribute("paymentType", String.valueOf(defaultPaymentType));
			data.setAttribute("tax", String.valueOf(defaultTax));
		}

		try
		{
			renderDocument(document);
		}
		catch (Throwable e)
		{
			throw new PrinterConnectException("Ошибка трансформации или печати", e);
		}

		// Saved only after rendering succeeds, so a failed or short check leaves the previous
		// value for repeatcheck.
		lastCheckArgs = params.clone();

		// Returns the change as plain text, e.g. 100.00 paid against 73.50 gives "26.50".
		return clientsumma.subtract(summa).toPlainString();
	}

	private void renderDocument(Document document) throws TransformerException, FOPException, PrinterException
	{
		// For debug: write input data to the trace log.
		log.trace(FrkUtils.serializeToString(document));

		// формирование документа

		log.debug("prepare printerjob...");
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		printerJob.setPrintService(printService);
		if (jobName!=null) printerJob.setJobName(jobName);
		// The service, name and copies are set on the job before either render path uses it.
		printerJob.setCopies(jobCopies);

		if (renderMethod == 1)
		{
			AWTRenderer awtRenderer = new AWTRenderer();
			// Turning off the preview dialog lets the rendered pages go straight to the job as its
			// Pageable.
			awtRenderer.setPreviewDialogDisplayed(false);
			log.debug("render to AWTRenderer...");
			FOUtils.render(new DOMSource(document), new StreamSource(xslPath), awtRenderer, "application/X-fop-awt-preview");

			printerJob.setPageable(awtRenderer);

			log.debug("print...");
			// This is the explicit print call for method 1.
			printerJob.print();
		}
		else if (renderMethod == 2)
		{
			FOUserAgent fua = FOUtils.newFOUserAgent();
			// For method 2 the job and the copy count go to FOP through the renderer options, and
			// render method 2 makes no print call of its own.
			fua.getRendererOptions().put("printerjob", printerJob);
			fua.getRendererOptions().put("copies", jobCopies);

			PrintRenderer printRenderer = new PrintRenderer();
			printRenderer.setUserAgent(fua);
			log.debug("render to PrintRenderer...");
			FOUtils.render(new DOMSource(document), new StreamSource(xslPath), printRenderer, "application/X-fop-print");
		}
		else
		{
			// Reached when the method parameter is neither 1 nor 2; check wraps this exception
			// like any other failure.
			throw new RuntimeException("ololo");
		}
	}

	@Override
	public synchronized String checkreturn(String... params) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public synchronized String returnscheck(String divisionNumber, String summa, String text, String idReturnCheck) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public String closecheck_fix( String summa, String text2) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public void continueprint(String h) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public String purecommand( String cmdName, String cmdParams) throws NotImplementedException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public synchronized void repeatcheck(String h) throws FrkException
	{
		// Reads the field into a local before the null check; check then prints the same arguments
		// again and stores a fresh copy.
		String[] args = lastCheckArgs;
		if (args != null)
		{
			check(args);
		}
		else
		{
			// With no check since start-up or since the last cleared command, there is nothing to
			// repeat.
			throw new PrinterErrorException("Повтор чека делается после чека");
		}
	}

	@Override
	public synchronized void cancelcheck(String h) throws FrkException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}

	@Override
	public void shutdown()
	{

	}

	@Override
	public String getStatus()
	{
		// Like name, this depends on init having set printService.
		return "printService="+printService.getName();
	}

	@Override
	public void openday(String h) throws FrkException
	{
		lastCheckArgs = null;

		throw new NotImplementedException();
	}
}
