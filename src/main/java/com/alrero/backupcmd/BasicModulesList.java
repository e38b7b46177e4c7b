/*
 * Adds three module entries to the inherited module list when the class first loads, so every
 * instance shares them, and the constructor only hands the license manager to the superclass.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.lic.LicModuleConstant.Module;

public final class BasicModulesList extends AllModulesList {
    static {
        // Appends to the shared static list inherited from AllModulesList. 2147483647 is
        // Integer.MAX_VALUE.
        modules.add(new ModuleEntry(Module.BASIC.getCode(), 2147483647L));
        modules.add(new ModuleEntry(Module.WIN_SYS.getCode(), 2147483647L));
        modules.add(new ModuleEntry(Module.NOTES.getCode(), 2147483647L));
    }

    public BasicModulesList(LicenseManager parent) {
        super(parent);
    }

    public int getPriority() {
        return 4;
    }
}
