/*
 * Shows a scrollable list in which each entry has a checkbox, with optional All, Reset and Invert
 * buttons below it. Each data item is wrapped in a CheckItem. CheckRenderer paints the wrapper's
 * checked flag, and ClickHandler flips it on a mouse click or a space key. The list's own
 * highlight is independent of that flag. Button actions, the setters, setData and user clicks fire
 * an itemChange property event whose old and new values always differ, so listeners are notified
 * each time. When built with hideButtonPanel set to true, the buttons are hidden and clicking an
 * unchecked item first unchecks all the others.
 */
package ru.seltevo.common.client.list;

import seltevo.billing.module.common.BGButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Idable;

/** совмещение чекбоксов и списка */
public class BGUCheckList<I> extends JPanel {

	/**
	 * Pairs a data item with its checked state; the list model holds these wrappers, not the items
	 * themselves.
	 */
	class CheckItem {
		I item;
		boolean checked;

		private CheckItem() {
		}

		void toggle() {
			checked = !checked;
		}

		@Override
		public String toString() {
			if (item instanceof IdTitle)
				return ((IdTitle) item).getTitle();
			else
				return String.valueOf(item);
		}
	}

	class ClickHandler extends MouseAdapter implements KeyListener, MouseListener {

		/**
		 * Creating a handler registers it on the list, so the list field must already be set, and
		 * creating one is enough to wire it up.
		 */
		public ClickHandler() {
			list.addMouseListener(this);
			list.addKeyListener(this);
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}

		/**
		 * Space toggles the highlighted row; with no highlight, getSelectedIndex gives -1, which
		 * toggleIndex ignores.
		 */
		public void keyPressed(KeyEvent e) {
			if (e.getKeyChar() == ' ')
				toggleIndex(list.getSelectedIndex());
		}

		public void mouseClicked(MouseEvent e) {
			// locationToIndex returns the nearest row, so a click in the empty area below the last
			// row toggles that last row.
			toggleIndex(list.locationToIndex(e.getPoint()));
		}

		protected void toggleIndex(int index) {
			if (index > -1 && list.isEnabled()) {
				CheckItem ci = (CheckItem) list.getModel().getElementAt(index);
				ci.checked = !ci.checked;
				list.repaint();
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
	  super.setEnabled(enabled);
	  list.setEnabled(enabled);
    // A disabled list is shaded light gray; toggleIndex also checks isEnabled, so clicks change
    // nothing while the list is disabled.
    list.setBackground(enabled ? Color.WHITE : Color.LIGHT_GRAY);
    allButton.setEnabled(enabled);
    clearButton.setEnabled(enabled);
    invertButton.setEnabled(enabled);
	}

	private class CheckRenderer extends JCheckBox implements ListCellRenderer {

		Border border = new EmptyBorder(1, 5, 1, 5);

		public CheckRenderer() {
			setOpaque(true);
			setBorder(border);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			setFont(list.getFont());
			setText(value.toString());
			// The checkbox comes from the wrapper's flag while the background follows the list
			// highlight, so being highlighted and being checked are independent.
			setSelected(((CheckItem) value).checked);
			setBackground(isSelected ? list.getSelectionBackground() : list
					.getBackground());
			setForeground(isSelected ? list.getSelectionForeground() : list
					.getForeground());
			return this;
		}
	}

	final JList list;

	private JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 0));

	private BGButton invertButton = new BGButton();

	private BGButton clearButton = new BGButton();

	private BGButton allButton = new BGButton();

	public BGUCheckList() {
		this(false);
	}

