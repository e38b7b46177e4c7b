/*
 * Oracle database backup set built through static factories, either from explicit connection
 * settings or from a profile's Oracle host, port, SID, login and password. execute hands the work
 * to the inherited doExecute. A static table lists the two backup types, DATABASE and LOG, with
 * localized labels.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.Arrays;

public final class OracleBackupSet extends OracleDatabase implements Callback
{
    private static final ObcRes res = ProjectInfo.getResources();
    private static String[] fileExtensions;
    private static ArrayUtil[] backupTypes;

    /**
     * Private, so instances come only from create or fromProfile.
     */
    private OracleBackupSet(String host, String port, String sid, String user, String password, String home, long timeout)
    {
        super(host, port, sid, user, password, home, timeout);
    } // end constructor

    /**
     * This fixed name doubles as the root entry's full path, and OracleDBUtils compares paths
     * against it.
     */
    public static String getName()
    {
        return "Oracle Database Server";
    } // end sub

    public static OracleBackupSet fromProfile(BackupSetType profile)
    {
        String host = profile.getOracleHost();
        String port = profile.getOraclePort();
        String sid = profile.getOracleSid();
        String user = profile.getOracleLoginId();
        String password = profile.getOraclePassword();
        // Home and timeout are not read from the profile; an empty home and a zero timeout are
        // passed instead.
        String home = "";
        long timeout = 0L;
        return create(host, port, sid, user, password, home, timeout);
    } // end function fromProfile

    /**
     * Returns the shared static array itself, so changing an element affects every caller.
     */
    public static ArrayUtil[] getBackupTypes()
    {
        return backupTypes;
    } // end sub

    public static OracleBackupSet create(String host, String port, String sid, String user, String password, String home, long timeout)
    {
        return new OracleBackupSet(host, port, sid, user, password, home, timeout);
    } // end function create

    public final void execute()
    {
        this.doExecute();
    }

    static
    {
        fileExtensions = new String[] {"dbf", "log", "rdo", "arc"};
        Arrays.asList(fileExtensions);
        backupTypes = new ArrayUtil[] {new ArrayUtil("DATABASE", res.getMessage("BTYPE_ORACLE_DB")), new ArrayUtil("LOG", res.getMessage("BTYPE_ORACLE_LOG"))};
    } // end static
} // end class OracleBackupSet
