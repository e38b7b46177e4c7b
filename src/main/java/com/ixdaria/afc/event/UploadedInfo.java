/*
 * The only constructor fixes the content to "UploadedInfo", so that is its text.
 */
package com.ixdaria.afc.event;

/** Tells the listeners of a backup set event that the UploadedInfo display is to be refreshed. */
public class UploadedInfo extends EventMessage
{
    public UploadedInfo()
    {
        super(null, "UploadedInfo");
    }
}
