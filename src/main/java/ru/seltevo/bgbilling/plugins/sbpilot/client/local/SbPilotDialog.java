/*
 * Runs one pinpad operation at a time in a modal dialog, through the external utility driven by
 * SbPilotBinWrapper, and then prints any returned receipt through CashcheckClientWrapper. The
 * constructor builds the UI and creates both wrappers from Preferences. Each public do* method
 * calls runOperation, which starts a worker thread once the dialog opens and blocks in setVisible
 * until the user closes the dialog. The worker reports progress only through setStatus, which
 * queues the UI changes on the event thread. The worker stores the parsed utility result in
 * lastResult, and doPayment reads it afterwards to build the payment bean.
 */
package ru.seltevo.bgbilling.plugins.sbpilot.client.local;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.UIManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.plugins.sbpilot.common.bean.SbPilotPayment;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class SbPilotDialog extends JDialog implements SbPilotBinWrapper.WrapperAction {
    private JTabbedPane tabs = new JTabbedPane();
    private JTextArea logArea = new JTextArea();

    private JLabel statusLabel = new JLabel("Инициализация…");
    private JLabel operationLabel = new JLabel("?");
    private JLabel sumLabel = new JLabel("-");


    private SbPilotBinWrapper binWrapper = null;
    private CashcheckClientWrapper cashcheckWrapper = null;

    private JButton closeButton = new JButton("Закрыть");
    private JButton abortButton = new JButton("Прервать");

    /**
     * Seconds left before the abort button unlocks; the timer counts it down once a second, and
     * the constructor replaces the 60 with the sbpilot.abort.timeout preference.
     */
    private int abortTimeout = 60; // 60 секунд

    private Preferences preferences = null;

    /**
     * Set by the worker from parseE; buildPayment reads it after the dialog closes.
     */
    private SbPilotBinWrapper.E lastResult = null;


    /**
     * A failed pinpad or receipt setting only shows an error box; construction still finishes,
     * leaving that wrapper null so runOperation returns false without showing the dialog.
     */
    public SbPilotDialog(Preferences preferences) {
        this.preferences = preferences;

        // The window's close box does nothing, so the dialog can only be closed with closeButton,
        // which setStatus enables only once a status marked finished arrives.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setModal(true);
        setResizable(false);

        // Starts disabled; the worker's final status, or its early exit on a bad sum or a failed
        // call, enables it.
        closeButton.setEnabled(false);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        abortButton.setEnabled(false);
        // A missing key gives 60; with 60, the first tick shows "Прервать (59)" and the 60th tick
        // enables the button. A value of 1 or less unlocks it on the first tick.
        abortTimeout = preferences.getInt("sbpilot.abort.timeout", 60);

        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The timer fires on the event thread, so the counter and button are changed on
                // the thread that owns them.
                abortTimeout--;
                if (abortTimeout > 0) {
                    abortButton.setText("Прервать (" + abortTimeout + ")");
                } else {
                    abortButton.setText("Прервать");
                    // Stopping the timer through the event source ends the countdown after a
                    // single unlock.
                    abortButton.setEnabled(true);
                    ((Timer)e.getSource()).stop();
                }

            }
        });
        timer.start();

        abortButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (confirm("Завершить работу внешнего приложения? " +
                    "Вы должны понимать зачем это делаете.", "Прервать утилиту")) {
                    binWrapper.abort();
                }
            }
        });

        setTitle("SBPilot");

        getContentPane().setLayout(new GridBagLayout());

        getContentPane().setPreferredSize(new Dimension(500, 200));
        getContentPane().setMinimumSize(new Dimension(500, 200));

        // Grid width and height 0 are GridBagConstraints.REMAINDER, so the tab pane fills the
        // whole content pane.
        getContentPane().add(tabs,
            new GridBagConstraints(0, 0, 0, 0, 1.0, 1.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0));


        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.add(new JLabel("Операция:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(operationLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(new JLabel("Сумма:"), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(sumLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(statusLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(abortButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(closeButton, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));

        tabs.add(controlPanel, "Пинпад");

        tabs.add(new JScrollPane(logArea), "Log");

        pack();
        setLocationRelativeTo(null);


        String pathBin  = preferences.get("sbpilot.path.bin", null);
        String pathE    = preferences.get("sbpilot.path.e", null);
        String pathP    = preferences.get("sbpilot.path.p", null);
        String pathE2   = preferences.get("sbpilot.path.e2", null);

        File fBin = null != pathBin ? new File(pathBin) : null;
        // The pinpad wrapper is built only when the binary is an existing file, the p path is set
        // and at least one of the e and e2 paths is set.
        if (null != fBin && fBin.isFile() && (null != pathE || null != pathE2) && null != pathP) {
            // The utility runs with the binary's own directory as its working directory.
            File workDir = fBin.getParentFile();

            binWrapper = new SbPilotBinWrapper(fBin, workDir, pathE, pathP, pathE2, this);
        } else showErrorMessageDialog("Настройки пинпада в конфиге некорректны");

        String cashcheckConnector = preferences.get("sbpilot.cashcheckserver.connector", null);
        String cashcheckPass = preferences.get("sbpilot.cashcheckserver.oppass", null);
        // Receipt printing needs both the connector and the operator password; a BGException from
        // the wrapper constructor leaves cashcheckWrapper null.
        if (null != cashcheckConnector && null != cashcheckPass) {
            try {
                cashcheckWrapper = new CashcheckClientWrapper(cashcheckConnector, cashcheckPass);
            } catch (BGException e) {
                showErrorMessageDialog("Печать чеков настроена с ошибками");
                e.printStackTrace();
            }
        } else showErrorMessageDialog("Печать чеков не настроена");
    }


    private enum Operation {
        PAYMENT ("Оплата"),
        X_0 ("X-отчёт краткий"),
        X_1 ("X-отчёт полный"),
        Z ("Z-отчёт"),
        CANCEL ("Отмена транзакции"),
        REPEAT ("Повтор последнего чека");

        private String label = null;

        /**
         * Operation.values() already returns a new array each call; the clone is a second copy.
         */
        public static Operation[] copyValues() {
            return  Operation.values().clone();
        }

        Operation (String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }


    /**
     * Returns true only when the utility's result file parses with errcode 0; a print failure
     * after that still counts as success. If either wrapper is missing it returns false at once
     * and the dialog is never shown.
     */
    private boolean runOperation(final Operation operation, final String sum, final String checkId) {
        if (null == binWrapper || null == cashcheckWrapper) return false;

        // Written on the worker thread and read on the calling thread once setVisible returns, so
        // an atomic flag carries the result between them.
        final AtomicBoolean success = new AtomicBoolean(false);

        operationLabel.setText(operation.getLabel());
        sumLabel.setText(null != sum ? sum : "-");

        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // -1 is passed to the wrapper when no sum was given.
                int kopecks = -1;
                if (null != sum) {
                    try {
                        // The sum is in roubles and converted to kopecks: "12.34" gives 1234,
                        // while "12.345" gives 1234.5, which intValue truncates to 1234. A string
                        // BigDecimal cannot parse ends the worker with a finished error status.
                        kopecks = new BigDecimal(sum).multiply(new BigDecimal(100)).intValue();
                    } catch (Exception e) {
                        setStatus("Ошибка суммы", false, e.toString(), true);
                        return;
                    }
                }
                try {
                    switch (operation) {
                        case PAYMENT: {
                            setStatus("Начало попытки проведения платежа…", true, null, false);
                            binWrapper.doPayment(kopecks);
                            break;
                        }
                        case X_0: {
                            setStatus("Начало попытки снятия краткого x-отчёта…", true, null, false);
                            binWrapper.doX(false);
                            break;
                        }
                        case X_1: {
                            setStatus("Начало попытки снятия полного x-отчёта…", true, null, false);
                            binWrapper.doX(true);
                            break;
                        }
                        case Z: {
                            setStatus("Начало попытки снятия z-отчёта…", true, null, false);
                            binWrapper.doZ();
                            break;
                        }
                        case CANCEL: {
                            setStatus("Начало попытки отмены транзакции…", true, null, false);
                            binWrapper.doCancel(kopecks, checkId);
                            break;
                        }
                        case REPEAT: {
                            setStatus("Начало попытки повтора чека…", true, null, false);
                            binWrapper.doRepeat();
                            break;
                        }
                    }
                } catch (BGException e) {
                    // Passing finished as true enables closeButton, so the user can leave the
                    // dialog after the failed call.
                    setStatus("Системная ошибка", false, e.toString(), true);
                    e.printStackTrace();
                    success.set(false);
                    return;
                }

                // The external utility's call has returned here; the dialog is raised above other
                // windows and kept there for the rest of the run.
                setAlwaysOnTop(true);
                toFront();

                setStatus("Обработка результатов…", true, null, false);
                String resultStr = "";
                try {
                    // parseE reads the utility's output; errcode 0 is the only success value, and
                    // a non-zero code is shown with errmsg when errmsg is not blank.
                    lastResult = binWrapper.parseE();

                    if (0 == lastResult.errcode) {
                        resultStr = "Успешно";
                        setStatus("Успешное завершение", true, null, false);
                        success.set(true);
                    } else {
                        resultStr = "Ошибка #" + lastResult.errcode +  (Utils.notBlankString(lastResult.errmsg) ? " (" + lastResult.errmsg + ")" : "");
                        setStatus("Вернулась ошибка: " + resultStr, false, null, false);
                        success.set(false);
                    }
                } catch (BGException e) {
                    resultStr = "Ошибка работы модуля";
                    // The cause, when present, is logged instead of the wrapping exception.
                    setStatus("Ошибка при анализе выходного файла утилиты", false, null != e.getCause() ? e.getCause().toString(): e.toString(), false);
                    success.set(false);
                }


                String printStr = "";
                // The wrapper decides whether a receipt is due; a null means nothing to print and
                // is not an error.
                String printData = binWrapper.getNeedPrintCheck();
                if (null != printData) {
                    setStatus("Печать документа…", true, null, false);
                    try {
                        String charcutStr = preferences.get("sbpilot.cashcheckserver.charcut", null);
                        // The charcut preference is converted through Utils.stringToBytes and then
                        // turned back into a String with the platform default charset; unset means
                        // no cut string is passed.
                        String charcut = null != charcutStr ? new String(Utils.stringToBytes(charcutStr, "")) : null;
                        cashcheckWrapper.print(printData,
                            preferences.getBoolean("sbpilot.cashcheckserver.endcut", false),
                            charcut);
                    } catch (BGException e) {
                        printStr = " (Ошибка печати: см.лог)";
                        setStatus("Печать документа выполнена с ошибкой", false, e.toString(), false);
                    }
                } else {
                    printStr = " (Печать не требуется)";
                    setStatus("Печать документа не требуется", true, null, false);
                }

                // This last status carries the overall success colour and finished as true, which
                // enables closeButton and hides abortButton.
                setStatus("Завершено: " + resultStr + printStr, success.get(), null, true);
                toFront();
            }
        }, "SbPilotDialog action thread");
        // setVisible on a modal dialog blocks this thread until dispose(); the result is read only
        // after that. The worker starts once the dialog is open, so its status updates on the event
        // thread do not meet setVisible laying the dialog out under the tree lock (a deadlock).
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                th.start();
            }
        });

        // Modal, so this call returns only after closeButton disposes the dialog.
        setVisible(true);

        return success.get();
    }


    public SbPilotPayment doPayment(String sum) {
        // A payment bean is built only on success, so the parsed result and a parseable sum are
        // available to buildPayment.
        return runOperation(Operation.PAYMENT, sum, null) ? buildPayment(sum) : null;
    }


    public boolean doX0() {
        return runOperation(Operation.X_0, null, null);
    }


    public boolean doX1() {
        return runOperation(Operation.X_1, null, null);
    }


    public boolean doZ() {
        return runOperation(Operation.Z, null, null);
    }


    /**
     * Both the sum and the check id go to the wrapper's cancel call; a null sum is sent as -1
     * kopecks.
     */
    public boolean doCancel(String sum, String checkId) {
        return runOperation(Operation.CANCEL, sum, checkId);
    }


    public boolean doRepeat() {
        return runOperation(Operation.REPEAT, null, null);
    }


    /**
     * Callable from any thread: all UI changes are queued with EventQueue.invokeLater, so updates
     * appear in call order on the event thread. A null message marks a plain log line and sets the
     * neutral "Работа модуля…" status in the disabled colour.
     */
    public void setStatus(final String message, final boolean success, final String logLine, final boolean finished) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (null != message) {
                    statusLabel.setText(message);
                    // Successful messages use the look-and-feel label colour; failures are drawn
                    // in red.
                    statusLabel.setForeground(success ? UIManager.getColor("Label.foreground") : Color.RED);
                    System.out.println("sbpilot:status:" + message);
                    logArea.append((success ? "[INFO] " : "[ERROR] ") + message + "\n");
                } else {
                    statusLabel.setText("Работа модуля…");
                    statusLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
                }

                if (null != logLine) {
                    logArea.append(logLine + "\n");
                    System.out.println("sbpilot:log:" + logLine);
                }

                // Only a finished status unlocks closing, and hiding abortButton keeps the
                // countdown timer's later setText calls from being seen.
                if (finished) {
                    closeButton.setEnabled(true);
                    abortButton.setVisible(false);
                }
            }
        });
    }


    @Override
    public void line(String s) {
        setStatus(null, true, s, false);
    }


    /**
     * Copies the card fields of the last parsed result into a new bean; the amount is parsed again
     * from the same string the worker converted to kopecks.
     */
    private SbPilotPayment buildPayment(String sum) {
        SbPilotPayment result = new SbPilotPayment();
        result.setSumma(new BigDecimal(sum));
        result.setCardnum(lastResult.cardnum);
        result.setCarddate(lastResult.carddate);
        result.setAuthcode(lastResult.authcode);
        result.setInternalnum(lastResult.internalnum);
        result.setCardtype(lastResult.cardtype);

        return result;
    }

    public static boolean confirm(String message, String title) {
        // showConfirmDialog returns 0 for YES_OPTION, so only an explicit yes gives true; no and
        // closing the box give false.
        return 0 == JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, title, JOptionPane.YES_NO_OPTION);
    }

    public static void showErrorMessageDialog(String message) {
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), message, "Ошибка", JOptionPane.ERROR_MESSAGE);
    }

}