	@SuppressWarnings("unchecked")
	public BGUCheckList(boolean hideButtonPanel) {
		super(new GridBagLayout());

		list = new JList();

		add(new JScrollPane(list), new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		allButton.setActionCommand("all");
		allButton.setMargin(new Insets(2, 2, 2, 2));
		allButton.setText("Все");
		allButton.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleAll(e);
			}

		});
		clearButton.setActionCommand("clear");
		clearButton.setMargin(new Insets(2, 2, 2, 2));
		clearButton.setText("Сброс");
		clearButton.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleClear(e);
			}

		});
		invertButton.setMargin(new Insets(2, 2, 2, 2));
		invertButton.setText("Инверт.");
		invertButton.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				handleInvert(e);
			}

		});
		buttonPanel.add(allButton);
		buttonPanel.add(clearButton);
		buttonPanel.add(invertButton);

		add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));

		list.setModel(new javax.swing.DefaultListModel());
		list.setCellRenderer(new CheckRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		if (hideButtonPanel) {
			// Single-check mode: clicking an unchecked item first unchecks every item through
			// setSelected(null), which also fires itemChange, and then checks it. Clicking a
			// checked item just unchecks it.
			new ClickHandler() {
				@Override
				public void keyPressed(KeyEvent e) {
					super.keyPressed(e);
					// Fires after any key press, not only space, and after any click, even when
					// nothing was toggled.
					firePropertyChange("itemChange", "1", "2");
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					firePropertyChange("itemChange", "1", "2");
				}

				@Override
				protected void toggleIndex(int index) {
					if (index > -1 && list.isEnabled()) {
						CheckItem ci = (CheckItem) list.getModel().getElementAt(
								index);
						if (!ci.checked)
							setSelected(null);
						ci.checked = !ci.checked;
						list.repaint();
					}
				}

			};
			setButtonPanelVisible(false);
		} else
			new ClickHandler() {
				@Override
				public void keyPressed(KeyEvent e) {
					super.keyPressed(e);
					firePropertyChange("itemChange", "1", "2");
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					firePropertyChange("itemChange", "1", "2");
				}

			};
	}

	private void handleInvert(ActionEvent e) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			((CheckItem) model.getElementAt(i)).toggle();
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	private void handleClear(ActionEvent e) {
		setSelected(false);
	}

	private void handleAll(ActionEvent e) {
		setSelected(true);
	}

	public void setButtonPanelVisible(boolean b) {
		buttonPanel.setVisible(b);
	}

	@SuppressWarnings("unchecked")
	public void setSelected(Collection<?> set) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		CheckItem ci;
		for (int i = 0; i < model.getSize(); i++) {
			ci = (CheckItem) model.getElementAt(i);

			// The collection may hold the items themselves or, for items implementing Id, their
			// ids. For example, {5} checks an Id item whose getId is 5. A null collection unchecks
			// everything.
			if (set != null && (set.contains(ci.item) || (ci.item instanceof Id && set.contains(((Id) ci.item).getId())))) {
				ci.checked = true;
			} else {
				ci.checked = false;
			}
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	public void setSelected(boolean selected) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			((CheckItem) model.getElementAt(i)).checked = selected;
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	public void clearSelection() {
		setSelected(false);
	}

	public Set<I> getSelected() {
		// A HashSet, so equal items collapse into one and list order is not kept.
		Set<I> res = new HashSet<I>();
		DefaultListModel model = (DefaultListModel) list.getModel();
		CheckItem ci;
		for (int i = 0; i < model.getSize(); i++) {
			ci = (CheckItem) model.getElementAt(i);
			if (ci.checked)
				res.add(ci.item);
		}
		return res;
	}

	public Set<Integer> getSelectedIds() {
		Set<Integer> res = new HashSet<Integer>();
		DefaultListModel model = (DefaultListModel) list.getModel();
		CheckItem ci;
		for (int i = 0; i < model.getSize(); i++) {
			ci = (CheckItem) model.getElementAt(i);
			// Only checked items are cast, so each checked item must implement Id or a
			// ClassCastException is thrown.
			if (ci.checked)
				res.add(((Id) ci.item).getId());
		}
		return res;
	}

	public long getSelectedMask() {
		long res = 0;
		DefaultListModel model = (DefaultListModel) list.getModel();
		CheckItem ci;
		for (int i = 0; i < model.getSize(); i++) {
			ci = (CheckItem) model.getElementAt(i);
			// Sets bit n for each checked item with id n; for example, ids 0 and 3 give 9. Java
			// takes a long shift distance modulo 64, so only ids 0 to 63 map to distinct bits.
			// Checked items must implement Idable.
			if (ci.checked)
				res |= (1l << ((Idable) ci.item).getId());
		}
		return res;
	}

	public void setData(List<? extends I> data) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		model.removeAllElements();
		CheckItem ci;
		for (I item : data) {
			// Each new wrapper starts unchecked; earlier checks are lost along with the old
			// wrappers.
			ci = new CheckItem();
			ci.item = item;
			model.addElement(ci);
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	public JList getList() {
		return list;
	}

}
