package com.ixdaria.obc.core.bset.file;

/**
 * <BR> QuotaExceededExpt.java. <BR> A FileExpt indicating quota exceeded.
 *
 */
public final
class
QuotaExceededExpt
extends
FileExpt
{
    /**
     * Constructor() <BR> Constructs a QuotaExceededExpt.
     */
    public
    QuotaExceededExpt( )
    {
        // The message is always the class name, because the constructor that takes a message is
        // private.
        this( "QuotaExceededExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    private
    QuotaExceededExpt
    (
        String msg
    )
    {
        super
        (
            msg
        );
    }
}
