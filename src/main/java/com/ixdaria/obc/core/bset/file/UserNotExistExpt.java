package com.ixdaria.obc.core.bset.file;

/**
 * <BR> UserNotExistExpt.java. <BR> A FileExpt indicating user doesn't exist.
 *
 */
public final
class
UserNotExistExpt
extends
FileExpt
{
    /**
     * Constructor() <BR> Constructs a UserNotExistExpt.
     */
    public
    UserNotExistExpt( )
    {
        // The message is always the class name, because the constructor that takes a message is
        // private.
        this( "UserNotExistExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    private
    UserNotExistExpt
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
