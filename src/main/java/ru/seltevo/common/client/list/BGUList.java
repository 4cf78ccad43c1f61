/*
 * A JList backed by a DefaultListModel that passes key events to a ListTypeAhead handler, which
 * jumps to items by the letters typed. While that handler holds a prefix, escape and the up and
 * down arrows are taken over. Escape goes to the handler and shows its tooltip. The arrows move to
 * the previous or next matching item instead of the adjacent row.
 */
package ru.seltevo.common.client.list;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import ru.seltevo.common.model.Idable;

/** список с возможностью быстрого перехода на элементы списка по начальным буквам  */
public class BGUList<I> extends JList<I> {

	private final ListTypeAhead keyHandler = new ListTypeAhead(this);

	public BGUList() {
		super(new DefaultListModel<I>());

		addKeyListener(keyHandler);
	}

	/**
	 * Параметр не используется.
	 * @deprecated используйте {@link #BGUList()}
	 */
    @Deprecated
	public BGUList(Class<? extends I> cls) {
		this();
	}

	/** Перехватываем события клавиатуры до их обработки в BasicListUI. */
	@Override
	public void processKeyEvent(KeyEvent e) {

		switch (e.getKeyCode()) {
		case KeyEvent.VK_ESCAPE:
			// Only KEY_PRESSED events are intercepted, and only while a prefix exists; otherwise
			// the list's normal key handling runs.
			if (keyHandler.getPrefix() != null && e.getID() == KeyEvent.KEY_PRESSED) {
				keyHandler.findIndexForChar((char) KeyEvent.VK_ESCAPE, getModel());
				keyHandler.showTooltip();
			} else {
				super.processKeyEvent(e);
			}
			break;
		case KeyEvent.VK_UP:
			if (keyHandler.getPrefix() != null && e.getID() == KeyEvent.KEY_PRESSED) {
				int newIndex = keyHandler.searchDirectional(getModel(), false);
				// A negative result means there is no match in that direction, and the selection
				// is left unchanged.
				if (newIndex >= 0) {
					setSelectedIndex(newIndex);
					ensureIndexIsVisible(newIndex);
				}
			} else {
				super.processKeyEvent(e);
			}
			break;
		case KeyEvent.VK_DOWN:
			if (keyHandler.getPrefix() != null && e.getID() == KeyEvent.KEY_PRESSED) {
				int newIndex = keyHandler.searchDirectional(getModel(),	true);
				if (newIndex >= 0) {
					setSelectedIndex(newIndex);
					ensureIndexIsVisible(newIndex);
				}
			} else {
				super.processKeyEvent(e);
			}
			break;
		default:
			super.processKeyEvent(e);
			break;
		}
	}
	
	/** @deprecated use getSelectedValue() */
    @Deprecated
	public I getSelectedItem() {
	  return getSelectedValue(); 
	}
	
	/** @deprecated use getSelectedValuesList() */
    @Deprecated
	public Set<I> getSelectedItems() {
	  Set<I> res = new HashSet<I>();
	  res.addAll(getSelectedValuesList());
	  return res;
	}
	
	public long getSelectedMask() {
	  long res = 0;
	  for(I element : getSelectedValuesList())
	    if (element instanceof Idable)
	      res |= 1L << ((Idable) element).getId();
	  return res;
	}
	
	@SuppressWarnings("unchecked")
  @Deprecated
	public void setValues(List<? extends I> values) {
		setData(values); 
	}

	@SuppressWarnings("unchecked")
	public void setData(List<? extends I> data) {
		((DefaultListModel) getModel()).removeAllElements();
		for (I item : data) {
			((DefaultListModel) getModel()).addElement(item);
		}
	}

}
