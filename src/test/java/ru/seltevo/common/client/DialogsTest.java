/*
 * Drives the common Swing dialogs: the email picker, the text dialog and the option pane. find and
 * button search a component tree depth-first, so the tests can reach inner widgets without
 * accessors. Each test runs inside invokeAndWait, so every Swing call happens on the event
 * dispatch thread.
 */
package ru.seltevo.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

import ru.seltevo.common.client.list.BGUCheckList;
import seltevo.billing.module.common.BGTextArea;

public class DialogsTest
{
    /**
     * Returns the first component of the type, testing each child before descending into it, or
     * null when there is none.
     */
    static <T> T find(Container parent, Class<T> type)
    {
        for (Component c : parent.getComponents())
        {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container)
            {
                T found = find((Container)c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Works the same way as find, but matches buttons by their exact text; text must not be null.
     */
    static AbstractButton button(Container parent, String text)
    {
        for (Component c : parent.getComponents())
        {
            if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))
                return (AbstractButton)c;
            if (c instanceof Container)
            {
                AbstractButton found = button((Container)c, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emailDialog() throws Exception
    {
        final List<Object> emails = new ArrayList<Object>();
        final List<String> errors = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            BGEmailDialog dialog = new BGEmailDialog();
            dialog.setEmailList(Arrays.asList("a@x", "b@y"));
            dialog.addPropertyChangeListener("selectEmail", e -> emails.add(e.getNewValue()));
            // OK is taken from the first OK/Cancel panel found in the dialog.
            JButton ok = find(dialog.getContentPane(), BGButtonPanelOkCancel.class).getButton(BGButtonPanelOkCancel.OK);

            // the error box is modal: a timer closes it
            Timer closer = new Timer(100, e -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && w != dialog)
                    {
                        errors.add(((JDialog)w).getTitle());
                        w.dispose();
                    }
            });
            closer.start();
            ok.doClick();
            closer.stop();
            // With nothing chosen, exactly one error box appears with the title shown, and no
            // selectEmail event is fired.
            assertEquals(Arrays.asList("Ошибка"), errors);
            assertTrue(emails.isEmpty());

            find(dialog.getContentPane(), BGUCheckList.class).setSelected(Arrays.asList("a@x"));
            find(dialog.getContentPane(), BGTextArea.class).setText("c@z\nd@w");
            ok.doClick();
            // The checked list item comes first, then the text area lines, giving the exact value
            // a@x,c@z, d@w.
            assertEquals(Arrays.asList("a@x,c@z, d@w"), emails);
            find(dialog.getContentPane(), BGTextArea.class).setText("c@z\r\nd@w");
            // CRLF line ends give the same value as LF; the value is read from the second event.
            ok.doClick();
            assertEquals("a@x,c@z, d@w", emails.get(1));
            dialog.dispose();
        });
    }

    @Test
    public void textDialogAndOptionPane() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            BGTextDialog dialog = new BGTextDialog();
            dialog.getTextArea().setText("text");
            // The dialog is shown before its close button is clicked.
            dialog.setVisible(true);
            button(dialog.getContentPane(), "Закрыть").doClick();
            // Close disposes the dialog, so it is no longer displayable.
            assertFalse(dialog.isDisplayable());

            BGOptionPane pane = new BGOptionPane("message", "title");
            assertTrue(pane.getDialog().isModal());
            ((JButton)pane.getOptions()[1]).doClick();
            assertFalse(((JButton)pane.getOptions()[0]).isEnabled());
            assertFalse(pane.getDialog().isVisible());
            pane.getDialog().dispose();
        });
    }
}
