package com.alrero.backupcmd;

import com.ixdaria.ani.util.TagUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects the database identity plus the root, child, pending and extra file lists, then writes
 * root and child tags into backup file entries.
 */
public class OracleBackupTagBuilder
{
    private boolean upToDate = false;
    private boolean complete = false;
    private String dbName = null;
    private String userName = null;
    private String serverName = null;
    private String instanceName = null;
    /**
     * Stays -1 until loadFrom supplies a port.
     */
    private int    port = -1;
    private ArrayList rootTags = new ArrayList();
    private ArrayList childTags = new ArrayList();
    private ArrayList pendingFiles = new ArrayList();
    private ArrayList extraFiles = new ArrayList();
    private ArrayList excludeList = new ArrayList();

    private OracleBackupTagBuilder()
    {
    } // end constructor

    // Lets subclasses reach the private constructor
    OracleBackupTagBuilder(byte marker)
    {
        this();
    } // end constructor

    /**
     * Runs only on Windows, as "net start". Other platforms throw. The success result of
     * runAndCheck is not used, so a non-zero exit still returns whatever output was captured.
     */
    public static ArrayList listServices() throws OracleCommandNotSupportedException
    {
        String var0 = null;
        if (AppConfig.isWindows)
        {
            var0 = "net start";
        } // end if

        if (var0 == null)
        {
            ObcRes var1 = OracleDBUtils.getRes();
            String var2 = var1.getMessage(OracleCommandNotSupportedException.messageKey);
            throw new OracleCommandNotSupportedException(var2);
        } // end if

        ArrayList var3 = new ArrayList();
        // The command doubles as its display name in the log.
        runAndCheck(var0, var0, (ArrayList) null, null, var3);
        return var3;
    } // end sub

    /**
     * A null or empty command counts as success and runs nothing. When an output list is given, it
     * is cleared and refilled with the command's output lines. Otherwise returns true only for
     * exit code 0.
     */
    private static boolean runAndCheck(String var0, String var1, ArrayList var2, File var3, ArrayList var4)
    {
        if (var0 != null && !"".equals(var0))
        {
            CommandResult var5 = runCommand(new String[] {var0}, var1, true, var2, var3);
            if (var4 != null)
            {
                var4.clear();
                for (Object o_line : var5.getOutputLines())
                {
                    String line = o_line.toString();
                    var4.add(line);
                } // end for
            } // end if

            int var7 = var5.getExitCode();
            ArrayList var8 = var4;
            int var6 = var7;
            // Exit code and output lines are logged only in debug mode, and only when output was
            // captured.
            if (OracleDBUtils.isDebug() && var8 != null)
            {
                OracleDBUtils.logMessage("[OracleDBUtils.Console.finishCmd] Return Code : " + var6);
                OracleDBUtils.logMessage("[OracleDBUtils.Console.finishCmd] >----->");
                Iterator var9 = var8.iterator();

                while (var9.hasNext())
                {
                    String var10 = (String)var9.next();
                    OracleDBUtils.logMessage("[OracleDBUtils.Console.finishCmd] " + var10);
                } // end while

                OracleDBUtils.logMessage("[OracleDBUtils.Console.finishCmd] <-----<");
            } // end if

            return var6 == 0;
        } // end if
        else
        {
            return true;
        } // end if else
    } // end sub

