/*
 * Runs the CDP command loop in the foreground for debugging. main checks the CB_HOME argument,
 * loads options, reloads settings and runs the instance on a daemon thread in threadGroup, then
 * waits for it to end. Each CDP run builds a CloudBackupSetCommand and submits it to workQueue
 * under a name made from the backup set id.
 */
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.obc.core.action.cloud.CloudBackupSetCommand;
import com.ixdaria.obc.core.action.cloud.RunCDPCmd;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.OptionLoader;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.CloudBackupExpt;

import java.io.File;
import java.util.ArrayList;

public class DebugCDP extends RunCDPCmd
{
  public DebugCDP(String cbHome)
  {
    super(cbHome);
  }

  protected final void runCdp(ProjectInfo pInfo, BackupSetType bsInfo, String sBackupJob,
    ArrayList alCdpSrc, String cbHome, long lCdpMaxFileTime) throws MSExchangeExpt, MSVMExpt,
      SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
      SQLServerExpt.VersionMismatch, SystemStateExpt.SystemStateNotAvailable, CloudBackupExpt
  {
    Callback cb = bsInfo.createHandler();
    try
    {
      CloudBackupSetCommand cbscmd = new CloudBackupSetCommand(cb, bsInfo, sBackupJob,
        "CDP", alCdpSrc, cbHome,
        false, lCdpMaxFileTime, null);
      this.workQueue.submit(cbscmd, new StringBuffer("CloudBackupSetCmd-").append(bsInfo.getId()).toString(),
        false);
    }
    finally
    {
      // The callback from createHandler is executed even when building or submitting the command
      // throws, and a null handler is skipped.
      if (cb != null)
      {
        cb.execute();
      }
    }
  }

  /** args[0] = CB_HOME
   */
  public static void main(String[] args) throws Throwable
  {
    String sHome = args[0];
    File fHome = new File(sHome);

    if (!fHome.exists() || !fHome.isDirectory())
    {
      throw new Exception(new StringBuffer("[DebugCDP.main] CB_HOME '").
          append(fHome.getAbsolutePath()).append("' does not exist.").toString());
    }

    try
    {
      // Failures while loading options are ignored, so startup goes on without them.
      OptionLoader.load(new File(sHome));
    }
    catch (Throwable t)
    { }

    DebugCDP cdp = new DebugCDP(sHome);
    try
    {
      cdp.reloadSettings();
      Thread thread = new Thread(threadGroup, cdp, "DebugCDP");
      thread.setDaemon(true);
      thread.start();
      thread.join();
    }
    finally
    {
      // stopCDP is called on handle even when reloadSettings or the join throws.
      cdp.stopCDP(cdp.handle);
    }
  }
}
