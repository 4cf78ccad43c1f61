/*
 * Provides a styled-text editor panel. Subclasses supply the document, and the panel wraps it in a
 * scrolling text pane with a LineNumberedBorder, undo and redo through BGUndoManager, a search row
 * and a status row. Document and caret listeners keep the line count, caret line and caret column
 * labels current after every edit or caret move. Key shortcuts on the pane (Cmd on macOS, Ctrl
 * elsewhere) move the selected rows up or down with brace-aware re-indenting, toggle '//'
 * comments, jump to a line and focus the search field. Public helpers turn 1-based line numbers
 * into offsets to read a line, place the caret or select a range.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGUndoManager;
import seltevo.billing.module.common.LineNumberedBorder;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.Utilities;

import ru.seltevo.bgbilling.client.BGClientInit;
import ru.seltevo.common.Utils;

/**
 * Редактор документа
 */
public abstract class BGDocumentEditor extends JPanel {

    /**
     * Line count of the whole document, recomputed by updateLineCount on every document change and
     * shown in lineLabel.
     */
    private int lineCount = 0;
    private JLabel lineLabel = new JLabel();
    private JLabel currentLineLabel = new JLabel();
    private JLabel columnLabel = new JLabel();
    private JPanel statusPanel = new JPanel(new GridBagLayout());
    private BGUndoManager undoManager = new BGUndoManager();
    /**
     * Assigned during field initialisation by the subclass's createDocument, before the subclass's
     * own field initialisers and constructor have run, so an override can't rely on its own
     * fields. It must stay declared above textPane, whose initialiser uses it.
     */
    protected StyledDocument document = createDocument();
    protected JTextPane textPane = createTextPane(document);

    /**
     * Supplies the document this editor edits; it is called once per instance, while this class's
     * fields are being initialised.
     */
    protected abstract StyledDocument createDocument();

