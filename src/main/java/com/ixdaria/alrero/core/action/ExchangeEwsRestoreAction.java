/*
 * Restores mailboxes through Exchange Web Services by plugging an EWS mailbox handler into the
 * generic mail restore flow. The constructor only forwards its options to MailRestoreAction.
 * createMailboxHandler builds one handler per mailbox name and passes connection details only when
 * the restore location is a cloud-service destination.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.IConstant;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.office365.exchange.Constant;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obcs.CloudServiceLocation;
import com.ixdaria.obcs.EwsMailboxHandler;
import com.ixdaria.obcs.OsEnvironment;
import com.ixdaria.obx.core.action.MailRestoreAction;
import com.ixdaria.obx.core.backup.file.MailboxHandler;
import com.ixdaria.obx.core.profile.BackupProfile;
import com.ixdaria.obx.core.profile.JvProfile;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.OffsiteDestination;
import com.ixdaria.obx.ui.AdvancedConfirmController;

public class ExchangeEwsRestoreAction extends MailRestoreAction implements Constant
{
    public ExchangeEwsRestoreAction(UserProfile p, String bsDesc, OsEnvironment env, JvProfile jvProfile, BackupProfile bProfile, AppSettings config, boolean enableConfirm, AdvancedConfirmController.OPTION defConfirmOpt, AdvancedConfirmController.OPTION defAfterAppActOpt, AdvancedConfirmController.OPTION defIfSysOverwriteOpt) throws Exception
    {
        super(p, bsDesc, env, jvProfile, bProfile, config, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
    }

    @Override
    protected MailboxHandler createMailboxHandler(String mailboxName)
    {
        // This stays null for a non-cloud destination or one that is not a CloudServiceLocation,
        // so the handler is then built without access info.
        CloudAccessInfo c = null;

        RestoreLocation loc = restoreContext.getRestoreLocation();
        if (loc.isCloudDestination() && loc.getCloudDestination() instanceof CloudServiceLocation)
        {
            CloudServiceLocation cSloc = (CloudServiceLocation) loc.getCloudDestination();
            ProxyInfo proxy = null;
            // Proxy settings come from the backup set, not from the destination; with no backup
            // set the proxy stays null even when the destination asks for one.
            if (cSloc.isUseProxy())
            {
                BackupSet bs = restoreContext.profile.getBackupSet();
                proxy = bs != null ? OffsiteDestination.getProxyInfo(bs.getProxySettings()) : null;
            }

            // Host, user name, password and domain come from the destination, and the service is
            // set to the Exchange service constant.
            c = new CloudAccessInfo(cSloc.getHost(), cSloc.getUserName(), cSloc.getPassword(), cSloc.getDomain(), IConstant.EXCHANGE_SERVICE, Constant.ListAllUsersStatus.NOT_SET, "", proxy);
        }

        // Every handler gets the same restore profile, location and progress log, so messages from
        // all mailboxes go to one log.
        return new EwsMailboxHandler(restoreContext.profile, c, loc, mailboxName, restoreContext.progressLog);
    }
}
