/*
 * Follows a cash server log file and shows, in a Swing window, a 40-column mock-up of the receipts
 * that each "driver emulator: " line would print. main parses the options, opens the file in the
 * chosen encoding, optionally discards what is already there and builds the window, and the
 * constructor starts a 1.5-second Swing timer. Each tick blinks the activity light and calls
 * doTimer. doTimer reads the characters that are ready, assembles whole lines, echoes each command
 * to the lower pane and dispatches it by name to printLine-based helpers that append to the upper
 * pane. Partial input in pendingLine and the running receiptNumber carry over between ticks.
 */
package ru.seltevo.frk.vprinter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import ru.seltevo.frk.server.CmdTcpServer;
import ru.seltevo.frk.utils.FrkUtils;

/**
 * Программа-эмулятор чекового принтера<br>
 * Просто отображает все команды, переданные на чековый принтер
 * через cashserver<br>
 *
 */
public class VirtualPrinter extends JFrame {
	private BufferedReader reader;
	private JTextArea printArea;
	private JTextArea commandArea;
	private Timer timer;
	private JLabel statusLed;
	private boolean ledOn = false;
	/**
	 * Holds the characters read since the last '\n', so a line split across two ticks is completed
	 * on a later tick; it is emptied each time a full line is taken out.
	 */
	private final StringBuilder pendingLine = new StringBuilder();
	/**
	 * printLine recognises this exact instance by reference and appends it unchanged, so callers
	 * must pass this constant rather than an equal string.
	 */
	private static final String separatorLine = getSeparatorLine();
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
	/**
	 * Shown after "N" in each receipt header and advanced once per recognised command, so a
	 * receipt that prints no header still uses up a number.
	 */
	private int receiptNumber = 1;
	/**
	 * Group 1 is the command name and group 2 is everything between the first "(" and the final
	 * ")" of the line; because ".*" is greedy, closing brackets inside the arguments stay in group
	 * 2.
	 */
	private static final Pattern commandPattern = Pattern.compile("^([a-zA-Z_]+)\\((.*)\\)$");

	/**
	 * Builds 40 dashes plus a newline, matching the 40-column width that printLine works to.
	 */
	private static String getSeparatorLine() {
		StringBuffer result = new StringBuffer(40+2);
		for (int i=0; i<40; i++) { result.append("-"); }
		result.append("\n");
		return result.toString();
	}
	
