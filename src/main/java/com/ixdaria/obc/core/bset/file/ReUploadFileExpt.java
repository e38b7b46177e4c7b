package com.ixdaria.obc.core.bset.file;

/**
 * <BR> ReUploadFileExpt.java. <BR> A ReUploadExpt indicating re-upload an File.
 *
 */
public final
class
ReUploadFileExpt
extends
ReUploadExpt
{
    /**
     * Constructor() <BR> Constructs a ReUploadFileExpt.
     */
    public
    ReUploadFileExpt( )
    {
        // Uses the class name as the default message; the public constructor below accepts a
        // custom one.
        this( "ReUploadFileExpt" );
    }

    //~ Constructors -------------------------------------------------------------------------------

    public
    ReUploadFileExpt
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
