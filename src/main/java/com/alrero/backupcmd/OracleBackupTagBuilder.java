/*
 * Builds the tag strings that describe an Oracle backup and stores them on backup file entries; it
 * can also run a console command to list system services. A typical sequence starts with loadFrom,
 * which copies the database, user, server, instance and port from a backup set. initialize then
 * resets pending state, records the exclude list and extra files, and gathers the set's child
 * tags. writeRootTag and writeChildTag follow for each entry, and markComplete switches later
 * child tags from partial to complete. compareWith separately decides the upToDate flag.
 */
package com.alrero.backupcmd;

import com.ixdaria.ani.util.TagUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class OracleBackupTagBuilder
{
    /**
     * Set only by compareWith. loadFrom clears it, so a fresh load counts as not up to date until
     * compared again.
     */
    private boolean upToDate = false;
    /**
     * Reset by initialize and set by markComplete; each child tag records its inverse as the
     * partial flag.
     */
    private boolean complete = false;
    private String dbName = null;
    private String userName = null;
    private String serverName = null;
    private String instanceName = null;
    /**
     * Stays -1 until loadFrom copies the backup set's port, and the root tag carries whatever
     * value is here.
     */
    private int    port = -1;
    private ArrayList rootTags = new ArrayList();
    /**
     * initialize appends to this list and to extraFiles without clearing them, so entries from
     * earlier calls remain. rootTags and excludeList are instead replaced by the caller's lists.
     */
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
     * Runs only where AppConfig.isWindows holds; on any other platform no command is chosen and a
     * localized OracleCommandNotSupportedException is thrown. The boolean from runAndCheck is
     * dropped, so a non-zero exit code still returns whatever lines were captured.
     */
    public static ArrayList listServices() throws OracleCommandNotSupportedException
    {
        String command = null;
        if (AppConfig.isWindows)
        {
            command = "net start";
        } // end if

        if (command == null)
        {
            ObcRes res = OracleDBUtils.getRes();
            String message = res.getMessage(OracleCommandNotSupportedException.messageKey);
            throw new OracleCommandNotSupportedException(message);
        } // end if

        ArrayList output = new ArrayList();
        runAndCheck(command, command, null, null, output);
        return output;
    } // end sub

    /**
     * Returns true without running anything for a null or empty command; otherwise it returns
     * whether the exit code was 0. A non-null output list is emptied and refilled with the string
     * form of every captured line, and those lines are logged with the exit code only in debug
     * mode.
     */
    private static boolean runAndCheck(String command, String commandName, ArrayList environment, File directory, ArrayList output)
    {
        if (command != null && !"".equals(command))
        {
            CommandResult result = runCommand(new String[] {command}, commandName, true, environment, directory);
            if (output != null)
            {
                output.clear();
                for (Object o_line : result.getOutputLines())
                {
                    String line = o_line.toString();
                    output.add(line);
                } // end for
            } // end if

            int exitCode = result.getExitCode();
            if (OracleDBUtils.isDebug() && output != null)
            {
                OracleDBUtils.logMessage("[OracleDBUtils.Console.finishCmd] Return Code : " + exitCode);
                OracleDBUtils.logMessage("[OracleDBUtils.Console.finishCmd] >----->");
                Iterator lines = output.iterator();

                while (lines.hasNext())
                {
                    String line = (String)lines.next();
                    OracleDBUtils.logMessage("[OracleDBUtils.Console.finishCmd] " + line);
                } // end while

                OracleDBUtils.logMessage("[OracleDBUtils.Console.finishCmd] <-----<");
            } // end if

            return exitCode == 0;
        } // end if
        else
        {
            return true;
        } // end if else
    } // end sub

    /**
     * commandLine serves only for logging, and each part is followed by a space, so {"net start"}
     * logs as 'net start '. A null or empty environment passes null to LineCommand. Any Throwable
     * it raises is wrapped in an Exception naming the command and rethrown unchecked.
     */
    private static CommandResult runCommand(String[] command, String commandName, boolean var2, ArrayList environment, File directory)
    {
        String commandLine = "";
        String[] parts = command;
        int count = command.length;
        for (int i = 0; i < count; ++i)
        {
            String part = parts[i];
            commandLine = commandLine + part + " ";
        } // end for

        OracleDBUtils.logMessage("[OracleDBUtils.Console.executeCmd] sCommandName='" + commandName + "' sCmdLine='" + commandLine + "' ");
        CommandResult result;
        try
        {
            if (environment != null && environment.size() != 0)
            {
                String[] environmentArray = (String[]) environment.toArray(new String[environment.size()]);
                result = LineCommand.runCaptureFlag(command, environmentArray, directory, true);
            }
            else
            {
                result = LineCommand.runCaptureFlag(command, null, directory, true);
            } // end if else
        }
        catch (Throwable t)
        {
            String message = "[OracleDBUtils.Batch.executeCmd \"" + command[0] + "\"] Unexpected LineCommand exception while executing '" + commandName + "'. Error=" + t.getMessage();
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends here.
            throw sneakyThrow(new Exception(message, t));
        } // end try catch

        return result;
    } // end sub

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The cast to T is erased at run time, so the checked Exception leaves undeclared, and
        // callers such as listServices can receive it without a matching throws clause.
        throw (T) t;
    } // end sub

    /**
     * String.valueOf guarantees dbName is non-null afterwards, which compareWith needs because it
     * calls dbName.equals. Failures reading the user or server name are swallowed, leaving the
     * earlier value, which is null on a fresh builder.
     */
    public final void loadFrom(OracleBackupSet backupSet)
    {
    	this.instanceName = backupSet.getInstanceName();
    	this.port = backupSet.getPort();
    	this.dbName = String.valueOf(backupSet.getDbName());
        try
        {
            this.userName = backupSet.getUserName();
        }
        catch (Exception e)
        {
        } // end try catch

        try
        {
            this.serverName = backupSet.getServerName();
        }
        catch (Exception e)
        {
        } // end try catch

        this.upToDate = false;
    } // end method loadFrom

    /**
     * upToDate becomes true only when both lists are non-null, equally sized and non-empty, and
     * every entry equals dbName with backupSet.matches accepting the value at the same index. For
     * example, dbNames [ORCL, ORCL] with dbName ORCL and the second value rejected sets mismatch
     * at index 1, breaks, and leaves the flag false. Two empty lists leave matched false, so the
     * flag is false too. With non-empty lists, call loadFrom first.
     */
    public final void compareWith(OracleBackupSet backupSet, ArrayList dbNames, ArrayList values)
    {
        boolean mismatch = false;
        boolean matched = false;
        if (dbNames != null && values != null && dbNames.size() == values.size())
        {
            for (int i = 0; i < dbNames.size(); ++i)
            {
                Object dbNameEntry = dbNames.get(i);
                if (this.dbName.equals(dbNameEntry) && backupSet.matches(this.dbName, (String) values.get(i)))
                {
                    matched = true;
                }
                else
                {
                    mismatch = true;
                    break;
                } // end if else
            } // end for
        } // end if

        this.upToDate = matched && !mismatch;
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
     * These getters return the live list, so a caller's changes affect the builder. A fresh empty
     * list is returned only when initialize stored a null list.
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
     * Duplicates are detected with equals, so each distinct name is kept once, in first-added
     * order.
     */
    public final void addPending(String file)
    {
        if (!this.pendingFiles.contains(file))
        {
            this.pendingFiles.add(file);
        } // end if

        return;
    } // end method addPending

    /**
     * Writes only on the root entry, whose full path equals OracleBackupSet.getName(); any other
     * entry is left unchanged and false is returned. emptyChilds is true only when rootTags and
     * pendingFiles are both null or empty. childTags is the upper-cased, comma-joined child list,
     * so [sys, users] gives SYS,USERS.
     */
    public final boolean writeRootTag(BackupFileLocal entry)
    {
        if (OracleDBUtils.isRootPath(entry.getFullPath()))
        {
            boolean noChildren = (this.rootTags == null || this.rootTags.size() == 0) && (this.pendingFiles == null || this.pendingFiles.size() == 0);
            Boolean emptyChildsFlag = new Boolean(noChildren);
            Boolean topLevelFlag = new Boolean(true);
            String tagVersion = "1.0";
            String joinedChildTags = this.joinList(this.childTags);
            Integer portNumber = new Integer(this.port);
            
            String dbName = this.dbName;
            String userName = this.userName;
            String serverName = this.serverName;
            String instanceName = this.instanceName;
            Integer port = portNumber;
            String childTags = joinedChildTags;
            Boolean emptyChilds = emptyChildsFlag;
            Boolean topLevel = topLevelFlag;
            Boolean partial = null;
            String name = null;
            String type = "cfg";
            String value = null;
            String attr = null;
            String extra = null;
                        
            String version = tagVersion;
            
            String tag = TagUtil.buildTag(version, dbName, userName, serverName, instanceName, port, childTags, emptyChilds, topLevel, partial, name, type, value, attr, extra);
            OracleDBUtils.storeValue(entry, tag);
            OracleDBUtils.logMessage("[OracleDBUtils.Backup.setRootTag] " + OracleDBUtils.readValue(entry));
            return true;
        } // end if
        else
        {
            return false;
        } // end if else
    } // end method writeRootTag

    /**
     * Leaves every database-level field null and carries only this entry's name, type, upper-cased
     * value, attributes and extra. partial stays true until markComplete has been called.
     */
    public final void writeChildTag(BackupFileLocal entry, String tagName, String tagType, String tagValue, String tagAttr, String tagExtra)
    {
    	String version = "1.0";
        String dbName = null;
        String userName = null;
        String serverName = null;
        String instanceName = null;
        Integer port = null;
        String childTags = null;
        Boolean emptyChilds = null;
        Boolean topLevel = null;
        Boolean partial = new Boolean(!this.complete);
        String name = tagName;
        String type = tagType;
        String value = toUpper(tagValue);
        String attr = tagAttr;
        String extra = tagExtra;
        
        String tag = TagUtil.buildTag(version, dbName, userName, serverName, instanceName, port, childTags, emptyChilds, topLevel, partial, name, type, value, attr, extra);
        OracleDBUtils.storeValue(entry, tag);
        OracleDBUtils.logMessage("[OracleDBUtils.Backup.setChildTag] " + OracleDBUtils.readValue(entry));
    } // end sub

    private static String toUpper(String text)
    {
        return text != null ? text.toUpperCase() : null;
    } // end sub

    /**
     * Returns null for a null or empty list. An empty first item is overwritten by the next one,
     * so ["", "a"] gives A rather than ,A.
     */
    private static String joinList(ArrayList list)
    {
        String joined = null;
        if (list != null)
        {
            Iterator items = list.iterator();

            while (items.hasNext())
            {
                String item = (String) items.next();
                String upper = toUpper(item);
                if (joined != null && !"".equals(joined))
                {
                    joined = joined + "," + upper;
                    continue;
                } // end if

                joined = upper;
            } // end while
        } // end if

        return joined;
    } // end method joinList

    /**
     * files must be non-null, and excludeList must be too unless files is empty. A file joins
     * extraFiles only if excludeList lacks it by equals. A failure fetching either child tag list
     * is printed and skipped, so the other list is still added.
     */
    public final void initialize(OracleBackupSet backupSet, ArrayList files, ArrayList rootTags, ArrayList excludeList)
    {
        this.complete = false;
        this.pendingFiles.clear();
        this.excludeList = excludeList;
        Iterator items = files.iterator();

        while (items.hasNext())
        {
            String file = (String) items.next();
            if (!excludeList.contains(file))
            {
                this.extraFiles.add(file);
            } // end if
        } // end while

        this.rootTags = rootTags;
        ArrayList tags;
        try
        {
        	tags = backupSet.getPrimaryChildTags();
        }
        catch (Throwable e)
        {
            tags = null;
            e.printStackTrace();
        } // end try catch

        if (tags != null)
        {
            this.childTags.addAll(tags);
        } // end if

        try
        {
        	tags = backupSet.getSecondaryChildTags();
        }
        catch (Throwable e)
        {
            tags = null;
            e.printStackTrace();
        } // end try catch

        if (tags != null)
        {
            this.childTags.addAll(tags);
        } // end if

        return;
    } // end method initialize

    public final void markComplete()
    {
        this.complete = true;
    } // end method markComplete
} // end class OracleBackupTagBuilder
