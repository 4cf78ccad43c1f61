/*
 * Builds a plain-message option pane whose options are the given buttons, with the first button
 * initially selected, and creates its dialog once on the shared root frame so callers show it
 * through getDialog. The two-argument form supplies two default buttons.
 */
package ru.seltevo.common.client;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class BGOptionPane extends JOptionPane {

    private JButton[] buttons;
    private final JDialog dialog;

    /**
     * create dialog with default buttons "Применить" "Отмена"
     * 
     * @param message
     * @param title
     */
    public BGOptionPane(Object message, String title) {
        this(message, title, new JButton[] { new JButton("Применить"), new JButton("Отмена") });
        // Registered after this(...) returns, since dialog is assigned only there; the second
        // button disables the first and hides the dialog.
        buttons[1].addActionListener(e -> {
            buttons[0].setEnabled(false);
            dialog.setVisible(false);
        });
    }

    public BGOptionPane(Object message, String title, JButton[] buttons) {
        this.buttons = buttons;
        this.setMessage(message);
        this.setMessageType(JOptionPane.PLAIN_MESSAGE);
        this.setOptions(buttons);
        this.setInitialValue(buttons[0]);
        this.dialog = this.createDialog(JOptionPane.getRootFrame(), title);
    }

    public JDialog getDialog() {
        return dialog;
    }
}
