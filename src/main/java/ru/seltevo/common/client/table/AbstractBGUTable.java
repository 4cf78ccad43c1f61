/*
 * A JTable subclass that reads its name, sortable columns, column widths and per-column renderers
 * from the BG table models, and adds extra renderers for decimals, dates, periods, radio buttons
 * and multi-line text. When the table becomes displayable, `super.addNotify()` calls
 * `configureEnclosingScrollPane`, which creates the "..." corner button. Only after that do
 * `initHeaderMenu` and `initPopupMenu` fill that button's menu and the table's context menu,
 * including items declared by plugin extensions. `setModel` stores a back-reference to the table
 * in a `BasicBGTableModel`, and `getContext` finds and caches a context from the enclosing panels.
 */
package ru.seltevo.common.client.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.GroupParent;
import ru.seltevo.common.model.Period;

public class AbstractBGUTable<C> extends JTable
{
    /**
     * When true, a multi-line renderer draws String cells, and every model change recomputes the
     * height of each row.
     */
    private boolean autoRowHeight = false;
    private C context;

    // menu button at table header
    protected JButton tableHeaderButton;

    /**
     * A row sorter is installed only if at least one column is sortable. Its `isSortable` asks
     * whatever model is current at call time, so a later `setModel` changes which columns can
     * sort.
     */
    public AbstractBGUTable( TableModel dm ){
        super( dm );

        if( dm instanceof AbstractBGTableModel ){
            AbstractBGTableModel abstractBGUTableModel = (AbstractBGTableModel)dm;
            setName( abstractBGUTableModel.getName() );

            int columnCount = abstractBGUTableModel.getColumnCount();
            for( int i=0; i<columnCount; i++ ){
                if( abstractBGUTableModel.isColumnSortable( i ) ){
                    setRowSorter( new BGUTableRowSorter<TableModel>( dm ) {
                        @Override
                        public boolean isSortable( int column ){
                            TableModel model = getModel();
                            if( model instanceof AbstractBGTableModel ){
                                return ( (AbstractBGTableModel)model ).isColumnSortable( column );
                            }
                            return super.isSortable( column );
                        }
                    } );
                    // One sorter covers all columns, so the scan stops at the first sortable
                    // column it finds.
                    break;
                }
            }
        }
        if( getRowSorter() != null ){
            addKeyListener( new KeyAdapter(){
                @Override
                public void keyPressed( KeyEvent e ){
                    // Alt+1 to Alt+9 toggle sorting. For example, Alt+3 gives key code 51, 51 - 49
                    // = 2, and the sort order of column index 2 is toggled.
                    if( (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0 ){
                        int columnIndex = e.getKeyCode();
                        if( columnIndex >= 49 && columnIndex <= 57 ){ // 1-9
                            columnIndex -= 49;
                            if( columnIndex < getColumnCount() ){
                                getRowSorter().toggleSortOrder( columnIndex );
                            }
                        }
                    }
                }
            } );
        }

        // Extra width or missing width goes to the last column only.
        setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN );
    }

    public void setAutoRowHeight( boolean autoRowHeight )
    {
        this.autoRowHeight = autoRowHeight;

        if( autoRowHeight )
        {
            defaultRenderersByColumnClass.put( String.class, new MultilineTableCellRenderer() );
        }
        else
        {
            // With no String entry in the map, JTable looks up the renderer by the superclass and
            // falls back to the Object renderer.
            defaultRenderersByColumnClass.remove( String.class );
        }
    }

    @Override
    public void tableChanged( TableModelEvent e ){
        super.tableChanged( e );

        if( autoRowHeight ){
            // `updateRowHeights` takes this range, but it recalculates every row regardless.
            updateRowHeights( e.getFirstRow(), Math.min( getRowCount(), e.getLastRow() ), 0 );
        }
    }

    /**
     * The result is the largest of the table's base row height and each cell's preferred renderer
     * height plus twice the margin. For example, a base of 16 and a three-line cell preferring 48
     * give 48. This uses the same renderer choice as painting, including per-column renderers from
     * the model.
     */
    private int calculateRowHeight( int row, int rowMargin )
    {
        int rowHeight = getRowHeight();
        for( int column = 0; column < getColumnCount(); column++ )
        {
            TableCellRenderer cellRenderer = getCellRenderer( row, column );
            rowHeight = Math.max( rowHeight, prepareRenderer( cellRenderer, row, column ).getPreferredSize().height + 2 * rowMargin );
        }
        return rowHeight;
    }

