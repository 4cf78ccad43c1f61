/*
 * Extends JComboBox with type-ahead selection whose typed prefix is shown in a tooltip, a popup
 * widened to fit the longest item text, separator rows, an optional placeholder item at index 0,
 * filtered data loading and optionally deferred action events. setData keeps the raw list, filters
 * it through contentFilter and rebuilds the model, and setContentFilter and refreshFilter replay
 * it. The ComboTypeAheadSelector is shared by key selection, processKeyEvent and the tooltip, so
 * the tooltip is redrawn after each prefix change. Popup width is measured lazily at most once per
 * data load, guarded by widthComputed.
 */
package ru.seltevo.common.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.KeyValue;
import ru.seltevo.common.util.Matcher;

/**
 * Расширение JComboBox для следующих целей: <ul> <li>Настройка
 * поведения Swing-компоненты.</li> <li>Возможность
 * выбора элемента набором текста с клавиатуры (набираемый текст
 * отображается во всплывающей подсказке).</li> </ul> <p> Типичное
 * использование данной компоненты выглядит следующим образом:
 * <code><pre>
 * BGUComboBox combo = new BGUComboBox();
 * List<UserGroup> userGroups;
 * combo.setData(userGroups);
 * </pre></code>
 *
 * @see JComboBox
 */
public class BGUComboBox<I> extends JComboBox<I>
{
    /**
     * Строка-разделитель
     */
    private static final JSeparator separatorLine = new JSeparator(JSeparator.HORIZONTAL);

    /**
     * Installed as the key selection manager and queried for the current prefix by the tooltip and
     * by the Escape, Up and Down handling.
     */
    private ComboTypeAheadSelector typeAhead = new ComboTypeAheadSelector();
    /**
     * The prefix tooltip currently on screen, or null; showTooltip replaces it and hideTooltip
     * clears it.
     */
    private Popup tooltipPopup = null;
    /**
     * Width of 'm' in the current font, filled lazily by getCharWidth; 0 means not yet measured.
     */
    private int charWidth = 0;
    /**
     * Width in characters used by getPreferredSize; 0 keeps the width computed by the superclass.
     */
    private int columns = 0;

    /**
     * setData resets this flag, so the next popup opening measures items again into maxPopupWidth.
     */
    private boolean widthComputed = false;
    private int maxPopupWidth = 0;

    /**
     * Фильтр для объектов, попадаемых в список
     */
    private Matcher<I> contentFilter = null;
    /**
     * Список данных, установленных для отображения. <p> Данные хранятся здесь
     * для того, чтобы при изменении фильтра {@link #contentFilter} можно было
     * легко по-новому заполнить модель данных.
     */
    private List<? extends I> data = null;

    /**
     * <p> Элемент-разделитель. <p> Отображается строкой-разделителем; так же
     * отображаются и элементы, строковое представление которых равно "-----".
     */
    public final static Object SEPARATOR = new Object()
    {
        public String toString()
        {
            return "-----";
        }
    };

    /**
     * Placeholder text that assignEmptyValue puts at index 0 and each setData puts back.
     * getSelectedItem reports it as null, and the renderer shows it for null rows.
     */
    private String emptyValue = null;

    /**
     * Рассылать ли события слушателям асинхронно
     */
    private final boolean asyncEvents;

    /**
     * @deprecated используйте {@link #BGUComboBox()}
     */
    @Deprecated
    public BGUComboBox(Class<? extends I> unused)
    {
        this();
    }

    /**
     * @deprecated используйте {@link #BGUComboBox(boolean)}
     */
    @Deprecated
    public BGUComboBox(Class<? extends I> unused, boolean async)
    {
        this(async);
    }

    public BGUComboBox()
    {
        // Defaults to asynchronous delivery of action events.
        this(true);
    }

    public BGUComboBox(boolean async)
    {
        super(new DefaultComboBoxModel<I>());
        initListeners();
        this.asyncEvents = async;
    }

