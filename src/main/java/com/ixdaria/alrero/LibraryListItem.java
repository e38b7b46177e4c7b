/*
 * List row that adds a display state and an option to a ListItem. The state starts as STATE_NORMAL
 * and can be changed through setState. The title and option are read from the item's name and
 * type.
 */
package com.ixdaria.alrero;

import com.alrero.backup.ListItem;

/**
 * List row of the CBK Go lists (backup types, plans): a ListItem with a display state for its
 * renderer (STATE_DISABLED, STATE_NORMAL, STATE_PENDING) and an option naming what it stands for.
 */
public class LibraryListItem extends ListItem
{
    public static final int STATE_DISABLED = 0;
    public static final int STATE_NORMAL = 1;
    public static final int STATE_PENDING = 2;

    /**
     * The setter stores any int as the state; nothing here checks it against the three constants.
     */
    private int state = STATE_NORMAL;

    public LibraryListItem(String name)
    {
        super(name);
    }

    public LibraryListItem(String name, String description, String type)
    {
        super(name, description, type);
    }

    public String getTitle()
    {
        return getName();
    }

    /**
     * The option the row stands for: its type (e.g. "FILE").
     */
    public String getOption()
    {
        return getType();
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }
}