    private void updateRowHeights( int firstRow, int lastRow, int rowMargin )
    {
        for( int i = 0; i < getRowCount(); i++ )
        {
            int calculateRowHeight = calculateRowHeight( i, rowMargin );
            // A row height is set only when it changed, which avoids needless relayout for rows
            // that are already right.
            if( getRowHeight( i ) != calculateRowHeight )
            {
                setRowHeight( i, calculateRowHeight );
            }
        }
    }

    @Override
    public void addColumn( TableColumn aColumn ){

        // Widths are applied before the column enters the column model, so it is laid out with
        // them from the start.
        if( getModel() instanceof AbstractBGTableModel ){
            AbstractBGTableModel tableModel = (AbstractBGTableModel)getModel();
            applyColumnWidths( tableModel, aColumn );
        }

        if( aColumn.getHeaderValue() == null ){
            int modelIndex = aColumn.getModelIndex();
            aColumn.setHeaderValue( getModel().getColumnName( modelIndex ) );
        }

        getColumnModel().addColumn( aColumn );
    }

    /**
     * A negative value from the model means "use the default": a minimum of 15, no maximum, and a
     * preferred width of 75. Minimum and maximum are set before the preferred width because
     * `TableColumn` clamps the preferred width to those bounds.
     */
    private void applyColumnWidths( AbstractBGTableModel tableModel, TableColumn column )
    {
        int modelIndex = column.getModelIndex();

        int minWidth = tableModel.getColumnMinWidth( modelIndex );
        if( minWidth >= 0 )
        {
            column.setMinWidth( minWidth );
        }
        else
        {
            column.setMinWidth( 15 );
        }

        int maxWidth = tableModel.getColumnMaxWidth( modelIndex );
        if( maxWidth >= 0 )
        {
            column.setMaxWidth( maxWidth );
        }
        else
        {
            column.setMaxWidth( Integer.MAX_VALUE );
        }

        int prefferedWidth = tableModel.getColumnPrefferedWidth( modelIndex );
        if( prefferedWidth >= 0 )
        {
            column.setPreferredWidth( prefferedWidth );
        }
        else
        {
            column.setPreferredWidth( 75 );
        }
    }

    /**
     * Walks the columns in view order and applies each column's widths again by its model index,
     * then relayouts and repaints the table and its header.
     */
    public void resetColumnsWidths()
    {
        if( getModel() instanceof AbstractBGTableModel )
        {
            AbstractBGTableModel tableModel = (AbstractBGTableModel)getModel();
            int columnCount = getColumnCount();
            for( int i = 0; i < columnCount; i++ )
            {
                TableColumn column = getColumnModel().getColumn( i );
                applyColumnWidths( tableModel, column );
            }
        }

        resizeAndRepaint();
        if( tableHeader != null )
        {
            tableHeader.resizeAndRepaint();
        }
    }

    /**
     * Renders a BigDecimal rounded to 5 decimals with HALF_EVEN, showing 2 to 5 fraction digits
     * with '.' as the separator whatever the locale. For example, 1.5 shows as "1.50" and
     * 2.1234567 shows as "2.12346". A null value gives empty text.
     */
    static class BigDecimalTableCellRenderer extends DefaultTableCellRenderer.UIResource
    {
        final DecimalFormatSymbols symbols;

        final DecimalFormat format;

        BigDecimalTableCellRenderer()
        {
            symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator( '.' );

            format = new DecimalFormat( "0.00###", symbols );
        }

        @Override
        public void setValue( Object value )
        {
            if( value != null )
            {
                BigDecimal bd = ( (BigDecimal)value ).setScale( 5, RoundingMode.HALF_EVEN );

                setText( format.format( bd ) );
            }
            else
            {
                setText( "" );
            }
        }
    }

    /**
     * Turns each newline left after HTML escaping into a line break inside an HTML label. For
     * example, "a\nb" becomes "<html><span>a</span><br/><span>b</span></html>". Escaping first
     * keeps any markup in the value from being interpreted.
     */
    static class MultilineTableCellRenderer extends DefaultTableCellRenderer.UIResource
    {
        @Override
        public void setValue( Object value )
        {
            if( value != null )
            {
                StringBuilder sb = new StringBuilder();
                sb.append( "<html><span>" );
                sb.append( Utils.escapeHTML( value.toString() ).replaceAll("\\n","</span><br/><span>") );
                sb.append( "</span></html>" );
                setText( sb.toString() );
            }
            else
            {
                setText( "" );
            }
        }
    }

