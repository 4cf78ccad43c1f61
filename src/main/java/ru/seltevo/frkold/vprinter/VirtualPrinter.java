/*
 * Tails a driver log file and renders the emulator commands found in it as simulated 40-column
 * receipts in a Swing window. main opens the file, optionally skips what it already holds, and
 * hands the reader to the frame; a Swing timer then polls that reader every 1.5 seconds through
 * doTimer. Each complete line starting with the emulator prefix is echoed to the command pane,
 * parsed as name('p1',...,'pn') and dispatched to a branch that builds a receipt from printHeader,
 * printOneLineCheck, printItogo and printFooter. The receipt counter and the partial-line buffer
 * carry state from one timer tick to the next.
 */
package ru.seltevo.frkold.vprinter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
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

import ru.seltevo.frkold.server.CmdTcpServer;
import ru.seltevo.frkold.utils.FrkUtils;

/**
 * Программа "виртуальный принтер"<br>
 * <p>
 * Запуск VirtualPrinter<br>
 * 
 * <example>
 * virtualprinter.sh log/cashserver.out
 * </example><br>
 * 
 * Программа парсит файл логов драйвера и отображает выданные в эмулятор
 * операции.
 * 
 * FIXME - работает только на полной линии печати 40 колов, отсутствует ввод
 * переноса слов по поумолчанию!
 * 
 */
public class VirtualPrinter extends JFrame {

  /**
   * Positioned by main at the point where new log output begins; read only from the timer
   * callback.
   */
  private BufferedReader in;

  private JTextArea checkArea;
  private JTextArea commandArea;

  private Timer timer;

  private static final int TIMER_DELTA = 1500;

  private JLabel onoff;
  private boolean onoffFlag = false;
  /**
   * Holds the characters of a line whose newline has not arrived yet, so a line the logger is
   * still writing when a tick fires is finished on a later tick instead of being parsed
   * half-written.
   */
  private final StringBuilder pendingLine = new StringBuilder();

  private static final int CHECK_WIDTH = 40;
  /**
   * Forty dashes plus a newline; printOneLineCheck recognises this exact instance by reference and
   * appends it unchanged as the receipt separator.
   */
  private static final String CHECK_BIGLINE;
  static {
    StringBuffer sb = new StringBuffer(CHECK_WIDTH + 2);
    for (int i = 0; i < CHECK_WIDTH; i++)
      sb.append("-");
    sb.append("\n");
    CHECK_BIGLINE = sb.toString();
  }

  private static final SimpleDateFormat DATE_FIELD_FORMAT = new SimpleDateFormat("dd.MM.yy HH:mm");

  /**
   * Receipt number shown in each header; starts at 1 and grows by one for every log line that
   * matches the function pattern, including names with no branch below.
   */
  private int checkCount = 1;

  private static final String LOG_PREFIX = "driver emulator: ";
  /**
   * Group 1 is the function name (letters and underscores only), group 2 everything between the
   * first "(" and the final ")", e.g. "check('a','b')" gives "check" and "'a','b'".
   */
  private static final Pattern LOG_FUNC_PATTERN = Pattern.compile("^([a-zA-Z_]+)\\((.*)\\)$");

