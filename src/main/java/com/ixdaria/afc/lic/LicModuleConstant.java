/*
 * Defines a fixed set of modules, each tagged with a numeric code. findByCode looks a module up by
 * that code, scanning a copy of the constants array.
 */
package com.ixdaria.afc.lic;

public class LicModuleConstant {
	
	public enum Module {
        
        MSSQL           (0x01, "1.0.0.0", "Microsoft SQL Server Backup Module"),
        
        ORACLE          (0x03, "1.0.0.0", "Oracle Database Server Backup Module"),
        
        DOMINO          (0x04, "1.0.0.0", "IBM Lotus Domino Backup Module"),

        NOTES           (0x05, "1.0.0.0", "IBM Lotus Notes Backup Module"),

        MSVM            (0x0a, "1.0.0.0", "Microsoft Hyper-V Backup Module"),

        VMWARE          (0x0b, "1.0.0.0", "VMware Backup Module"),
        
        WIN_SYS         (0x0c, "1.0.0.0", "Microsoft Windows System Backup Module"),
        
        MYSQL           (0x0e, "1.0.0.0", "MySQL Backup Module"),
        
        BASIC           (0x10, "1.0.0.0", "{0} software"),
        
        MSEX           (0x11, "1.0.0.0", "Microsoft Exchange Server Backup Module");

        /**
         * Each caller gets its own array, so reordering or overwriting it cannot affect the array
         * any other caller sees.
         */
        public final static Module[] copyValues()
        {
            return Module.values().clone();
        }

        private long code;

        Module(long code, String version, String displayName)
        {
            this.code = code;           
        }

        public final long getCode()
        {
            return code;
        }
    }

    /**
     * Returns the module with the given code, or null if there is none.
     */
    public static Module findByCode(long code)
    {
        // Scans in declaration order and returns the first match. The shown codes are all
        // distinct, so at most one constant matches; for example, 0x10 gives BASIC, while 0x02,
        // which no constant uses, gives null.
        for(Module m : Module.copyValues())
        {
            if(m.getCode() == code)
                return m;
        }
        return null;
    }
}
