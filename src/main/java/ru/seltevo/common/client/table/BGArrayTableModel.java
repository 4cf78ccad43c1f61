/*
 * A table model whose rows are arrays of {key, value} string pairs, with rows identified by the
 * value of the "id" key. `setSelectedRows` selects in the table the model rows whose id matches
 * one of the given rows.
 */
package ru.seltevo.common.client.table;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;

/**
 * BGTableModel, which rows represented as array of values.
 *
 *
 */
public abstract class BGArrayTableModel extends BGTableModel<String[][]>
{
    public BGArrayTableModel( String name )
    {
        super( name, String[][].class, true );
    }

    /**
     * The one-argument constructor passes true for `keepSelection`.
     */
    public BGArrayTableModel( String name, boolean keepSelection )
    {
        super( name, String[][].class, keepSelection );
    }

    @Override
    public void setSelectedRows( List<String[][]> value )
    {
        ListSelectionModel listSelectionModel = table.getSelectionModel();
        // Selection is cleared and rebuilt as a single adjusting change. Listeners are notified
        // once `setValueIsAdjusting(false)` runs at the end.
        listSelectionModel.clearSelection();
        listSelectionModel.setValueIsAdjusting( true );
        Set<String> ids = new HashSet<String>();

        //собираем id
        for( String[][] table : value )
        {
            for( String[] row : table )
            {
                if( "id".equals( row[0] ) )
                {
                    ids.add( row[1] );
                    break;
                }
            }
        }

        int rowIndex = 0;
        // The model index is mapped through the sorter to a view index. For example, given
        // {{"id","7"},{"name","x"}}, a model row 3 with id "7" that the sorter shows at row 1
        // selects view row 1. Only the first "id" pair of each given row is used.
        for( Object row : (Iterable<?>)getRows() )
        {
            for( String[] column : (String[][])row )
            {
                if( "id".equals( column[0] ) && ids.contains( column[1] ) )
                {
                    RowSorter<?> rowSorter = table.getRowSorter();
                    if( rowSorter != null )
                    {
                        int viewIndex = rowSorter.convertRowIndexToView( rowIndex );
                        listSelectionModel.addSelectionInterval( viewIndex, viewIndex );
                        break;
                    }
                    else
                    {
                        listSelectionModel.addSelectionInterval( rowIndex, rowIndex );
                    }
                }
            }
            rowIndex++;
        }

        listSelectionModel.setValueIsAdjusting( false );
    }

}
