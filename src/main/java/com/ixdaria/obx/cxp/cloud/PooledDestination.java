package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class stores the information for destination of Pooled.
 */
public class PooledDestination extends AbstractDestination
{
    /**
     * A value of -1 means there is no previous poolable destination. Both the default constructor
     * and postRead use it.
     */
    private long prePoolableDestId;
    private ArrayList destinations;// <AbstractDestination>

    /**
     * Creates a new instance of this class.
     */
    public PooledDestination()
    {
        // A null list gives an empty pool.
        this(Long.toString(System.currentTimeMillis()), "", null, -1L);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param oid Destination ID of the Destination object.
     * @param name Destination Name of the Destination object.
     * @param destinations Collection of the destinations in the Pool.
     * @param prePoolableDestId Object ID of previous poolabled destination.
     */
    public PooledDestination(String oid, String name, ArrayList destinations, long prePoolableDestId)
    {
        // A pool has no access info of its own, so no config is passed.
        super("com.ixdaria.obx.cxp.cloud.PooledDestination", oid, name, null);
        if (destinations == null)
        {
            this.destinations = new ArrayList(16);
        }
        else
        {
            this.destinations = new ArrayList(destinations.size());
            for (int i = 0; i < destinations.size(); i++)
            {
                AbstractDestination dest = (AbstractDestination) destinations.get(i);
                // Each member is copied with newInstance(), so the pool never shares member
                // objects with the caller's list.
                this.destinations.add(dest.newInstance());
            }
        }

        this.prePoolableDestId = prePoolableDestId;
    }

    /**
     * Gets the Destination Type of the Destination object.
     *
     * @return the name of the Pooled cloud type
     */
    public final String getTypeName()
    {
        return CloudType.Pooled.name();
    }

    public final String getServiceName()
    {
        return getTypeName();
    }

    public final IAccessInfo createAccessInfo(String key, ProxySettings proxySettings)
    {
        return getAccessInfo(key, proxySettings);
    }

    public final AbstractDestination createDefault()
    {
        return newInstance();
    }

    /**
     * Gets the previous poolable destination
     *
     * @return prePoolableDestID.
     */
    public final long getPrePoolableDestId()
    {
        return this.prePoolableDestId;
    }

    /**
     * Not supported, a pooled destination has no access info.
     *
     * @throws RuntimeException always
     */
    public final IAccessInfo getAccessInfo(String key, ProxySettings proxySettings)
    {
        // This always throws. Access info must come from the member destinations.
        throw new RuntimeException("[PooledDestination.getAccessInfo] There is no IAccessInfo for PooledDestination");
    }

    /**
     * Does nothing, a pooled destination has no access info.
     *
     * @param config an access info object.
     */
    public final void setAccessInfo(IAccessInfo config)
    {
    }

    /**
     * Creates a copy of this PooledDestination instance.
     *
     * @return a copy of this PooledDestination object.
     */
    private PooledDestination createCopy()
    {
        // Passing the member list through the constructor copies each member again.
        return new PooledDestination(getId(), getName(), destinations, prePoolableDestId);
    }

    /**
     * Gets the collection of Destinations.
     *
     * @return the collection of Destinations
     */
    @SuppressWarnings("unchecked")
    public final ArrayList<AbstractDestination> getDestinations()
    {
        // This returns the live list, so changes made through it alter this pool.
        return this.destinations;
    }

    public final ArrayList<AbstractDestination> getDestinationList()
    {
        return getDestinations();
    }

    protected void preWrite()
    {
        // Stored entries are cleared first so that only the current members end up as sub-keys.
        clear();
        super.preWrite();

        if (destinations != null)
        {
            for (Iterator it = destinations.iterator(); it.hasNext();)
            {
                AbstractDestination dest = (AbstractDestination)it.next();
                addSubKey(dest);
            }
        }
        // The value -1 is written when there is no previous poolable destination.
        updateValue("pre-poolable-dest-id", prePoolableDestId);
    }

    protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt
    {
        super.postRead();

        if (destinations != null)
        {
            // The existing list is emptied and reused, so read results replace the members rather
            // than adding to them.
            destinations.clear();
        }
        else
        {
            destinations = new ArrayList();
        }

        Collection subKeys = getSubKeys();
        if (subKeys != null && subKeys.size() > 0)
        {
            for (Iterator it = subKeys.iterator(); it.hasNext();)
            {
                Object o = it.next();
                // Sub-keys that are not destinations are skipped.
                if (o instanceof AbstractDestination)
                {
                    // Each member read is copied with newInstance() before it is added.
                    AbstractDestination dest = ((AbstractDestination)o).newInstance();
                    ArrayList list = destinations;

                    if (list == null)
                    {
                        list = destinations = new ArrayList();
                    }
                    DestinationSettings.addDestination(list, dest);
                }
            }
        }

        // A missing key gives -1, meaning none.
        long l = getLongValue(
            "pre-poolable-dest-id", -1L);
        prePoolableDestId = l;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof PooledDestination))
        {
            return false;
        }
        else
        {
            PooledDestination dest = (PooledDestination)obj;
            if (prePoolableDestId != dest.prePoolableDestId)
            {
                return false;
            }
            else if (destinations.equals(dest.destinations) == false)
            {
                return false;
            }
        }

        // The inherited fields are compared only after the pool-specific ones match.
        return super.equals(obj);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("PooledDestination: ");
        sb.append("ID = ");
        sb.append(getId());
        sb.append(", Name = ");
        sb.append(getName());
        sb.append(", Destinations = {");

        // Members are listed using their own toString, separated by ",".
        sb.append(StringSplitter.join(destinations.toArray(), ","));
        sb.append("}");
        sb.append(", lPrePoolableDestID = ");
        sb.append(prePoolableDestId);
        return sb.toString();
    }

    /**
     * Creates a copy of this instance.
     *
     * @return A copy of this instance.
     */
    public final AbstractDestination newInstance()
    {
        return createCopy();
    }

    /**
     * Creates a copy of this instance.
     *
     * @param obj PooledDestination object that this instance can be copied into.
     * @return A copy of this instance.
     */
    public final AbstractDestination copyInto(AbstractDestination obj)
    {
        if (obj == null)
        {
            // A null target gives a new copy of this pool.
            return createCopy();
        }
        else
        {
            if (obj instanceof PooledDestination == false)
            {
                throw new RuntimeException("[PooledDestination.clone] Incompatible type, PooledDestination object is required.");
            }
            PooledDestination dest = (PooledDestination)obj;
            super.copyInto(dest);
            // The target gets fresh copies of every member, so the two pools share no member
            // objects.
            dest.destinations = new ArrayList(this.destinations.size());
            for (int i = 0; i < this.destinations.size(); i++)
            {
                AbstractDestination d = (AbstractDestination) this.destinations.get(i);
                dest.destinations.add(d.newInstance());
            }
            dest.prePoolableDestId = this.prePoolableDestId;
            return dest;
        }
    }

    /**
     * Creates a copy of this instance.
     *
     * @return A copy of this instance.
     */
    public Object clone()
    {
        return createCopy();
    }
}
