/*
 * Decides when the missed-backup reminder runs and, when it does, finds scheduled backups that did
 * not happen and emails a summary. sendReport first takes a lock through IpcThread and logs a
 * record in MissedBackupReminderStore. It then turns each BackupSet into a BackupSetEntry with its
 * schedules, destinations and last backup time. Daily and weekly schedules are checked against
 * yesterday, and monthly and custom ones against their dates once those have passed. Every miss is
 * written to the JobManager per destination and collected in a MissedBackupList, which is reduced
 * to one line per backup set for the email.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.CustomSchedule;
import com.ixdaria.obx.cxp.cloud.DailySchedule;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.MonthlySchedule;
import com.ixdaria.obx.cxp.cloud.ScheduleSettings;
import com.ixdaria.obx.cxp.cloud.WeeklySchedule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public final class MissedBackupReporter {

   private BaseSettings logger;

    /**
     * Stays false until the first calcNextRunTime call made while Flags.skipInitialRun is on. That
     * call returns 0 and flips the flag, so later calls compute a real wait.
     */
    private boolean initialSkipDone;

    private com.alrero.backupcmd.MissedBackupReminderStore recordStore;

    private ObcRes messages;

    public MissedBackupReporter(BaseSettings logger,
            MissedBackupReminderStore recordStore, ObcRes messages) {
        this.logger = logger;
        this.recordStore = recordStore;
        this.messages = messages;
        initialSkipDone = false;
    }

    /**
     * Calculate the next time that the missed backup report service will be activated. It returns
     * -1 if the service should not start at all.
     */
    public final long calcNextRunTime(NotificationSettings settings) {
        // -1 tells the caller not to schedule the service at all. Both the log setting and the
        // notification setting must be enabled.
        if (!settings.isLogEnabled() || (!settings.isEnabled())) {
            return -1;
        }
        if (Flags.skipInitialRun && !initialSkipDone) {
            initialSkipDone = true;
            return 0;
        }
        // Otherwise the wait comes from the record store, given the configured number of warning
        // days.
        return recordStore.calculateWaitTime(0, 0, settings.getWarningDays());
    }

    /**
     * Check and send report based on the list of settings.
     */
    public final void sendReport(JobManager records, ArrayList list,
            NotificationSettings settings, File workDir) {
        // The IpcThread is bound to the MissedBackupReminder routine job folder under workDir.
        // isRunning2 is checked before start, so a second run over the same folder is logged and
        // skipped.
        IpcThread thread =
                new IpcThread(BackupUtil.getRoutineJobFolder(workDir,
                        "MissedBackupReminder"), "");
        // This return sits before the try, so stopRunning2 in the finally only runs after this
        // call has started the thread.
        if (thread.isRunning2()) {
            String msg = messages.getMessage("SKIP_MISSED_BACKUP_REPORT", thread
                    .getRunningErrorMessage());
            logger.logError("MissedBackupReminder.doAction", msg);
            return;
        }
        try {
            thread.start();
            String msg = messages.getMessage("START_SENDING_MISSED_BACKUP_REPORT");
            logger.logInfo("MissedBackupReminder.doAction", msg);
            long logTime = System.currentTimeMillis();
            // The run's own start time is logged before any checks, so a record exists even when
            // nothing is missed or the mail fails.
            recordStore.addRecord(logTime);
            ArrayList sets = collectBackupSets(records, list);
            MissedBackupList missed =
                    new MissedBackupList(SortOrders.BY_DATE);
            long now = System.currentTimeMillis();
            // Daily and weekly checks look one day back: with now at Tuesday 10:00, they test
            // Monday at each schedule's hour and minute.
            Date fromDate = TimeUtil.addDays(new Date(), -1);
            long fromTime = fromDate.getTime();
            for (Iterator iter = sets.iterator(); iter.hasNext();) {
                BackupSetEntry set = (BackupSetEntry) iter.next();
                // Only sets whose schedule has no computer name, or the wildcard *, are checked
                // here.
                if ((set.getComputerName() == null) || (set.getComputerName().length() == 0)
                        || ("*".equals(set.getComputerName()))) {
                    checkDailySchedules(set, now, fromTime, missed, records);
                    checkWeeklySchedules(set, now, fromTime, missed, records);
                    checkMonthlySchedules(set, now, missed, records);
                    checkCustomSchedules(set, now, missed, records);
                }
            }
            // No mail is sent when nothing was missed, but the finished message below is logged
            // either way.
            if (!missed.isEmpty()) {
                ArrayList uniqueMissed = removeDuplicates(missed);
                String subject =
                        messages.getMessage(
                                "EMAIL_MISSED_BACKUP_SUBJECT_NO_PRODUCT_TYPE",
                                AppConfig.getLoginName(), ReminderReportService.formatDate(logTime));
                String body = ReminderReportService.getGreeting();
                body +=
                        messages.getMessage(
                                "EMAIL_MISSED_BACKUP_BODY_HEAD_WITH_COMPUTER_NAME",
                                AppConfig.getLoginName(), AppConfig.getComputerName());
                body += buildEmailBody(uniqueMissed, logTime);
                body +=
                        messages.getMessage(
                                "EMAIL_MISSED_BACKUP_BODY_WITH_NEW_LINE",
                                ProjectInfo.getProductType().getEditionName());
                body += ReminderReportService.getSignature();
                // A failed send is only logged, so the run still reaches the finished message and
                // the finally.
                try {
                    MailSender.send(settings.getSenderList(), settings.getReportSenderEmail(),
                          settings.getRecipientAddresses(), subject, body);
                    String msg2 =
                            messages.getMessage("SEND_MISSED_BACKUP_REPORT_SUCCESSFUL", settings
                                    .getRecipients());
                    logger.logInfo("MissedBackupReminder.send", msg2);
                } catch (IOException ex) {
                    String msg2 =
                            messages.getMessage("SEND_MISSED_BACKUP_REPORT_FAILED", settings
                                    .getRecipients(), ex.getMessage());
                    logger.logError("MissedBackupReminder.send", msg2);
                }
            }
            msg = messages.getMessage("FINISHED_SENDING_MISSED_BACKUP_REPORT");
            logger.logInfo("MissedBackupReminder.doAction", msg);
        } finally {
            // Runs after a normal finish and after an exception, once the thread has started.
            thread.stopRunning2();
        }
    }

    /**
     * Builds one BackupSetEntry per BackupSet in list order. It copies the set's four kinds of
     * schedules into ScheduleItem subclasses and its destinations into DestinationInfo.
     */
    private ArrayList collectBackupSets(JobManager records,
            ArrayList list) {
        ArrayList sets = new ArrayList();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            BackupSet set = (BackupSet) iter.next();
            ScheduleSettings schdSettings = set.getScheduleSettings();

            ArrayList dailySchedules = new ArrayList();
            for (Iterator iter2 = schdSettings.getDailySchedules().iterator(); iter2.hasNext();) {
                DailySchedule s = (DailySchedule) iter2.next();
                dailySchedules.add(new DailyScheduleItem(s));
            }
            ArrayList weeklySchedules = new ArrayList();
            for (Iterator iter2 = schdSettings.getWeeklySchedules().iterator(); iter2.hasNext();) {
                WeeklySchedule s = (WeeklySchedule) iter2.next();
                weeklySchedules.add(new WeeklyScheduleItem(s));
            }
            ArrayList monthlySchedules = new ArrayList();
            for (Iterator iter2 = schdSettings.getMonthlySchedules().iterator(); iter2.hasNext();) {
                MonthlySchedule s = (MonthlySchedule) iter2.next();
                monthlySchedules.add(new MonthlyScheduleItem(s));
            }
            ArrayList customSchedules = new ArrayList();
            for (Iterator iter2 = schdSettings.getCustomSchedules().iterator(); iter2.hasNext();) {
                CustomSchedule s = (CustomSchedule) iter2.next();
                customSchedules.add(new CustomScheduleItem(s));
            }
            long lastBackupTime;
            // Stays an empty string when the lookup throws, and the check below turns that into
            // -1, the same as a set that has never run. -1 is below any scheduled time, so every
            // due schedule counts as missed.
            String tm = "";
            try {
                //queries the last backup time of the backup set by its id
                tm = records.getLastBackupJobId("BACKUP_STATISTICS", set.getId());
            } catch (IOException ex) {
                String msg =
                        messages.getMessage("GET_LAST_BACKUP_JOB_ID_FAILED", set.getName(), set
                                .getId(), ex.getMessage());
                logger.logError("MissedBackupReminder.getSchedules", msg);
            }
            if ("".equals(tm)) {
                lastBackupTime = -1;
            } else {
                //passes getValue result to parseDateTime to convert it to milliseconds
                lastBackupTime = TimeUtil.parseDateTime(tm).getTime();
            }
            sets.add(new BackupSetEntry(set.getId(), set.getName(), set.getType(), set
                    .getScheduleSettings().getComputerName(),
                    buildDestinations(set.getDestinationSettings()), dailySchedules,
                    weeklySchedules, monthlySchedules, customSchedules, lastBackupTime));
        }
        return sets;
    }

    /**
     * Reduces each destination to its type name, name and top directory, the values later written
     * with each missed record.
     */
    private static ArrayList buildDestinations(DestinationSettings destSettings) {
        ArrayList dest = new ArrayList();
        for (Iterator iter = destSettings.getDestinations().iterator(); iter.hasNext();) {
            AbstractDestination entry = (AbstractDestination) iter.next();
            dest.add(new DestinationInfo(entry.getTypeName(), entry.getName(), entry.getTopDir()));
        }
        return dest;
    }

    /**
     * These times always fall on yesterday, so unlike the monthly and custom checks they are not
     * compared with now.
     */
    private void checkDailySchedules(BackupSetEntry set, long now,
            long fromTime, MissedBackupList missed, JobManager records) {
        //for each schedule in the backup set do the followings
        for (Iterator iter = set.getDailySchedules().iterator(); iter.hasNext();) {
            DailyScheduleItem item = (DailyScheduleItem) iter.next();
            Calendar cal = LogHelper.getCalendar();
            cal.setTimeInMillis(fromTime);
            TimeUtil.setTimeOfDay(cal, item.getHour(), item.getMinute(), 0, 0);
            addMissedBackup(cal, item, set, now, missed, records);
        }
    }

    private void checkWeeklySchedules(BackupSetEntry set, long now,
            long fromTime, MissedBackupList missed, JobManager records) {
        for (Iterator iter = set.getWeeklySchedules().iterator(); iter.hasNext();) {
            WeeklyScheduleItem item = (WeeklyScheduleItem) iter.next();
            Calendar cal = LogHelper.getCalendar();
            cal.setTimeInMillis(fromTime);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one gives a
            // Sunday-first index from 0 to 6. Monday (2) reads daysOfWeek[1].
            if (item.isDayEnabled(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
                TimeUtil.setTimeOfDay(cal, item.getHour(), item.getMinute(), 0, 0);
                addMissedBackup(cal, item, set, now, missed, records);
            }
        }
    }

    /**
     * Tests each monthly schedule in the year and month held by the calendar from
     * LogHelper.getCalendar. The date is either a fixed day of the month or an ordinal weekday
     * worked out by OrdinalWeekdayFinder.
     */
    private void checkMonthlySchedules(BackupSetEntry set, long now,
            MissedBackupList missed, JobManager records) {
        for (Iterator iter = set.getMonthlySchedules().iterator(); iter.hasNext();) {
            MonthlyScheduleItem item = (MonthlyScheduleItem) iter.next();
            Calendar cal = LogHelper.getCalendar();
            // A positive day of month picks that day. Zero or less means an ordinal and weekday
            // pair, such as Second plus Monday.
            if (item.getDayOfMonth() > 0) {
                //if the schedule runs on a specific day of the month
                cal.set(Calendar.DAY_OF_MONTH, item.getDayOfMonth());
            } else {
                // For X day of Y
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                OrdinalWeekdayFinder finder = new OrdinalWeekdayFinder(month, year);
                cal.setTimeInMillis(finder.findDate(item.getWeekday(), item.getOrdinal()));
            }
            TimeUtil.setTimeOfDay(cal, item.getHour(), item.getMinute(), 0, 0);
            // Occurrences later in the month than now are skipped, because they are not due yet.
            if (cal.getTime().getTime() <= now) {
                addMissedBackup(cal, item, set, now, missed, records);
            }
        }
    }

    /**
     * The custom item's yyyy-MM-dd date plus its hour and minute give one due time. That time is
     * tested only once it is not later than now.
     */
    private void checkCustomSchedules(BackupSetEntry set, long now,
            MissedBackupList missed, JobManager records) {
        for (Iterator iter = set.getCustomSchedules().iterator(); iter.hasNext();) {
            CustomScheduleItem item = (CustomScheduleItem) iter.next();
            Calendar cal = LogHelper.getCalendar();
            cal.setTimeInMillis(TimeUtil.parseDate(item.getDate(), "yyyy-MM-dd").getTime());
            TimeUtil.setTimeOfDay(cal, item.getHour(), item.getMinute(), 0, 0);
            if (cal.getTime().getTime() <= now) {
                addMissedBackup(cal, item, set, now, missed, records);
            }
        }
    }

    /**
     * Adds an entry only when the last backup is strictly earlier than the scheduled time and the
     * item's name, the schedule's ID (the time it was made, in milliseconds), is not later than it.
     */
    private void addMissedBackup(Calendar cal, ScheduleItem item,
            BackupSetEntry set, long now, MissedBackupList missed,
            JobManager records) {
        // Worked case: a set last backed up the day before yesterday, with a daily schedule
        // created last week set for yesterday at 22:30, gives one missed entry.
        long millis = cal.getTime().getTime();
        if (!(set.getLastBackupTime() < millis)
                || !(Long.parseLong(item.getName()) <= millis)) {
            return;
        }

        String date = TimeUtil.formatMillis(millis);
        // There is one MissedBackupEntry per missed time but one JobManager record per
        // destination, with status MISSED. A destination that fails is logged, and the remaining
        // destinations still get their records.
        missed.add(new MissedBackupEntry(set.getId(), set.getName(), date, set
                .getLastBackupTime()));
        for (Iterator iter = set.getDestinations().iterator(); iter.hasNext();) {
            DestinationInfo dest = (DestinationInfo) iter.next();
            try {
                records.addRecord(set.getId(), set.getName(), set.getType(), date, now,
                        JobStatus.MISSED, dest.getType(), dest.getName(), dest.getLocation());
            } catch (Exception ex) {
                String msg =
                        messages.getMessage("ADD_MISSED_BACKUP_FAILED", set.getName(), date, dest,
                                ex.getMessage());
                logger.logError("MissedBackupReminder.addMissedBkp", msg);
            }
        }
    }

    /**
     * Keeps the first entry met for each backup set ID, in the list's iteration order, and drops
     * later ones, so the email has one line per set. Entries for sets A, B, A give A, B.
     */
    private static ArrayList removeDuplicates(MissedBackupList missed) {
        ArrayList list = new ArrayList();
        for (Iterator iter1 = missed.iterator(); iter1.hasNext();) {
            MissedBackupEntry entry1 = (MissedBackupEntry) iter1.next();
            boolean dup = false;
            for (Iterator iter2 = list.iterator(); iter2.hasNext();) {
                MissedBackupEntry entry2 = (MissedBackupEntry) iter2.next();
                if (entry2.getBackupSetId().equals(entry1.getBackupSetId())) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                list.add(entry1);
            }
        }
        return list;
    }

    /**
     * Joins one EMAIL_MISSED_DAYS line per entry with CRLF, with no separator before the first
     * line.
     */
    private String buildEmailBody(ArrayList list, long when) {

        String body = "";
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            MissedBackupEntry entry = (MissedBackupEntry) iter.next();
            if (!"".equals(body)) {
                body += "\r\n";
            }
            long lastBackupTime = entry.getLastBackupTime();
            if (lastBackupTime <= 0) {
                // no backup yet, count from the missed date
                lastBackupTime = TimeUtil.parseDateTime(entry.getMissedDate()).getTime();
            }
            // Counts whole days between when and the last backup, rounded down and shown as at
            // least 1. For example, 60 hours gives 2, while 10 hours gives 0 and is reported as 1.
            int numOfDays = (int) ((when - lastBackupTime) / 86400000L);
            body +=
                    messages.getMessage("EMAIL_MISSED_DAYS", entry.getBackupSetName(), new Integer(
                            numOfDays > 0 ? numOfDays : 1));
        }
        return body;
    }

}
