/*
 * The panel adds no state or layout of its own; its only member is the static region-name helper.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.alrero.ui.UiMessages;

import javax.swing.JPanel;

/**
 * Destination row of the backup-set destination list.
 */
public class JBSetDestinationItemPanel extends JPanel
{
    /**
     * Display name of a Rackspace region: the localised text under "RACKSPACE_LOCATION_" + code
     * when the messages hold one, else the region's city name.
     */
    public static String getLocationName(RackspaceLocation location)
    {
        // A null region gives an empty name, so a row shows nothing instead of failing.
        if (location == null)
        {
            return "";
        }
        String key = "RACKSPACE_LOCATION_" + location.getCode();
        // hasMessage is checked first, so a region with no localised text still shows a readable
        // name instead of a missing-key result.
        return UiMessages.messages.hasMessage(key) ? UiMessages.messages.getMessage(key) : location.toString();
    }
}
