/*
 * Holds the email report configuration as one non-repeatable config key. preWrite clears the key
 * and writes all thirteen fields as named values, and postRead reads the same names back into the
 * fields, so any field added must be added to both methods under the same name. equals compares
 * all thirteen fields and toString prints them with the SMTP password masked. newDefault, copyTo
 * and clone all produce a copy by filling a blank instance field by field.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

public class EmailReportSettings extends Key
{
    private boolean enabled;
    private String smtpHostName;
    /**
     * The port is kept as a String and is written and read as a string value, so nothing here
     * checks that it is numeric.
     */
    private String smtpPort;
    private String smtpAuthUser;
    private String smtpAuthPwd;
    private String emailAddress;
    private boolean sendBkpRpt;
    private String sendBkpRptMode;
    private boolean sendMissedBkpRpt;
    private int missedBkpInterval;
    private boolean sendStorageAlert;
    private int usage;
    private String reportSenderEmail;

    /**
     * Blank instance: every string empty, every flag false and both numbers zero; newDefault uses
     * one as the target it copies this object into.
     */
    public EmailReportSettings() { this(false, "", "", "", "", "", false, "", false, 0, false, 0, ""); }

    public EmailReportSettings(boolean enabled, String smtpHostName, String smtpPort, String smtpAuthUser, String smtpAuthPwd, String emailAddress, boolean sendBkpRpt, String sendBkpRptMode, boolean sendMissedBkpRpt, int missedBkpInterval, boolean sendStorageAlert, int usage, String reportSenderEmail)
    {
        super("com.ixdaria.obx.cxp.cloud.EmailReportSettings");
        // Marks the key as single-instance; copyTo carries this flag over to the copy with
        // isAllowMultiple.
        setAllowMultiple(false);
        this.enabled = enabled;
        this.smtpHostName = smtpHostName;
        this.smtpPort = smtpPort;
        this.smtpAuthUser = smtpAuthUser;
        this.smtpAuthPwd = smtpAuthPwd;
        this.emailAddress = emailAddress;
        this.sendBkpRpt = sendBkpRpt;
        this.sendBkpRptMode = sendBkpRptMode;
        this.sendMissedBkpRpt = sendMissedBkpRpt;
        this.missedBkpInterval = missedBkpInterval;
        this.sendStorageAlert = sendStorageAlert;
        this.usage = usage;
        this.reportSenderEmail = reportSenderEmail;
    }

    public final boolean getEnabled() { return this.enabled; }

    public final String getSmtpHostName() { return this.smtpHostName; }

    public final String getSmtpPort() { return this.smtpPort; }

    public final String getSmtpAuthUser() { return this.smtpAuthUser; }

    public final String getSmtpAuthPwd() { return this.smtpAuthPwd; }

    public final String getEmailAddress() { return this.emailAddress; }

    public final boolean getSendBkpRpt() { return this.sendBkpRpt; }

    public final String getSendBkpRptMode() { return this.sendBkpRptMode; }

    public final boolean getSendMissedBkpRpt() { return this.sendMissedBkpRpt; }

    public final int getMissedBkpInterval() { return this.missedBkpInterval; }

    public final boolean getSendStorageAlert() { return this.sendStorageAlert; }

    public final int getUsage() { return this.usage; }

    public final String getReportSenderEmail() { return this.reportSenderEmail; }

    protected void preWrite()
    {
        // Old values are cleared first so nothing from an earlier write lingers; the thirteen
        // updates that follow then make up the whole stored content.
        clearValues();
        updateValue("enable", this.enabled);
        updateValue("smtp-host-name", this.smtpHostName);
        updateValue("smtp-port", this.smtpPort);
        updateValue("smtp-auth-user", this.smtpAuthUser);
        updateValue("smtp-auth-pwd", this.smtpAuthPwd);
        updateValue("email", this.emailAddress);
        updateValue("send-bkp-rpt", this.sendBkpRpt);
        updateValue("send-bkp-rpt-mode", this.sendBkpRptMode);
        updateValue("send-missed-bkp-rpt", this.sendMissedBkpRpt);
        updateValue("missed-bkp-interval", this.missedBkpInterval);
        updateValue("send-storage-alert", this.sendStorageAlert);
        updateValue("usage", this.usage);
        updateValue("report-sender-email", this.reportSenderEmail);
    }

    /**
     * Fields are assigned in order, so if one of the first twelve reads throws ConfigException,
     * the fields before it already hold new values and the rest keep their old ones.
     */
    protected void postRead() throws ConfigException
    {
        this.enabled = getBooleanValue("enable");
        this.smtpHostName = getStringValue("smtp-host-name");
        this.smtpPort = getStringValue("smtp-port");
        this.smtpAuthUser = getStringValue("smtp-auth-user");
        this.smtpAuthPwd = getStringValue("smtp-auth-pwd");
        this.emailAddress = getStringValue("email");
        this.sendBkpRpt = getBooleanValue("send-bkp-rpt");
        this.sendBkpRptMode = getStringValue("send-bkp-rpt-mode");
        this.sendMissedBkpRpt = getBooleanValue("send-missed-bkp-rpt");
        this.missedBkpInterval = getIntegerValue("missed-bkp-interval");
        this.sendStorageAlert = getBooleanValue("send-storage-alert");
        this.usage = getIntegerValue("usage");
        // Only the sender address may fail to read; a stored key without it still loads, while a
        // missing value for any of the other twelve aborts postRead.
        try
        {
            this.reportSenderEmail = getStringValue("report-sender-email");
        }
        catch(ConfigException e)
        {
            // fall back to an empty sender when the value cannot be read
            this.reportSenderEmail = "";
        }
    }

    /**
     * Every field takes part; strings go through StringSplitter.isEqual and the rest through ==,
     * and the first mismatch ends the check.
     */
    public boolean equals(Object obj)
    {
        if ((obj == null) || (!(obj instanceof EmailReportSettings))) {
            return false;
        }
        EmailReportSettings other = (EmailReportSettings)obj;
        if (this.enabled != other.enabled) {
            return false;
        }
        if (!StringSplitter.isEqual(this.smtpHostName, other.smtpHostName)) {
            return false;
        }
        if (!StringSplitter.isEqual(this.smtpPort, other.smtpPort)) {
            return false;
        }
        if (!StringSplitter.isEqual(this.smtpAuthUser, other.smtpAuthUser)) {
            return false;
        }
        if (!StringSplitter.isEqual(this.smtpAuthPwd, other.smtpAuthPwd)) {
            return false;
        }
        if (!StringSplitter.isEqual(this.emailAddress, other.emailAddress)) {
            return false;
        }
        if (this.sendBkpRpt != other.sendBkpRpt) {
            return false;
        }
        if (!StringSplitter.isEqual(this.sendBkpRptMode, other.sendBkpRptMode)) {
            return false;
        }
        if (this.sendMissedBkpRpt != other.sendMissedBkpRpt) {
            return false;
        }
        if (this.missedBkpInterval != other.missedBkpInterval) {
            return false;
        }
        if (this.sendStorageAlert != other.sendStorageAlert) {
            return false;
        }
        if (this.usage != other.usage) {
            return false;
        }
        return StringSplitter.isEqual(this.reportSenderEmail, other.reportSenderEmail);
    }

    public String toString()
    {
        // The password is replaced by a fixed mask and never printed; every other field, the SMTP
        // user included, is printed as stored.
        return new StringBuffer().append("Email Report Settings: ").append("Enabled = ").append(this.enabled).append(", ").append("Smtp Host Name = ").append(this.smtpHostName).append(", ").append("Smtp Port = ").append(this.smtpPort).append(", ").append("Smtp Auth User = ").append(this.smtpAuthUser).append(", ").append("Smtp Auth Pwd = ").append("********").append(", ").append("Email = ").append(this.emailAddress).append(", ").append("Send Bkp Rpt = ").append(this.sendBkpRpt).append(", ").append("Send Bkp Rpt Mode = ").append(this.sendBkpRptMode).append(", ").append("Send Missed Bkp Rpt = ").append(this.sendMissedBkpRpt).append(", ").append("Missed Bkp Interval = ").append(this.missedBkpInterval).append(", ").append("Send Storage Alert = ").append(this.sendStorageAlert).append(", ").append("Usage = ").append(this.usage).append(", ").append("Report Sender Email = ").append(this.reportSenderEmail).toString();
    }

    /**
     * Despite the name this returns a copy of this object, not default values: a blank instance is
     * created and copyTo overwrites every field on it.
     */
    public final EmailReportSettings newDefault() { return copyTo(new EmailReportSettings()); }

    /**
     * Overwrites every field of the given target with this object's values and returns that same
     * target. A null target gets a fresh copy from newDefault instead, and because newDefault
     * always passes a non-null instance, the two methods cannot recurse without end.
     */
    public final EmailReportSettings copyTo(EmailReportSettings settings)
    {
        EmailReportSettings target;
        if ((target = settings) == null) {
            return newDefault();
        }
        target.setAllowMultiple(isAllowMultiple());
        target.enabled = this.enabled;
        target.smtpHostName = this.smtpHostName;
        target.smtpPort = this.smtpPort;
        target.smtpAuthUser = this.smtpAuthUser;
        target.smtpAuthPwd = this.smtpAuthPwd;
        target.emailAddress = this.emailAddress;
        target.sendBkpRpt = this.sendBkpRpt;
        target.sendBkpRptMode = this.sendBkpRptMode;
        target.sendMissedBkpRpt = this.sendMissedBkpRpt;
        target.missedBkpInterval = this.missedBkpInterval;
        target.sendStorageAlert = this.sendStorageAlert;
        target.usage = this.usage;
        target.reportSenderEmail = this.reportSenderEmail;
        return target;
    }

    /**
     * No Object.clone is involved; the result is a new instance built by newDefault, which shares
     * the immutable strings and copies the primitives.
     */
    public Object clone()
    {
        return newDefault();
    }
}