    public BGDocumentEditor() {
        super(new GridBagLayout());

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(textPane);
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getHorizontalScrollBar().setUnitIncrement(16);
        // The text area fills row 0 and takes all spare height; the search row sits in row 1 and
        // the status row in row 2.
        add(scroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // строка с информацией о положении каретки
        add(statusPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
        // The weighted strut in column 0 takes the spare width and pushes the counters to the
        // right edge.
        statusPanel.add(Box.createHorizontalStrut(2), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        statusPanel.add(new JLabel("Строк: "), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        statusPanel.add(lineLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        statusPanel.add(new JLabel("| Текущая строка: "), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        statusPanel.add(currentLineLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        statusPanel.add(new JLabel("| Текущий столбец: "), new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        statusPanel.add(columnLabel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        // строка поиска
        JPanel search = new JPanel(new GridBagLayout());
        final JTextField searchTextField = new JTextField();
        // 'Найти' searches from offset 0, so it finds the first occurrence (or, with no match,
        // leaves the selection unchanged).
        BGButton btNext1 = new BGButton("Найти", "find", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                findText(searchTextField.getText(), 0);
            }
        });
        // Shared by the 'Найти далее' button and Enter in the search field: searching from the end
        // of the current selection steps past the match already selected.
        final ActionListener nextListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                findText(searchTextField.getText(), textPane.getSelectionEnd());
            }
        };
        BGButton btNext2 = new BGButton("Найти далее", "findNext", nextListener);
        searchTextField.addActionListener(nextListener);
        search.add(searchTextField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        search.add(btNext1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        search.add(btNext2, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        add(search, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        // проставляем нужные значения
        updateLineCount();
        // Fills the labels once for the initial content; the listeners below only react to later
        // changes.
        updateCaretInfo();
        // Every kind of document event recounts the lines from the full text.
        document.addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateLineCount();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateLineCount();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateLineCount();
            }
        });
        textPane.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                updateCaretInfo();
            }
        });

        // Shortcuts use Cmd on macOS and Ctrl on other platforms.
        textPane.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ev) {
                int keyCode = ev.getKeyCode();
                // ctrl ↓↑
                // смещение текущего текста
                if (((!BGClientInit.isMacOs() && ev.isControlDown()) || (BGClientInit.isMacOs() && ev.isMetaDown()))
                        && (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)) {
                    // The event is consumed so the text pane doesn't also move the caret for the
                    // arrow key.
                    ev.consume();
                    moveText(keyCode == KeyEvent.VK_UP);
                    return;
                }
                // Every shortcut below needs the platform modifier; without it the key is left to
                // normal typing.
                if ((BGClientInit.isMacOs() && !ev.isMetaDown()) || (!BGClientInit.isMacOs() && !ev.isControlDown()))
                    return;
                switch (keyCode) {
                    case KeyEvent.VK_L:
                        // Only a parsed value above 0 moves the caret, to the start of that
                        // 1-based line; 0 is the default handed to Utils.parseInt.
                        int lineNumber = Utils.parseInt(JOptionPane.showInputDialog(BGDocumentEditor.this, "Выберите строку", "Переход к строке", JOptionPane.QUESTION_MESSAGE), 0);
                        if (lineNumber > 0) {
                            setPosition(lineNumber, 0);
                        }
                        break;

                    // ctrl /
                    // закомментировать текущий текст
                    case KeyEvent.VK_SLASH:
                        // On macOS Cmd+/ toggles comments; other platforms use Ctrl+Shift+C,
                        // handled below.
                        if (BGClientInit.isMacOs())
                            toggleComment();
                        break;

                    // ctrl C + Shift на винде
                    case KeyEvent.VK_C:
                        if (!BGClientInit.isMacOs() && ev.isShiftDown())
                            toggleComment();
                        break;

                    case KeyEvent.VK_F:
                        searchTextField.requestFocus();
                        break;
                }
            }
        });

        // нумерация строк
        textPane.setBorder(new LineNumberedBorder(LineNumberedBorder.LEFT_SIDE, LineNumberedBorder.RIGHT_JUSTIFY));
        // отмена и возврат правок
        undoManager.setActionUndoAndRedo(textPane);
    }

    /**
     * Builds the pane over the document field; during field initialisation the argument is that
     * same document.
     */
    protected JTextPane createTextPane(StyledDocument document) {
        return new JTextPane(this.document);
    }

    public JTextPane getTextPane() {
        return textPane;
    }

