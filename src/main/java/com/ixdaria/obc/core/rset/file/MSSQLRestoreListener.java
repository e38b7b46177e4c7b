/*
 * Turns progress and diagnostic events from a SQL Server database restore into log entries for the
 * owning post-restore task. Each handler writes twice: once through the level-specific logger
 * call, and once through log with a text, a detail string and -1. The five restore-stage handlers
 * share one pattern. The localized stage title, wrapped by the BS_GENERAL_MSG_WITH_SYMBOL
 * template, becomes the header, and the event text becomes the detail. The combined info line
 * shows that detail in quotes.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.vssdatabase.VssEventAdapter;

final class MSSQLRestoreListener extends VssEventAdapter
{
  /**
   * The owner's context supplies the logger and the resource bundle. It is read when each event
   * arrives, not at construction, so the owner only needs its context set before the first event
   * fires.
   */
  private final PostRestoreMSSQLTask owner;

  MSSQLRestoreListener(PostRestoreMSSQLTask task)
  {
    this.owner = task;
  }

  public final void onInfo(MessageEvent event)
  {
    this.owner.context.logger.info(event.toString());
    this.owner.context.logger.log(event.toString(), "", -1);
  }

  public final void onWarning(MessageEvent event)
  {
    this.owner.context.logger.warn(event.toString());
    this.owner.context.logger.log(event.toString(), "", -1);
  }

  public final void onError(MessageEvent event)
  {
    // Unlike info and warning, the error event's text is used as a resource key and resolved to a
    // localized message before it is logged.
    String message = this.owner.context.res.getMessage(event.toString());
    this.owner.context.logger.error(message);
    this.owner.context.logger.log(message, "", -1);
  }

  public final void onStartRestoreDatabase(MessageEvent event)
  {
    // The header is the localized start-of-restore title wrapped by the symbol template. It is
    // passed to log separately from the event detail.
    String header = this.owner.context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.owner.context.res.getMessage("BS_START_RESTORE_MSSQL_DATABASE"));

    String detail = event.toString();
    // Only the human-readable info line puts the detail in double quotes; the structured log call
    // below receives it unquoted.
    String message = this.owner.context.res.getMessage("BS_GENERAL_MSG", header, new StringBuffer().append("\"").append(detail).append("\"").toString());

    this.owner.context.logger.info(message);
    this.owner.context.logger.log(header, detail, -1);
  }

  public final void onEndRestoreDatabase(MessageEvent event)
  {
    String header = this.owner.context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.owner.context.res.getMessage("BS_END_RESTORE_MSSQL_DATABASE"));

    String detail = event.toString();
    String message = this.owner.context.res.getMessage("BS_GENERAL_MSG", header, new StringBuffer().append("\"").append(detail).append("\"").toString());

    this.owner.context.logger.info(message);
    this.owner.context.logger.log(header, detail, -1);
  }

  public final void onRestoreFileToDatabase(MessageEvent event)
  {
    String header = this.owner.context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.owner.context.res.getMessage("BS_RESTORE_FILE_TO_DATABASE"));

    String detail = event.toString();
    String message = this.owner.context.res.getMessage("BS_GENERAL_MSG", header, new StringBuffer().append("\"").append(detail).append("\"").toString());

    this.owner.context.logger.info(message);
    this.owner.context.logger.log(header, detail, -1);
  }

  public final void onUpdateDatabase(MessageEvent event)
  {
    String header = this.owner.context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.owner.context.res.getMessage("UPDATE_DATABASE"));

    String detail = event.toString();
    String message = this.owner.context.res.getMessage("BS_GENERAL_MSG", header, new StringBuffer().append("\"").append(detail).append("\"").toString());

    this.owner.context.logger.info(message);
    this.owner.context.logger.log(header, detail, -1);
  }

  public final void onRestoreDifferentialFileToDatabase(MessageEvent event)
  {
    String header = this.owner.context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.owner.context.res.getMessage("BS_RESTORE_DIFFERENTIAL_FILE_TO_DATABASE"));

    String detail = event.toString();
    String message = this.owner.context.res.getMessage("BS_GENERAL_MSG", header, new StringBuffer().append("\"").append(detail).append("\"").toString());

    this.owner.context.logger.info(message);
    this.owner.context.logger.log(header, detail, -1);
  }
}
