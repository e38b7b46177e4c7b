package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileAttributeIterator;

public abstract class GraphAttributeIterator<F extends GraphAttribute, I extends GraphAttributeIterator> extends
                                             FileAttributeIterator implements GraphConstants
{
    public GraphAttribute copyAttribute(GraphAttribute source)
    {
        // The copy is always a plain GraphAttribute, whatever subclass source is, and it shares
        // source's element. source must not be null, because its element is read.
        return new GraphAttribute(source);
    }

    /**
     * Get a copy of the given file attribute. 
     * @param sourceFileAttribute Source file attribute for copying.
     * @return a copy of the file attribute. 
     */
    @Override
    public FileAttribute copyFileAttribute(FileAttribute sourceFileAttribute)
    {
        // The cast throws ClassCastException if the attribute is not a GraphAttribute.
        return copyAttribute((GraphAttribute) sourceFileAttribute);
    }
}
