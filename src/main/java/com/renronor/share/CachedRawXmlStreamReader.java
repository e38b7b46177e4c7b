package com.renronor.share;

import com.ixdaria.afc.io.CachedInputStream;
import com.ixdaria.alrero.XmlStreamReaderDelegate;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * CachedRawXmlStreamReader class is a subclass of XmlStreamReaderDelegate. <br>
 * <br>
 * It caches the data streaming from the source stream into a providing cache. It reconstructs the XML data so that it carries all the data cached.
 * 
 *
 */
public class CachedRawXmlStreamReader extends XmlStreamReaderDelegate
{
    private com.ixdaria.afc.db.tmp.TemporaryStore tempStore;

    private CachedInputStream cachedStream;

    private com.ixdaria.afc.io.CachedStreamWriter cacheWriter;

    /**
     * Creates a CachedRawXmlStreamReader.
     * 
     * @param stream the source XMLStreamReader
     * @param store a cache for the caching data
     */
    public CachedRawXmlStreamReader( XMLStreamReader stream, com.ixdaria.afc.db.tmp.TemporaryStore store )
    {
        // tempStore must be set before resetStream, which builds the first cache on it.
        super( stream );
        this.tempStore = store;
        resetStream();
    }

    /**
     * This method overrides <code>XMLStreamReader.next</code>. It reconstructs the XML data by reading XMLStreamReader.
     * 
     * @return the integer code corresponding to the current event
     * @throws XMLStreamException if there are any problems reading a character array.
     */
    @Override
    public int next() throws XMLStreamException
    {
        // Each event is turned back into markup and appended to the cache, so the cache holds the
        // document as far as it has been read. Events whose case adds nothing write an empty
        // string.
        StringBuilder strBuilder = new StringBuilder();
        int next = reader.next();
        switch( next )
        {
            case XMLStreamReader.START_ELEMENT:
            {
                strBuilder.append( "<" );
                // An empty prefix is treated like null, so unprefixed names get no colon.
                if( reader.getPrefix() != null && !"".equals( reader.getPrefix() ) )
                {
                    strBuilder.append( reader.getPrefix() ).append( ":" );
                }
                strBuilder.append( reader.getLocalName() );
                // Namespace declarations are written before attributes, with URIs and values
                // escaped.
                for( int i = 0; i < reader.getNamespaceCount(); i++ )
                {
                    strBuilder.append( " xmlns" );
                    if( reader.getNamespacePrefix( i ) != null && !"".equals( reader.getNamespacePrefix( i ) ) )
                    {
                        strBuilder.append( ":" ).append( reader.getNamespacePrefix( i ) );
                    }
                    strBuilder.append( "=\"" ).append( XmlUtils.escape( reader.getNamespaceURI( i ) ) ).append( "\"" );
                }
                for( int i = 0; i < reader.getAttributeCount(); i++ )
                {
                    strBuilder.append( " " );
                    if( reader.getAttributePrefix( i ) != null && !"".equals( reader.getAttributePrefix( i ) ) )
                    {
                        strBuilder.append( reader.getAttributePrefix( i ) ).append( ":" );
                    }
                    strBuilder.append( reader.getAttributeLocalName( i ) );
                    strBuilder.append( "=\"" ).append( XmlUtils.escape( reader.getAttributeValue( i ) ) ).append( "\"" );
                }
                strBuilder.append( ">" );
                break;
            }
            case XMLStreamReader.END_ELEMENT:
            {
                strBuilder.append( "</" );
                if( reader.getPrefix() != null && !"".equals( reader.getPrefix() ) )
                {
                    strBuilder.append( reader.getPrefix() ).append( ":" );
                }
                strBuilder.append( reader.getLocalName() ).append( ">" );
                break;
            }
            // DTD, ignorable whitespace, entity references, processing instructions and
            // END_DOCUMENT add nothing to the cache.
            case XMLStreamReader.DTD:
            {
                break;
            }
            case XMLStreamReader.CHARACTERS:
            {
                strBuilder.append( XmlUtils.escape( reader.getText() ) );
                break;
            }
            // Comment text goes out unescaped inside its own delimiters, as does CDATA content
            // below.
            case XMLStreamReader.COMMENT:
            {
                strBuilder.append( "<!--" ).append( reader.getText() ).append( "-->" );
                break;
            }
            case XMLStreamReader.SPACE:
            {
                break;
            }
            case XMLStreamReader.ENTITY_REFERENCE:
            {
                break;
            }
            case XMLStreamReader.PROCESSING_INSTRUCTION:
            {
                break;
            }
            case XMLStreamReader.ATTRIBUTE:
            {
                break;
            }
            case XMLStreamReader.START_DOCUMENT:
            {
                strBuilder.append( "<?xml version=\"" ).append( XmlUtils.escape( reader.getVersion() ) ).append( "\"" );
                strBuilder.append( " encoding=\"" ).append( XmlUtils.escape( reader.getCharacterEncodingScheme() ) ).append( "\"?>" );
                break;
            }
            case XMLStreamReader.END_DOCUMENT:
            {
                break;
            }
            case XMLStreamReader.NAMESPACE:
            {
                break;
            }
            case XMLStreamReader.NOTATION_DECLARATION:
            {
                break;
            }
            case XMLStreamReader.ENTITY_DECLARATION:
            {
                break;
            }
            case XMLStreamReader.CDATA:
            {
                strBuilder.append( "<![CDATA[" ).append( reader.getText() ).append( "]]>" );
                break;
            }
            // Any event code outside the listed constants fails with a RuntimeException.
            default:
            {
                throw new RuntimeException( "[CachedRawXmlStreamReader.next] Invalid event type: " + next );
            }
        }

        // The IOException is wrapped as a RuntimeException because next may only throw
        // XMLStreamException.
        try
        {
            cacheWriter.write( strBuilder.toString() );
            return next;
        }
        catch( IOException e )
        {
            throw new RuntimeException( e.getMessage(), e );
        }
    }

