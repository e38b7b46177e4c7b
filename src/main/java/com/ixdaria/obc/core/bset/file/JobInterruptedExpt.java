package com.ixdaria.obc.core.bset.file;

/**
 * <BR> JobInterruptedExpt.java. <BR> A FileExpt indicating interrupted job.
 *
 */
public final
class
JobInterruptedExpt
extends
FileExpt
{
    /**
     * Constructor() <BR> Constructs a JobInterruptedExpt.
     */
    public
    JobInterruptedExpt( )
    {
        // The message is always the class name, because the constructor that takes a message is
        // private.
        this( "JobInterruptedExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    private
    JobInterruptedExpt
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
