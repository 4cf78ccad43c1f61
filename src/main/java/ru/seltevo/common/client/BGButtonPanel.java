/*
 * Builds a single row of buttons from ButtonItem descriptors and relays every button click to
 * listeners registered on the panel itself. The constructor places items left to right in one
 * GridBagLayout row. An item with text, command and icon all null, such as GLUE, becomes a
 * stretching glue cell, and any other item becomes a JButton whose action command is the item's
 * command. Each click goes to fireActionPerformed, which walks a copy-on-write Vector of
 * listeners. Buttons can later be found by command so they can be enabled, disabled or selected.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.ActionPerformer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Стандартная панель для размещения кнопок при создании окон
 */
public class BGButtonPanel extends JPanel implements ActionPerformer
{  
  public static final String COMMAND_OK = "ok";
  public static final String COMMAND_HELP = "help";
  public static final String COMMAND_CLEAR = "clear";
  public static final String COMMAND_CLOSE = "close";
  public static final String COMMAND_CANCEL = "cancel";
  
  /**
   * Describes one button by its label text, action command and optional icon.
   */
  public static class ButtonItem
  {
    public String text;
    public String command;
    public Icon icon;

    public ButtonItem(String text, String command)
    {
      this(text, command, null);
    }

    public ButtonItem(String text, String command, Icon ico)
    {
      this.text = text;
      this.command = command;
      this.icon = ico;
    }
    
    /**
     * Items are compared only by command, and a bare command String is also accepted, so
     * OK.equals("ok") is true.
     */
    public boolean equals(Object obj)
    {
      if(obj instanceof String)
      {
        String cmd = (String)obj;
        return this.command.equals(cmd);
      }
      if(obj instanceof ButtonItem)
      {
        ButtonItem item = (ButtonItem)obj;
        return this.command.equals(item.command);
      }
      return super.equals(obj);
    }
    
    public String getActionCommand()
    {
      return command;
    }
  }

  /**
   * GLUE has no text, command or icon, which is exactly the test the constructor uses to insert a
   * spacer instead of a button.
   */
  public static ButtonItem GLUE = new ButtonItem(null, null);
  public static ButtonItem SELECTALL = new ButtonItem("Все", "select");
  public static ButtonItem CLEAR = new ButtonItem("Сброс", "clear");
  public static ButtonItem OK = new ButtonItem("Ок", "ok");
  public static ButtonItem CANCEL = new ButtonItem("Отмена", "cancel");
  public static ButtonItem CLOSE = new ButtonItem("Закрыть", "close");
  public static ButtonItem HELP = new ButtonItem("Справка", "help");
  public static ButtonItem RESET = new ButtonItem("Восстановить", "reset");
  /**
   * Icon-only items carry an empty, non-null text, so the constructor still treats them as
   * buttons; their icons are loaded through ClientUtils when this class is initialised.
   */
  public static ButtonItem PRINT_M = new ButtonItem("", "print", ClientUtils.getIcon("print.png"));
  public static ButtonItem SAVE_M = new ButtonItem("", "save", ClientUtils.getIcon("save.png"));
  public static ButtonItem EMAIL_M = new ButtonItem("", "email", ClientUtils.getIcon("mail.png"));
  public static ButtonItem DO_M = new ButtonItem("", "do", ClientUtils.getIcon("do.gif"));

  
  public BGButtonPanel(ButtonItem... btns)
  {
    setLayout(new GridBagLayout());

    if (btns != null)
    {
      int x = 0;
      for(ButtonItem btnData : btns)
      {
        // A spacer needs all three fields null; PRINT_M, with "" text and an icon, becomes a real
        // button.
        if(btnData.text == null && btnData.command == null && btnData.icon == null)
        {
          // The glue cell has weightx 1 and BOTH fill, so it absorbs spare width. For example,
          // GLUE, OK, CANCEL pushes the two buttons to the right edge, and several glue cells
          // share the spare width equally.
          add(Box.createGlue(),new GridBagConstraints(x++, 0, 1, 1, 1, 0
              , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }else
        {
          JButton btn = new JButton();
          btn.setIcon(btnData.icon);
          btn.setActionCommand(btnData.command);
          btn.setText(btnData.text);
          // The button's own event is forwarded, so listeners see the button as the source and can
          // read the command through getActionCommand.
          btn.addActionListener(new ActionListener()
          {
            public void actionPerformed( ActionEvent e )
            {
              fireActionPerformed(e);
            }
          });
          // Weight 0 and no fill keep each button at its preferred size, and the 4-pixel right
          // inset spaces neighbouring buttons apart.
          add(btn, new GridBagConstraints(x++, 0, 1, 1, 0, 0
              , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
        }
      }
    }

  }

  /**
   * The enabled state is pushed down to every direct JButton child; glue cells are left as they
   * are.
   */
  public void setEnabled(boolean state)
  {
    super.setEnabled(state);
    for(Component component : getComponents())
    {
      if(component instanceof JButton)
      {
        JButton btn = (JButton)component;
        btn.setEnabled(state);
      }
    }
  }

  /**
   * The whole child list is scanned and the last match wins, so if two buttons share a command the
   * rightmost one is returned. The result is null when nothing matches.
   */
  public JButton getButton(String commaned)
  {
    JButton res = null;
    for(Component component : getComponents())
      if(component instanceof JButton)
      {
        JButton btn = (JButton)component;
        if(commaned.equals(btn.getActionCommand()))
          res = btn;
      }
    return res;
  }

  /**
   * Returns the first, leftmost button whose command equals the item's command, or null if there
   * is none.
   */
  public JButton getButton(ButtonItem btnData)
  {
    for(Component component : getComponents())
    {
      if(component instanceof JButton)
      {
        JButton btn = (JButton)component;
        if(btnData.command.equals(btn.getActionCommand()))
          return btn;
      }
    }
    return null;
  }

  /**
   * Only sets the selected state to true, and does nothing when no button has that command.
   */
  public void setSelected(ButtonItem itemData)
  {
    JButton as = getButton(itemData);
    if(as!=null)
      as.setSelected(true);
  }

  //============================================================================
  // ActionPerformer

  private transient Vector<ActionListener> actionListeners;

  /**
   * The field is read once into a local variable. add and remove replace the field with a new
   * Vector instead of changing the old one, so a dispatch already in progress keeps the snapshot
   * it started with.
   */
  public void fireActionPerformed(ActionEvent evt)
  {
    if (actionListeners != null)
    {
      Vector<ActionListener> listeners = actionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++)
        listeners.elementAt(i).actionPerformed(evt);
    }
  }

  /**
   * Edits a copy and swaps it in, so a dispatch already running is not disturbed; a listener that
   * is not registered leaves the field unchanged.
   */
  public synchronized void removeActionListener(ActionListener l)
  {
    if ((actionListeners != null) && actionListeners.contains(l))
    {
      Vector<ActionListener> v = new Vector<ActionListener>();
      v.addAll(this.actionListeners);
      v.removeElement(l);
      actionListeners = v;
    }
  }

  public synchronized void addActionListener(ActionListener l)
  {
    // Make a copy of the data in case message is called
    // at the same time.
    Vector<ActionListener> v = new Vector<ActionListener>();
    if (actionListeners != null)
    {
      v.addAll(actionListeners);
    }
    // A listener is kept at most once, and the field is replaced only when something was actually
    // added.
    if (!v.contains(l))
    {
      v.addElement(l);
      actionListeners = v;
    }
  }
}
