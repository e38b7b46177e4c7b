/*
 * Migrates a virtual machine that runs directly from backup to the destination stored in the
 * owning restore command's run-direct info. Preparation and option handling do nothing. getVMHost
 * and migrate both read the run-direct info fresh from the owner's run-direct manager, and migrate
 * reports failures through reportError instead of throwing them.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.vmware.VMHost;
import com.ixdaria.afc.vmware.VirtualMachine;
import com.ixdaria.obc.core.ObcRes;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obcs.EnvironmentInfo;
import com.ixdaria.obcs.MigrateConfig;
import com.ixdaria.obcs.MigrateTarget;
import com.ixdaria.obcs.VMwareErrorTranslator;
import com.ixdaria.obcs.VMwareMigrator;
import com.ixdaria.obc.core.rset.file.VMwareRestoreLocation;
import com.ixdaria.obx.core.restore.RestoreJobListUtil;
import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectInfo;

import java.util.Map;

public class VMwareMigrateAction extends VMwareActionBase
{
    final VMwareRestoreCmd owner;

    protected VMwareMigrateAction(VMwareRestoreCmd action)
    {
        super(action);
        this.owner = action;
    }

    @Override
    protected void prepareMigration()
    {
    }

    @Override
    protected void applyOptions(Map<String, Object> map)
    {

    }

    @Override
    protected VMHost getVMHost(VMwareRestoreLocation restoreLocation)
    {
        // The host comes from run-direct info, not from the restore location that is passed in.
        RunDirectInfo ds = owner.getRunDirectManager().getRunDirectInfo();
        return ds.getVMHost();
    }

    @Override
    protected void migrate(VirtualMachine vm, RestoreJobListUtil joblistUtil, VMwareRestoreLocation restoreLocation, boolean fInstantAction, boolean fForVC)
    {
        RunDirectInfo ds = owner.getRunDirectManager().getRunDirectInfo();

        try
        {
            updateState(1, false, true);
            // The migration uses the owner's restore options and settings, which must be an
            // AppConfig for the cast to succeed, and targets the run-direct destination.
            VMwareMigrator.migrate(vm, owner.restoreContext.restoreOptions, MigrateConfig.from((AppConfig) owner.settings), new MigrateTarget(ds.getDestination(), false), owner.settings.getLanguage());
        }
        catch (Throwable t)
        {
            // Catching Throwable means any failure, including an Error, becomes a reported message
            // instead of propagating.
            String exceptionDesc = t.getMessage();
            String message = VMwareErrorTranslator.translate(owner.settings.getLanguage(), exceptionDesc, EnvironmentInfo.of(owner.settings.getEnvironment()));
            // A translated message replaces the raw exception text only when it is non-null and
            // non-empty; otherwise the original message, which may be null, is reported.
            if (message != null && !"".equals(message))
            {
                exceptionDesc = message;
            }
            // The report names the VM from run-direct info read before the try, so the name is
            // available here.
            reportError(ObcRes.INSTANCE.getMessage("MIGRATE_FAILED", ds.getVMName()), exceptionDesc);
        }
    }
}