    /**
     * @param up - если нажали стрелку Вверх - правда
     */
    protected void moveText(boolean up) {
        // Swaps the selected rows with the neighbouring row above (up) or below, working on whole
        // rows as laid out by the pane: the selection is widened to the start of its first row and
        // the end of its last row, without that row's newline. The neighbour's bounds and text are
        // read before anything is removed, and BadLocationException is swallowed.
        try {
            int selectionStart = Utilities.getRowStart(textPane, textPane.getSelectionStart());
            int selectionEnd = Utilities.getRowEnd(textPane, textPane.getSelectionEnd());

            String upperStr = document.getText(selectionStart, selectionEnd - selectionStart);

            if (up) {
                // In this branch 'lower' names the row above; selectionStart - 1 is the newline
                // that ends it.
                int lowerStart = Utilities.getRowStart(textPane, selectionStart - 1);
                int lowerEnd = Utilities.getRowEnd(textPane, selectionStart - 1);

                String lowerStr = document.getText(lowerStart, lowerEnd - lowerStart);

                // The later range is removed first so lowerStart and lowerEnd still point at the
                // earlier row; both newlines remain. Example: 'A\nB\nC' with B selected becomes
                // '\n\nC', 'A' goes into the second empty row and 'B' into the first, giving
                // 'B\nA\nC' with B reselected at 0..1.
                document.remove(selectionStart, selectionEnd - selectionStart);
                document.remove(lowerStart, lowerEnd - lowerStart);

                // Re-indents the moved rows according to the braces in the row they pass.
                upperStr = indentText(upperStr, lowerStr, true);

                document.insertString(Utilities.getRowStart(textPane, lowerStart + 1), lowerStr, null);
                document.insertString(Utilities.getRowStart(textPane, lowerStart), upperStr, null);

                textPane.setCaretPosition(lowerStart);
                textPane.setSelectionStart(lowerStart);
                textPane.setSelectionEnd(lowerStart + upperStr.length());
            } else {
                // In this branch 'upper' names the row below; selectionEnd + 1 is its first
                // offset.
                int upperStart = Utilities.getRowStart(textPane, selectionEnd + 1);
                int upperEnd = Utilities.getRowEnd(textPane, selectionEnd + 1);

                String lowerStr = document.getText(upperStart, upperEnd - upperStart);

                // Same order as above: the later range is removed first. Example: 'A\nB\nC' with A
                // selected leaves '\n\nC', 'A' goes into the second row and 'B' into the first,
                // and the selection starts at 0 + 1 + 1 = 2, covering 'A'.
                document.remove(upperStart, upperEnd - upperStart);
                document.remove(selectionStart, selectionEnd - selectionStart);

                upperStr = indentText(upperStr, lowerStr, false);

                document.insertString(Utilities.getRowStart(textPane, selectionStart + 1), upperStr, null);
                document.insertString(Utilities.getRowStart(textPane, selectionStart), lowerStr, null);

                // The + 1 skips the newline that now follows the swapped-in row.
                textPane.setCaretPosition(selectionStart + lowerStr.length() + 1);
                textPane.setSelectionStart(selectionStart + lowerStr.length() + 1);
                textPane.setSelectionEnd(selectionStart + lowerStr.length() + upperStr.length() + 1);
            }
        } catch (BadLocationException e1) {
            // Pass
        }
    }

    /**
     * Re-indents moved text by one tab. Moving up past a row containing '{', or down past one
     * containing '}', removes the first tab of each line. Moving up past '}' or down past '{'
     * prefixes each line with a tab. The removal branch wins when the row holds both braces.
     * Example: '\tx = 1;' moved up past 'if (a) {' becomes 'x = 1;'.
     */
    private String indentText(String upperStr, String lowerStr, boolean up) {
        String tmpStr = "";
        if ((up && lowerStr.contains("{")) || (!up && lowerStr.contains("}"))) {
            // Adding a marker after each newline and splitting on it gives lines that keep their
            // own newline, so concatenating the pieces rebuilds the text.
            for (String s : upperStr.replaceAll("\n", "\n\u2318").split("\u2318"))
                tmpStr += s.replaceFirst("\t", "");
            upperStr = tmpStr;
        } else if ((up && lowerStr.contains("}")) || (!up && lowerStr.contains("{"))) {
            for (String s : upperStr.replaceAll("\n", "\n\u2318").split("\u2318"))
                tmpStr += "\t" + s;
            upperStr = tmpStr;
        }
        return upperStr;
    }

