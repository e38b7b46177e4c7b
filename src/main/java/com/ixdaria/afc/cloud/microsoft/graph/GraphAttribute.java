package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.obcs.Ignore;

/**
 * File attribute that also carries the Graph object it was built from.
 */
public class GraphAttribute extends FileAttribute
{

    /**
     * element has no fixed type. Callers cast whatever getElement returns.
     */
    @Ignore
    private Object element = null;

    public GraphAttribute()
    {
        super();
    }

    public GraphAttribute(Object element, String name, FileSystemObjectType type, long size)
    {
        super(name, type, 0L, size, 0);
        this.element = element;

    }

    /**
     * Construct a copy of the specified source attribute.  This is a shallow 
     * copy; the element object is shared with the source.
     * @param source the source attribute to copy.
     */
    public GraphAttribute(GraphAttribute source)
    {
        super(source);
        // Shared by reference, so changes made through the element object show up in every copy.
        element = source.element;
    }

    @Override
    public GraphAttribute copy()
    {
        // Returns a shallow copy, as described on the copy constructor.
        return new GraphAttribute(this);
    }

    public Object getElement()
    {
        return element;
    }

    public void setElement(Object element)
    {
        this.element = element;
    }

}
