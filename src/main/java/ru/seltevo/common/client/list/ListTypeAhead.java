/*
 * Implements type-ahead search for a BGUList. Typed characters build a lowercase search text, and
 * the first element whose toString contains that text is selected. keyTyped drives the flow:
 * findIndexForChar updates the shared prefix field and searches, then showTooltip redraws a
 * tooltip popup with the current text just above the list's parent. Focus changes on the list show
 * or hide that popup. searchDirectional uses the same prefix to step to the next or previous match
 * without changing the text.
 */
package ru.seltevo.common.client.list;

import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JToolTip;
import javax.swing.ListModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Поиск в списке (List) по вводимому с клавиатуры тексту.
 * Набранный текст показывается во всплывающей подсказке над списком.
 */
class ListTypeAhead extends KeyAdapter implements KeyListener {

    private final BGUList<?> list;
    /**
     * The popup on screen, or null; both showTooltip and hideTooltip hide and clear it, so at most
     * one is shown.
     */
    private Popup popup = null;
    /**
     * Accumulated lowercase search text; null means nothing is typed, and then no tooltip is
     * shown.
     */
    private String prefix = null;

    public ListTypeAhead(BGUList<?> aList) {
        super();
        this.list = aList;
        // The tooltip shows only while the list has focus, and it comes back with the same text
        // when focus returns.
        this.list.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                showTooltip();
            }

            public void focusLost(FocusEvent e) {
                hideTooltip();
            }
        });
    }

    void showTooltip() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }

        String text = getPrefix();
        if (text != null) {
            // Puts the tooltip's bottom edge at the top-left corner of the list's parent, so the
            // text sits just above it; for a parent at screen (100, 200) and a tooltip 18 pixels
            // high, the popup opens at (100, 182).
            Point p = list.getParent().getLocationOnScreen();
            JToolTip tooltip = new JToolTip();
            tooltip.setTipText(text);
            popup = PopupFactory.getSharedInstance().getPopup(list, tooltip, p.x, p.y - tooltip.getPreferredSize().height);
            popup.show();
        }
    }

    private void hideTooltip() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
    }

    public void keyTyped(KeyEvent e) {
        // The search runs before showTooltip because it is the step that updates prefix; selection
        // changes only on a match, so a miss keeps the current item.
        int index = findIndexForChar(e.getKeyChar(), list.getModel());
        showTooltip();
        if (index != -1) {
            list.setSelectedIndex(index);
        }
    }

    /**
     * Adds the typed character to the search text (Escape clears it, Backspace removes the last character)
     * and searches the model for an element containing the text, starting at the currently selected index.
     * When it hits the end of the list, it starts again at the beginning.
     *
     * @param ch typed character
     * @param model list model to search
     * @return found index or -1
     */
    public int findIndexForChar(char ch, ListModel model) {
        // Searching starts at the selected item, found by identity, so the item stays selected
        // while a growing text still matches it; with no selection, or one not found, the search
        // starts at 0.
        int fromIx = 0;
        Object selectedValue = list.getSelectedValue();
        if (selectedValue != null) {
            int size = model.getSize();
            for (int i = 0; i < size; i++) {
                if (selectedValue == model.getElementAt(i)) {
                    fromIx = i;
                    break;
                }
            }
        }

        // Escape clears the text and returns -1 without searching; characters that
        // Character.isDefined rejects leave the text unchanged.
        if (ch == '\u001b')  { // Escape
            prefix = null;
            return -1;
        } else if (!Character.isDefined(ch)) {
            return -1;
        }

        // Appends the character and lowercases the whole text, e.g. "ab" plus 'C' gives "abc".
        if (ch != '\b') {
            if (prefix == null) {
                prefix = ("" + ch).toLowerCase();
            } else {
                prefix = (prefix + ch).toLowerCase();
            }
        } else {
            // Backspace on a one-character text clears it and returns -1 without searching; with
            // no text it does nothing; otherwise it drops the last character and searches again.
            if (prefix == null || prefix.length() <= 1) {
                if (prefix != null && prefix.length() == 1) {
                    prefix = null;
                    return -1;
                } else {
                    return -1;
                }
            } else {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
        }

        System.out.println(prefix);
        return searchFrom(model, fromIx);
    }

    public final int searchFrom(ListModel model, int fromIx) {
        // Case-insensitive substring search that wraps: from fromIx to the end, then from 0 up to
        // fromIx; with 5 elements and fromIx 3 it checks 3, 4, 0, 1, 2, 3. Null elements and
        // elements with empty text never match.
        int size = model.getSize();
        for (int i = fromIx; i < size; i++) {
            Object value = model.getElementAt(i);
            if ((value != null) && (value.toString() != null)) {
                String s = value.toString().toLowerCase();
                if ((s.length() > 0) && (s.indexOf(prefix) >= 0)) {
                    return i;
                }
            }
        }
        for (int i = 0; i <= fromIx && i < size; i++) {
            Object value = model.getElementAt(i);
            if ((value != null) && (value.toString() != null)) {
                String s = value.toString().toLowerCase();
                if ((s.length() > 0) && (s.indexOf(prefix) >= 0)) {
                    return i;
                }
            }
        }

        return -1; // Nothing found
    }

    public final int searchDirectional(ListModel model, boolean direct) {
        // No wrapping here. With no selection fromIx stays -1, so a forward search starts at 0 and
        // a backward one starts at -2 and finds nothing.
        int fromIx = -1;
        Object selectedValue = list.getSelectedValue();
        if (selectedValue != null) {
            int size = model.getSize();
            for (int i = 0; i < size; i++) {
                if (selectedValue == model.getElementAt(i)) {
                    fromIx = i;
                    break;
                }
            }
        }
        if (direct) {
            fromIx++;
            int size = model.getSize();
            for (int i = fromIx; i < size; i++) {
                Object value = model.getElementAt(i);
                if ((value != null) && (value.toString() != null)) {
                    String s = value.toString().toLowerCase();
                    if ((s.length() > 0) && (s.indexOf(prefix) >= 0)) {
                        return i;
                    }
                }
            }
        } else {
            fromIx = fromIx - 1;
            for (int i = fromIx; i >= 0; i--) {
                Object value = model.getElementAt(i);
                if ((value != null) && (value.toString() != null)) {
                    String s = value.toString().toLowerCase();
                    if ((s.length() > 0) && (s.indexOf(prefix) >= 0)) {
                        return i;
                    }
                }
            }
        }
        return -1; // Nothing found
    }

    /**
     * Null until a character is typed, and again after Escape or erasing the last character.
     */
    public String getPrefix() {
        return prefix;
    }
}
