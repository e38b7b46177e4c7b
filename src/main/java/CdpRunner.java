/*
 * Starts a CDP backup of one backup set. runCdp packs the set's id and name, the current time as
 * start, -1 as stop, the job name, the type "CDP", clean-up off and the maximum file time into an
 * AbstractSchedule.StartStop. It then logs those same values and hands the schedule and home
 * folder to a CdpOutputHandler built on this runner.
 */
import com.ixdaria.obc.core.action.cloud.RunCDPCmd;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.alrero.backupcmd.BackupSetScheduler;

import java.text.MessageFormat;
import java.util.ArrayList;

final class CdpRunner extends RunCDPCmd
{
  public CdpRunner(cbs cbsService, String cbHome)
  {
    super(cbHome);
  }

  protected final void runCdp(ProjectInfo pInfo, BackupSetType bsInfo,
    String sBackupJob, ArrayList alCdpSrc, String cbHome, long lCdpMaxFileTime)
  {
    BackupSetScheduler handler = new CdpOutputHandler(this, pInfo, bsInfo, null);
    String sBackupSetID = bsInfo.getId();
    String sBackupSetName = bsInfo.getName();
    long lStart = System.currentTimeMillis();
    long lStop = -1;
    String sBackupType = "CDP";
    boolean bIsCleanupEnabled = false;
    AbstractSchedule.StartStop ss = new AbstractSchedule.StartStop(sBackupSetID,
      sBackupSetName, lStart, lStop, sBackupJob, sBackupType, bIsCleanupEnabled,
      lCdpMaxFileTime);
    // MessageFormat treats a single quote as an escape, so each doubled quote prints one quote
    // around a value. The numbers go in as strings so that MessageFormat does not format them with
    // digit grouping.
    log(MessageFormat.format(
      "[info] [cbs.RunCDPCmd.runBackup] Running CDP backup (sBackupSetID=''{0}'', sBackupSetName=''{1}'', lStart=''{2}'', lStop=''{3}'', sBackupJob=''{4}'', sBackupType=''{5}'', bIsCleanupEnabled=''{6}'', lCdpMaxFileTime=''{7}'') ...",
      sBackupSetID, sBackupSetName, Long.toString(lStart), Long.toString(lStop), sBackupJob,
      sBackupType, Boolean.toString(bIsCleanupEnabled), Long.toString(lCdpMaxFileTime)));

    handler.runBackup(ss, cbHome);
  }

  /** Gives CdpOutputHandler access to the inherited log method. */
  void logMessage(String message)
  {
    log(message);
  }
}
