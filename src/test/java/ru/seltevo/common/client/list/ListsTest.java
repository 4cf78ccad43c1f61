/*
 * Puts a plain list, a check list, a radio list and a combo box into one frame, all fed the same
 * three IdTitle records, and drives them on the event dispatch thread with synthetic key events
 * and selection calls. The frame field is created by the test and disposed by the @After method.
 * events collects what the combo's action listeners see, and later invokeAndWait calls check it
 * once the queued events have run.
 */
package ru.seltevo.common.client.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.util.Matcher;

public class ListsTest
{
    /**
     * Ids 1 to 3; only cherry contains h, and only banana contains an.
     */
    private final List<IdTitle> data = Arrays.asList(new IdTitle(1, "apple"), new IdTitle(2, "banana"), new IdTitle(3, "cherry"));
    private final BGUList<IdTitle> list = new BGUList<IdTitle>();
    private final BGUCheckList<IdTitle> checkList = new BGUCheckList<IdTitle>();
    private final BGURadioList<IdTitle> radioList = new BGURadioList<IdTitle>();
    private final BGUComboBox<IdTitle> combo = new BGUComboBox<IdTitle>(true);
    private final List<Object> events = new ArrayList<Object>();
    private JFrame frame;

    @After
    public void close() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    public void listsAndCombo() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.getContentPane().setLayout(new GridLayout(0, 1));
            frame.getContentPane().add(new JScrollPane(list));
            frame.getContentPane().add(checkList);
            frame.getContentPane().add(radioList);
            frame.getContentPane().add(combo);
            list.setData(data);
            checkList.setData(data);
            radioList.setData(data);
            // The -- placeholder takes index 0, ahead of the records.
            combo.assignEmptyValue("--");
            combo.setData(data);
            frame.pack();
            frame.setVisible(true);
        });
        SwingUtilities.invokeAndWait(() -> {
            // list type-ahead: the typed text is searched inside the items
            type('h');
            // h matches cherry only in its second letter, and he still matches, so the text is
            // found anywhere in the title; Escape then clears it, so b starts a new search and
            // finds banana.
            assertSame(data.get(2), list.getSelectedValue());
            type('e');
            assertSame(data.get(2), list.getSelectedValue());
            list.processKeyEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            type('b');
            assertSame(data.get(1), list.getSelectedValue());

            // check list: checked by id; space toggles the highlighted row
            checkList.setSelected(Arrays.asList(1, 3));
            // Ids 1 and 3 check apple and cherry; highlighting row 0 and pressing space unchecks
            // apple, leaving cherry.
            assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), checkList.getSelectedIds());
            checkList.getList().setSelectedIndex(0);
            KeyEvent space = new KeyEvent(checkList.getList(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' ');
            for (java.awt.event.KeyListener l : checkList.getList().getKeyListeners())
                l.keyPressed(space);
            assertEquals(Collections.singleton(data.get(2)), checkList.getSelected());

            // radio list: one item at most
            radioList.setSelectedId(2);
            assertSame(data.get(1), radioList.getSelected());
            radioList.setSelected(data.get(0));
            assertSame(data.get(0), radioList.getSelected());

            // combo: the placeholder reads as null; type-ahead selects; ids select
            assertNull(combo.getSelectedItem());
            combo.selectWithKeyChar('a');
            // After a and then n, the text is an, which only banana holds.
            combo.selectWithKeyChar('n');
            assertSame(data.get(1), combo.getSelectedItem());
            // An Integer is taken as an id: 3 selects cherry.
            combo.setSelectedItem(Integer.valueOf(3));
            assertSame(data.get(2), combo.getSelectedItem());
            combo.setContentFilter(new Matcher<IdTitle>()
            {
                @Override
                public boolean matched(IdTitle value)
                {
                    return value.getId() > 1;
                }
            });
            // The filter keeps ids 2 and 3; with the placeholder that makes 3 items: --, banana,
            // cherry.
            assertEquals(3, combo.getItemCount());

            // action events reach listeners later, on the event thread
            combo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    events.add(combo.getSelectedItem());
                }
            });
            // Index 2 is cherry in the filtered list.
            combo.setSelectedIndex(2);
            assertEquals(0, events.size());
        });
        SwingUtilities.invokeAndWait(() -> assertEquals(Collections.singletonList(data.get(2)), events));

        // a listener that fails once does not stop the events that follow
        SwingUtilities.invokeAndWait(() -> {
            combo.addActionListener(e -> {
                // Throws on the first event seen while events holds one entry, which is the change
                // to banana.
                if (events.size() == 1)
                {
                    events.add("failed");
                    throw new IllegalStateException("fails once");
                }
            });
            combo.setSelectedIndex(1);
        });
        SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(2));
        // failed coming before banana shows that the newer listener ran first on that event, and
        // that the older one still recorded the event despite the exception.
        SwingUtilities.invokeAndWait(() -> assertEquals(Arrays.asList(data.get(2), "failed", data.get(1), data.get(2)), events));
    }

    private void type(char ch)
    {
        // Only KEY_TYPED with the character is sent; processKeyEvent is called directly, so no
        // focus is needed.
        list.processKeyEvent(new KeyEvent(list, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
    }
}
