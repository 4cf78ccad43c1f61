/*
 * Shows a modal dialog for choosing e-mail addresses: a check list filled by setEmailList plus a
 * free-text area for extra addresses, one per line. A paste button appends clipboard text to the
 * area. On the OK command the checked and typed addresses are joined into one comma-separated
 * string and delivered to listeners as a 'selectEmail' property change, and the dialog hides
 * itself. Any other command from the button panel just hides it.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGTextArea;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUCheckList;

/**
 * Выбор email-а
 */
public class BGEmailDialog extends BGDialog {
    private BGTextArea textArea;
    private BGUCheckList<String> checkList = new BGUCheckList<String>();
    private BGButtonPanelOkCancel buttonPanel;

    public BGEmailDialog() {
        textArea = new BGTextArea(1, 20);
        buttonPanel = new BGButtonPanelOkCancel();
        initComponents();
        pack();
        moveWindowToCenterScreen();
    }

    private void initComponents() {
        checkList.setMinimumSize(new Dimension(500, 150));
        checkList.setPreferredSize(new Dimension(500, 150));

        textArea.setFont(new Font("Dialog", 0, 12));
        textArea.setEmptyText("Для дополнительныйх e-mail\n(по одному на строку).");

        BGButton buttonPaste = new BGButton();
        buttonPaste.setIcon(ClientUtils.getIcon("paste.png"));
        buttonPaste.setToolTipText("Вставить из буфера");
        buttonPaste.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Only string content is taken; clipboard content without a string flavour raises
                // UnsupportedFlavorException, which is printed.
                final Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                if (contents != null) {
                    try {
                        final Object clipBoardText = contents.getTransferData(DataFlavor.stringFlavor);
                        if ((clipBoardText != null) && (clipBoardText instanceof String)) {
                            String text = textArea.getText();
                            // Starts the pasted text on a new line, matching the
                            // one-address-per-line layout, unless the area is empty or already
                            // ends with a newline.
                            if (!text.isEmpty() && !text.endsWith("\n")) {
                                textArea.append("\n");
                            }
                            textArea.append(clipBoardText.toString());
                        }
                    } catch (UnsupportedFlavorException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        JPanel buttonPanelEmail = new JPanel(new GridBagLayout());
        buttonPanelEmail.add(buttonPaste, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The paste button sits on the left, and the OK/Cancel panel takes the spare width,
        // aligned right.
        buttonPanelEmail.add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

        buttonPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Only the OK command builds a result; for any other the dialog just hides.
                if (ev.getActionCommand() == BGButtonPanelOkCancel.OK.command) {
                    StringBuilder sb = new StringBuilder();
                    // Checked entries are joined with ','; typed text is appended after another
                    // ',' with each line break, in any of the \r\n, \n\r, \r or \n forms, turned
                    // into ', '.
                    sb.append(Utils.toString(checkList.getSelected(), ","));
                    if (Utils.notBlankString(textArea.getText())) {
                        sb.append(",");
                        sb.append(textArea.getText().replaceAll("\r\n|\n\r|\r|\n", ", "));
                    }
                    // Strips leading commas and spaces, such as the ',' left when the check-list
                    // part is empty. Example: that empty part plus 'a@x\nb@y' typed gives ',a@x,
                    // b@y', then 'a@x, b@y'.
                    String selectedEmail = sb.toString().replaceAll("^[, ]*", "");
                    if (Utils.isBlankString(selectedEmail)) {
                        // Returns before hiding, so the dialog stays open for correction.
                        JOptionPane.showMessageDialog(frame, "Не указан ни один e-mail!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // The old value '' differs from any non-blank result, so the event is fired
                    // every time; listeners read the new value.
                    firePropertyChange("selectEmail", "", selectedEmail);
                }
                setVisible(false);
            }
        });

        JScrollPane areaScrollPane = new JScrollPane(textArea);
        areaScrollPane.setMinimumSize(new Dimension(500, 60));
        areaScrollPane.setPreferredSize(new Dimension(500, 60));

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.add(checkList, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        mainPanel.add(new JLabel("Другой e-mail:"), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        mainPanel.add(areaScrollPane, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        mainPanel.add(buttonPanelEmail, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

        // Modal, so showing the dialog blocks the caller until it is hidden.
        setModal(true);
        setTitle("Выбор e-mail");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setEmailList(List<String> emailList) {
        // A null or empty list is ignored and leaves the check list as it was.
        if (emailList != null && emailList.size() > 0)
            checkList.setData(emailList);
    }
}