    /**
     * Draws a Boolean value as a centred radio button, following the colour and focus rules of
     * `DefaultTableCellRenderer`.
     */
    class RadioTableCellRenderer extends JRadioButton implements TableCellRenderer
    {
        protected Border emptyBorder = BorderFactory.createEmptyBorder( 1, 1, 1, 1 );

        /**
         * These hold only colours set by a caller. When null, the table's own colours are used for
         * unselected cells.
         */
        private Color foreground, background;

        public RadioTableCellRenderer()
        {
            super();
            setHorizontalAlignment( JLabel.CENTER );
            setOpaque( true );
            setBorder( emptyBorder );
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            if( isSelected )
            {
                // `super` is used here so that the per-cell selection and table colours are not
                // stored as custom colours.
                super.setForeground( table.getSelectionForeground() );
                super.setBackground( table.getSelectionBackground() );
            }
            else
            {
                super.setForeground( ( ( foreground != null ) ? foreground : table.getForeground() ) );
                super.setBackground( ( ( background != null ) ? background : table.getBackground() ) );
            }

            setFont( table.getFont() );

            if( hasFocus )
            {
                setBorder( UIManager.getBorder( "Table.focusCellHighlightBorder" ) );
                if( table.isCellEditable( row, column ) )
                {
                    super.setForeground( UIManager.getColor( "Table.focusCellForeground" ) );
                    super.setBackground( UIManager.getColor( "Table.focusCellBackground" ) );
                }
            }
            else
            {
                setBorder( emptyBorder );
            }

            if( value instanceof Boolean )
            {
                setSelected( (Boolean)value );
            }

            return this;
        }

        @Override
        public void setForeground( Color c )
        {
            super.setForeground( c );
            foreground = c;
        }

        @Override
        public void setBackground( Color c )
        {
            super.setBackground( c );
            background = c;
        }

        @Override
        public void updateUI()
        {
            // After a look-and-feel change, the custom colours are cleared so the table colours
            // apply again.
            super.updateUI();
            setForeground( null );
            setBackground( null );
        }

        @Override
        public boolean isOpaque()
        {
            Color back = getBackground();
            Component p = getParent();
            if( p != null )
            {
                p = p.getParent();
            }
            // p should now be the JTable.
            boolean colorMatch = ( back != null ) && ( p != null ) && back.equals( p.getBackground() ) && p.isOpaque();
            // If the background matches the opaque table behind it, painting it would change
            // nothing, so the component reports itself as not opaque.
            return !colorMatch && super.isOpaque();
        }
    }

    @Override
    protected void createDefaultEditors()
    {
        super.createDefaultEditors();
        // Primitive int columns are edited with the same lazily created number editor as Number
        // columns.
        defaultEditorsByColumnClass.put( Integer.TYPE, new UIDefaults.ProxyLazyValue( "javax.swing.JTable$NumberEditor" ) );
    }

