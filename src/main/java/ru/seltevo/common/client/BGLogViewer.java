/*
 * Shows program output in a text pane over a styled document: callers first register named styles
 * with a color and optional bold or italic, then append text chunks, each taking the attributes of
 * one named style.
 */
package ru.seltevo.common.client;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Форма для вывода результатов работы программы
 */
public class BGLogViewer extends JTextPane {
    public BGLogViewer() {
        setContentType("text/plain");
        setDocument(new DefaultStyledDocument());
    }

    public void addStyle(String name, Color color) {
        addStyle(name, color, false, false);
    }

    public void addStyle(String name, Color color, boolean bold, boolean italic) {
        Style style = getStyledDocument().addStyle(name, null);
        StyleConstants.setForeground(style, color);
        StyleConstants.setBold(style, bold);
        StyleConstants.setItalic(style, italic);
    }

    public void append(String text, String styleName) {
        try {
            StyledDocument document = getStyledDocument();
            // Inserting at the current length places each chunk after everything already shown, so
            // successive calls keep their order.
            document.insertString(document.getLength(), text, document.getStyle(styleName));
        } catch (BadLocationException ex) {
            // The checked exception is rethrown unchecked so callers of append need no try block.
            throw new RuntimeException(ex);
        }
    }

}