  public VirtualPrinter(BufferedReader in) throws IOException {
    this.in = in;

    setTitle("Virtual Printer");

    java.awt.Container contentPane = this.getContentPane();
    contentPane.setLayout(new java.awt.GridBagLayout());

    checkArea = new JTextArea(20, 45);
    checkArea.setEditable(false);
    commandArea = new JTextArea(10, 45);
    commandArea.setEditable(false);

    {
      // Keeps the default style and size but switches to a fixed-width face so the space padding
      // in printOneLineCheck lines up into columns.
      Font font = new Font("Monospaced", checkArea.getFont().getStyle(), checkArea.getFont().getSize());
      checkArea.setFont(font);
      commandArea.setFont(font);
    }

    JButton clearButton = new JButton("Очистить");
    clearButton.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        checkArea.setText("");
        commandArea.setText("");
      }
    });

    onoff = new JLabel();
    onoff.setPreferredSize(new java.awt.Dimension(10, 10));
    onoff.setMinimumSize(new java.awt.Dimension(10, 10));

    JScrollPane ca1 = new JScrollPane(checkArea);
    ca1.setBorder(new TitledBorder("Чеки"));
    ca1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    JScrollPane ca2 = new JScrollPane(commandArea);
    ca2.setBorder(new TitledBorder("Команды"));
    JPanel ca3 = new JPanel(new java.awt.GridBagLayout());
    ca3.add(new JLabel("Активность:"), new java.awt.GridBagConstraints(0, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    ca3.add(onoff, new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    ca3.add(clearButton, new java.awt.GridBagConstraints(2, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    contentPane.add(ca1, new java.awt.GridBagConstraints(0, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    contentPane.add(ca2, new java.awt.GridBagConstraints(0, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    contentPane.add(ca3, new java.awt.GridBagConstraints(0, 2, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    this.addWindowListener(new WindowAdapter() {

      public void windowClosing(WindowEvent e) {
        timer.stop();
        System.exit(0);
      }
    });

    setResizable(false);
    pack();

    setVisible(true);

    // Created after the frame is shown; a Swing timer fires on the event thread, so doTimer may
    // update the text areas directly.
    timer = new Timer(TIMER_DELTA, new ActionListener() {

      public void actionPerformed(ActionEvent evt) {

        // Draws straight onto the label's graphics on each tick, alternating a green dot and a
        // blank square, which makes the indicator blink every 1.5 seconds while polling runs.
        Graphics g = onoff.getGraphics();
        if (onoffFlag) {
          g.clearRect(0, 0, 10, 10);
        } else {
          g.setColor(Color.GREEN);
          g.fillOval(0, 0, 10, 10);
        }
        g.dispose();
        onoffFlag = !onoffFlag;

        doTimer();
      }
    });
    timer.start();
  }

  protected void doTimer() {

    try {
      // Reads only what is available without blocking, so the event thread is never held waiting
      // for the log to grow.
      while (in.ready()) {
        int ch = in.read();
        if (ch < 0) break;
        if (ch != '\n') { pendingLine.append((char) ch); continue; }
        String line = pendingLine.toString();
        pendingLine.setLength(0);
        // Drops a trailing carriage return so CRLF log lines match the pattern, which requires ")"
        // as the last character.
        if (line.endsWith("\r")) line = line.substring(0, line.length()-1);

        if (line.startsWith(LOG_PREFIX)) {

          String func = line.substring(LOG_PREFIX.length());
          // The raw call text is echoed before parsing, so lines that do not match still appear in
          // the command pane, followed by " (?)".
          commandArea.append(func);

          Matcher m = LOG_FUNC_PATTERN.matcher(func);
          if (m.matches()) {
            String funcName = m.group(1);
            String funcParams = m.group(2);

            if (funcName.equals("printtext")) {

              String[] params = parseParams(funcParams);
              // Index 0 is skipped; each remaining parameter becomes one left-aligned receipt
              // line, cut to 40 characters if longer.
              for (int i = 1; i < params.length; i++)
                printOneLineCheck(params[i], null);
              printOneLineCheck(CHECK_BIGLINE, null);

            } else if (funcName.equals("xreport")) {

              printHeader("ОТЧЁТ БЕЗ ГАШЕНИЯ");
              printOneLineCheck("<x-отчёт>", null, true);
              printFooter(false);
              printOneLineCheck(CHECK_BIGLINE, null);

            } else if (funcName.equals("divreport")) {

              printHeader("ОТЧЁТ ПО ОТДЕЛАМ");
              printOneLineCheck("<отчёт по отделам>", null, true);
              printFooter(false);
              printOneLineCheck(CHECK_BIGLINE, null);

            } else if (funcName.equals("zreport")) {

              printHeader("ОТЧЁТ С ГАШЕНИЕМ");
              printOneLineCheck("<z-отчёт>", null, true);
              printFooter(true);
              printOneLineCheck(CHECK_BIGLINE, null);

            } else if (funcName.equals("closecheck_fix")) {

              String[] params = parseParams(funcParams);

              // The single amount serves as both total and cash paid, so printItogo prints no
              // change line.
              String summ = params[1];
              printOneLineCheck("<насильное закрытие чека>", null, true);
              printItogo(summ, summ);
              printFooter(true);
              printOneLineCheck(CHECK_BIGLINE, null);

            } else if (funcName.equals("check")) {

              printHeader("ПРОДАЖА");

              String[] params = parseParams(funcParams);
              String clientsumma = params[1];
              BigDecimal summa = BigDecimal.ZERO;

              // After the paid sum at index 1, parameters come in triples (amount, text, detail);
              // an amount of "STRING" marks a text-only row. For example
              // 'x','200','150.00','Bread','1 x 150.00' prints "Bread", then "1 x 150.00" with
              // "150.00" right-aligned, and totals 150.00.
              for (int i = 2; i < params.length; i += 3) {
                String s = params[i];
                String t = params[i + 1];
                String d = params[i + 2];
                if ("STRING".equals(s)) {
                  printOneLineCheck(t, null);
                } else {
                  printOneLineCheck(t, null);
                  printOneLineCheck(d, s);
                  summa = summa.add(new BigDecimal(s));
                }
              }

              printItogo(summa.toPlainString(), clientsumma);
              printFooter(true);
              printOneLineCheck(CHECK_BIGLINE, null);

            } else if (funcName.equals("returnscheck")) {

              printHeader("ВОЗВРАТ");

              String[] params = parseParams(funcParams);
              // Parameter 3 is printed as the item text and parameter 1 beside amount parameter 2;
              // that amount is also passed as total and paid, so no change line appears.
              printOneLineCheck(params[3], null);
              printOneLineCheck(params[1], params[2]);
              printItogo(params[2], params[2]);
              printFooter(true);
              printOneLineCheck(CHECK_BIGLINE, null);

            } else if (funcName.equals("repeatcheck")) {

              printHeader("ПОВТОР ЧЕКА");
              printOneLineCheck("<повтор предыдущего чека>", null, true);
              printFooter(false);
              printOneLineCheck(CHECK_BIGLINE, null);

            } else if (funcName.equals("continueprint")) {

              printOneLineCheck("<продолжение печати>", null, true);
              printOneLineCheck(CHECK_BIGLINE, null);

            }

            checkCount++;

            // Scrolls both panes to their bottom so the newest receipt and command stay visible.
            checkArea.scrollRectToVisible(new Rectangle(0, checkArea.getHeight(), 1, checkArea.getHeight()));
            commandArea.scrollRectToVisible(new Rectangle(0, commandArea.getHeight(), 1, commandArea.getHeight()));

          } else {
            commandArea.append(" (?)");
          }
          commandArea.append("\n");
        }

      }

    } catch (Throwable e) {
      // Any failure while parsing or printing, such as an index past the end of the parameter
      // array or a non-numeric amount, is written into the command pane as text, and the rest of
      // the available input waits for the next tick.
      commandArea.append(e.toString());
    }

  }

  /**
   * печатаем одну или две колонки
   */
  private void printOneLineCheck(String line1, String line2, boolean line1Center) {
    // Compared by reference, so only the CHECK_BIGLINE constant takes this path; an equal string
    // from elsewhere would be handled as ordinary text and cut to 40 characters.
    if (line1 == CHECK_BIGLINE) {
      checkArea.append(CHECK_BIGLINE);
      return;
    }

    int totalLineWidth = 0;
    if (line1 != null) {
      // A first column of 40 or more characters fills the whole line, so it is cut to 40 and any
      // second column is dropped.
      if (line1.length() >= CHECK_WIDTH) {
        checkArea.append(line1.substring(0, CHECK_WIDTH) + "\n");
        return;
      }
      if (line1Center) {
        // Centring puts half of the free width in front, rounded down: "Спасибо за покупку" has 18
        // characters, so (40-18)/2 = 11 spaces; no trailing padding is added.
        int spaceMust = (CHECK_WIDTH - line1.length()) / 2;
        checkArea.append(FrkUtils.spaces(spaceMust) + line1 + "\n");
        return;
      } else {
        checkArea.append(line1);
        totalLineWidth = line1.length();
      }
    }
    if (line2 != null) {
      // The second column is right-aligned in the width left after the first; if it does not fit
      // it is truncated to exactly that width.
      if (line2.length() >= CHECK_WIDTH - totalLineWidth) {
        checkArea.append(line2.substring(0, CHECK_WIDTH - totalLineWidth) + "\n");
        return;
      } else {
        // E.g. "ИТОГ" (4) and "150.00" (6) give 40-4-6 = 30 spaces between the two columns.
        int spaceMust = CHECK_WIDTH - totalLineWidth - line2.length();
        checkArea.append(FrkUtils.spaces(spaceMust) + line2);
        totalLineWidth = CHECK_WIDTH;
      }
    }
    // Pads a lone first column with trailing spaces to 40; after a second column totalLineWidth is
    // already 40, so only the newline is added.
    checkArea.append(FrkUtils.spaces(CHECK_WIDTH - totalLineWidth) + "\n");
  }

  private void printOneLineCheck(String line1, String line2) {
    printOneLineCheck(line1, line2, false);
  }

  private void printHeader(String opName) {
    printOneLineCheck("ООО 'Фирма'", null, true);
    printOneLineCheck("Филиал 123, Ленина 58", null, true);
    printOneLineCheck("Наличный расчёт", null);
    printOneLineCheck("ККМ 12345678 ИНН 123456789012", "#0000");
    printOneLineCheck(DATE_FIELD_FORMAT.format(new Date()), "Кассир А.Б.");
    // The last header line pairs the operation name with the current receipt number, which doTimer
    // advances after each dispatched command.
    printOneLineCheck(opName, "N" + FrkUtils.fn(checkCount, 4));
  }

  private void printFooter(boolean fiscal) {
    if (fiscal)
      printOneLineCheck("(Ф)искальный", null);
    printOneLineCheck("Спасибо за покупку", null, true);
  }

  private void printItogo(String total, String clientsumma) {

    // Both amounts are parsed from the log text; a non-numeric value throws here and is reported
    // by doTimer's catch.
    BigDecimal itotal = new BigDecimal(total);
    BigDecimal iclientsumma = new BigDecimal(clientsumma);
    itotal.setScale(5, BigDecimal.ROUND_CEILING);
    iclientsumma.setScale(5, BigDecimal.ROUND_CEILING);

    printOneLineCheck("ИТОГ", itotal.toPlainString());
    printOneLineCheck(" наличными", iclientsumma.toPlainString());

    // A change line appears only when the cash paid exceeds the total: total 150.00 and paid 200
    // give " сдача" 50.00.
    if (itotal.compareTo(iclientsumma) < 0) {
      BigDecimal isubtr = iclientsumma.subtract(itotal);
      isubtr.setScale(5, BigDecimal.ROUND_CEILING);
      printOneLineCheck(" сдача", isubtr.toPlainString());
    }
  }

  /**
   * парсинг строки вида 'par1','par2',...,'parn'
   */
  private static String[] parseParams(String params) {
    if (params == null || params.trim().isEmpty())
      return new String[0];
    // Requires the whole list to open and close with a quote; those outer quotes are stripped and
    // the rest split on the "','" separator, so 'a','b' becomes [a, b]. A value containing "','"
    // would be split in two.
    if (!params.startsWith("'") || !params.endsWith("'")) {
      throw new IllegalArgumentException("func params error: \"" + params + "\"");
    }
    params = params.substring(1, params.length() - 1);
    return params.split("\\'\\,\\'");
  }

  public static void main(String[] args) throws IOException {
    if (args.length > 0) {
      boolean noskipexist = false;
      File logFile = null;
      String encoding = System.getProperty("file.encoding");

      // Options are read only until the first other argument, which is taken as the log file; any
      // arguments after it are ignored.
      for (String arg : args) {
        if ("--noskipexist".equals(arg)) {
          noskipexist = true;
        } else if (arg.startsWith("--encoding=")) {
          encoding = arg.substring("--encoding=".length());
        } else {
          logFile = new File(arg.trim());
          break;
        }
      }

      if (logFile == null) {
        System.out.println("Error! File is not specified");
        showHelp();
        return;
      }

      if (logFile.exists() && logFile.isFile() && logFile.canRead()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), encoding));

        // пропускаем уже имеющиеся строки
        if (!noskipexist) {
          // Consumes everything already in the file so only lines written after start-up are
          // shown; --noskipexist replays the existing history instead.
          while (in.ready()) {
            in.readLine();
          }
        }

        // main returns after this, while the visible frame and its timer keep the program running
        // until the window is closed.
        new VirtualPrinter(in);
      } else {
        System.out.println("Error! File '" + logFile.getAbsolutePath() + "' is not valid readable file");
        showHelp();
        return;
      }

    } else {
      showHelp();
    }
  }

  private static void showHelp() {
    StringBuffer sb = new StringBuffer();
    sb.append("VirtualPrinter (visual log viewer) of ").append(CmdTcpServer.getVersion());
    sb.append("\nUsage: <virtualprinter>[.bat|.sh] [--noskipexist] [--encoding=<encoding>] <logfilename>");

    sb.append("\nParameters:");
    sb.append("\n\t").append("--noskipexist").append(" - no skip existing lines of input file");
    sb.append("\n\t").append("--encoding=<encoding>").append(" - set encoding of input file");
    sb.append("\n\t").append("logfilename").append(" - path to 'cashserver.out' log file");

    sb.append("\nExample:");
    sb.append("\n\t").append("./virtualprinter.sh ./log/cashserver.out");

    System.out.println(sb.toString());
  }

}
