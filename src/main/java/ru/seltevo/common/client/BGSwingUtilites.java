/*
 * Static Swing helpers for the billing client's forms. They build popup menus and toolbars from
 * actions found in component action maps, put titled or empty borders around components, and wire
 * table clicks, keys and property changes to panel actions. They also show confirm and error
 * dialogs, install window-wide menu and tab shortcuts, and enable or clear fields recursively.
 * Popup menus come from collectMenuActions, which collects actions flagged "Action.MenuAction"
 * into one list per panel; each list becomes a menu section divided by separators. The only shared
 * state is the two static key sets used by the toolbar search.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGMaskTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class BGSwingUtilites
{
	public static final String ACTION_EDITOR = "Action.Editor";

	// ======= buildPopupMenu =======

	public static List<List<Action>> buildPopupMenu(final JComponent component, final Container container)
	{
		// The component's own name is the key prefix, and the container's subtree is searched. If
		// the name is null, every flagged action of every panel matches, because
		// collectMenuActions then applies no prefix filter.
		return buildPopupMenu(component, container, component.getName(), true);
	}

	public static List<List<Action>> buildPopupMenu(final JComponent component, final Container container, String componentName)
	{
		return buildPopupMenu(component, container, componentName, true);
	}

	/**
	 * Adds to the component's popup menu each collected action that is not already on it, with
	 * separators between groups. It returns all collected groups, including actions that were
	 * skipped as already present. includePanels becomes the recursive flag: true searches down
	 * through the container's children, false walks up through its parents.
	 */
	public static List<List<Action>> buildPopupMenu(final JComponent component, final Container container, String componentName, boolean includePanels)
	{
		final List<List<Action>> actionList = new ArrayList<List<Action>>();

		collectMenuActions(container, actionList, componentName, "Action.MenuAction", includePanels);

		if(actionList.size() > 0)
		{
			// часть действий может быть уже добавлена в компонент, вначале собираем их
			JPopupMenu popupMenu = component.getComponentPopupMenu();
			// Holds actions already on the menu, either as top-level items or as items one level
			// inside a submenu. Deeper submenus are not scanned, so their actions can be added a
			// second time.
			final Set<Action> contains;
			if (popupMenu == null)
			{
				// With no existing menu nothing can be a duplicate, so an empty set is enough and
				// a new menu is installed on the component.
				contains = Collections.emptySet();
				component.setComponentPopupMenu(popupMenu = new JPopupMenu());
			}
			else
			{
				contains = new HashSet<Action>();
				for (int index = 0, size = popupMenu.getComponentCount(); index < size; index++)
				{
					Component c = popupMenu.getComponent(index);
					if(c instanceof JMenu)
					{
						JMenu m = (JMenu) c;
						for(int i = 0, s = m.getItemCount(); i < s; i++)
						{
							JMenuItem item = m.getItem(i);
							// JMenu.getItem returns null for entries that are not menu items, such
							// as separators, and instanceof filters those nulls out.
							if(item instanceof JMenuItem)
							{
								Action action = ((JMenuItem)item).getAction();
								if(action != null)
									contains.add(action);
							}
						}
					}
					else if(c instanceof JMenuItem)
					{
						Action action = ((JMenuItem)c).getAction();
						if(action != null)
							contains.add(action);
					}
				}
			}

			// Used only as a flag: when the table's model is a BGTableModel, every added action is
			// wrapped so it receives the selected row.
			final BGTableModel tableModel;
			if (component instanceof JTable && ((JTable)component).getModel() instanceof BGTableModel)
			{
				tableModel = (BGTableModel)((JTable)component).getModel();
			}
			else
			{
				tableModel = null;
			}

			// count is the number of items added in the current section. A separator goes before a
			// group only when an earlier group added something. Example: groups [A,B] and [C] with
			// A already on the menu gives B, separator, C. If all of the first group was present,
			// count stays 0 and no leading separator appears.
			int count = 0;
			for (int index = 0, indexCount = actionList.size(); index < indexCount; index++)
			{
				int added = 0;
				for (int j = 0, groupCount = actionList.get(index).size(); j < groupCount; j++)
				{
					Action action = actionList.get(index).get(j);
					if(contains.contains(action))
						continue;

					if(added == 0)
					{
						if (index != 0 && count > 0)
							popupMenu.addSeparator();
						count = 0;
					}
					count++;
					added++;

					if (tableModel != null)
					{
						action = new DelegatingAction(action)
						{
							@Override
							public void actionPerformed(ActionEvent event)
							{
								// The model is read again at click time because the table may hold
								// a different model than when the menu was built. The event source
								// becomes that model's selected row.
								if (component instanceof JTable && ((JTable)component).getModel() instanceof BGTableModel)
									event.setSource(((BGTableModel)((JTable)component).getModel()).getSelectedRow());
								super.actionPerformed(event);
							}
						};
					}

					// Stores the container under "Action.ParentComponent" on the action the menu
					// item will use. Without wrapping, that is the shared action from the panel's
					// map.
					action.putValue("Action.ParentComponent", container);
					final JMenuItem menuItem = new JMenuItem(action);
					// The cast throws ClassCastException if the description is not a String. A
					// missing or empty description leaves the item without a tooltip.
					final String toolTipText = (String)action.getValue(AbstractAction.LONG_DESCRIPTION);
					if(toolTipText != null && !"".equals(toolTipText))
					{
						menuItem.setToolTipText(toolTipText);
					}
					popupMenu.add(menuItem);
				}
			}
		}

		return actionList;
	}

	/**
	 * Appends the flagged actions of the component's subtree to a menu the caller supplies. There
	 * is no duplicate check and no selected-row wrapping. The return value is the number of
	 * groups, not the number of items.
	 */
	public static int buildPopupMenu(final JPopupMenu menu, final JComponent component, String componentName)
	{
		// works only with key [key_name].suffix (components key elements)
		final List<List<Action>> actionList = new ArrayList<List<Action>>();

		collectMenuActions(component, actionList, componentName, "Action.MenuAction", true);

		if(actionList.size() > 0)
		{
			if (menu.getComponentCount() > 0)
			{
				menu.add(new JSeparator(SwingConstants.HORIZONTAL));
			}

			// Collected groups are never empty, so count is above zero for every group after the
			// first, and a separator always goes between consecutive groups.
			int count = 0;
			for (int index = 0, indexCount = actionList.size(); index < indexCount; index++)
			{
				if (index != 0 && count > 0)
					menu.addSeparator();
				count = 0;
				for (int j = 0, groupCount = actionList.get(index).size(); j < groupCount; j++)
				{
					final Action action = actionList.get(index).get(j);
					count++;
					action.putValue("Action.ParentComponent", component);
					final JMenuItem menuItem = new JMenuItem(action);
					final String toolTipText = (String)action.getValue(AbstractAction.LONG_DESCRIPTION);
					if(toolTipText != null && !"".equals(toolTipText))
					{
						menuItem.setToolTipText(toolTipText);
					}
					menu.add(menuItem);
				}
			}
		}
		return actionList.size();
	}

	// собирает помеченные markKey действия панелей с ключами, начинающимися с componentName:
	// при recursive - вниз по дочерним компонентам, иначе - вверх по родителям
	private static void collectMenuActions(Container container, List<List<Action>> actionList, String componentName, String markKey, boolean recursive)
	{
		// The trailing dot keeps "tariff" matching "tariff.edit" but not "tariffList.edit". A
		// blank or null name is left as it is.
		if(Utils.notBlankString(componentName) && !componentName.endsWith("."))
			componentName += '.';

		if(recursive)
		{
			// Starting from the content pane means the frame's menu bar and glass pane, which also
			// sit under the root pane, are never searched.
			if (container instanceof JFrame)
				container = ((JFrame)container).getContentPane();
		}

		if(recursive)
		{
			// Children are handled before the container itself, so a nested panel's group comes
			// before the group of the panel that encloses it.
			for(int index = 0, size = container.getComponentCount(); index < size; index++)
			{
				final Component component = container.getComponent(index);
				if(component instanceof Container)
				{
					collectMenuActions((Container)component, actionList, componentName, markKey, recursive);
				}
			}
		}

		if(container instanceof JPanel)
		{
			final JPanel panel = (JPanel)container;
			// keys() lists only this map's own bindings, not those of its parent, and it returns
			// null when there are none.
			if(panel.getActionMap().keys() != null)
			{
				List<Action> panelActionList = null;
				for(Object key : panel.getActionMap().keys())
				{
					if(componentName == null || key.toString().startsWith(componentName))
					{
						final Action action = panel.getActionMap().get(key);
						// An action without the flag yields null here, which counts as not marked.
						if(Boolean.TRUE.equals(action.getValue(markKey)))
						{
							if(panelActionList == null)
							{
								panelActionList = new ArrayList<Action>();
							}
							panelActionList.add(action);
						}
					}
				}
				if(panelActionList != null)
				{
					actionList.add(panelActionList);
				}
			}
		}
		else if (container == null)
		{
			return;
		}

		// Walking upward adds groups from the innermost panel out to the outermost ancestor.
		if (!recursive)
			collectMenuActions(container.getParent(), actionList, componentName, markKey, recursive);
	}

	// ======= wrapBorder =======

	/**
	 * обрамляет компонент рамкой с указанным текстом,
	 * если wrapPanel, компонент помещается в новую JPanel
	 */
	public static JComponent wrapBorder(JComponent component, String title, boolean wrapPanel) {
		// The compound border puts the title outside and 3 pixels of padding on the left, bottom
		// and right, with none on top. Without wrapping, the component's current border is
		// replaced.
		if(wrapPanel)
		{
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(component, BorderLayout.CENTER);
			panel.setBorder(BorderFactory.createCompoundBorder(
					new BGTitleBorder(title), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
			return panel;
		}
		else
		{
			component.setBorder(BorderFactory.createCompoundBorder(
					new BGTitleBorder(title), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
			return component;			
		}
	}

	public static JComponent wrapBorder(JComponent component, String title)
	{
		// Panels get the border directly. Any other component is wrapped in a new panel, so its
		// own border stays.
		return wrapBorder(component, title, !(component instanceof JPanel));
	}

	public static JPanel wrapBorder(JPanel panel, String title)
	{
		// The cast holds because with wrapPanel false the same panel is returned.
		return (JPanel)wrapBorder(panel, title, false);
	}

	public static JComponent wrapEmptyBorder(JComponent component, boolean wrapPanel)
	{
		JComponent result = component;
		if(wrapPanel)
		{
			result = new JPanel(new BorderLayout());
			result.add(component, BorderLayout.CENTER);
		}
		// Pads 3 pixels on every side. Without wrapping, this replaces the component's own border.
		result.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return result;
	}

	public static JComponent wrapEmptyBorder(JComponent component)
	{
		return wrapEmptyBorder(component, !(component instanceof JPanel));
	}

	public static void handleEdit(JTable table, final AbstractBGUPanel<?, ?> panel)
	{
		handleEdit(null, table, panel);
	}

	public static void handleEdit(String tableName, final JTable table, final AbstractBGUPanel<?, ?> panel)
	{
		handleEdit(tableName, table, panel, true);
	}

	/**
	 * добавляет в таблицу обработку событий, свойственных объектам редактирования,
	 * панели указываются как объекты редактирования таблицы, удаляются события по меню,
	 * двойное нажатие мышью добавляет выполняет действие "edit"
	 * @param table таблица
	 * @param panel панель
	 * @param handlePopupMenu обрабатывать ли popup-menu
	 */
	public static void handleEdit(String tableName, final JTable table, final AbstractBGUPanel<?, ?> panel, final boolean handlePopupMenu)
	{
		// Example: tableName "contract" gives action names "contract.edit", "contract.new" and
		// "contract.delete". A blank name gives plain "edit", "new" and "delete".
		final String prefix = Utils.isBlankString(tableName) ? "" : (tableName + ".");

		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent event)
			{
				// The table is disabled while the panel is editing (see the "edit" listener
				// below), so a double click is ignored during editing.
				if (event.getClickCount() == 2 && table.isEnabled())
				{
					panel.performAction(prefix + "edit");
				}
			}
		});

		table.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				// Any press with Ctrl held counts, even if Shift or Alt is also down. Enter,
				// Insert and Delete map to edit, new and delete.
				if ((event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && table.isEnabled())
				{
					TableModel model = table.getModel();
					// The action receives the selected row object when the model is a
					// BGTableModel, and the table itself otherwise.
					Object source = model instanceof BGTableModel ? ((BGTableModel)model).getSelectedRow() : table;

					// The key event is consumed only when the panel reports that it performed the
					// action.
					if (event.getKeyCode() == KeyEvent.VK_ENTER && panel.performAction(source, prefix + "edit", "edit"))
					{
						event.consume();
					}
					else if (event.getKeyCode() == KeyEvent.VK_INSERT && panel.performAction(source, prefix + "new", "new"))
					{
						event.consume();
					}
					else if (event.getKeyCode() == KeyEvent.VK_DELETE && panel.performAction(source, prefix + "delete", "delete"))
					{
						event.consume();
					}
				}
			}
		});

		panel.addPropertyChangeListener(new PropertyChangeListener()
		{
			// Keeps the popup menu taken off the table while editing so it can be put back
			// afterwards. One menu is kept for each handleEdit call.
			private JPopupMenu popupMenu;
			public void propertyChange(PropertyChangeEvent evt)
			{
				if ("edit".equals(evt.getPropertyName()) && handlePopupMenu)
				{
					// The old value must be a non-null Boolean, otherwise unboxing throws. An old
					// value of true means editing has just ended.
					if ((Boolean)evt.getOldValue())
					{
						//выставляем обратно popup меню
						if (popupMenu != null)
							table.setComponentPopupMenu(popupMenu);
					}
					else
					{
						//убираем popup меню
						if (table.getComponentPopupMenu() != null)
						{
							popupMenu = table.getComponentPopupMenu();
							table.setComponentPopupMenu(null);
						}
					}

					//блокируем или разблокируем действия над таблицей
					table.setEnabled((Boolean)evt.getOldValue());
				}
			}
		});

		//генерируем popupMenu для всех действий над таблицей, здесь
		if (Utils.isBlankString(tableName))
			buildPopupMenu(table, panel);
		else
			buildPopupMenu(table, panel, tableName, true);
	}

	/**
	 * A simpler wiring that takes one fixed action name for both gestures. It has no enabled
	 * check, no prefix and no source object, and only Ctrl+Enter is handled.
	 */
	public static void handleEdit(final JTable table, final BGUPanel panel, final String action)
	{
		table.addMouseListener(new MouseAdapter(){

			public void mouseClicked(MouseEvent event)
			{
				if (event.getClickCount() == 2)
				{
					panel.performAction(action);
				}
			};
		});

		table.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent event)
			{
				if ((event.getKeyCode() == KeyEvent.VK_ENTER) && (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0)
				{
					if (panel.performAction(action))
					{
						event.consume();
					}
				}
			};
		});
	}

	public static void handleRefresh(final AbstractBGUPanel<?, ?> panel, final Component... components)
	{
		final PropertyChangeListener propertyListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent event)
			{
				// A property change whose name appears in this pipe-joined list starts a refresh,
				// for example "date1" or "toPage".
				if("date1|date2|toFirst|toLast|toPrev|toNext|toPage|toSize".contains(event.getPropertyName()))
				{
					panel.performAction("refresh", "async");
				}
			}
		};

		final ActionListener actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				panel.performAction("refresh", "async");
			}
		};

		// Buttons, combo boxes and text fields refresh on their action event; a text field fires
		// one on Enter. Every other component refreshes through the property filter above.
		for(Component component : components)
		{
			if(component instanceof JButton)
			{
				((JButton)component).addActionListener(actionListener);
			}
			else if(component instanceof JComboBox)
			{
				((JComboBox)component).addActionListener(actionListener);
			}
			else if(component instanceof JTextField)
			{
				((JTextField)component).addActionListener(actionListener);
			}
			else
			{
				component.addPropertyChangeListener(propertyListener);
			}
		}
	}

	// ======= handleEditorUpdate =======

	public static void handleEditorUpdate(final BGEditor editor, Object target, String method)
	{
		// EventHandler builds a proxy listener that calls the named public method on target by
		// reflection. The same listener fires after both the editor's "ok" and its "delete".
		final ActionListener listener = EventHandler.create(ActionListener.class, target, method);
		editor.addActionListener("ok", listener);
		editor.addActionListener("delete", listener);
	}

	/**
	 * The panel action runs after "ok" or "delete" only when editor.isEdit() returns false at that
	 * moment.
	 */
	public static void handleEditorUpdate(final BGEditor editor, final AbstractBGUPanel<?, ?> panel, final String actionName)
	{
		ActionListener listener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				if (!editor.isEdit())
				{
					panel.performAction(actionName);
				}
			}
		};
		editor.addActionListener("ok", listener);
		editor.addActionListener("delete", listener);
	}

	/**
	 * The same as the previous overload, except that the named action is performed on the editor
	 * itself rather than on a panel.
	 */
	public static void handleEditorUpdate(final BGEditor editor, final String actionName)
	{
		ActionListener listener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				if (!editor.isEdit())
				{
					editor.performAction(actionName);
				}
			}
		};
		editor.addActionListener("ok", listener);
		editor.addActionListener("delete", listener);
	}

	public static boolean confirmDelete(String objectName)
	{
		return confirmDelete(objectName, null);
	}

	public static boolean confirmDelete(String objectName, Object object)
	{
		// An IdTitle shows its title, and any other object shows its toString().
		String name = null;
		if (object != null)
		{
			if (object instanceof IdTitle)
				name = ((IdTitle)object).getTitle();
			else
				name = object.toString();
		}

		// Example: objectName "договор" and a title X give "договор \"X\"?". With neither a name
		// nor an object the text ends in "объект?".
		objectName = objectName != null ? (objectName + (name != null ? " \"" + name + "\"" : "")) + "?" :
				((name != null ? "\"" + name + "\"" : "объект") + "?");

		// The dialog is modal and returns true only for Yes. Closing it or choosing No returns
		// false.
		return JOptionPane.showConfirmDialog(
				JOptionPane.getRootFrame(),
				"Вы действительно хотите удалить " + objectName,
				"Удаление",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

	}

	public static boolean confirm(String text, Object object)
	{
		String name = null;
		if(object instanceof IdTitle)
			name = ((IdTitle)object).getTitle();
		else if(object != null)
			name = object.toString();
		// The message is the text, then the quoted name when there is an object, then a question
		// mark.
		return JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
				text + (name != null?" \""+name+"\"":"")+"?",
				"Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static boolean confirmDelete(Object object)
	{
		return confirmDelete(null, object);
	}

	public static void error(String message)
	{
		JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), message, "Ошибка", JOptionPane.ERROR_MESSAGE);
	}

    public static void handlePropertyChanged(Component component, String propertyName, final BGUPanel panel, final String actionName, final Object value)
    {
    	// With value null, every change of the named property runs the action. Otherwise it runs
    	// only when the new value equals value.
    	component.addPropertyChangeListener(propertyName, new PropertyChangeListener()
    	{
    		public void propertyChange(PropertyChangeEvent event)
    		{
    			if(value == null || value.equals(event.getNewValue()))
    				panel.performAction(actionName);
    		}
    	});
    }

