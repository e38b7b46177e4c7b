/*
 * Wires up three reminder jobs (backup alert, missed backup and storage), each with its own
 * summary store under the host's home directory. All three share one BaseSettings logger that
 * forwards to a JobEventListener, and the service then registers itself with the host.
 * dispatchReport tells the host how long to wait before each named job. The check methods run a
 * job with settings rebuilt from EmailReportSettings and always call finish afterwards, so the
 * host hears that the job completed. The static helpers supply the date format, greeting and
 * signature used in the emails.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.EmailReportSettings;

import java.util.ArrayList;
import java.util.Date;

public final class ReminderReportService extends BaseReportService {

	private LogManager host;

	private BaseSettings logger;

	private JobEventListener listener;

	private BackupAlert backupAlert;

	private MissedBackupReporter missedBackupReminder;

	private StorageReminder storageReminder;

	private BackupAlertSummaryReport backupAlertRecords;

	private MissedBackupReminderStore missedBackupRecords;

	private StorageAlertSummaryReport storageRecords;

	/**
	 * Registration comes last, once every store and reporter the host may call into has been
	 * built.
	 */
	public ReminderReportService(LogManager host) {
		this.host = host;
            listener = new JobEventListener(host, "Report");
            logger = new BaseSettings();
            logger.addListener(listener);


            backupAlertRecords = new BackupAlertSummaryReport(host.getHomeDir(), logger);
            backupAlert = new BackupAlert(logger, backupAlertRecords, messages);


            missedBackupRecords = new MissedBackupReminderStore(host.getHomeDir(), logger);
            missedBackupReminder = new MissedBackupReporter(logger, missedBackupRecords, messages);


            storageRecords = new StorageAlertSummaryReport(host.getHomeDir(), logger);
            storageReminder = new StorageReminder(logger, storageRecords, messages);


            host.register(this);
	}

    /**
     * Reports every check as Reminder, whichever of the three jobs ran.
     */
    protected final void finish() {
        host.notifyJobCompleted("Reminder");
    }

    /** Also sends the reporters' messages to the listener (e.g. the routine job's, so a failed send reaches its log). */
    public final void addListener(JobProgressListener listener) {
        logger.addListener(listener);
    }

    public final void removeListener(JobProgressListener listener) {
        logger.removeListener(listener);
    }

    public final void refresh() {
        backupAlertRecords.refresh();
        missedBackupRecords.refresh();
        storageRecords.refresh();
    }

    /**
     * Maps the stored email settings onto NotificationSettings. The port is appended only when it
     * is non-empty, so host H with port 25 becomes H:25, and with an empty port stays H.
     */
    private static NotificationSettings buildReportConfig(EmailReportSettings settings) {
        String smtpServerAddr = settings.getSmtpHostName();
        if ((settings.getSmtpPort() != null) && (settings.getSmtpPort().length() > 0)) {
            smtpServerAddr += ":" + settings.getSmtpPort();
        }

        SmtpConfig smtpConfig =
                new SmtpConfig(smtpServerAddr, settings.getSmtpAuthUser(), settings
                        .getSmtpAuthPwd());
        String recipient = settings.getEmailAddress();
        boolean chkBkpRpt = settings.getSendBkpRpt();
        String selection = settings.getSendBkpRptMode();
        boolean chkMissedBkpRpt = settings.getSendMissedBkpRpt();
        int numDays = settings.getMissedBkpInterval();
        boolean chkStorageAlert = settings.getSendStorageAlert();
        int threshold = settings.getUsage();
        String senderEmail = settings.getReportSenderEmail();
        boolean regIcon = settings.getEnabled();
        return new NotificationSettings(smtpConfig, recipient, chkBkpRpt, selection,
                chkMissedBkpRpt, numDays, chkStorageAlert, threshold, senderEmail, regIcon);
    }

    /**
     * Calculate the next time that the named report service is activated. A negative value
     * means that the service should not execute.
     */
    public final long dispatchReport(String name, EmailReportSettings settings) {
        // Each call builds fresh NotificationSettings from the passed settings; an unrecognised
        // name falls through to -1.
        if ("BackupAlert".equals(name)) {
            return backupAlert.getWaitTime(buildReportConfig(settings));
        } else if ("MissedBackupReminder".equals(name)) {
            return missedBackupReminder.calcNextRunTime(buildReportConfig(settings));
        } else if ("StorageReminder".equals(name)) {
            return storageReminder.getLastAlertTime(buildReportConfig(settings));
        }
        return -1;
    }

    /**
     * Check and send backup alert report based on the settings.
     */
    public final void checkBackupAlert(JobManager records, EmailReportSettings settings) {
        // finish runs in finally, so the host gets its completion notice even if the action
        // throws.
        try {
            backupAlert
                    .doAction(records, buildReportConfig(settings), host.getHomeDir());
        } finally {
            finish();
        }
    }

    /**
     * Check and send missed backup report based on the settings.
     */
    public final void checkMissedBackup(JobManager records, ArrayList list,
            EmailReportSettings settings) {
        // The host's home directory serves as the work folder where the reporter takes its run
        // lock.
        try {
            missedBackupReminder.sendReport(records, list, buildReportConfig(settings), host
                    .getHomeDir());
        } finally {
            finish();
        }
    }

    /**
     * Check and send storage warning report based on the settings.
     */
    public final void checkStorage(ArrayList list, EmailReportSettings settings) {
        try {
            storageReminder.sendReport(list, buildReportConfig(settings), host.getHomeDir());
        } finally {
            finish();
        }
    }

    /**
     * Formats as yyyy-MM-dd, as used in the missed backup email subject.
     */
    public static String formatDate(long millis) {
        return LogHelper.format(new Date(millis), "yyyy-MM-dd");
    }

    /**
     * Greets by the operating-system account name from the user.name property, not by any name in
     * the email settings.
     */
    public static String getGreeting() {
        String userName = System.getProperty("user.name");
        return messages.getMessage("EMAIL_GREETING_MSG", userName);
    }

    public static String getSignature() {
        return messages.getMessage("EMAIL_AUTO_GEN_MSG", ProjectInfo.getProductType().getEditionName());
    }
}
