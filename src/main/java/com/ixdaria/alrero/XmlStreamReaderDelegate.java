/*
 * A StreamReaderDelegate that keeps the wrapped reader in a protected field, so subclasses can
 * reach it without getParent.
 */
package com.ixdaria.alrero;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * StreamReaderDelegate whose subclasses reach the wrapped reader directly through the field
 * reader.
 */
public class XmlStreamReaderDelegate extends StreamReaderDelegate
{
    protected XMLStreamReader reader;

    public XmlStreamReaderDelegate( XMLStreamReader reader )
    {
        super( reader );
        this.reader = reader;
    }

    @Override
    public void setParent( XMLStreamReader reader )
    {
        super.setParent( reader );
        // Keeps the field in step with the parent after a change; without this, subclasses would
        // still read the old reader.
        this.reader = reader;
    }
}
