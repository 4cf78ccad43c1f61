/*
 * Swing document filter that vetoes edits by checking the whole resulting text. For each insert,
 * replace or remove it builds the text the document would hold afterward and passes the edit on
 * only if that text matches the pattern; otherwise it beeps and leaves the document unchanged.
 * Because matches() tests the entire string, the pattern must describe the complete content,
 * including the empty document.
 */
package ru.seltevo.common.client;

import java.awt.Toolkit;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Фильтр текста в общем виде, принимающий паттерн для проверки текста всего документа, после его изменений.
 */
public class PatternDocumentFilter extends DocumentFilter {

    private Pattern pattern;

    public PatternDocumentFilter(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attributes) throws BadLocationException {
        // The new text is the part before offset, the inserted string, then the rest, so "ab" with
        // "x" at 1 becomes "axb".
        String text = fb.getDocument().getText(0, offset) + string + fb.getDocument().getText(offset, fb.getDocument().getLength() - offset);
        if (pattern.matcher(text).matches()) {
            super.insertString(fb, offset, string, attributes);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attributes) throws BadLocationException {
        // A null replacement string is treated as empty text, so the selected range is only removed.
        if (string == null) {
            string = "";
        }
        if (string != null) {
            // The selected range is skipped, so "abcd" with offset 1, length 2 and "x" becomes
            // "axd".
            String text = fb.getDocument().getText(0, offset) + string + fb.getDocument().getText(offset + length, fb.getDocument().getLength() - (offset + length));
            if (pattern.matcher(text).matches()) {
                super.replace(fb, offset, length, string, attributes);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        // A removal that would leave non-matching text, such as clearing a field whose pattern
        // rejects the empty string, is refused.
        String text = fb.getDocument().getText(0, offset) + fb.getDocument().getText(offset + length, fb.getDocument().getLength() - (offset + length));
        if (pattern.matcher(text).matches()) {
            super.remove(fb, offset, length);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
