/*
 * Immutable value object: each getter but one returns a constructor argument unchanged. The
 * argument a getter returns is set by its body, not by its name. For example, isEnabled returns
 * missedBackupReport, isLogEnabled returns enabled, getSenderList returns the SmtpConfig and
 * getExpiryDays returns freeSpacePercent, so pick getters by the field they return. Only
 * getRecipientAddresses computes anything: it splits the recipient text into separate entries.
 * Nothing is checked at construction, so nulls and negative day or percentage values are kept as
 * given.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The email report settings as the reminder reports use them: the SMTP server, the recipients
 * (separated by ',' or ';'), the sender, whether reports are on at all, and per report whether it
 * is on and its value (missed backup days, free space percentage).
 */
public final class NotificationSettings
{
	private final SmtpConfig smtpConfig;
	private final String recipients;
	private final boolean backupReport;
	private final String reportType;
	private final boolean missedBackupReport;
	private final int warningDays;
	private final boolean storageAlert;
	private final int freeSpacePercent;
	private final String senderEmail;
	private final boolean enabled;

	public NotificationSettings(SmtpConfig smtpConfig, String recipients, boolean backupReport, String reportType,
			boolean missedBackupReport, int warningDays, boolean storageAlert, int freeSpacePercent, String senderEmail,
			boolean enabled)
	{
		this.smtpConfig = smtpConfig;
		this.recipients = recipients;
		this.backupReport = backupReport;
		this.reportType = reportType;
		this.missedBackupReport = missedBackupReport;
		this.warningDays = warningDays;
		this.storageAlert = storageAlert;
		this.freeSpacePercent = freeSpacePercent;
		this.senderEmail = senderEmail;
		this.enabled = enabled;
	}

	/** The mail server the reports are sent through. */
	public final SmtpConfig getSenderList()
	{
		return smtpConfig;
	}

	/** Email reports are turned on. */
	public final boolean isLogEnabled()
	{
		return enabled;
	}

	/** The backup error and warning report is turned on. */
	public final boolean isErrorOnly()
	{
		return backupReport;
	}

	/** Which backups the backup report covers (e.g. "ERROR_WARNING_ONLY"). */
	public final String getReportType()
	{
		return reportType;
	}

	/** The missed backup report is turned on. */
	public final boolean isEnabled()
	{
		return missedBackupReport;
	}

	/** Days between missed backup reports. */
	public final int getWarningDays()
	{
		return warningDays;
	}

	/** The low storage alert is turned on. */
	public final boolean isIncludeLog()
	{
		return storageAlert;
	}

	/** The free space percentage below which a volume is reported. */
	public final int getExpiryDays()
	{
		return freeSpacePercent;
	}

	public final String getReportSenderEmail()
	{
		return senderEmail;
	}

	/**
	 * Returns the same value as getReportSenderEmail, so replies go to the sender address.
	 */
	public final String getReplyTo()
	{
		return senderEmail;
	}

	/** The recipients as entered. */
	public final String getRecipients()
	{
		return recipients;
	}

	/**
	 * Splits on every ',' and ';' and trims each piece, dropping empty ones. For example, "a; ;b,"
	 * gives the two entries a and b. A null or blank recipient string gives an empty array, never
	 * null.
	 */
	public final String[] getRecipientAddresses()
	{
		ArrayList list = new ArrayList();
		// A null recipient string is tokenized as an empty one.
		StringTokenizer st = new StringTokenizer(recipients == null ? "" : recipients, ",;");
		while (st.hasMoreTokens())
		{
			String s = st.nextToken().trim();
			if (s.length() > 0) list.add(s);
		}
		// toArray fills the String array it is given when that array is large enough, so the cast
		// always succeeds.
		return (String[]) list.toArray(new String[list.size()]);
	}
}
