/*
 * Shows a 640x480 dialog, owned by the shared JOptionPane root frame, with a scrollable text pane
 * above a close button. Callers fill the pane returned by getTextArea and then show the dialog
 * themselves, since the constructor only builds, sizes and centres it.
 */
package ru.seltevo.common.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class BGTextDialog extends JDialog
{
    private JTextPane textPane;

    public BGTextDialog()
    {
        super(JOptionPane.getRootFrame());
        textPane = new JTextPane();

        JButton closeButton = new JButton("Закрыть");
        closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Hiding and then disposing matches DISPOSE_ON_CLOSE for the window's close
                    // box, so both ways of closing release the window.
                    setVisible(false);
                    dispose();
                }
            });
        getContentPane().setLayout(new GridBagLayout());

        // Weights 1,1 with BOTH give the scrolled text pane all extra space on resize, while the
        // button row below keeps its natural size.
        getContentPane().add(new JScrollPane(textPane),
                             new GridBagConstraints(0,0,1,1,1,1,
                             GridBagConstraints.CENTER,
                             GridBagConstraints.BOTH,
                             new Insets(10,10,10,10), 0, 0));

        getContentPane().add(closeButton,
                             new GridBagConstraints(0,1,1,1,0,0,
                             GridBagConstraints.CENTER,
                             GridBagConstraints.NONE,
                             new Insets(10,10,10,10), 0, 0));

        getRootPane().setDefaultButton(closeButton);
        // The preferred size must be set before pack(), which sizes the window from it, and
        // centring must come after pack so it uses the final size.
        setPreferredSize(new Dimension(640,480));
        pack();
        setLocationRelativeTo(JOptionPane.getRootFrame());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public JTextPane getTextArea()
    {
        return textPane;
    }
}
