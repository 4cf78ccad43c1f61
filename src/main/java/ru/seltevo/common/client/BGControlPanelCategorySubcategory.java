/*
 * Shows a button labelled "category / subcategory" that opens a two-column popup for choosing a
 * category and one of its subcategories from XML data. setData turns /data/category/item elements
 * into [id, title, subcategoryIds] arrays and /data/subcategory/item elements into [id, title]
 * arrays, preselecting the ones whose ids match. Each opening builds a new CategoryPopup. Hovering
 * over a category picks it and shows only the subcategories listed in its ids; hovering over a
 * subcategory picks it, and clicking one fires changeData on the popup. The panel then takes over
 * the chosen pair, hides the popup and, if both parts are set, updates its text and fires its own
 * changeData event.
 */
package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class BGControlPanelCategorySubcategory extends JPanel
{
  /**
   * This property name is fired both by the popup and by this panel once the choice has been
   * applied.
   */
  public static final String PROPERTY_NAME_CHANGE_DATA = "changeData";
  List<String[]> categories;
  List<String[]> subcategories;
  String[] selectedCategory;
  String[] selectedSubcategory;
  CategoryPopup popup ;

  /**
   * The instance initialiser makes every click on the button open a new popup.
   */
  JButton button = new JButton() {{
    addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
          setPopupVisible(true);
      }
    } );
  }};

  public BGControlPanelCategorySubcategory()
  {
    setLayout( new GridBagLayout() );
    add( button, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

  }


  /**
   * A new popup is built on every call, so nothing hovered in an earlier popup carries over. If
   * setData has not been called, both lists are null and the panes are left empty.
   */
  public void setPopupVisible( boolean flag ){
    popup = new CategoryPopup(  );
    popup.addPropertyChangeListener( new PropertyChangeListener()
    {
      public void propertyChange( PropertyChangeEvent evt )
      {
        if (evt.getPropertyName().equals(PROPERTY_NAME_CHANGE_DATA)){
          selectedCategory = popup.chosenCategory;
          selectedSubcategory = popup.chosenSubcategory;
          popup.setVisible(false);
          popup = null;
          // The button text and the panel's own event are updated only when both parts are chosen.
          if (selectedCategory != null && selectedSubcategory != null){
            button.setText(selectedCategory[1] + " / " + selectedSubcategory[1]);
            firePropertyChange( PROPERTY_NAME_CHANGE_DATA , false , true);
          }
        }
      }
    } );
    // The category pane must be filled first, because filling the subcategory pane reads the
    // subcategory ids of the category recorded here. With no selected category, that value is null
    // and every subcategory starts hidden.
    popup.fillItems( categories , selectedCategory, true);
    popup.fillItems( subcategories , selectedSubcategory , false);
    // Opens the popup just below the button.
    popup.show( button, 0, button.getHeight()+ 1);
  }

  /**
   * Every call clears the previous lists and selection. Ids that match no item, including null
   * ids, leave the selection null and the button shows the placeholder text.
   */
  public void setData( Element data, String categoryId, String subcategoryId ){
    categories = new ArrayList();
    subcategories = new ArrayList<>();
    selectedCategory = null;
    selectedSubcategory = null;

    List<Element> categoryList = XMLUtils.selectElements( data, "/data/category/item");
    for (Element el: categoryList){
      // DOM getAttribute returns "" for a missing attribute, so a category without subcategoryIds
      // gets an empty third element and is hidden in the popup.
      String [] tmpCat = new String [] {el.getAttribute( "id" ), el.getAttribute( "title" ), el.getAttribute( "subcategoryIds" )};
      if (tmpCat[0].equals( categoryId )){
          selectedCategory = tmpCat;
      }
      categories.add( tmpCat );
    }

    List<Element> subCategoryList = XMLUtils.selectElements( data, "/data/subcategory/item");
    for (Element el: subCategoryList){
      String [] tmpSubcategory = new String [] {el.getAttribute( "id" ), el.getAttribute( "title" )};
      if (tmpSubcategory[0].equals( subcategoryId )){
        selectedSubcategory = tmpSubcategory;
      }
      subcategories.add( tmpSubcategory );
    }

    if (selectedCategory != null && selectedSubcategory != null){
      button.setText(selectedCategory[1] + " / " + selectedSubcategory[1]);
    } else {
      button.setText( "не установлена / не установлена" );
    }
  }

  public String[] getSelectedCategory(){
    return selectedCategory;
  }
  public String[] getSelectedSubcategory(){
    return selectedSubcategory;
  }


  private class CategoryPopup extends JPopupMenu {

    JPanel categoryPanel= new JPanel();
    JPanel subcategoryPanel= new JPanel();
    /**
     * categoryValues and subcategoryValues keep the arrays passed in when the popup opened.
     * notifyIfChanged compares the hovered choice against them.
     */
    String[] categoryValues = new String[]{};
    String[] subcategoryValues = new String[]{};
    String[] chosenCategory = new String[]{};
    String[] chosenSubcategory = new String[]{};
    Color selectionColor = UIManager.getColor("List.selectionBackground") ;

    public CategoryPopup() {
      super();
      categoryPanel.setLayout( new GridBagLayout());
      categoryPanel.setBackground( Color.WHITE );
      categoryPanel.setOpaque( true );

      subcategoryPanel.setLayout( new GridBagLayout());
      subcategoryPanel.setBackground( Color.WHITE );
      subcategoryPanel.setOpaque( true );
      this.setLayout( new GridLayout( 1, 2 ) );
      setPopupSize( 500, 300 );
      add( createSection( "Категория:", categoryPanel ) );
      add( createSection( "Подкатегория:", subcategoryPanel ) );
    }

    private JPanel createSection(String label, JPanel contentPanel){
      JPanel p = new JPanel( new GridBagLayout() );
      p.add( new JLabel( label ), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
      p.add( new JScrollPane( contentPanel ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
      return p;
    }

    /**
     * Rebuilds one pane from the items and records the preselected array as both the current
     * choice and the baseline for comparison.
     */
    private void fillItems( List<String[]> items, String[] selectedItem, boolean categoryPane ){
      JPanel p = (categoryPane) ? this.categoryPanel : this.subcategoryPanel;
      p.removeAll();
      int y = 0;
      if( items != null )
      {
        List<String> parentIds = new ArrayList<>();
        if (categoryPane){
          chosenCategory = selectedItem;
          categoryValues = selectedItem;
        } else {
          chosenSubcategory = selectedItem;
          subcategoryValues = selectedItem;
          if (categoryValues != null)
            parentIds = Utils.toList( categoryValues[2] );
        }

        for( String[] item : items )
        {
          ItemLabel label = new ItemLabel( item );
          // Array equals is reference identity here, which works because the selected arrays are
          // the same instances that setData stored in the lists.
          if (item.equals( selectedItem )){
            label.setBackground( selectionColor );
          }
          // Categories with an empty subcategory list are hidden. A subcategory is shown only if
          // its id appears in the preselected category's list as parsed by Utils.toList.
          label.setVisible( ((categoryPane) ? !item[2].isEmpty() : parentIds.contains( item[0] )) );
          label.addMouseListener( (categoryPane)
              ? categoryListener
              : subcategoryListener );
          p.add( label, new GridBagConstraints( 0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        }
      }
      // The trailing glue has weighty 1, so it takes the spare height and the labels stay stacked
      // at the top.
      p.add( Box.createGlue(), new GridBagConstraints( 0, y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    /**
     * Hovering alone chooses a category. All labels in that pane are reset to white before the
     * hovered one is highlighted. Subcategories are then shown by exact match against the
     * comma-split ids, so "3,5" shows only the subcategories with ids 3 and 5.
     */
    MouseListener categoryListener = new MouseAdapter()
    {
      public void mouseEntered( MouseEvent e )
      {
        Object source = e.getSource();
        if( source instanceof ItemLabel )
        {
          ItemLabel label = (ItemLabel)source;
          for (Component c: label.getParent().getComponents()){
            c.setBackground( Color.WHITE  );
          }
          label.setBackground( selectionColor );
          chosenCategory = label.values;
          String[] categories = label.values[2].split( "," );
          for (Component c: subcategoryPanel.getComponents()){
            if (c instanceof ItemLabel){
              ItemLabel subLabel = (ItemLabel)c;
              String id = subLabel.values[0];
              boolean exist = false;
              loop:
              for (String str: categories){
                if (str.equals( id )){
                  exist = true;
                  break loop;
                }
              }
              subLabel.setVisible( exist );
            }
          }
        }
      }

    };


    /**
     * Hovering records a subcategory, and clicking it commits the choice; clicking a category does
     * not commit anything.
     */
    MouseListener subcategoryListener = new MouseAdapter()
    {
      public void mouseEntered( MouseEvent e )
      {
        Object source = e.getSource();
        if( source instanceof ItemLabel )
        {
          ItemLabel label = (ItemLabel)source;
          for (Component c: label.getParent().getComponents()){
            c.setBackground( Color.WHITE  );
          }
          label.setBackground( selectionColor );
          chosenSubcategory = label.values;
        }
      }

      @Override
      public void mouseClicked( MouseEvent e )
      {
        notifyIfChanged();
      }
    };

    /**
     * Because the comparison is by identity, the event fires only if the hovered category or
     * subcategory array is not the one the popup opened with. Clicking the original pair again
     * fires nothing and leaves the popup open.
     */
    private void notifyIfChanged(){
      if (!chosenCategory.equals( categoryValues ) ||  !chosenSubcategory.equals( subcategoryValues ))
        firePropertyChange( PROPERTY_NAME_CHANGE_DATA ,false , true);
    }

  }

  /**
   * The label shows the title at index 1 and keeps the whole array for the hover listeners. It is
   * made opaque so its background highlight is painted.
   */
  class ItemLabel extends JLabel
  {
    String[] values = null;
    public ItemLabel( String[] item )
    {
      super( item[ 1 ] );
      values = item;
      this.setBackground( Color.WHITE );
      this.setOpaque( true );
      this.setBorder( BorderFactory.createEmptyBorder( 2, 10, 2, 10 ) );
    }

  }




}
