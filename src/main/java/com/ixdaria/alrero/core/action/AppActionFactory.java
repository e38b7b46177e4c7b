/*
 * Chooses and builds the restore job for a user profile from its application type string. The
 * constructor hands the shared restore inputs to the parent factory and keeps only the UI
 * controller for itself. createAction reads the type once and either defers to the parent or
 * builds an application-specific action. Each action it builds gets the same inherited profile,
 * environment and settings fields plus the confirmation options.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.util.Job;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obcs.OsEnvironment;
import com.ixdaria.obx.core.action.RestoreActionFactory;
import com.ixdaria.obx.core.profile.BackupProfile;
import com.ixdaria.obx.core.profile.JvProfile;
import com.ixdaria.obx.ui.UIController;

/**
 * Chooses the restore job for a profile by exact, case-sensitive match on its application type
 * string.
 */
public class AppActionFactory extends RestoreActionFactory
{
    /**
     * Set once in the constructor and not checked for null, so a null controller reaches the
     * VMware action unchanged.
     */
    protected UIController uiController;

    public AppActionFactory(UserProfile profile, String extOsType, OsEnvironment osEnv, JvProfile jvProfile, BackupProfile bProfile, AppSettings config, UIController uiController)
    {
        // The parent receives every argument except the UI controller, and the fields createAction
        // reads come from there.
        super(profile, extOsType, osEnv, jvProfile, bProfile, config);
        this.uiController = uiController;
    }

    /**
     * Each call builds a new job. The order of the checks does not change the result, because each
     * test is an exact match against a different literal.
     */
    @Override
    protected Job createAction() throws Exception
    {
        // A null or unrecognised application type matches none of the branches and gets a
        // GenericRestoreAction.
        String appDesc = profile.getApplicationType();
        // These two types use the parent factory's own action rather than one built here.
        if (("Cloud File".equals(appDesc)) || "Office 365 Exchange Online".equals(appDesc))
        {
            return super.createAction();
        }
        else if ("Microsoft Exchange Server".equals(appDesc))
        {
            // The casts assume the profile is a UserProfile and osEnv an OsEnvironment; anything
            // else throws ClassCastException.
            return new ExchangeServerRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("Microsoft Exchange Mail (MAPI)".equals(appDesc))
        {
            // Only an exchange mode of exactly "EWS" picks the EWS action; any other mode,
            // including null, gets the MAPI action.
            if ("EWS".equals(profile.getExchangeMode()))
            {
                return new ExchangeEwsRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
            }
            else
            {
                // This branch also takes a mode that differs from "EWS" only by case or spacing,
                // e.g. "ews" or "EWS ", because the check uses equals.
                return new MapiRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
            }
        }
        else if ("Lotus Domino".equals(appDesc))
        {
            // "Lotus Domino" and "Lotus Notes" each map to their own action; a type such as
            // "Lotus" matches neither and falls through to the generic action.
            return new DominoRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("Lotus Notes".equals(appDesc))
        {
            return new NotesRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("Microsoft SQL Server".equals(appDesc))
        {
            return new SqlServerRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("Microsoft Windows Virtualization".equals(appDesc))
        {
            // The type "Microsoft Windows Virtualization" is mapped to HyperVRestoreAction, so
            // such profiles never reach the generic fallback.
            return new HyperVRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("MySQL".equals(appDesc))
        {
            // MySQL and MariaDB get separate action classes, even though both receive the same
            // argument list.
            return new MySqlRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("MariaDB".equals(appDesc))
        {
            return new MariaDbRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("Microsoft Windows System Backup".equals(appDesc))
        {
            // Only the exact string "Microsoft Windows System Backup" selects this action; a
            // shorter label such as "Windows System Backup" gets the generic action.
            return new SystemBackupRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("Oracle Database Server".equals(appDesc))
        {
            return new OracleRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
        }
        else if ("VMware Virtualization".equals(appDesc))
        {
            // VMware is the only action that receives the UI controller.
            return new VMwareRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt, uiController);
        }
        
        // default
        return new GenericRestoreAction((UserProfile) profile, extOsType, (OsEnvironment) osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
    }
}