// adds button for all actions into dilogToolBar

	public static void buildToolBar(DialogToolBar dilogToolBar,
									JComponent container)
	{
		// Becomes true after an edit button (new, edit or delete). A separator then goes before
		// the next action that is not an edit action. Example: new, edit, print gives new, edit,
		// separator, print.
		boolean addSeparator = false;
		for (Action action : findActions(container))
		{
			// The check uses the action's ACTION_COMMAND_KEY value, not its key in the action map.
			if (addSeparator && !EDIT_ACTION_KEYS.contains(action.getValue(Action.ACTION_COMMAND_KEY)))
			{
				addSeparator = false;
				dilogToolBar.addSeparator();
			}

			JButton button = dilogToolBar.addButton(action);
			if (EDIT_ACTION_KEYS.contains(action.getValue(Action.ACTION_COMMAND_KEY)))
			{
				// Edit buttons cannot take focus, so clicking them leaves focus where it was.
				button.setFocusable(false);
				addSeparator = true;
			}
		}
	}

	public static List<Action> findActions(JComponent container)
	{
		// LinkedHashMap keeps the order in which actions are found and keeps only the first action
		// for each key.
		Map<Object, Action> result = new LinkedHashMap<Object, Action>();
		collectActions(container, result);
		return new ArrayList<Action>(result.values());
	}

	/**
	 * Compared against an action's command value, as in buildToolBar.
	 */
	private static Set<Object> EDIT_ACTION_KEYS = new HashSet<Object>(Arrays.asList("new", "edit", "delete"));
	/**
	 * Compared against action map keys, as in collectActions.
	 */
	private static Set<Object> IGNORED_ACTION_KEYS = new HashSet<Object>(Arrays.asList("ok", "refresh", "open", "close"));

	private static void collectActions(JComponent container, Map<Object, Action> result)
	{
		// A container's own actions are collected before those of its children, so for a repeated
		// key the action nearer the top of the tree wins.
		ActionMap actionMap = container.getActionMap();
		if (actionMap != null && actionMap.keys() != null)
			for (Object actionKey : actionMap.keys())
			{
				// The listed keys and any key starting with "common." are skipped.
				if (!IGNORED_ACTION_KEYS.contains(actionKey) &&
				!actionKey.toString().startsWith("common.") &&
				!result.containsKey(actionKey))
					result.put(actionKey, actionMap.get(actionKey));
			}

		for (int idx = 0, count = container.getComponentCount(); idx < count; idx++)
		{
			Component component = container.getComponent(idx);
			if (component instanceof JComponent)
				collectActions((JComponent)component, result);
		}
	}

	// Binds Ctrl-1..8 for menu and Ctrl-F4 for tabs closing

	public static void bindMenuKeyStrokes(ParameterMap config, JComponent container, JMenuBar menuBar, JTabbedPane tabbedPane)
	{
		final KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

		// These calls change the defaults of the current focus manager for every component that
		// uses the default traversal keys: Alt+Up moves focus up a cycle and Alt+Down moves it
		// down a cycle.
		focusManager.setDefaultFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS,
			Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK)));

		focusManager.setDefaultFocusTraversalKeys(KeyboardFocusManager.DOWN_CYCLE_TRAVERSAL_KEYS,
			Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK)));

		// WHEN_IN_FOCUSED_WINDOW bindings fire whenever any component in the container's window
		// has focus.
		InputMap inputMap = container.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Ctrl+1 through Ctrl+8 map to "menu0" through "menu7", which open menus 0 through 7 of
		// the menu bar.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK), "menu0");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK), "menu1");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK), "menu2");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK), "menu3");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.CTRL_DOWN_MASK), "menu4");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.CTRL_DOWN_MASK), "menu5");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK), "menu6");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.CTRL_DOWN_MASK), "menu7");

		ActionMap actionMap = container.getActionMap();

		// The menu index is stored as the action value "menu". An index at or beyond the menu
		// count does nothing, and a valid index opens that menu through doClick.
		class MenuItemAction extends BGUAction {
			public MenuItemAction(int menuIndex)
			{
				super(null, null);
				this.putValue("menu", menuIndex);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Integer menuIndex = (Integer) getValue("menu");
				if(menuBar.getMenuCount() > menuIndex)
					menuBar.getMenu(menuIndex).doClick();
			}
		}

		actionMap.put("menu0", new MenuItemAction(0));
		actionMap.put("menu1", new MenuItemAction(1));
		actionMap.put("menu2", new MenuItemAction(2));
		actionMap.put("menu3", new MenuItemAction(3));
		actionMap.put("menu4", new MenuItemAction(4));
		actionMap.put("menu5", new MenuItemAction(5));
		actionMap.put("menu6", new MenuItemAction(6));
		actionMap.put("menu7", new MenuItemAction(7));
		actionMap.put("menu8", new MenuItemAction(8));

		// The tabbed pane's and menu bar's action maps now fall back to the container's actions.
		// Any parent those maps already had is replaced.
		tabbedPane.getActionMap().setParent(actionMap);
		menuBar.getActionMap().setParent(actionMap);

		actionMap.put("tab.close", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Bound to Ctrl+F4 below. It closes the selected tab and does nothing when no tab
				// is selected.
				if(tabbedPane.getTabCount() > 0 && tabbedPane.getSelectedIndex() >= 0)
					tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
			}				
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK), "tab.close");

		// getTabPane can be overridden so subclasses can choose which pane to act on. Selection
		// wraps around: from the last tab it goes to tab 0.
		class TabSwitchNextAction extends AbstractAction {
			protected JTabbedPane getTabPane() {
				return tabbedPane;
			}
			@Override
			public void actionPerformed(ActionEvent event) {
				JTabbedPane pane = getTabPane();
				if(pane == null)
					return;
				int tabCount = pane.getTabCount();
				int selectedIndex = pane.getSelectedIndex();
				if(tabCount > 0 && selectedIndex >= 0)
				{
					if(selectedIndex == tabCount - 1)
						pane.setSelectedIndex(0);
					else
						pane.setSelectedIndex(selectedIndex + 1);
				}
			}				
		};
		actionMap.put("tab.switch.next", new TabSwitchNextAction());

		// The mirror of the next action: from tab 0 selection wraps to the last tab.
		class TabSwitchPrevAction extends AbstractAction {
			protected JTabbedPane getTabPane() {
				return tabbedPane;
			}
			@Override
			public void actionPerformed(ActionEvent event) {
				JTabbedPane pane = getTabPane();
				if(pane == null)
					return;
				int tabCount = pane.getTabCount();
				int selectedIndex = pane.getSelectedIndex();
				if(tabCount > 0 && selectedIndex >= 0)
				{
					if(selectedIndex == 0)
						pane.setSelectedIndex(tabCount - 1);
					else
						pane.setSelectedIndex(selectedIndex - 1);
				}
			}				
		};
		actionMap.put("tab.switch.prev", new TabSwitchPrevAction());
		
		{
			// Selection history of tab components, with the most recently selected last. After a
			// tab is removed, the most recent remaining one is selected again.
			final LinkedList<Component> stack = new LinkedList<Component>();

			tabbedPane.addContainerListener(new ContainerAdapter() {
				@Override
				public void componentRemoved(ContainerEvent e) {
					stack.remove(e.getChild());
					if(stack.size() > 0)
						tabbedPane.setSelectedComponent(stack.getLast());
				}
			});

			tabbedPane.getModel().addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Nothing is recorded while the stack still holds a component the pane no
					// longer contains, so selection changes made during a removal do not reorder
					// the stack before componentRemoved prunes it.
					for(Component component : stack)
						if(tabbedPane.indexOfComponent(component) == -1)
							return;
					Component selectedComponent = tabbedPane.getSelectedComponent();
					if(selectedComponent != null)
					{
						// Removing before adding moves the component to the end without making a
						// duplicate entry.
						stack.remove(selectedComponent);
						stack.add(selectedComponent);
					}
				}
			});

			actionMap.put("tab.current.switch.next", new TabSwitchNextAction() {
				protected JTabbedPane getTabPane() {
					// Walks up from the focus owner to the nearest enclosing tabbed pane. If focus
					// is not inside one, this returns null and the action does nothing.
					Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					while (focusedComponent != null && !(focusedComponent instanceof JTabbedPane))
						focusedComponent = focusedComponent.getParent();
					return (JTabbedPane) focusedComponent;
				}
			});

			actionMap.put("tab.current.switch.prev", new TabSwitchPrevAction() {
				protected JTabbedPane getTabPane() {
					Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					while (focusedComponent != null && !(focusedComponent instanceof JTabbedPane))
						focusedComponent = focusedComponent.getParent();
					return (JTabbedPane) focusedComponent;
				}
			});

			// Alt+] and Alt+[ cycle the tabs of whichever tabbed pane holds the focus.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.next");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.prev");
		}
	}


	public static void setEnabled(Component component, boolean enabled)
	{
		// Text components, combo boxes, labels and buttons are toggled directly. Containers other
		// than panels and scroll panes, and every other component type, are left unchanged.
		if(component instanceof JTextComponent
				|| component instanceof JComboBox
				|| component instanceof JLabel
				|| component instanceof AbstractButton)
		{
			component.setEnabled(enabled);
		}
		else if(component instanceof JScrollPane)
		{
			// Only the viewport's view is changed, not the scroll pane. A null view falls through
			// every check and nothing happens.
			setEnabled(((JScrollPane)component).getViewport().getView(), enabled);
		}
		else if((Object)component instanceof BGMaskTextField)
		{
			component.setEnabled(enabled);
		}
		else if(component instanceof JPanel)
		{
			JPanel panel = (JPanel)component;
			// Recurses into every child, so nested panels are changed at all depths.
			for(int i = 0, count = panel.getComponentCount(); i < count; i++)
			{
				setEnabled(panel.getComponent(i), enabled);
			}
		}
	}

	public static void clearFields(JComponent... componentArray)
	{
		for(JComponent component : componentArray)
		{
			// Text components are set to empty text. Component types not handled here are left as
			// they are.
			if(component instanceof JTextComponent)
			{
				((JTextComponent)component).setText("");
			}
			else if(component instanceof JComboBox)
			{
				JComboBox comboBox = (JComboBox)component;
				// An editable combo only has its editor text cleared. A non-editable one goes back
				// to its first item, and an empty one is left alone.
				if(comboBox.isEditable())
				{
					Component editor = comboBox.getEditor().getEditorComponent();
					if(editor instanceof JTextComponent)
						((JTextComponent)editor).setText("");
				}
				else if (comboBox.getItemCount() > 0)
				{
					comboBox.setSelectedIndex(0);
				}
			}
		}
	}
}
