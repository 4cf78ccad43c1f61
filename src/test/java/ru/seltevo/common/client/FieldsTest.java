/*
 * Checks the input widgets, starting with IP address parsing in IpField and a regex document
 * filter. It covers the config editor's highlighting, line numbers, undo and comment toggling, the
 * document editor's uncomment, and the script document's highlighting and auto-indent.
 * Highlighting is checked by reading character attributes at chosen offsets. Keys are sent either
 * through the pane's input and action maps or straight to its key listeners, so no window needs
 * focus.
 */
package ru.seltevo.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import ru.seltevo.common.inet.IpRange;
import seltevo.billing.module.common.LineNumberedBorder;

public class FieldsTest
{
    @Test
    public void ipField() throws Exception
    {
        IpField field = new IpField();
        field.setText("200.1.2.3/8");
        assertEquals(range("200.0.0.0", "200.255.255.255"), field.getAddressRange());
        field.setText("10.1.2.3/30");
        assertEquals(range("10.1.2.0", "10.1.2.3"), field.getAddressRange());
        // An explicit from - to pair is taken as given.
        field.setText("10.0.0.1 - 10.0.0.9");
        assertEquals(range("10.0.0.1", "10.0.0.9"), field.getAddressRange());
        field.setText("127.0.0.1");
        assertEquals("127.0.0.1", field.getAddress().toString());
    }

    /**
     * Builds the expected range from raw address bytes; getByName on an address literal does no
     * DNS lookup.
     */
    private static IpRange range(String from, String to) throws Exception
    {
        return new IpRange(InetAddress.getByName(from).getAddress(), InetAddress.getByName(to).getAddress());
    }

    @Test
    public void patternDocumentFilter()
    {
        JTextField field = new JTextField();
        ((AbstractDocument)field.getDocument()).setDocumentFilter(new PatternDocumentFilter(Pattern.compile("\\d{0,3}")));
        field.setText("12");
        field.setCaretPosition(2);
        // 12a would not match, so the insert is dropped.
        field.replaceSelection("a");
        assertEquals("12", field.getText());
        field.replaceSelection("3");
        // 1234 has four digits and is rejected, which leaves 123.
        field.replaceSelection("4");
        assertEquals("123", field.getText());
        // null clears the text, and the empty result is allowed because zero digits match.
        field.setText(null);
        assertEquals("", field.getText());
    }

    @Test
    public void configEditor() throws Exception
    {
        BGConfigEditor editor = new BGConfigEditor();
        JTextPane pane = editor.getTextPane();
        // Offsets: a=1 runs from 0 to 2, the newline is 3, #c is 4 and 5, and b=2 starts at 7.
        editor.setText("a=1\n#c\nb=2");

        // highlighting: comments grey and italic, keys coloured
        StyledDocument doc = pane.getStyledDocument();
        assertTrue(StyleConstants.isItalic(doc.getCharacterElement(4).getAttributes()));
        assertEquals(Color.GRAY, StyleConstants.getForeground(doc.getCharacterElement(5).getAttributes()));
        // The key a is bold, but the value 1 at offset 2 is not.
        assertTrue(StyleConstants.isBold(doc.getCharacterElement(0).getAttributes()));
        assertFalse(StyleConstants.isBold(doc.getCharacterElement(2).getAttributes()));

        // line numbers: the border widens with the line count
        LineNumberedBorder border = (LineNumberedBorder)pane.getBorder();
        int narrow = border.getBorderInsets(pane).left;
        // 120 lines of x widen the number gutter beyond the one-line width measured just before.
        editor.setText(new String(new char[120]).replace("\0", "x\n"));
        assertTrue(border.getBorderInsets(pane).left > narrow);

        // undo and redo through their keys; setText starts a new history
        editor.setText("a=1");
        // Appends 0 after a=1, giving a=10, as an undoable edit.
        doc.insertString(3, "0", null);
        // key runs the bound undo action directly.
        key(pane, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
        assertEquals("a=1", editor.getText());
        key(pane, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));
        assertEquals("a=10", editor.getText());
        editor.setText("b=2");
        // setText dropped the earlier edits, so undo has nothing to take back and b=2 stays.
        key(pane, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
        assertEquals("b=2", editor.getText());

        // Ctrl+Shift+C comments the line
        pane.setCaretPosition(1);
        // The shortcut is passed by hand to the pane's key listeners. With the caret on the only
        // line, that line gets a # prefix and is then styled as a comment.
        KeyEvent ctrlShiftC = new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_C, 'C');
        for (KeyListener l : pane.getKeyListeners())
            l.keyPressed(ctrlShiftC);
        assertEquals("#b=2", editor.getText());
        assertTrue(StyleConstants.isItalic(doc.getCharacterElement(1).getAttributes()));
    }

    @Test
    public void documentEditorUncomment() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // The anonymous subclass makes createDocument return a plain DefaultStyledDocument for
            // this editor.
            BGDocumentEditor editor = new BGDocumentEditor()
            {
                @Override
                protected StyledDocument createDocument()
                {
                    return new DefaultStyledDocument();
                }
            };
            JFrame frame = new JFrame();
            frame.add(editor);
            // pack lays out the frame around the editor before any text is set.
            frame.pack();
            // rows under a commented first row lose "//" only where they have it
            editor.setText("x\n//a\nbc");
            // Offsets 2 to 8 cover the rows //a and bc: x is 0, the newline 1, //a 2 to 4, the
            // newline 5, and bc 6 and 7.
            editor.getTextPane().select(2, 8);
            editor.toggleComment();
            frame.dispose();
            assertEquals("x\na\nbc", editor.getText());
        });
    }

    /**
     * Looks up the action bound to the stroke and invokes it with a plain event. A stroke with no
     * binding yields a null action, and the call then throws NullPointerException.
     */
    private static void key(JTextPane pane, KeyStroke stroke)
    {
        Object name = pane.getInputMap().get(stroke);
        pane.getActionMap().get(name).actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, null));
    }

    @Test
    public void scriptDocument() throws Exception
    {
        ScriptDocument doc = new ScriptDocument();
        // Offsets: int runs from 0 to 2, x is at 4, 10 is at 8 and 9, and // starts at 12.
        doc.insertString(0, "int x = 10; // note", null);
        AttributeSet keyword = doc.getCharacterElement(0).getAttributes();
        assertTrue(StyleConstants.isBold(keyword));
        // The number literal is blue, the comment italic, and the name x not bold.
        assertEquals(Color.blue, StyleConstants.getForeground(doc.getCharacterElement(8).getAttributes()));
        assertTrue(StyleConstants.isItalic(doc.getCharacterElement(12).getAttributes()));
        assertFalse(StyleConstants.isBold(doc.getCharacterElement(4).getAttributes()));

        doc.remove(0, doc.getLength());
        doc.insertString(0, "  {", null);
        // The newline is inserted right after the brace at offset 3. The new line copies the brace
        // line's two spaces and adds a tab, and the closing brace gets the same two spaces.
        doc.insertString(3, "\n", null);
        // Enter after an opening brace indents the new line and closes the block
        assertEquals("  {\n  \t\n  }", doc.getText(0, doc.getLength()));

        // Enter right before an existing closing brace adds no second one
        doc.remove(0, doc.getLength());
        doc.insertString(0, "{}", null);
        // Offset 1 lies between { and }, so the new line gets a tab and the existing } follows it.
        doc.insertString(1, "\n", null);
        assertEquals("{\n\t}", doc.getText(0, doc.getLength()));
    }
}
