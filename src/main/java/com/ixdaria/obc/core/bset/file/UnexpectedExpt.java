package com.ixdaria.obc.core.bset.file;

/**
 * <BR> UnexpectedExpt.java. <BR> An unexpected error indication.
 *
 */
public final
class
UnexpectedExpt
extends
FileExpt
{
    /**
     * Constructor() <BR> Constructs a UnexpectedExpt.
     */
    public
    UnexpectedExpt( )
    {
        // Uses the class name as the default message; the public constructor below also carries a
        // cause.
        this( "UnexpectedExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    private
    UnexpectedExpt
    (
        String msg
    )
    {
        super
        (
            msg
        );
    }

    /**
     * Constructor(String,Throwable) Constructs a UnexpectedExpt.
     */
    public
    UnexpectedExpt
    (
        String msg,
        Throwable t
    )
    {
        super
        (
            msg,
            t
        );
    }
}