	/**
	 * The reader must already be open; the window is laid out as three grid rows (receipts,
	 * commands, status bar) and made visible before polling starts.
	 */
	public VirtualPrinter(BufferedReader reader) throws IOException {
		this.reader = reader;
		
		getContentPane().setLayout(new GridBagLayout());
		
		printArea = new JTextArea(20,45);
		printArea.setEditable(false);
		
		commandArea = new JTextArea(10,45);
		commandArea.setEditable(false);
		
		// Both panes use a monospaced font with the default style and size, so space padding lines
		// up the right-hand columns.
		Font monospacedFont = new Font(Font.MONOSPACED, printArea.getFont().getStyle(), printArea.getFont().getSize());
		printArea.setFont(monospacedFont);
		commandArea.setFont(monospacedFont);
		
		JButton clearButton = new JButton("Очистить");
		clearButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				printArea.setText("");
				commandArea.setText("");
			}
		});
	
		statusLed = new JLabel();
		statusLed.setPreferredSize(new Dimension(10,10));
		statusLed.setMinimumSize(new Dimension(10,10));
		
		JScrollPane sp0 = new JScrollPane(printArea);
		sp0.setBorder(new TitledBorder("Чеки"));
		// The receipt pane is 45 columns wide and never scrolls sideways, which leaves room for
		// printLine's 40-character lines.
		sp0.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		JScrollPane sp1 = new JScrollPane(commandArea);
		sp1.setBorder(new TitledBorder("Команды"));
		
		JPanel statusPane = new JPanel(new GridBagLayout());
		statusPane.add(new JLabel("Активность:"), new GridBagConstraints(
			0,0, 1,1, 0,0, GridBagConstraints.CENTER
			, GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0
		));
		statusPane.add(statusLed, new GridBagConstraints(
			1,0, 1,1, 0,0, GridBagConstraints.CENTER
			, GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0
		));
		// A weight x of 1 gives the spare width to the button's cell, and the EAST anchor pushes
		// the button to the right edge.
		statusPane.add(clearButton, new GridBagConstraints(
			2,0, 1,1, 1,0, GridBagConstraints.EAST
			, GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0
		));

		
		getContentPane().add(sp0, new GridBagConstraints(
			0,0, 1,1, 0,0, GridBagConstraints.CENTER
			, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0
		));
		getContentPane().add(sp1, new GridBagConstraints(
			0,1, 1,1, 0,0, GridBagConstraints.CENTER
			, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0
		));
		getContentPane().add(statusPane, new GridBagConstraints(
			0,2, 1,1, 0,0, GridBagConstraints.CENTER
			, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0
		));
		
		
		// Closing the window stops the timer and ends the JVM; once the window is up, this is how
		// the program finishes.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				timer.stop();
				System.exit(0);
			}
		});
		setTitle("Virtual Printer");
		setResizable(false);
		pack();
		setVisible(true);
		
		// A Swing timer fires on the event dispatch thread, so doTimer may update the text areas
		// directly.
		timer = new Timer(1500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Paints straight onto the label instead of calling repaint, alternating a green
				// dot and a blank square on each tick.
				Graphics g = statusLed.getGraphics();
				if (ledOn) {
					g.clearRect(0, 0, 10, 10);
				} else {
					g.setColor(Color.GREEN);
					g.fillOval(0, 0, 10, 10);
				}
				g.dispose();
				ledOn = !ledOn;
				VirtualPrinter.this.doTimer();
			}
		});
		timer.start();
	}

	/**
	 * Reads only while reader.ready() reports input, so a tick never blocks waiting for the log to
	 * grow. Any error in parsing or printing is caught at the end and its text is appended to the
	 * command pane; the remaining input is read on the next tick.
	 */
	protected void doTimer() {
		try {
			while (reader.ready()) {
				int ch = reader.read();
				if (ch < 0) break;
				// A line is handled only once its '\n' arrives; for "...\r\n" endings, the '\r' is
				// stripped below.
				if (ch != '\n') { pendingLine.append((char) ch); continue; }
				String line = pendingLine.toString();
				pendingLine.setLength(0);
				if (line.endsWith("\r")) line = line.substring(0, line.length()-1);
				// Lines without this prefix are dropped without being shown.
				if (line.startsWith("driver emulator: ")) {
					String command = line.substring("driver emulator: ".length());
					commandArea.append(command);
					Matcher commandMatcher = commandPattern.matcher(command);
					if (commandMatcher.matches()) {
						String commandName = commandMatcher.group(1);
						String commandParams = commandMatcher.group(2);
						
						if (commandName.equals("printtext")) {
							// печать текста
							String[] texts = parseParams(commandParams);
							// Index 0 is skipped; each further argument is printed as its own
							// left-aligned line.
							for (int i=1; i<texts.length; i++) {
								printPair(texts[i], null);
							}
							printPair(separatorLine, null);
						} else if (commandName.equals("xreport")) {
							// x-отчёт
							printReceiptHeader("ОТЧЁТ БЕЗ ГАШЕНИЯ");
							printLine("<x-отчёт>", null, true);
							printFooter(false);
							printPair(separatorLine, null);
						} else if (commandName.equals("divreport")) {
							// отчёт по отделам
							printReceiptHeader("ОТЧЁТ ПО ОТДЕЛАМ");
							printLine("<отчёт по отделам>", null, true);
							printFooter(false);
							printPair(separatorLine, null);
						} else if (commandName.equals("zreport")) {
							// z-отчёт
							printReceiptHeader("ОТЧЁТ С ГАШЕНИЕМ");
							printLine("<z-отчёт>", null, true);
							printFooter(true);
							printPair(separatorLine, null);
						} else if (commandName.equals("closecheck_fix")) {
							// насильное закрытие чека
							String sum = parseParams(commandParams)[1];
							printLine("<насильное закрытие чека>", null, true);
							printTotals(sum, sum);
							printFooter(true);
							printPair(separatorLine, null);
						} else if (commandName.equals("check")) {
							// продажа
							printReceiptHeader("ПРОДАЖА");
							String[] params = parseParams(commandParams);
							// the paid amount as the server reads it (the payment type may follow a ";")
							String paid = FrkUtils.processCommandCheckClientsumma(params[1]).toPlainString();
							// Example: params 'x','P','25.50','Хлеб','1 шт','STRING','Касса 1',''
							// print "Хлеб", then "1 шт" with 25.50 at the right margin, then
							// "Касса 1", and ИТОГ is 25.50. params.length must be 2 plus a
							// multiple of three, or indexing a short triple throws and the catch
							// in doTimer reports it.
							BigDecimal totalSum = BigDecimal.ZERO;
							// From index 2, parameters come in triples (op, regnum, str). A
							// non-STRING op with a non-empty str is a sale, as for the server: its
							// number is added to the total and printed to the right of str; other
							// keyword groups are skipped.
							for (int i=2; i<params.length; i += 3) {
								String op = params[i];
								String regnum = params[i+1];
								String str = params[i+2];
								if ("STRING".equals(op)) {
									printPair(regnum, null);
								} else if (!str.isEmpty()) {
									printPair(regnum, null);
									printPair(str, op);
									totalSum = totalSum.add(new BigDecimal(op));
								}
							}
							printTotals(totalSum.toPlainString(), paid);
							printFooter(true);
							printPair(separatorLine, null);
						} else if (commandName.equals("returnscheck")) {
							// возврат
							printReceiptHeader("ВОЗВРАТ");
							String[] params = parseParams(commandParams);
							// Index 3 is printed as a heading line, then index 1 on the left with
							// the amount at index 2 on the right; the same amount is passed as
							// total and paid, so no change appears.
							printPair(params[3], null);
							printPair(params[1], params[2]);
							printTotals(params[2], params[2]);
							printFooter(true);
							printPair(separatorLine, null);
						} else if (commandName.equals("repeatcheck")) {
							// повтор чека
							printReceiptHeader("ПОВТОР ЧЕКА");
							printLine("<повтор предыдущего чека>", null, true);
							printFooter(false);
							printPair(separatorLine, null);
						} else if (commandName.equals("continueprint")) {
							// продолжение печати
							printLine("<продолжение печати>", null, true);
							printPair(separatorLine, null);
						}
						
						// Runs for every command that matches the pattern, including continueprint
						// and names not handled above.
						receiptNumber++;
						
						// автоматическая прокрутка областей вниз
						printArea.scrollRectToVisible(
							new Rectangle(0, printArea.getHeight(), 1, printArea.getHeight()));
						// Asking to show a rectangle that starts at the area's current height
						// scrolls the viewport to the bottom.
						commandArea.scrollRectToVisible(
							new Rectangle(0, commandArea.getHeight(), 1, commandArea.getHeight()));
						
					} else { // commandMatcher.matches()
						// Lines that do not fit name(args) are still echoed, marked with " (?)",
						// and do not advance the receipt number.
						commandArea.append(" (?)");
					}
					commandArea.append("\n");
				} 
			}
		} catch (Throwable e) {
			// The error text follows the command echo on the same line because the exception skips
			// the newline append; the line that failed is already cleared from pendingLine.
			commandArea.append(e.toString());
		}
	}
	
	/**
	 * печать строки шириной 40 символов
	 *
	 * @param lf левая часть строки
	 * @param rt правая часть строки
	 * @param center центрировать левую часть
	 */
	private void printLine(String lf, String rt, boolean center) {
		// This is an identity check, not equals: only the shared separator constant, which already
		// ends in a newline, takes this path.
		if (lf == separatorLine) {
			printArea.append(separatorLine);
			return;
		}

		int totalLength = 0;

		if (lf != null) {
			int lfLength = lf.length();
			// A left part of 40 or more characters is cut to 40, and rt is dropped.
			if (lfLength >= 40) {
				printArea.append(lf.substring(0, 40) + "\n");
				return;
			}

			// Centred text gets (40 - length) / 2 leading spaces, no trailing padding, and rt is
			// ignored; for the 18-character "Спасибо за покупку" that is 11 spaces.
			if (center) {
				int leftSpaces = (40 - lfLength) / 2;
				printArea.append(FrkUtils.spaces(leftSpaces) + lf + "\n");
				return;
			}

			printArea.append(lf);
			totalLength = lfLength;
		}

		// rt is right-aligned to column 40: with lf "ИТОГ" (4 characters) and rt "125.50" (6
		// characters), 30 padding spaces go between them. An rt wider than the space left is cut
		// to fit.
		if (rt != null) {
			if (rt.length() >= 40 - totalLength) {
				printArea.append(rt.substring(0, 40 - totalLength)
					+ "\n");
				return;
			}

			int spaces = 40 - totalLength - rt.length();
			printArea.append(FrkUtils.spaces(spaces) + rt);
			totalLength = 40;
		}

		// When rt is null, this pads lf out to column 40; after a right part, totalLength is 40,
		// so zero spaces are requested.
		printArea.append(FrkUtils.spaces(40 - totalLength) + "\n");
	}

	/**
	 * печать пары строк: lf ... rt
	 * 
	 * @param lf
	 * @param rt
	 */
	private void printPair(String lf, String rt) {
		printLine(lf, rt, false);
	}

	/**
	 * Печать заголовка чека
	 *
	 */
	private void printReceiptHeader(String header) {
		printLine("ООО 'Пример'", null, true);
		printLine("Филиал 1, Примерная 1", null, true);
		printPair("Наличный расчёт", null);
		printPair("ККМ 12345678 ИНН 123456789012", "#0000");
		printPair(dateFormat.format(new Date()), "Кассир А.Б.");
		printPair(header, "N"+FrkUtils.zeroPadded(receiptNumber, 4));
	}

	/**
	 * печать подвала
	 * 
	 * @param fiscal в зависимости от (не)фискальности чека
	 */
	private void printFooter(boolean fiscal) {
		if (fiscal) {
			printPair("(Ф)искальный", null);
		}
		printLine("Спасибо за покупку", null, true);
	}

	/**
	 * печать сумм
	 * 
	 * @param sur сумма итога
	 * @param get сумма взятая
	 */
	private void printTotals(String sur, String get) {
		// Both amounts must be valid decimal strings, or a NumberFormatException ends the current
		// doTimer pass.
		BigDecimal dec_sur = new BigDecimal(sur);
		BigDecimal dec_get = new BigDecimal(get);
		dec_sur.setScale(5, BigDecimal.ROUND_CEILING);
		dec_get.setScale(5, BigDecimal.ROUND_CEILING);
		printPair("ИТОГ", dec_sur.toPlainString());
		printPair(" наличными", dec_get.toPlainString());
		// A change line appears only when the amount paid exceeds the total; for example, a total
		// of 90 and a payment of 100 prints change of 10.
		if (dec_sur.compareTo(dec_get) < 0) {
			BigDecimal dec_diff = dec_get.subtract(dec_sur);
			dec_diff.setScale(5, BigDecimal.ROUND_CEILING);
			printPair(" сдача", dec_diff.toPlainString());
		}
	}

	/**
	 * @param params строка вида: 'p1','p2',...
	 * 
	 * @return parsed params
	 */
	private static String[] parseParams(String params) {
		// Null or blank input gives an empty array, so callers that index [1] or higher then
		// throw.
		if (params == null || params.trim().isEmpty()) {
			return new String[0];
		}
		
		if (params.startsWith("'") && params.endsWith("'")) {
			// Strips the outer quotes and splits on "','"; limit -1 keeps trailing empty fields,
			// so "'a','b',''" yields "a", "b" and "". A quote-comma-quote inside a value is
			// treated as a separator.
			return params.substring(1, params.length()-1).split("\\'\\,\\'", -1);
		}
		
		// Anything not wrapped in single quotes is rejected, and doTimer's catch shows the
		// message.
		throw new IllegalArgumentException("func params error: "+'\"'+params+'\"');
	}
	
	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			
			BufferedReader br = null;
			
			// By default, only lines appended after start-up are shown.
			boolean skipExisting = true;
			File file = null;
			String encoding = System.getProperty("file.encoding");
			// Options are read up to the first non-option argument, which becomes the file; any
			// arguments after it are ignored.
			for (String arg : args) { // main args parse //
				if ("--noskipexist".equals(arg)) {
					skipExisting = false;
				} else if (arg.startsWith("--encoding=")) {
					encoding = arg.substring("--encoding=".length());
				} else {
					file = new File(arg.trim());
					break; // parse file
				}
			}
			
			if (file == null) {
				System.err.println("Error! File is not specified");
				printUsage();
				return;
			} else if (!file.exists() || !file.isFile() || !file.canRead()) {
				System.err.println("Error! File '"+file.getAbsolutePath()+"' is not valid readable file");
				printUsage();
				return;
			}
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
			// Discards lines for as long as the reader reports input ready, so display starts from
			// the end of the log at that moment.
			if (skipExisting) {
				while (br.ready()) { 
					br.readLine();
				}
			}
			
			// The constructor shows the window and starts the timer; main then returns while the
			// Swing threads keep the program running.
			new VirtualPrinter(br);
			
		} else {
			printUsage();
		}
	}

	/**
	 * Writes the usage text to standard output, headed by the server version from CmdTcpServer.
	 */
	private static void printUsage() {
		StringBuffer sb = new StringBuffer();
		sb.append("VirtualPrinter (visual log viewer) of ").append(CmdTcpServer.getVersion());
		sb.append("\nUsage: <virtualprinter>[.bat|.sh] [--noskipexist] [--encoding=<encoding>] <logfilename>");
		sb.append("\nParameters:");
		sb.append("\n\t--noskipexist - no skip existing lines of input file");
		sb.append("\n\t--encoding=<encoding> - set encoding of input file");
		sb.append("\n\tlogfilename - path to 'cashserver.out' log file");
		sb.append("\nExample:\n\t./virtualprinter.sh ./log/cashserver.out");
		System.out.println(sb.toString());
	}
}
