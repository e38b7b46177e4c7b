package com.ixdaria.obc.core.bset.file;

/**
 * <BR> UserSuspendedExpt.java. <BR> A FileExpt indicating user has been suspended.
 *
 */
public final
class
UserSuspendedExpt
extends
FileExpt
{
    /**
     * Constructor() <BR> Constructs a UserSuspendedExpt.
     */
    public
    UserSuspendedExpt( )
    {
        // The message is always the class name, because the constructor that takes a message is
        // private.
        this( "UserSuspendedExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    private
    UserSuspendedExpt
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