    /**
     * The joined command line is used only for logging and ends with a space. For example,
     * {"net","start"} gives "net start ". An empty environment list is handled like null. Any
     * Throwable is wrapped with the command name and rethrown.
     */
    private static CommandResult runCommand(String[] var0, String var1, boolean var2, ArrayList var3, File var4)
    {
        String var5 = "";
        String[] var6 = var0;
        int var7 = var0.length;
        for (int var8 = 0; var8 < var7; ++var8)
        {
            String var9 = var6[var8];
            var5 = var5 + var9 + " ";
        } // end for

        OracleDBUtils.logMessage("[OracleDBUtils.Console.executeCmd] sCommandName='" + var1 + "' sCmdLine='" + var5 + "' ");
        CommandResult var10;
        try
        {
            if (var3 != null && var3.size() != 0)
            {
                String[] var11 = (String[]) var3.toArray(new String[var3.size()]);
                var10 = LineCommand.runCaptureFlag(var0, var11, var4, true);
            }
            else
            {
                var10 = LineCommand.runCaptureFlag(var0, null, var4, true);
            } // end if else
        }
        catch (Throwable var12)
        {
            String var13 = "[OracleDBUtils.Batch.executeCmd \"" + var0[0] + "\"] Unexpected LineCommand exception while executing '" + var1 + "'. Error=" + var12.getMessage();
            throw sneakyThrow(new Exception(var13, var12));
        } // end try catch

        return var10;
    } // end sub

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable var0) throws T
    {
        // The RuntimeException return type lets callers write "throw sneakyThrow(...)", so the
        // compiler treats that path as ending there.
        throw (T) var0;
    } // end sub

    public final void loadFrom(OracleBackupSet var1)
    {
    	// loadFrom copies the identity from the backup set. A failure reading the user or server
    	// name is ignored and keeps the previous value. A null database name becomes the string
    	// "null". Any earlier up-to-date result is cleared.
    	this.instanceName = var1.getInstanceName();
    	this.port = var1.getPort();
    	this.dbName = String.valueOf(var1.getDbName());
        try
        {
            this.userName = var1.getUserName();
        }
        catch (Exception var4)
        {
        } // end try catch

        try
        {
            this.serverName = var1.getServerName();
        }
        catch (Exception var3)
        {
        } // end try catch

        this.upToDate = false;
    } // end method loadFrom

    /**
     * Up to date only when both lists are non-null, equal in size and non-empty. Each entry of the
     * first must also equal dbName and match the second list's entry at the same index. For
     * example, dbName "ORCL" with ["ORCL","ORCL"] and two matching entries gives true. One
     * mismatch or two empty lists give false. loadFrom must run first, because a null dbName
     * throws here.
     */
    public final void compareWith(OracleBackupSet var1, ArrayList var2, ArrayList var3)
    {
        boolean var4 = false;
        boolean var5 = false;
        if (var2 != null && var3 != null && var2.size() == var3.size())
        {
            for (int var6 = 0; var6 < var2.size(); ++var6)
            {
                Object var7 = var2.get(var6);
                if (this.dbName.equals(var7) && var1.matches(this.dbName, (String) var3.get(var6)))
                {
                    var5 = true;
                }
                else
                {
                    var4 = true;
                    break;
                } // end if else
            } // end for
        } // end if

        this.upToDate = var5 && !var4;
    } // end method compareWith

    public final boolean isUpToDate()
    {
        return this.upToDate;
    } // end method isUpToDate

    public final boolean isComplete()
    {
        return this.complete;
    } // end method isComplete

    /**
     * Never returns null. A replacement list is not stored, so additions to it are lost.
     */
    public final ArrayList getExtraFiles()
    {
        return this.extraFiles != null ? this.extraFiles : new ArrayList();
    } // end method getExtraFiles

    public final ArrayList getRootTags()
    {
        return this.rootTags != null ? this.rootTags : new ArrayList();
    } // end method getRootTags

    public final ArrayList getExcludeList()
    {
        return this.excludeList != null ? this.excludeList : new ArrayList();
    } // end method getExcludeList

    /**
     * Keeps the pending list free of duplicates. Each add scans the whole list.
     */
    public final void addPending(String var1)
    {
        if (!this.pendingFiles.contains(var1))
        {
            this.pendingFiles.add(var1);
        } // end if

        return;
    } // end method addPending

    /**
     * Only acts on the root entry. Other entries are left untouched and false is returned. The
     * child tag names are joined upper-cased, with commas.
     */
    public final boolean writeRootTag(BackupFileLocal var1)
    {
        if (OracleDBUtils.isRootPath(var1.getFullPath()))
        {
            // Null lists count as empty. The empty-children flag is true only when there are
            // neither root tags nor pending files.
            boolean var2 = (this.rootTags == null || this.rootTags.size() == 0) && (this.pendingFiles == null || this.pendingFiles.size() == 0);
            Boolean var4 = new Boolean(var2);
            Boolean var5 = new Boolean(true);
            String var6 = "1.0";
            String var7 = this.joinList(this.childTags);
            Integer var8 = new Integer(this.port);
            
            String var8_dbname = this.dbName;
            String var8_username = this.userName;
            String var8_servername = this.serverName;
            String var8_instancename = this.instanceName;
            Integer var8_port = var8;
            String var8_childtags = var7;
            Boolean var8_emptychilds = var4;
            Boolean var8_toplevel = var5;
            Boolean var9_partial = null;
            String var10_name = null;
            String var11_type = "cfg";
            String var12_value = null;
            String var13_attr = null;
            String var13_extra = null;
                        
            String var8_version = var6;
            
            String var14 = TagUtil.buildTag(var8_version, var8_dbname, var8_username, var8_servername, var8_instancename, var8_port, var8_childtags, var8_emptychilds, var8_toplevel, var9_partial, var10_name, var11_type, var12_value, var13_attr, var13_extra);
            OracleDBUtils.storeValue(var1, var14);
            String var15 = "[OracleDBUtils.Backup.setRootTag] " + OracleDBUtils.readValue(var1);
            OracleDBUtils.logMessage(var15);
            return true;
        } // end if
        else
        {
            return false;
        } // end if else
    } // end method writeRootTag

    /**
     * The partial flag is the inverse of complete at the time of the call. Child tags written
     * before markComplete are therefore marked partial. The value is upper-cased and null stays
     * null.
     */
    public final void writeChildTag(BackupFileLocal var1, String var2, String var3, String var4, String var5, String var6)
    {
    	String var8_version = "1.0";
        String var8_dbname = null;
        String var8_username = null;
        String var8_servername = null;
        String var8_instancename = null;
        Integer var8_port = null;
        String var8_childtags = null;
        Boolean var8_emptychilds = null;
        Boolean var8_toplevel = null;
        Boolean var9_partial = new Boolean(!this.complete);
        String var10_name = var2;
        String var11_type = var3;
        String var12_value = toUpper(var4);
        String var13_attr = var5;
        String var13_extra = var6;
        
        String var14 = TagUtil.buildTag(var8_version, var8_dbname, var8_username, var8_servername, var8_instancename, var8_port, var8_childtags, var8_emptychilds, var8_toplevel, var9_partial, var10_name, var11_type, var12_value, var13_attr, var13_extra);
        OracleDBUtils.storeValue(var1, var14);
        String var15 = "[OracleDBUtils.Backup.setChildTag] " + OracleDBUtils.readValue(var1);
        OracleDBUtils.logMessage(var15);
    } // end sub

    private static String toUpper(String var0)
    {
        return var0 != null ? var0.toUpperCase() : null;
    } // end sub

    /**
     * Null or empty lists give null. For example, ["a","b"] gives "A,B". A leading empty entry is
     * dropped instead of producing a leading comma.
     */
    private static String joinList(ArrayList var0)
    {
        String var1 = null;
        if (var0 != null)
        {
            Iterator var3 = var0.iterator();

            while (var3.hasNext())
            {
                String var4 = (String) var3.next();
                String var2 = toUpper(var4);
                if (var1 != null && !"".equals(var1))
                {
                    var1 = var1 + "," + var2;
                    continue;
                } // end if

                var1 = var2;
            } // end while
        } // end if

        return var1;
    } // end method joinList

    /**
     * Resets complete and the pending list. extraFiles and childTags are appended to, not cleared,
     * so repeated calls accumulate entries. The exclude list and root tags become the caller's own
     * lists. The exclude list must not be null.
     */
    public final void initialize(OracleBackupSet var1, ArrayList var2, ArrayList var3, ArrayList var4)
    {
        this.complete = false;
        this.pendingFiles.clear();
        this.excludeList = var4;
        // Only files absent from the exclude list are added as extra files. This relies on
        // excludeList being assigned just above.
        Iterator var5 = var2.iterator();

        while (var5.hasNext())
        {
            String var6 = (String) var5.next();
            if (!var4.contains(var6))
            {
                this.extraFiles.add(var6);
            } // end if
        } // end while

        this.rootTags = var3;
        ArrayList var10;
        try
        {
        	var10 = var1.getPrimaryChildTags();
        }
        catch (Throwable var9)
        {
            var10 = null;
            var9.printStackTrace();
        } // end try catch

        if (var10 != null)
        {
            this.childTags.addAll(var10);
        } // end if

        // Secondary tags are still read when the primary lookup fails. A failed lookup only prints
        // its stack trace.
        try
        {
        	var10 = var1.getSecondaryChildTags();
        }
        catch (Throwable var8)
        {
            var10 = null;
            var8.printStackTrace();
        } // end try catch

        if (var10 != null)
        {
            this.childTags.addAll(var10);
        } // end if

        return;
    } // end method initialize

    /**
     * Child tags written after this call carry a partial flag of false.
     */
    public final void markComplete()
    {
        this.complete = true;
    } // end method markComplete
} // end class OracleBackupTagBuilder