    @Override
    protected void createDefaultRenderers()
    {
        super.createDefaultRenderers();

        // Both int and Integer columns get the plain default renderer, not JTable's Number
        // renderer. The `Column` marker classes and `Date` choose the date format used for a
        // column.
        defaultRenderersByColumnClass.put( Integer.TYPE, new UIDefaults.ProxyLazyValue( "javax.swing.table.DefaultTableCellRenderer$UIResource" ) );
        defaultRenderersByColumnClass.put( Integer.class, new UIDefaults.ProxyLazyValue( "javax.swing.table.DefaultTableCellRenderer$UIResource" ) );
        defaultRenderersByColumnClass.put( Date.class, new DatetimeTableCellRenderer( "dd.MM.yyyy" ) );
        defaultRenderersByColumnClass.put( Column.Date.class, new DatetimeTableCellRenderer( "dd.MM.yyyy" ) );
        defaultRenderersByColumnClass.put( Column.DateTime.class, new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss" ) );
        defaultRenderersByColumnClass.put( Column.DateHour.class, new DatetimeTableCellRenderer( "dd.MM.yyyy HH" ) );
        defaultRenderersByColumnClass.put( BigDecimal.class, new BigDecimalTableCellRenderer() );
        defaultRenderersByColumnClass.put( Column.Radio.class, new RadioTableCellRenderer() );
        defaultRenderersByColumnClass.put( Period.class, new PeriodTableCellRenderer() );
    }

    @Override
    public TableCellRenderer getCellRenderer( int row, int column )
    {
        TableCellRenderer renderer = null;
        TableModel tableModel = getModel();
        // A renderer that the model gives for a column, looked up by model index, takes precedence
        // over the renderer chosen by column class.
        if( tableModel instanceof BasicBGTableModel )
        {
            BasicBGTableModel m = (BasicBGTableModel)tableModel;
            TableColumn tc = getColumnModel().getColumn( column );
            renderer = m.getTableCellRenderer( tc.getModelIndex() );
        }
        return renderer != null ? renderer : super.getCellRenderer( row, column );
    }

    @Override
    public TableCellRenderer getDefaultRenderer( Class<?> columnClass )
    {
        return super.getDefaultRenderer( columnClass );
    }

    /**
     * Add popupmenu item by this table/tablemodel.
     */
    @Override
    public void addNotify()
    {
        // JTable's `addNotify` sets up the enclosing scroll pane, and with it `tableHeaderButton`,
        // so the header menu must be built after this call.
        super.addNotify();

        initHeaderMenu();
        initPopupMenu();

        Component gp = getGroupParent();
        if( gp instanceof JComponent )
        {
            // Menu entries are looked up with a prefix made of the table name and a dot, and
            // attached around the nearest group parent.
            BGSwingUtilites.buildPopupMenu( this, (JComponent)gp, getName() + '.' );
        }
    }

    /**
     * Добавляет элементы меню в кнопку на закладке таблицы.
     */
    protected void initHeaderMenu()
    {
        if( tableHeaderButton == null )
        {
            return;
        }

        // Entries come from the prefix "table.". If none are found, the corner button is hidden
        // instead of opening an empty menu.
        List<?> buttons = BGSwingUtilites.buildPopupMenu( tableHeaderButton, this, "table.", false );
        if( buttons.size() == 0 )
        {
            tableHeaderButton.setVisible( false );
        }
        else
        {
            tableHeaderButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Opens the button's popup menu just below the button.
                    tableHeaderButton.getComponentPopupMenu().show( tableHeaderButton, 0, tableHeaderButton.getHeight() );
                }
            } );

            /*
             * ДОБАВЛЯЕМ ДАННЫЕ ПАРАМЕТРА 'table' ДЛЯ КНОПОК В ПОПАП-МЕНЮ
             */

