package com.alrero.backupcmd;

import java.util.ArrayList;

/**
 * License module list built from a given list of modules.
 */
public final class ExtendedModulesList extends LicenseModuleList {
	ExtendedModulesList(LicenseManager parent, ArrayList list) {
        super(parent, list);
    }

    /**
     * Priority 3, between AllModulesList at 2 and BasicModulesList at 4.
     */
    public int getPriority() {
        return 3;
    }
}
