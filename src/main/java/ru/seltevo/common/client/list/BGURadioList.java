/*
 * Shows a scrollable list in which each item carries a radio button mark. The list's highlighted
 * row is separate from that mark. The Set button or a left double-click calls selectCurrent, which
 * marks exactly the highlighted row and unmarks the rest. The setters mark items by equality or by
 * id instead. Each mark change fires an itemChange property event whose old and new values always
 * differ, so listeners are notified every time.
 */
package ru.seltevo.common.client.list;

import seltevo.billing.module.common.BGButton;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

/** список с переключателями */
public class BGURadioList<I> extends JPanel {

	/**
	 * Wraps a data item together with its radio mark; the list model holds these wrappers.
	 */
	private class RadioItem {
		I item;
		boolean selected;

		@Override
		public String toString() {
			if (item instanceof IdTitle)
				return ((IdTitle) item).getTitle();
			else
				return String.valueOf(item);
		}
	}

	private class RadioRenderer extends JRadioButton implements ListCellRenderer {

		Border border = new EmptyBorder(1, 5, 1, 5);

		public RadioRenderer() {
			setOpaque(true);
			setBorder(border);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			setFont(list.getFont());
			setText(value.toString());
			// The radio state comes from the mark while the background follows the list highlight.
			setSelected(((RadioItem) value).selected);
			setBackground(isSelected ? list.getSelectionBackground() : list
					.getBackground());
			setForeground(isSelected ? list.getSelectionForeground() : list
					.getForeground());
			return this;
		}
	}

	private final JList list;

	private JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 0));

	@SuppressWarnings("unchecked")
	public BGURadioList() {
		super(new GridBagLayout());

		list = new JList();

		add(new JScrollPane(list), new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		BGButton allButton = new BGButton();
		allButton.setActionCommand("all");
		allButton.setMargin(new Insets(2, 2, 2, 2));
		allButton.setText("Установить");
		allButton
				.addActionListener(new java.awt.event.ActionListener() {

					@Override
					public void actionPerformed(java.awt.event.ActionEvent e) {
						selectCurrent();
					}

				});

		buttonPanel.add(allButton);

		add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));

		list.setModel(new javax.swing.DefaultListModel());
		list.setCellRenderer(new RadioRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click on an enabled list applies the highlight; single
				// clicks just move the highlight.
				if (list.isEnabled())
								if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2){
									selectCurrent();
								}
			}
		});
	}

	private void selectCurrent() {
		int index = list.getSelectedIndex();

		// With nothing highlighted, the marks stay as they are and no event is fired.
		if (index < 0)
			return;

		DefaultListModel model = (DefaultListModel) list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			((RadioItem) model.getElementAt(i)).selected = (index == i);
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	public void setButtonPanelVisible(boolean b) {
		buttonPanel.setVisible(b);
	}

	@SuppressWarnings("unchecked")
	public void setSelected(I item) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			RadioItem ri = (RadioItem) model.getElementAt(i);
			// Each element's equals is called, so elements must not be null. Passing null, or an
			// item not in the list, unmarks everything, and several equal items would all be
			// marked.
			ri.selected = ri.item.equals(item);
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	@SuppressWarnings("unchecked")
	public void setSelectedId(int id) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			RadioItem ri = (RadioItem) model.getElementAt(i);
			// Every element is cast to Id, so all items must implement it; an id that is not
			// present unmarks everything.
			ri.selected = ((Id)ri.item).getId() == id;
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	@SuppressWarnings("unchecked")
	public I getSelected() {
		I res = null;
		DefaultListModel model = (DefaultListModel) list.getModel();
		RadioItem ri;
		for (int i = 0; i < model.getSize(); i++) {
			ri = (RadioItem) model.getElementAt(i);
			// Returns the first marked item, or null when none is marked.
			if (ri.selected) {
				res = ri.item;
				break;
			}
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	public void setData(List<I> data) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		model.removeAllElements();
		RadioItem ri;
		for (I item : data) {
			// New wrappers start unmarked, so loading data clears the previous mark.
			ri = new RadioItem();
			ri.item = item;
			model.addElement(ri);
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

}
