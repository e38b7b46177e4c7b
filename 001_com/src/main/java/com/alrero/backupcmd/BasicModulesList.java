package com.alrero.backupcmd;

import com.ixdaria.afc.lic.LicModuleConstant$Module;

public final class BasicModulesList extends AllModulesList {
    static {
        // Appends to the shared static list inherited from AllModulesList. 2147483647 is
        // Integer.MAX_VALUE.
        modules.add(new ModuleEntry(LicModuleConstant$Module.BASIC.b(), 2147483647L));
        modules.add(new ModuleEntry(LicModuleConstant$Module.WIN_SYS.b(), 2147483647L));
        modules.add(new ModuleEntry(LicModuleConstant$Module.NOTES.b(), 2147483647L));
    }

    public BasicModulesList(LicenseManager parent) {
        super(parent);
    }

    public int getPriority() {
        return 4;
    }
}
