package com.ixdaria.obc.core.bset.file;

/**
 * <BR> ServerStoppedExpt.java. <BR> A FileExpt indicating server stopped.
 *
 */
public final
class
ServerStoppedExpt
extends
FileExpt
{
    /**
     * Constructor() <BR> Constructs a ServerStoppedExpt.
     */
    public
    ServerStoppedExpt( )
    {
        // The message is always the class name, because the constructor that takes a message is
        // private.
        this( "ServerStoppedExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    private
    ServerStoppedExpt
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
