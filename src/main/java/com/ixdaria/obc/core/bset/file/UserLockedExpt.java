package com.ixdaria.obc.core.bset.file;

/**
 * <BR> UserLockedExpt.java. <BR> A FileExpt indicating user is locked.
 *
 */
public final
class
UserLockedExpt
extends
FileExpt
{
    /**
     * Constructor() <BR> Constructs a UserLockedExpt.
     */
    public
    UserLockedExpt( )
    {
        // The message is always the class name, because the constructor that takes a message is
        // private.
        this( "UserLockedExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    private
    UserLockedExpt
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