            for( Component component : tableHeaderButton.getComponentPopupMenu().getComponents() )
            {
                if( component instanceof JComponent )
                {
                    ( (JComponent)component ).putClientProperty( "table", this );
                }
            }
        }
    }

    /**
     * Added from plugin popupmenuitem.
     */
    @SuppressWarnings( "unchecked" )
    protected void initPopupMenu(){

        // Plugin extensions registered for this table class add items to the context menu. An
        // extension is used only when its "module" attribute equals the current client module and
        // its "tablemodel" attribute equals the model name. If there is no client context, the
        // module is null and nothing matches.
        for( BGPlugInElement extension : (List<BGPlugInElement>)(List)BGPluginManagerClient.getManager().getExtensions( "seltevo.billing.module.common.table.AbstractBGUTable", true ) ){

            try{
                ClientContext cc = ClientContext.get();
                String module = cc != null ? cc.getModule() : null;
                String tableModelName;
                try{
                    // A model of another type stops the whole method, not only this extension,
                    // because `return` leaves the loop.
                    tableModelName = ( (AbstractBGTableModel)getModel() ).getName();
                }catch( Exception ex ){
                    // not an AbstractBGTableModel
                    return;
                }

                Element element = extension.getElement();
                String _module = XMLUtils.getAttribute( element, "module", null );
                String _tablemodel = XMLUtils.getAttribute( element, "tablemodel", null );
                if( _module == null || _tablemodel == null ){
                    // invalid plugin element
                    continue;
                }

                if( _module.equals( module ) && _tablemodel.equals( tableModelName ) ){

                    BGPluginClient pc = (BGPluginClient)(Object)extension.getPlugin();
                    NodeList items = element.getElementsByTagName( "popupitem" );
                    for( int i = 0; i < items.getLength(); i++ ){
                        Element item = (Element)items.item( i );
                        String actionCommand = XMLUtils.getAttribute( item, "ActionCommand", null );
                        String actionListenerClassName = XMLUtils.getAttribute( item, "ActionListener", null );
                        String title = XMLUtils.getAttribute( item, "title", null );
                        if( actionCommand != null && actionListenerClassName != null && title != null ){
                            // A `popupitem` needs all three attributes. Its title is a resource
                            // key of the plugin, and its listener class is created by reflection
                            // through a no-argument constructor.
                            JMenuItem menuItem = new JMenuItem( pc.getResourceString( title ) );
                            menuItem.setActionCommand( actionCommand );
                            Class<?> clazz = Class.forName( actionListenerClassName );
                            ActionListener listener = (ActionListener)clazz.newInstance();
                            menuItem.addActionListener( listener );
                            // Items whose action command is already in the menu are skipped, so
                            // running this again after another `addNotify` adds no duplicates.
                            addPopupMenuItem( menuItem );
                        }
                    }
                }
            }catch( Exception ex ){
                // A failure in one extension is printed, and the remaining extensions are still
                // processed.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Get GroupParent.
     *
     * @return
     */
    protected Component getGroupParent()
    {
        // Returns the nearest `GroupParent`, starting with the table itself. If there is none up
        // to the root, it returns the table.
        Container comp = this;
        while( !( comp instanceof GroupParent ) )
        {
            comp = comp.getParent();
            if( comp == null )
            {
                return this;
            }
        }
        return comp;
    }

    @Override
    protected void configureEnclosingScrollPane()
    {
        super.configureEnclosingScrollPane();

        Container parent = getParent();
        if( !( parent instanceof JViewport ) )
        {
            return;
        }
        Container viewport = parent.getParent();
        if( !( viewport instanceof JScrollPane ) )
        {
            return;
        }
        JScrollPane scrollPane = (JScrollPane)viewport;
        JViewport viewPort = scrollPane.getViewport();
        // The corner button is added only when this table is the view of an enclosing scroll pane.
        if( viewPort == null || viewPort.getView() != this )
        {
            return;
        }
        // The vertical scrollbar is always shown, so the upper-right corner next to the header
        // always has room for the button.
        scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );

        tableHeaderButton = new JButton( "..." );
        tableHeaderButton.setBorder( null );
        tableHeaderButton.setFocusable( false );
        // Menu actions can read this client property to find the table they belong to.
        tableHeaderButton.putClientProperty( "table", this );
        scrollPane.add( tableHeaderButton, JScrollPane.UPPER_RIGHT_CORNER );
    }

    @Override
    public void setModel( TableModel dm )
    {
        super.setModel( dm );
        if( dm instanceof BasicBGTableModel )
        {
            ( (BasicBGTableModel)dm ).table = this;
        }
    }

    /**
     * A found context is cached. Walking up the ancestors, the context of the first
     * `AbstractBGUPanel` wins, unless `innerGetContext` returns a value for a closer ancestor
     * first. Without a result, it finally tries `innerGetContext(null)`. A null result is not
     * kept, so the next call searches again.
     */
    public C getContext(){

        if( context != null ) {
            return context;
        }

        Container parent = this;
        while( ( parent = parent.getParent() ) != null ){
            if( parent instanceof AbstractBGUPanel ) {
                return context = (C)((AbstractBGUPanel)parent).getContext();
            }
            else if( (context = innerGetContext(parent)) != null ){
                return context;
            }
        }

        return context = innerGetContext(null);
    }

    /**
     * Subclasses override this hook to get a context from a container. It is called with null once
     * no ancestor is left.
     */
    protected C innerGetContext(Container parent){
        return null;
    }


    /**
     * Метод возвращает существующий попап, или создает новый попап для таблицы.
     * @return
     */
    public JPopupMenu getPopupMenu() {
    	JPopupMenu popup = getComponentPopupMenu();
    	if(popup == null) {
    		popup = new JPopupMenu();
    		setComponentPopupMenu(popup);
    	}
    	return popup;
    }
    
    /**
     * Two items count as the same when their action commands are equal. For a `JMenuItem` with no
     * action command set, `getActionCommand` returns its text.
     */
    private void addPopupMenuItem(JMenuItem item ) {
    	JPopupMenu popup = getPopupMenu();
    	boolean exist = false;
    	for( int i = 0; i < popup.getComponentCount(); i++ ) {
    		if( popup.getComponent( i ) instanceof JMenuItem ) {
    			JMenuItem mi = (JMenuItem) popup.getComponent( i );
    			if( mi.getActionCommand().equals( item.getActionCommand() ) ) {
    				exist = true;
    				break;
    			}
    		}
    	}
    			
    	if(!exist) {
    		popup.add( item );
    	}    	
    }
}
