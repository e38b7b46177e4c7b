/*
 * The only constructor fixes the content to the text "EstimatedTimeLeftInfo", so that is its text.
 */
package com.ixdaria.afc.event;

/** Tells the listeners of a backup set event that the EstimatedTimeLeftInfo display is to be refreshed. */
public class EstimatedTimeLeftInfo extends EventMessage
{
    public EstimatedTimeLeftInfo()
    {
        super(null, "EstimatedTimeLeftInfo");
    }
}
