package com.alrero.backupcmd;

import java.util.ArrayList;

/**
 * License module list built from a given list of modules.
 */
public class LicenseModuleList extends ModuleList {
    LicenseModuleList(LicenseManager parent, ArrayList list) {
        super(parent, list);
    }

    /**
     * Priority 1. Each subclass shown overrides it with a higher value.
     */
    public int getPriority() {
        return 1;
    }
}