    /**
     * This method overrides <code>XMLStreamReader.getElementText</code>. It reads a char array from the reader stream and stores it into the cache.
     * 
     * @return the next element text as character string.
     * @throws XMLStreamException if there are problems reading characters.
     */
    @Override
    public String getElementText() throws XMLStreamException
    {
        StringBuilder strBuilder = new StringBuilder();

        // The delegate reads up to the matching END_ELEMENT. The start tag was already cached by
        // next, so only the escaped text and the end tag are written here.
        String elementText = reader.getElementText();
        strBuilder.append( XmlUtils.escape( elementText ) );

        if( reader.isEndElement() )
        {
            strBuilder.append( "</" );
            if( reader.getPrefix() != null && !"".equals( reader.getPrefix() ) )
            {
                strBuilder.append( reader.getPrefix() ).append( ":" );
            }
            strBuilder.append( reader.getLocalName() ).append( ">" );
        }

        try
        {
            cacheWriter.write( strBuilder.toString() );
            return elementText;
        }
        catch( IOException e )
        {
            throw new RuntimeException( e.getMessage(), e );
        }
    }

    /**
     * This is a method to obtain the cache which stores the reconstructed XML data.
     * 
     * @return the cache storing the reconstructed XML data
     */
    public CachedInputStream getCachedStream()
    {
        return cachedStream;
    }

    /**
     * This method resets the cache to a new one.
     */
    public void resetStream()
    {
        // The new cache replaces the old one before the old writer is closed. Callers that need
        // the earlier data must take getCachedStream before calling this.
        cachedStream = new CachedInputStream( tempStore );
        try
        {
            // Null only on the first call from the constructor. A close failure is ignored.
            if( cacheWriter != null )
            {
                cacheWriter.close();
            }
        }
        catch( IOException e )
        {
            // ignore
        }
        cacheWriter = new com.ixdaria.afc.io.CachedStreamWriter( cachedStream );
    }

    /**
     * Closes the cache stream, then its writer, ignoring IO errors from either, and then the
     * delegate reader.
     */
    @Override
    public void close() throws XMLStreamException
    {
        try
        {
            cachedStream.close();
        }
        catch( IOException e )
        {
        }

        try
        {
            cacheWriter.close();
        }
        catch( IOException e )
        {
        }

        super.close();
    }

}
