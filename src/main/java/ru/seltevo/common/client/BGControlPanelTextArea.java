/*
 * Wraps a word-wrapping JTextArea in a scroll pane with an optional titled border, and lets
 * callers fix its width or height and listen for the text area losing focus. Focus listeners added
 * to the panel are registered with the component through super and also stored in a copy-on-write
 * Vector. When the inner text area loses focus, its event is passed through onFocusLost and
 * fireFocusLost to every listener in that Vector. All constructors delegate to the one taking a
 * title and padding.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGTitleBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Панель с единственной заполняемой textarea, можно регулировать размер, есть надпись
 */
public class BGControlPanelTextArea extends JPanel
{
  /**
   * Created by the first setTitle call and reused afterwards; it stays null while no title has
   * been set.
   */
  private TitledBorder titleBorder;

  private JTextArea textArea = new JTextArea();
  
  public BGControlPanelTextArea()
  {
    this(null, 0);
  }

  public BGControlPanelTextArea( int padding)
  {
    this(null, padding);
  }
  
  public BGControlPanelTextArea(String title)
  {
    this(title, 0);
  }
  
  /**
   * padding sets only the top inset of the scroll pane; the left, right and bottom insets stay at
   * 5.
   */
  public BGControlPanelTextArea(String title, int padding)
  {
    textArea.setMargin(new Insets(3, 3, 3, 3));
    
    // A null title leaves the panel without a border.
    if(title != null)
    {
      setTitle(title);
    }    

    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    
    // Only focus loss is relayed from the text area.
    textArea.addFocusListener( new FocusAdapter()
    { 
      @Override
      public void focusLost( FocusEvent e )
      {
       onFocusLost(e);          
      }
    });
    
    JScrollPane sp = new JScrollPane(textArea);
    setLayout(new GridBagLayout());

    add(sp, new GridBagConstraints(0, 0, 1, 1, 1, 1
	          , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(padding, 5, 5, 5), 0, 0));
    
  }

  
  public String getText()
  {
    return textArea.getText();
  }
  
  public void setText(String text)
  {
    textArea.setText(text);
  }
  
  public JTextArea getJTextArea()
  {
    return textArea;
  }
  
  public void setTitle(String title)
  {
    if(titleBorder == null)
    {
      titleBorder = new BGTitleBorder(title);
      setBorder(titleBorder);
    }
    else
    {
      titleBorder.setTitle(title);
    }
  }
  
  /**
   * Keeps the current preferred height and fixes the minimum and preferred width. For example,
   * setWidthSize(300) on a panel 120 pixels high gives 300x120; a later setHeightSize then reads
   * that fixed width of 300.
   */
  public void setWidthSize(int widthSize)
  {
    int height = getPreferredSize().height;
    setMinimumSize(new Dimension(widthSize, height));
    setPreferredSize(new Dimension(widthSize, height));
  }
  
  public void setHeightSize(int heightSize)
  {
    int width = getPreferredSize().width;
    setMinimumSize(new Dimension(width, heightSize));
    setPreferredSize(new Dimension(width, heightSize));
  }

  //============================================================================
  // FocusListener Implementation  

  private transient Vector<FocusListener> focusListeners;

  /**
   * The listener is removed from the component through super and from the relay list, which is
   * replaced by an edited copy.
   */
  public synchronized void removeFocusListener( FocusListener l )
  {
    super.removeFocusListener( l );
    if ((focusListeners != null) && focusListeners.contains(l))
    {
      Vector<FocusListener> v = new Vector<FocusListener>();
      v.addAll(this.focusListeners);
      v.removeElement(l);
      focusListeners = v;
    }
  }

  /**
   * The listener goes to the component through super and also to the relay list. That list is a
   * fresh copy that replaces the field only when the listener is new.
   */
  public  synchronized void addFocusListener( FocusListener l )
  {  
    super.addFocusListener( l );
    // Make a copy of the data in case message is called
    // at the same time.
    Vector<FocusListener> v = new Vector<FocusListener>();
    if (focusListeners != null) {
      v.addAll(focusListeners);
    }
    if (!v.contains(l)) {
      v.addElement(l);
      focusListeners = v;
    }
  }

  /**
   * Loops over a snapshot of the field, so add or remove calls made during dispatch do not change
   * this pass.
   */
  protected void fireFocusGained(FocusEvent e)
  {
    if (focusListeners != null) 
    {
      Vector<FocusListener> listeners = focusListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) 
      {
        listeners.elementAt(i).focusGained(e);
      }
    }  
  }
  
  /**
   * Sends the event to a snapshot of the relay list in the order the listeners were registered.
   */
  protected void fireFocusLost(FocusEvent e)
  {
    if (focusListeners != null) 
    {
      Vector<FocusListener> listeners = focusListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) 
      {
        listeners.elementAt(i).focusLost(e);
      }
    }   
  }
  
  /**
   * The event passed on is the text area's own, so listeners see the JTextArea, not this panel, as
   * its source.
   */
  private void onFocusLost(FocusEvent e)
  {
    fireFocusLost(e);
  }
  
}
