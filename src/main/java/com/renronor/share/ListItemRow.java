/*
 * Wraps a ListItem with an integer key, iId, as a stored table row; both fields are marked for
 * storage, the declared sort key is iId ascending, and compareTo orders rows by that same key.
 */
package com.renronor.share;

import com.ixdaria.afc.db.tmp.TemporaryTable$SortOrder;
import com.ixdaria.alrero.StoredField;

/**
 * ListItemRow is a <code>com.ixdaria.afc.db.tmp.TableRow</code> implementation
 * 
 *
 */
@com.ixdaria.afc.db.tmp.SortKey( field = "iId", order = TemporaryTable$SortOrder.ASCEND )
public class ListItemRow implements com.ixdaria.afc.db.tmp.TableRow
{
    @StoredField private int iId;
    @StoredField private ListItem listItem;

    public ListItemRow()
    {
        
    }
    
    public ListItemRow( int index )
    {
        this( index, null );
    }
    
    /**
     * The item must not be null, because its id becomes the row key.
     */
    public ListItemRow( ListItem listItem )
    {
        this( listItem.getId(), listItem );
    }
    
    public ListItemRow( int iId, ListItem listItem )
    {
        this.iId = iId;
        this.listItem = listItem;
    }
    
    /**
     * Return the enclosed list item
     */
    public ListItem getListItem()
    {
        return this.listItem;
    }
    
    /**
     * Compare to other ListItemRow object
     */
    @Override
    public int compareTo( Object obj )
    {
        if( this == obj ) return 0;
        if( !( obj instanceof ListItemRow ) )
        {
            throw new RuntimeException("[ListItemRow.compareTo] other is not of ListItemRow type!");
        }
        
        ListItemRow other = ( ListItemRow )obj;
        
        // Integer.compare avoids the overflow that subtracting keys could cause: for
        // Integer.MIN_VALUE minus 1, subtraction wraps to a positive result and would sort the
        // rows the wrong way.
        return Integer.compare( this.iId, other.iId );
    }
}
