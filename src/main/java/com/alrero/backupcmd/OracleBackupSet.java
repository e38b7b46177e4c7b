package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.Arrays;

/**
 * Oracle backup set whose connection settings come from a backup set profile.
 */
public final class OracleBackupSet extends OracleDatabase implements Callback
{
    private static final ObcRes res = ProjectInfo.getResources();
    private static String[] fileExtensions;
    private static ArrayUtil[] backupTypes;

    private OracleBackupSet(String var1, String var2, String var3, String var4, String var5, String var6, long var7)
    {
        super(var1, var2, var3, var4, var5, var6, var7);
    } // end constructor

    /**
     * This string is also the root path of the backup set. OracleDBUtils compares full paths
     * against it, so changing it changes which entry counts as the root.
     */
    public static String getName()
    {
        return "Oracle Database Server";
    } // end sub

    public static OracleBackupSet fromProfile(BackupSetType var0)
    {
        String var1 = var0.getOracleHost();
        String var2 = var0.getOraclePort();
        String var3 = var0.getOracleSid();
        String var4 = var0.getOracleLoginId();
        String var5 = var0.getOraclePassword();
        // fromProfile always passes an empty string and 0 for the last two constructor arguments.
        String var6 = "";
        long var7 = 0L;
        return create(var1, var2, var3, var4, var5, var6, var7);
    } // end function fromProfile

    /**
     * Returns the shared static array itself, so changing an element affects every caller.
     */
    public static ArrayUtil[] getBackupTypes()
    {
        return backupTypes;
    } // end sub

    public static OracleBackupSet create(String var0, String var1, String var2, String var3, String var4, String var5, long var6)
    {
        OracleBackupSet var8 = new OracleBackupSet(var0, var1, var2, var3, var4, var5, var6);
        return var8;
    } // end function create

    public final void execute()
    {
        this.doExecute();
    }

    static
    {
        String[] var0 = new String[] {"dbf", "log", "rdo", "arc"};
        fileExtensions = var0;
        Arrays.asList(fileExtensions);
        // The "DATABASE" key is the mode string that OracleBackupFileFilter checks. The labels are
        // looked up once, when the class loads.
        ArrayUtil[] var2 = new ArrayUtil[] {new ArrayUtil("DATABASE", res.getMessage("BTYPE_ORACLE_DB")), new ArrayUtil("LOG", res.getMessage("BTYPE_ORACLE_LOG"))};
        backupTypes = var2;
    } // end static
} // end class OracleBackupSet
