/*
 * Bridges the scheduler IPC thread to the service: when that thread's onStop fires, the owning cbs
 * runs shutdown.
 */
import com.alrero.backupcmd.SchedulerIpcThread;

import java.io.File;

final class ShutdownMonitor extends SchedulerIpcThread
{
  private final cbs cbsService;
  ShutdownMonitor(cbs cbsService, File installFolder)
  {
    super(installFolder);
    this.cbsService = cbsService;
  }

  protected final void onStop()
  {
    this.cbsService.shutdown();
  }
}
