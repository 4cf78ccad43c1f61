/*
 * Checks the client panel and control helpers with small in-process fixtures and synthetic events.
 * ActionPanel and ItemsPanel create actions in initActions, and each action appends a marker to
 * the static done list, from which panelActions reads which actions ran and in what order.
 * ItemsPanel nests a plain ActionPanel and one inside GroupPanel, so lookup through nested panels
 * and lookup through a GroupParent can both be checked. panelActions, handleEditOtherTable and
 * categorySubcategory run wholly on the event dispatch thread via invokeAndWait, and the mouse
 * helper calls label listeners directly.
 */
package ru.seltevo.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.StyleConstants;

import org.junit.Test;

import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.AbstractBGUTable;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.common.DialogToolBar;

public class PanelsTest
{
    /**
     * Static, so it outlives each test and panel; only panelActions reads it, after clearing it,
     * and asserts the exact order of its entries.
     */
    static final List<Object> done = new ArrayList<Object>();

    static class ActionPanel extends AbstractBGUPanel<Object, ActionPanel>
    {
        /**
         * Passed as both arguments of DefaultAction; panelActions looks the action up with this
         * string and expects it as the tool-bar button text.
         */
        final String actionName;

        ActionPanel(String actionName)
        {
            this.actionName = actionName;
        }

        @Override
        protected void initActions()
        {
            // The new action is not stored here; panelActions expects the panel to find it later
            // through performAction and buildToolBar.
            new DefaultAction(actionName, actionName)
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                {
                    done.add(actionName);
                }
            };
        }

