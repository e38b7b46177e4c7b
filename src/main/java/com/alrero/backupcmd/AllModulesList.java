package com.alrero.backupcmd;

import java.util.ArrayList;

/**
 * Module list holding modules 1 to 17, each with a limit of Integer.MAX_VALUE.
 */
public class AllModulesList extends ModuleList {
    /**
     * Shared by all instances. BasicModulesList also appends to it when that class loads.
     */
    protected static final ArrayList modules;

    static {
        modules = new ArrayList();

        // Adds ids 1 to 17 inclusive, 17 entries in all.
        for (int i = 1; i <= 17; i++) {
            modules.add(new ModuleEntry(i, 2147483647L));
        }
    }

    public AllModulesList(LicenseManager parent) {
        super(parent, modules);
    }

    public int getPriority() {
        return 2;
    }
}
