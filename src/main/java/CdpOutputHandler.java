/*
 * Adapts backup set scheduler callbacks into log lines for a CdpRunner. Raw stream output and
 * error output get a stream tag. Info and error events get a formatted time and an optional
 * bracketed id behind the level tag. Every result goes to runner.logMessage.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.BackupSetScheduler;

final class CdpOutputHandler extends BackupSetScheduler
{
  private final CdpRunner runner;

  CdpOutputHandler(CdpRunner runner, ProjectInfo pInfo,
    BackupSetType bsInfo, BackupSetEvent event)
  {
    super(pInfo, bsInfo, null);

    this.runner = runner;
  }

  protected final void onOutput(String message, BackupSetEvent event)
  {
    // Null stream lines are dropped, so nothing is logged for them.
    if (message == null)
    {
      return;
    }
    message = "[info][CB.OutputStream] " + message;
    this.runner.logMessage(message);
  }

  protected final void onErrorOutput(String message, BackupSetEvent event)
  {
    if (message == null)
    {
      return;
    }
    message = "[error][CB.ErrorStream] " + message;
    this.runner.logMessage(message);
  }

  protected final void onInfo(String message, String id, String idValue)
  {
    String time = formatTime(timestamp);

    String sTime = "";
    // With idValue "7" and message "done" the result is "[info]" + time + " [7] done". An empty
    // idValue gives two spaces instead of an id block, and a null one prints as "[null]".
    String sId = "".equals(idValue) ? "" : new StringBuffer("[").append(idValue).append("]").toString();

    message = new StringBuffer().append(sTime).append(time).append(" ").
      append(sId).append(" ").append(message).toString();
    this.runner.logMessage(new StringBuffer("[info]").append(message).toString());
  }

  protected final void onError(String message, String id, String idValue)
  {
    String time = formatTime(timestamp);

    String sTime = "";
    String sId = "".equals(idValue) ? "" : new StringBuffer("[").append(idValue).append("]").toString();

    message = new StringBuffer().append(sTime).append(time).append(" ").
      append(sId).append(" ").append(message).toString();
    this.runner.logMessage(new StringBuffer("[error]").append(message).toString());
  }
}