        @Override
        protected void jbInit()
        {
        }
    }

    static class ItemsPanel extends AbstractBGUPanel<Object, ItemsPanel>
    {
        final BGTableModel<IdTitle> model = new BGTableModel<IdTitle>("items", IdTitle.class)
        {
            @Override
            protected void initColumns()
            {
                addColumn("Title", "title", false);
            }
        };
        final AbstractBGUTable<Object> table = new AbstractBGUTable<Object>(model);

        @Override
        protected void initActions()
        {
            // Both ids begin with items, the name later given to handleEdit; panelActions expects
            // exactly these two in the table popup, with Ctrl+Enter running the edit one.
            new MenuAction("items.edit", "Изменить")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                {
                    // The source is expected to be the selected row: panelActions sees edit b and
                    // delete b, not the table or the menu item.
                    done.add("edit " + e.getSource());
                }
            };
            new MenuAction("items.delete", "Удалить")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                {
                    done.add("delete " + e.getSource());
                }
            };
        }

        @Override
        protected void jbInit()
        {
            add(new JScrollPane(table));
            add(new ActionPanel("shown"));
            JPanel group = new GroupPanel();
            group.add(new ActionPanel("hidden"));
            add(group);
            // Ties the table's Ctrl+Enter key and popup menu to this panel's items actions, after
            // the child panels exist.
            BGSwingUtilites.handleEdit("items", table, this);
        }
    }

    /**
     * Has no members: implementing GroupParent alone marks where performAction stops descending.
     */
    static class GroupPanel extends JPanel implements GroupParent
    {
    }

    @Test
    public void panelActions() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // Clears entries that a previous run may have left, since the list is static.
            done.clear();
            ItemsPanel panel = new ItemsPanel();
            new JPanel().add(panel);
            panel.model.setData(Arrays.asList(new IdTitle(1, "a"), new IdTitle(2, "b")));
            // Selects view row 1, the record titled b, which both menu actions then receive as
            // their source.
            panel.table.setRowSelectionInterval(1, 1);

            // Ctrl+Enter edits the selected row; the table popup holds the panel's menu actions
            KeyEvent ctrlEnter = new KeyEvent(panel.table, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_ENTER, '\n');
            // Listeners are called directly, so no focused window or real event dispatch is
            // needed.
            for (KeyListener l : panel.table.getKeyListeners())
                l.keyPressed(ctrlEnter);
            assertEquals(2, panel.table.getComponentPopupMenu().getComponentCount());
            for (Component item : panel.table.getComponentPopupMenu().getComponents())
                if ("Удалить".equals(((JMenuItem)item).getText()))
                    ((JMenuItem)item).doClick();
            assertEquals(Arrays.asList("edit b", "delete b"), done);

            // actions are found in nested panels, but not inside a GroupParent
            assertTrue(panel.performAction(null, "shown", "shown"));
            // performAction returns whether it found and ran the action; the ActionPanel under
            // GroupPanel is not reached, so false comes back.
            assertFalse(panel.performAction(null, "hidden", "hidden"));
            // shown is the third entry after edit and delete, so the failed lookup appended
            // nothing.
            assertEquals("shown", done.get(2));

            // the tool bar gets a button for each action of the panel and its children
            DialogToolBar toolBar = new DialogToolBar();
            BGSwingUtilites.buildToolBar(toolBar, panel);
            List<String> titles = new ArrayList<String>();
            for (Component c : toolBar.getComponents())
                titles.add(((JButton)c).getText());
            // Sorted because the traversal order is not asserted; String.compareTo compares UTF-16
            // code units, so hidden (0x68) and shown (0x73) come before the Cyrillic titles at
            // 0x0400 and above.
            Collections.sort(titles);
            assertEquals(Arrays.asList("hidden", "shown", "Изменить", "Удалить"), titles);
        });
    }

    @Test
    public void handleEditOtherTable() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            ItemsPanel panel = new ItemsPanel();
            new JPanel().add(panel);
            // the popup takes the actions named after the given table, not after the component
            JTable table = new JTable();
            // This table's own name, other, differs from the actions' prefix, so the explicit
            // items argument is what selects the two actions.
            table.setName("other");
            BGSwingUtilites.handleEdit("items", table, panel);
            assertEquals(2, table.getComponentPopupMenu().getComponentCount());
            // a table with no name gets a popup too
            JTable unnamed = new JTable();
            BGSwingUtilites.handleEdit(unnamed, panel);
            assertEquals(2, unnamed.getComponentPopupMenu().getComponentCount());
        });
    }

    @Test
    public void menuKeyStrokes()
    {
        JPanel container = new JPanel();
        JTabbedPane tabs = new JTabbedPane();
        JLabel a = new JLabel("a"), b = new JLabel("b"), c = new JLabel("c");
        tabs.addTab("a", a);
        tabs.addTab("b", b);
        tabs.addTab("c", c);
        BGSwingUtilites.bindMenuKeyStrokes(null, container, new JMenuBar(), tabs);
        tabs.setSelectedComponent(b);
        tabs.setSelectedComponent(c);

        // Ctrl+F4 closes the tab and returns to the one used before it; Alt+] wraps around
        Object close = container.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).get(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK));
        // The close action is found through its Ctrl+F4 binding in the WHEN_IN_FOCUSED_WINDOW map,
        // while the next-tab action below is fetched by its action key.
        container.getActionMap().get(close).actionPerformed(null);
        assertEquals(2, tabs.getTabCount());
        assertSame(b, tabs.getSelectedComponent());
        // With tabs a and b left and b at index 1, moving to the next tab wraps round to index 0,
        // which is a.
        container.getActionMap().get("tab.switch.next").actionPerformed(null);
        assertSame(a, tabs.getSelectedComponent());
    }

    @Test
    public void controls() throws Exception
    {
        // button panel: listeners get the button's command
        final List<String> commands = new ArrayList<String>();
        BGButtonPanel buttons = new BGButtonPanel(BGButtonPanel.GLUE, BGButtonPanel.OK, BGButtonPanel.CANCEL);
        buttons.addActionListener(e -> commands.add(e.getActionCommand()));
        // The cancel button's action command is the string cancel, which also works as the
        // getButton key.
        buttons.getButton("cancel").doClick();
        assertEquals(Arrays.asList("cancel"), commands);
        buttons.setEnabled(false);
        assertFalse(buttons.getButton(BGButtonPanel.OK).isEnabled());

        BGControlPanelTextArea area = new BGControlPanelTextArea("Title");
        TitledBorder border = (TitledBorder)area.getBorder();
        area.setTitle("Other");
        // setTitle must change the existing TitledBorder rather than install a new one.
        assertSame(border, area.getBorder());
        assertEquals("Other", border.getTitle());

        BGLogViewer log = new BGLogViewer();
        log.addStyle("error", Color.RED, true, false);
        log.append("boom", "error");
        assertEquals("boom", log.getText());
        assertTrue(StyleConstants.isBold(log.getStyledDocument().getCharacterElement(0).getAttributes()));

        // flashing cycles the icons after the first; stopping shows the first
        List<Icon> icons = new ArrayList<Icon>();
        for (int i = 0; i < 3; i++)
            icons.add(new ImageIcon(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)));
        BGFlashButton flash = new BGFlashButton(icons, 5, false);
        // The icons change on another thread, so this polls up to 400 times at 5 ms, about 2
        // seconds, for the third icon.
        for (int i = 0; i < 400 && flash.getIcon() != icons.get(2); i++)
            Thread.sleep(5);
        assertSame(icons.get(2), flash.getIcon());
        flash.stopFlash();
        assertSame(icons.get(0), flash.getIcon());

        // the shadow is drawn on the right and bottom edges
        BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        new BGPaperShadowBorder().paintBorder(new JPanel(), image.getGraphics(), 0, 0, 100, 50);
        // (98, 30) lies two pixels inside the right edge of the 100 × 50 area and is expected
        // gray; ORing 0xFF000000 forces the alpha byte so the untouched corner compares with
        // opaque black.
        assertEquals(Color.gray.getRGB(), image.getRGB(98, 30));
        assertEquals(Color.black.getRGB(), image.getRGB(0, 0) | 0xFF000000);

        // wrap layout: components that do not fit go to the next row
        JPanel wrap = new JPanel(new WrapLayout());
        for (int i = 0; i < 6; i++)
        {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(50, 20));
            wrap.add(button);
        }
        wrap.setSize(130, 10);
        // Three 50-pixel buttons need 150 pixels, more than the 130 available, so at most two fit
        // per row and six buttons take at least three rows of 20.
        assertTrue(wrap.getPreferredSize().height >= 3 * 20);

        // memory panel: memory bars, then (middle click) thread states
        BGMemoryPanel memory = new BGMemoryPanel();
        memory.setSize(200, 20);
        BufferedImage bar = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB);
        memory.paintComponent(bar.getGraphics());
        assertEquals("use / total / max", memory.getToolTipText());
        for (MouseListener l : memory.getMouseListeners())
            l.mouseClicked(new MouseEvent(memory, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON2));
        memory.paintComponent(bar.getGraphics());

        // the refresh thread has the panel painted on the event thread
        final List<Boolean> paintedOnEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
        final BGMemoryPanel refreshed = new BGMemoryPanel()
        {
            @Override
            public void paintComponent(Graphics g)
            {
                paintedOnEventThread.add(SwingUtilities.isEventDispatchThread());
            }
        };
        final JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(refreshed);
            frame.setSize(200, 60);
            frame.setVisible(true);
        });
        // Drops paints recorded while the frame was being shown, before the refresh thread starts.
        SwingUtilities.invokeAndWait(() -> paintedOnEventThread.clear());
        refreshed.start();
        Thread.sleep(2500);
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        // Passes only if some paint happened and none ran off the event thread; the list itself is
        // the failure message.
        assertTrue(paintedOnEventThread.toString(), !paintedOnEventThread.isEmpty() && !paintedOnEventThread.contains(false));
    }

    @Test
    public void categorySubcategory() throws Exception
    {
        final List<Object> changes = new ArrayList<Object>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                BGControlPanelCategorySubcategory panel = new BGControlPanelCategorySubcategory();
                // Category C1 lists subcategory 11, and C2 lists 21 and 22, in subcategoryIds; the
                // last two arguments preselect category 1 and subcategory 11.
                panel.setData(XMLUtils.parseDocument(new ByteArrayInputStream(("<data><category><item id='1' title='C1' subcategoryIds='11'/>"
                    + "<item id='2' title='C2' subcategoryIds='21,22'/></category><subcategory><item id='11' title='S11'/>"
                    + "<item id='21' title='S21'/><item id='22' title='S22'/></subcategory></data>").getBytes("UTF-8"))).getDocumentElement(), "1", "11");
                assertEquals("C1 / S11", panel.button.getText());
                // Registered after setData, so only the popup choice below can add to changes.
                panel.addPropertyChangeListener(BGControlPanelCategorySubcategory.PROPERTY_NAME_CHANGE_DATA, e -> changes.add(e.getNewValue()));

                JFrame frame = new JFrame();
                frame.add(panel);
                frame.pack();
                frame.setVisible(true);
                panel.button.doClick();
                // hover category 2, then click subcategory 22
                mouse(panel.popup, "C2", false);
                mouse(panel.popup, "S22", true);
                frame.dispose();

                assertEquals("2", panel.getSelectedCategory()[0]);
                assertEquals("22", panel.getSelectedSubcategory()[0]);
                assertEquals("C2 / S22", panel.button.getText());
                // A single change event, with new value TRUE, is expected for the whole choice.
                assertEquals(Arrays.asList(Boolean.TRUE), changes);

                // new data that holds neither id drops the old choice
                panel.setData(XMLUtils.parseDocument(new ByteArrayInputStream("<data/>".getBytes("UTF-8"))).getDocumentElement(), "2", "22");
                assertEquals("не установлена / не установлена", panel.button.getText());
            }
            catch (Exception e)
            {
                // Parsing throws checked exceptions that the Runnable cannot declare; wrapping
                // them makes invokeAndWait fail with an InvocationTargetException, failing the
                // test.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Depth-first walk over the descendants of parent: each JLabel whose text equals text gets
     * mouseEntered on each of its listeners, plus mouseClicked when click is true. A matching
     * label is not searched further, while other containers are.
     */
    private static void mouse(java.awt.Container parent, String text, boolean click)
    {
        for (Component c : parent.getComponents())
        {
            if (c instanceof JLabel && text.equals(((JLabel)c).getText()))
            {
                for (MouseListener l : c.getMouseListeners())
                {
                    l.mouseEntered(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
                    if (click)
                        l.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
                }
            }
            else if (c instanceof java.awt.Container)
                mouse((java.awt.Container)c, text, click);
        }
    }
}