    /**
     * The class arguments are ignored, so this behaves like the no-argument constructor with
     * asynchronous events.
     */
    public <K extends Comparable<K>, V> BGUComboBox(
        Class<? extends KeyValue> unused_valueClass,
        Class<? extends K> unused_keyClass,
        Class<? extends V> unused_valueDataClass)
    {
        super(new DefaultComboBoxModel<I>());
        initListeners();
        this.asyncEvents = true;
    }

    private void initListeners()
    {
        // Key selection through typeAhead builds up the prefix that showTooltip displays.
        setKeySelectionManager(typeAhead);
        addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                // Gaining focus re-shows any prefix still held. Losing focus only removes the
                // popup and leaves the prefix in typeAhead.
                showTooltip();
            }

            public void focusLost(FocusEvent e)
            {
                hideTooltip();
            }
        });
        addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // The UI's first accessible child must be a BasicComboPopup, whose first component
                // is the scroll pane around the item list.
                Component component = ((BasicComboPopup) getUI().
                    getAccessibleChild(BGUComboBox.this, 0)).getComponent(0);

                if (component instanceof JScrollPane)
                {
                    JScrollPane scroll = (JScrollPane) component;
                    if (!widthComputed)
                    {
                        measurePopupWidth();
                    }
                    Dimension d = scroll.getPreferredSize();
                    // The popup is only ever widened. Minimum, maximum and preferred are all set
                    // so its layout cannot shrink it back. For example, a scroll pane preferring
                    // 120 with maxPopupWidth 180 ends at 180, while one preferring 200 is left
                    // unchanged.
                    if (d.width < maxPopupWidth)
                    {
                        d.width = maxPopupWidth;
                        scroll.setMaximumSize(d);
                        scroll.setPreferredSize(d);
                        scroll.setMinimumSize(d);
                    }
                }
            }
        });
    }

    /**
     * Установка размера выпадающей компоненты.
     */
    private void measurePopupWidth()
    {
        // Starts from the combo's own preferred width and takes the widest toString() of any item
        // in the current font, so the popup is never narrower than the box. For example, a box of
        // 150 with items measuring 90 and 210 gives 210. GuiTitlable items are measured by
        // toString, not by the title the renderer shows.
        FontMetrics fmetric = this.getFontMetrics(this.getFont());
        BasicComboPopup popup = (BasicComboPopup) getUI().getAccessibleChild(this, 0);

        // Returns without setting widthComputed, so the next opening measures again.
        if (popup == null)
        {
            return;
        }

        int width = (int) getPreferredSize().getWidth();

        for (int i = 0; i < getItemCount(); i++)
        {
            Object element = getItemAt(i);
            if (width < fmetric.stringWidth(element.toString()))
            {
                width = fmetric.stringWidth(element.toString());
            }
        }

        maxPopupWidth = width;
        widthComputed = true;
    }

    /**
     * The old popup is always discarded first, and a new one is created only while a prefix
     * exists. It is placed just above the combo's top-left corner by subtracting the tooltip's
     * height from the combo's screen y. getLocationOnScreen needs the combo to be showing, which
     * holds for the focus and key handlers that call this.
     */
    private void showTooltip()
    {
        if (tooltipPopup != null)
        {
            tooltipPopup.hide();
            tooltipPopup = null;
        }

        String typed = typeAhead.getTypedPrefix();
        if (typed != null)
        {
            Point p = getLocationOnScreen();
            JToolTip tooltip = new JToolTip();
            tooltip.setTipText(typed);

            tooltipPopup = PopupFactory.getSharedInstance().getPopup(
                this,
                tooltip,
                p.x,
                p.y - tooltip.getPreferredSize().height);
            tooltipPopup.show();
        }
    }

    private void hideTooltip()
    {
        if (tooltipPopup != null)
        {
            tooltipPopup.hide();
            tooltipPopup = null;
        }
    }

    /**
     * Uses typeAhead for the lookup whichever manager is installed; the default manager is still
     * created when none is set. The tooltip is refreshed even when nothing matched, and the method
     * returns true only for a match, since -1 means no match.
     */
    public boolean selectWithKeyChar(char keyChar)
    {
        if (keySelectionManager == null)
        {
            keySelectionManager = createDefaultKeySelectionManager();
        }
        int index = typeAhead.selectionForKey(keyChar, getModel());
        showTooltip();
        if (index != -1)
        {
            setSelectedIndex(index);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * While a prefix is held, Escape, Up and Down are handled here on KEY_PRESSED only. Their
     * release events, and all other keys, go to the default handling.
     */
    public void processKeyEvent(KeyEvent e)
    {
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_ESCAPE:
                if (typeAhead.getTypedPrefix() != null && e.getID() == KeyEvent.KEY_PRESSED)
                {
                    // Escape is passed to typeAhead as the escape character instead of closing the
                    // popup. The redraw that follows removes the tooltip if the prefix has become
                    // null.
                    typeAhead.selectionForKey('\u001b', dataModel);
                    showTooltip();
                }
                else
                {
                    super.processKeyEvent(e);
                }
                break;
            case KeyEvent.VK_UP:
                if (typeAhead.getTypedPrefix() != null && e.getID() == KeyEvent.KEY_PRESSED)
                {
                    // Up and Down step to the previous or next item matching the prefix. A
                    // negative index means no further match, and the selection is kept.
                    int index = typeAhead.findNextMatch(dataModel, false);
                    if (index >= 0)
                    {
                        setSelectedIndex(index);
                    }
                }
                else
                {
                    super.processKeyEvent(e);
                }
                break;
            case KeyEvent.VK_DOWN:
                if (typeAhead.getTypedPrefix() != null && e.getID() == KeyEvent.KEY_PRESSED)
                {
                    int index = typeAhead.findNextMatch(dataModel, true);
                    if (index >= 0)
                    {
                        setSelectedIndex(index);
                    }
                }
                else
                {
                    super.processKeyEvent(e);
                }
                break;
            default:
                super.processKeyEvent(e);
        }
    }

    /**
     * Wraps the look-and-feel renderer again after every UI change, so the wrapper delegates to
     * the renderer of the current look and feel. The static separator, shared by all instances, is
     * refreshed too.
     */
    public void updateUI()
    {
        super.updateUI();
        separatorLine.updateUI();
        final ListCellRenderer oldRenderer = getRenderer();
        setRenderer(new ListCellRenderer()
        {
            public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
            {
                Component result;
                result = oldRenderer.getListCellRendererComponent(
                    list, value,
                    index,
                    isSelected,
                    cellHasFocus);
                // Null rows show the placeholder text. In that case the delegate must return a
                // JLabel, because this cast is unchecked.
                if (emptyValue != null && value == null)
                {
                    ((JLabel) result).setText(emptyValue);
                }
                // This check comes after the delegate call, so a separator row replaces the
                // delegate's component whether selected or not.
                if ((value == SEPARATOR) || (value != null && "-----".equals(value.toString())))
                {
                    return separatorLine;
                }
                // GuiTitlable items show getGuiTitle() instead of toString().
                if (value instanceof GuiTitlable && result instanceof JLabel)
                {
                    ((JLabel) result).setText(((GuiTitlable) value).getGuiTitle());
                }
                return result;
            }
        });
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Height is always forced to the shared button height. Width is replaced only when columns
        // is set; for example, 10 columns with 'm' at 8 px and insets of 2 and 2 gives 84.
        Dimension preferredSize = super.getPreferredSize();
        if (columns != 0)
        {
            Insets insets = getInsets();
            preferredSize.width = columns * getCharWidth() + insets.left + insets.right;
        }
        preferredSize.height = LookAndFeelUtils.BUTTON_HEIGHT.get();
        return preferredSize;
    }

    private int getCharWidth()
    {
        if (charWidth == 0)
        {
            FontMetrics fontMetrics = getFontMetrics(getFont());
            // The width of 'm' is used per column and kept in charWidth after the first call.
            charWidth = fontMetrics.charWidth('m');
        }
        return charWidth;
    }

    /**
     * The comparison is by identity. Null is returned when the placeholder string is selected, or
     * when nothing is selected and no placeholder exists, since both are then null. Otherwise the
     * item at the selected index is returned, typed as I.
     */
    public I getSelectedItem()
    {
        Object item = super.getSelectedItem();
        if (emptyValue == item)
        {
            return null;
        }
        else
        {
            return getItemAt(getSelectedIndex());
        }
    }

    /**
     * Resolves keys to model items, and the first match in model order wins. An Integer matches an
     * Idable by id, an equal Integer, a String equal to its text, or a KeyValue by key. A KeyValue
     * matches by equals. A String matches an Idable by parsed id, an Integer by its text, an equal
     * String, or a KeyValue by key.
     */
    public void setSelectedItem(Object item)
    {
        if (item == null)
        {
            super.setSelectedItem(item);
            return;
        }

        // Separators cannot be selected, so the call is ignored and the current selection stays.
        if (item == SEPARATOR || "-----".equals(item.toString()))
        {
            return;
        }

        if (item instanceof Integer)
        {
            for (int i = 0, n = getItemCount(); i < n; i++)
            {
                I itemAt = getItemAt(i);
                if (itemAt instanceof Idable)
                {
                    if (item.equals(((Idable) itemAt).getId()))
                    {
                        super.setSelectedItem(itemAt);
                        return;
                    }
                }
                else if (itemAt instanceof Integer)
                {
                    if (itemAt.equals(item))
                    {
                        super.setSelectedItem(itemAt);
                        return;
                    }
                }
                else if (itemAt instanceof String)
                {
                    if (itemAt.equals(item.toString()))
                    {
                        super.setSelectedItem(itemAt);
                        return;
                    }
                }
                else if (itemAt instanceof KeyValue)
                {
                    if (((KeyValue) itemAt).getKey().equals(item))
                    {
                        super.setSelectedItem(itemAt);
                        return;
                    }
                }
            }
        }
        else if (item instanceof KeyValue)
        {
            for (int i = 0, n = getItemCount(); i < n; i++)
            {
                I itemAt = getItemAt(i);
                if (item.equals(itemAt))
                {
                    super.setSelectedItem(itemAt);
                    return;
                }
            }
        }
        else if (item instanceof String)
        {
            for (int i = 0, n = getItemCount(); i < n; i++)
            {
                I itemAt = getItemAt(i);
                if (itemAt instanceof Idable)
                {
                    // For example, "42" selects the first Idable with id 42. The string is parsed
                    // again for every Idable item checked.
                    if (Utils.parseInt((String) item) == ((Idable) itemAt).getId())
                    {
                        super.setSelectedItem(itemAt);
                        return;
                    }
                }
                else if (itemAt instanceof Integer)
                {
                    if (item.equals(String.valueOf(itemAt)))
                    {
                        super.setSelectedItem(itemAt);
                        return;
                    }
                }
                else if (itemAt instanceof String)
                {
                    if (itemAt.equals(item))
                    {
                        super.setSelectedItem(itemAt);
                        return;
                    }
                }
                else if (itemAt instanceof KeyValue)
                {
                    if (((KeyValue) itemAt).getKey().equals(item))
                    {
                        super.setSelectedItem(itemAt);
                        return;
                    }
                }
            }
        }
        // Unmatched keys and other types end up here. JComboBox then accepts the object only if an
        // equal item is in the model or the box is editable; otherwise the selection is unchanged.
        super.setSelectedItem(item);
    }

    /**
     * Установка данных для комбо-бокса. <p> При установке данных, если имеется
     * фильтр {@link #contentFilter}, то из данных удаляются элементы, не
     * удовлетворяющие фильтру.
     *
     * @param data данных для отображения
     */
    public void setData(List<? extends I> data)
    {
        // The raw list is kept so that refreshFilter can apply a new filter to it. The Vector copy
        // means later changes to the caller's list do not reach the model.
        this.data = data;
        Vector<I> values;
        if (contentFilter != null)
        {
            values = new Vector<I>();
            for (I v : data)
            {
                if (contentFilter.matched(v))
                {
                    values.add(v);
                }
            }
        }
        else
        {
            values = new Vector<I>(data);
        }
        // A fresh model drops the placeholder, so it is inserted again at index 0 and becomes the
        // item selected below. With empty data and no placeholder, nothing is selected.
        setModel(new DefaultComboBoxModel<I>(values));
        if (emptyValue != null)
        {
            ((DefaultComboBoxModel) getModel()).insertElementAt(emptyValue, 0);
        }
        if (getItemCount() > 0)
        {
            setSelectedIndex(0);
        }
        // Makes the next popup opening measure the new items.
        widthComputed = false;
    }

    /**
     * Установка фильтра и обновление данных в соответствии с ним.
     */
    public void setContentFilter(Matcher<I> contentFilter)
    {
        this.contentFilter = contentFilter;
        refreshFilter();
    }

    /**
     * Метод обновления данных в соответствии с текущим значением фильтра {@link
     * #contentFilter}. <p> Фильтрация отдельных элементов происходит в методе
     * {@link #setData(java.util.List)}, следовательно, и данный метод также
     * обновляет данные путём вызова метода {@link #setData(java.util.List)} с
     * данными{@link #data}.
     */
    public void refreshFilter()
    {
        if (data != null)
        {
            setData(data);
        }
    }

    /**
     * Counts deferred listener calls that are currently running. It is checked at fire time, so
     * events fired before earlier tasks start are still queued.
     */
    private AtomicInteger dispatchCount = new AtomicInteger(0);

    /**
     * With async delivery, each ActionListener gets its own invokeLater task, walked in reverse
     * registration order, and all tasks share one event built now. While any of these tasks is
     * running a listener, new action events are dropped instead of queued, so selection changes
     * made by a listener do not start another round.
     */
    @Override
    protected void fireActionEvent()
    {
        if (!asyncEvents)
        {
            super.fireActionEvent();
            return;
        }
        if (dispatchCount.intValue() == 0)
        {
            Object[] listeners = listenerList.getListenerList();
            // Time and modifiers are captured now, because the current event will be different by
            // the time the tasks run.
            long mostRecentEventTime = EventQueue.getMostRecentEventTime();
            int modifiers = 0;
            AWTEvent currentEvent = EventQueue.getCurrentEvent();
            if (currentEvent instanceof InputEvent)
            {
                modifiers = ((InputEvent) currentEvent).getModifiers();
            }
            else if (currentEvent instanceof ActionEvent)
            {
                modifiers = ((ActionEvent) currentEvent).getModifiers();
            }

            final ActionEvent event = new ActionEvent(BGUComboBox.this,
                ActionEvent.ACTION_PERFORMED,
                getActionCommand(),
                mostRecentEventTime,
                modifiers);

            for (int i = listeners.length - 2; i >= 0; i -= 2)
            {
                if (listeners[i] == ActionListener.class)
                {
                    final ActionListener listener = (ActionListener) listeners[i + 1];
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            dispatchCount.incrementAndGet();
                            try
                            {
                                listener.actionPerformed(event);
                            }
                            finally
                            {
                                dispatchCount.decrementAndGet();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the first call has an effect. The string goes to index 0 of the current model, and
     * later setData calls insert it again.
     */
    public void assignEmptyValue(String emptyValue)
    {
        if (this.emptyValue == null)
        {
            this.emptyValue = emptyValue;
            ((DefaultComboBoxModel) getModel()).insertElementAt(this.emptyValue, 0);
        }
    }
}
