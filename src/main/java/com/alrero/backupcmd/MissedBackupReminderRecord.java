/*
 * Holds one entry of the missed-backup reminder log: the time the entry was logged and the
 * lastRunTime it refers to. Entries read back from disk go through the package-private
 * constructor, which parses the two stored fields. New entries come from the public constructor
 * and are marked pending with a creation timestamp. toFields writes the same two values in the
 * same order, so a saved entry parses back to the same values.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.util.Date;

public final class MissedBackupReminderRecord extends AbstractSummaryRecord {

   private Date logTime;

   private File file;

   private boolean pending = false;

   private long createdMillis = 0;

   /**
    * Expects fields[0] as the log time and fields[1] as lastRunTime, both as decimal milliseconds;
    * columns past the second are ignored. Null input, fewer than two columns or an unparsable
    * number all become a RecordParseException that names the file path.
    */
   MissedBackupReminderRecord(File file, String[] fields) throws RecordParseException {
      type = "Backup";
      this.file = file;
      if (fields == null)
         throw new RecordParseException("[MissedBackupReminderSummaryRecord.parse]"
               + MissedBackupReminderStore.getMessages().getMessage("REPORT_PARSE_LINE_NULL",
                     file.getAbsolutePath()));
      if (fields.length < 2)
         throw new RecordParseException("[MissedBackupReminderSummaryRecord.parse]"
               + MissedBackupReminderStore.getMessages().getMessage("REPORT_COLUMNS_LESS_ERROR",
                     file.getAbsolutePath()));
      try {
         logTime = new Date(Long.parseLong(fields[0]));
         lastRunTime = Long.parseLong(fields[1]);
      } catch (Exception ex) {
         throw new RecordParseException("[MissedBackupReminderSummaryRecord.parse]"
               + MissedBackupReminderStore.getMessages().getMessage("REPORT_UNKNOWN_ERROR",
                     file.getAbsolutePath(), ex.getMessage()));
      }
   }

   /**
    * The logger argument is not stored. The file comes from getRecordFolder(baseDir) rather than
    * from the base directory itself.
    */
   public MissedBackupReminderRecord(File baseDir, Date logTime, long lastRunTime, BaseSettings logger) {
      type = "MissedBackupReminder";
      this.file = getRecordFolder(baseDir);
      this.logTime = logTime;
      this.lastRunTime = lastRunTime;
      pending = true;
      createdMillis = System.currentTimeMillis();
   }

   public File getFile() {
      return file;
   }

   public Date getCreateTime() {
      return logTime;
   }

   public boolean isActive() {
      return pending;
   }

   public void setActive(boolean pending) {
      this.pending = false;
   }

   /**
    * Only the public constructor sets createdMillis, so this stays 0 for records parsed from disk.
    */
   public long getTimestamp() {
      return createdMillis;
   }

   /**
    * Order must match the parsing constructor: log time first, then lastRunTime.
    */
   public String[] toFields() {
      return new String[] { Long.toString(logTime.getTime()), Long.toString(lastRunTime) };
   }

   /**
    * Two records are equal when their lastRunTime matches, whatever their log times.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof MissedBackupReminderRecord)) {
         return false;
      }
      MissedBackupReminderRecord r = (MissedBackupReminderRecord) obj;
      if (lastRunTime == r.lastRunTime) {
         return true;
      } else {
         return false;
      }
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Create Log Time = ");
      sb.append(TimeUtil.formatDateTime(logTime));
      sb.append(", Last Run = ");
      sb.append(TimeUtil.formatMillis(lastRunTime));
      sb.append(" (");
      sb.append(lastRunTime);
      sb.append(")");
      return sb.toString();
   }

}
