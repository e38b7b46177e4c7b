package com.ixdaria.obc.core.bset.file;

/**
 * <BR> ReUploadBlockExpt.java. <BR> A ReUploadExpt indicating re-upload a block of a File.
 *
 */
public final
class
ReUploadBlockExpt
extends
ReUploadExpt
{
    /**
     * Constructor() <BR> Constructs a ReUploadBlockExpt.
     */
    public
    ReUploadBlockExpt( )
    {
        // The message is always the class name, because the constructor that takes a message is
        // private.
        this( "ReUploadBlockExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    private
    ReUploadBlockExpt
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
