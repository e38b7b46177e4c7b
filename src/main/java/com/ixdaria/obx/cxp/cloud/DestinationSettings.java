/*
 * Holds a set's destinations as an ordered list that is stored as one sub-key per destination.
 * preWrite clears the key and adds the destinations in list order. postRead rebuilds the list from
 * the sub-keys through addDestination, so entries sharing an ID collapse into one. Lookups by ID
 * also descend into pooled destinations, and copyTo makes a deep copy by cloning each destination.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The destinations of a backup set, kept in order as sub-keys.
 */
public class DestinationSettings extends Key
{
    private ArrayList destinations;

    public DestinationSettings()
    {
        this(new ArrayList());
    }

    public DestinationSettings(ArrayList destinations)
    {
        super("com.ixdaria.obx.cxp.cloud.DestinationSettings");
        setAllowMultiple(false);
        this.destinations = destinations;
    }

    /** The list itself, not a copy. */
    @SuppressWarnings("unchecked")
    public final ArrayList<AbstractDestination> getDestinations()
    {
        return destinations;
    }

    /** A copy of the destination list (removing from it leaves the settings as they are). */
    public final ArrayList getDestinationList()
    {
        return new ArrayList(destinations);
    }

    public final void removeDestination(AbstractDestination destination)
    {
        destinations.remove(destination);
    }

    /** How many destinations a backup set may run at once: one thread each. */
    public final int getMaxThreads()
    {
        // Never below one, so an empty list still gets a thread; three destinations give three.
        return Math.max(1, destinations.size());
    }

    /** The destination of the given ID, or null; a pool's members are searched too. */
    public final AbstractDestination findDestination(String id)
    {
        // A null id ends the loop at once and yields null. A destination's own ID is checked
        // before its pool members. A pool's list is searched through a temporary
        // DestinationSettings, so pools nested in pools are searched depth first.
        for (Iterator i = destinations.iterator(); id != null && i.hasNext();)
        {
            AbstractDestination d = (AbstractDestination) i.next();
            if (id.equals(d.getId()))
            {
                return d;
            }
            AbstractDestination member = d instanceof PooledDestination ? new DestinationSettings(((PooledDestination) d).getDestinations()).findDestination(id) : null;
            if (member != null)
            {
                return member;
            }
        }
        return null;
    }

    /** Same as findDestination. */
    public final AbstractDestination getDestination(String id)
    {
        return findDestination(id);
    }

    /** Adds a destination to the list, in place of one with the same ID. */
    public static void addDestination(ArrayList list, AbstractDestination dest)
    {
        for (int i = 0; i < list.size(); i++)
        {
            AbstractDestination d = (AbstractDestination) list.get(i);
            // A matching entry is replaced at its position, keeping the order; a new destination
            // with a null ID never matches and is appended.
            if (d.getId() != null && d.getId().equals(dest.getId()))
            {
                list.set(i, dest);
                return;
            }
        }
        list.add(dest);
    }

    protected void preWrite()
    {
        clear();
        for (Iterator i = destinations.iterator(); i.hasNext();)
        {
            addSubKey((AbstractDestination) i.next());
        }
    }

    protected void postRead() throws ConfigException
    {
        destinations = new ArrayList();
        for (Iterator i = getSubKeys(AbstractDestination.class).iterator(); i.hasNext();)
        {
            // When two stored destinations share an ID, the later one takes the earlier one's
            // place.
            addDestination(destinations, (AbstractDestination) i.next());
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof DestinationSettings && destinations.equals(((DestinationSettings) o).destinations);
    }

    public int hashCode()
    {
        // The size alone keeps the hash consistent with equals, since equal lists have equal
        // sizes.
        return destinations.size();
    }

    public String toString()
    {
        return "Destination Settings: " + destinations;
    }

    /** A deep copy. */
    public final DestinationSettings copy()
    {
        return copyTo(new DestinationSettings());
    }

    /** Makes the given settings a deep copy of these and returns them. */
    public final DestinationSettings copyTo(DestinationSettings s)
    {
        if (s == null) { return copy(); }
        ArrayList list = new ArrayList(destinations.size());
        for (Iterator i = destinations.iterator(); i.hasNext();)
        {
            // Each destination is cloned, so the copy shares no destination objects with these
            // settings.
            list.add(((AbstractDestination) i.next()).clone());
        }
        s.destinations = list;
        return s;
    }

    public Object clone()
    {
        return copy();
    }
}
