/*
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.renronor.share;

/**
 * XML text helpers.
 */
public final class XmlUtils
{
    private XmlUtils()
    {
    }

    /**
     * Escapes text for use in XML character data or an attribute value; null gives "".
     */
    public static String escape( String s )
    {
        if ( s == null )
        {
            return "";
        }
        // Sixteen spare characters leave room for a few entities before the builder grows; for
        // example a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
        StringBuilder sb = new StringBuilder( s.length() + 16 );
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch ( c )
            {
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '&': sb.append( "&amp;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&apos;" ); break;
                // Every other character, control characters included, is copied unchanged.
                default: sb.append( c );
            }
        }
        return sb.toString();
    }
}