    /**
     * Toggles '//' at row starts. With a selection spanning several rows, all of them are
     * commented or all uncommented. Otherwise only the caret row flips, and an empty caret row is
     * left alone. Exceptions are printed.
     */
    protected void toggleComment() {
        try {
            if (Utilities.getRowStart(textPane, textPane.getSelectionStart()) !=
                    Utilities.getRowStart(textPane, textPane.getSelectionEnd())) {

                // Row text excludes the newline, while forAllRowsText joins the rows with
                // newlines, so '\n//', '\n ' or '\n\t' there means a later row begins that way.
                String firstStartRowText = getRowText(textPane.getSelectionStart());
                String forAllRowsText = textPane.getText(Utilities.getRowStart(textPane, textPane.getSelectionStart()),
                        Utilities.getRowEnd(textPane, textPane.getSelectionEnd()) -
                                Utilities.getRowStart(textPane, textPane.getSelectionStart()));

                // комментируем, если 1-я строка не является комментарием
                // или если среди закомментированных строк есть строки с отступом
                boolean bComment =
                        firstStartRowText.length() < 2 || !firstStartRowText.substring(0, 2).equals("//") ||
                                ((forAllRowsText.contains("\n//") || firstStartRowText.substring(0, 2).equals("//")) &&
                                        (forAllRowsText.contains("\n ") || forAllRowsText.contains("\n\t")));

                // bComment reduces to: comment unless the first row starts with '//' and no later
                // row starts with a space or tab. Example: rows '//a' and '//b' are uncommented;
                // rows '//a' and '\tb' each get another '//'. The walk starts at the last row and
                // moves up one row per pass, so an edit never shifts offsets still to be visited.
                int selectionEnd = Utilities.getRowStart(textPane, textPane.getSelectionEnd());
                do {
                    if (bComment) {
                        document.insertString(Utilities.getRowStart(textPane, selectionEnd), "//", null);
                    } else if (getRowText(selectionEnd).startsWith("//")) {
                        document.remove(Utilities.getRowStart(textPane, selectionEnd), 2);
                    }
                    // The offset just before this row's start lies on the previous row.
                    selectionEnd = Utilities.getRowStart(textPane, selectionEnd - 1);
                } while (Utilities.getRowStart(textPane, textPane.getSelectionStart()) <= selectionEnd);
            } else {
                int caretPosition = textPane.getCaretPosition();
                String aString = getRowText(caretPosition);

                // An empty row gets no '//'.
                if (aString.length() > 0) {
                    if (aString.startsWith("//"))
                        document.remove(Utilities.getRowStart(textPane, caretPosition), 2);
                    else
                        document.insertString(Utilities.getRowStart(textPane, caretPosition), "//", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param line - номер строки
     * @return строка line-го номера
     */
    public String getTextLine(int line) {
        String result = null;

        if (line > 0) {
            try {
                String text = document.getText(0, document.getLength());

                for (int index = 0; index >= 0; index = text.indexOf('\n', index + 1)) {
                    line--;

                    if (line == 0) {
                        result = getRowText(index + 1);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Text of the view row holding position, from the row's first offset up to, but not including,
     * the offset getRowEnd returns.
     */
    private String getRowText(int position) throws BadLocationException {
        return document.getText(Utilities.getRowStart(textPane, position),
                Utilities.getRowEnd(textPane, position) - Utilities.getRowStart(textPane, position));
    }

    /**
     * Selects the next occurrence of searchText at or after position, wrapping to the start when
     * nothing follows; with no match anywhere the selection is left unchanged. An empty search
     * string matches at position itself and selects nothing.
     */
    private void findText(String searchText, int position) {
        String text = textPane.getText();

        // position - конец текущей позиции выделения
        // если он равен концу длины, то ищем с начала
        if (position == text.length())
            position = 0;

        int index = text.indexOf(searchText, position);
        if (index != -1) {
            textPane.select(index, index + searchText.length());
            // Shows the selection even while focus stays in the search row.
            textPane.getCaret().setSelectionVisible(true);
        } else if (position > 0) {
            index = text.indexOf(searchText, 0);
            if (index != -1) {
                textPane.select(index, index + searchText.length());
                textPane.getCaret().setSelectionVisible(true);
            }
        }
    }

    public void setText(String text) {
        textPane.setText(text);
        // Drops the undo history so the loaded text can't be undone back to the previous content.
        undoManager.discardAllEdits();
    }

    public String getText() {
        // Carriage returns are stripped, so callers get '\n' line ends only.
        return textPane.getText().replaceAll("\r", "");
    }

    /**
     * Устанавливаем табуляцию в размере tabsNumber символов
     *
     * @param tabsNumber - размер табуляции
     */
    protected void setTabs(int tabsNumber) {
        // Tab width is measured in widths of 'w' in the pane's current font.
        final int charWidth = textPane.getFontMetrics(textPane.getFont()).charWidth('w');
        final int tabWidth = charWidth * tabsNumber;

        // Ten stops at multiples of the tab width. Example: 'w' 7 px wide and tabsNumber 4 give
        // stops at 28, 56, ... 280 px.
        TabStop[] tabs = new TabStop[10];

        for (int j = 0; j < tabs.length; j++) {
            int tab = j + 1;
            tabs[j] = new TabStop(tab * tabWidth);
        }

        TabSet tabSet = new TabSet(tabs);
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setTabSet(attributes, tabSet);
        int length = textPane.getDocument().getLength();
        // Replaces the paragraph attributes of the text present at this call with the tab set.
        textPane.getStyledDocument().setParagraphAttributes(0, length, attributes, true);
    }

    private void updateLineCount() {
        try {
            // On a read failure the previous count is shown again.
            lineCount = countLines(document.getText(0, document.getLength()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        lineLabel.setText(String.valueOf(lineCount));
    }

    private void updateCaretInfo() {
        int position = textPane.getCaretPosition();
        int currentLine = 0;
        int currentColumn = 0;
        try {
            // Only the text before the caret counts: the line is its newline count plus 1 and the
            // column comes from columnOf, both 1-based.
            String text = document.getText(0, position);
            currentLine = countLines(text);
            currentColumn = columnOf(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        currentLineLabel.setText(String.valueOf(currentLine));
        columnLabel.setText(String.valueOf(currentColumn));
    }

    /**
     * Newlines plus one, so empty text counts as 1 line and a trailing newline adds an empty last
     * line.
     */
    private int countLines(String text) {
        int lines = 0;
        for (int index = -1; (index = text.indexOf('\n', index + 1)) >= 0; )
            lines++;
        lines++;
        return lines;
    }

    /**
     * 1-based column: the substring from the last newline includes that newline, which adds the 1.
     * Example: 'ab\ncd' gives '\ncd', column 3; 'ab' with no newline gives 2 + 1 = 3.
     */
    private int columnOf(String text) {
        int cr = text.lastIndexOf('\n');
        return cr != -1 ? text.substring(cr).length() : text.length() + 1;
    }

    public void setPosition(int line, int position) {
        try {
            if (line > 1) {
                String text = document.getText(0, document.getLength());
                for (int index = 0; index >= 0; index = text.indexOf('\n', index + 1)) {
                    line--;
                    if (line == 0) {
                        textPane.setCaretPosition(index + position + 1);
                        break;
                    }
                }

                if (line > 0) {
                    textPane.setCaretPosition(textPane.getDocument().getLength());
                }
            } else {
                textPane.setCaretPosition(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void select(int startLine, int startPosition, int endLine, int endPosition) {
        try {
            if (startLine > 1) {
                String text = document.getText(0, document.getLength());
                for (int index = 0; index >= 0; index = text.indexOf('\n', index + 1)) {
                    startLine--;
                    endLine--;

                    // как только дошли до начала возьмем номер последней выделенной строки
                    // определим итоговую позицию конца, которая соответствует концу последней выделенной строки
                    if (startLine == 0) {
                        textPane.setSelectionStart(index + startPosition + 1);
                        for (; index >= 0; index = text.indexOf('\n', index + 1)) {
                            if (endLine == 0) {
                                textPane.setSelectionEnd(index + endPosition + 1);
                                break;
                            }
                            endLine--;
                        }
                        break;
                    }
                }
            } else {
                textPane.setCaretPosition(0);
            }

            textPane.getCaret().setSelectionVisible(true);
            // Focus goes to the text so the caret and selection become active there.
            textPane.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEditable(boolean editable) {
        textPane.setEditable(editable);
    }
}
