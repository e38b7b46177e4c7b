package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * Configuration key for the email report settings. Each field is written and read back under a
 * named value, so the names in preWrite and postRead must stay identical.
 */
public class EmailReportSettings extends Key
{
    private boolean enabled;
    private String smtpHostName;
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
     * Defaults: every flag off, all strings empty, the interval and usage zero.
     */
    public EmailReportSettings() { this(false, "", "", "", "", "", false, "", false, 0, false, 0, ""); }

    /**
     * The arguments follow the field order exactly. Many neighbouring arguments share a type, so a
     * swapped pair still compiles.
     */
    public EmailReportSettings(boolean paramBoolean1, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, boolean paramBoolean2, String paramString6, boolean paramBoolean3, int paramInt1, boolean paramBoolean4, int paramInt2, String paramString7)
    {
        super("com.ixdaria.obx.cxp.cloud.EmailReportSettings");
        // This is set before the fields, so every new instance starts with allow-multiple off.
        // copyTo later overwrites it with the source's flag.
        setAllowMultiple(false);
        this.enabled = paramBoolean1;
        this.smtpHostName = paramString1;
        this.smtpPort = paramString2;
        this.smtpAuthUser = paramString3;
        this.smtpAuthPwd = paramString4;
        this.emailAddress = paramString5;
        this.sendBkpRpt = paramBoolean2;
        this.sendBkpRptMode = paramString6;
        this.sendMissedBkpRpt = paramBoolean3;
        this.missedBkpInterval = paramInt1;
        this.sendStorageAlert = paramBoolean4;
        this.usage = paramInt2;
        this.reportSenderEmail = paramString7;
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
        // Cleared first so that values from an earlier write do not remain alongside the new ones.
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
     * Every value except the sender address is required here. A ConfigException from any of them
     * stops the read, leaving the fields already assigned updated and the rest unchanged.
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
        // Only this value tolerates a read failure, so settings stored without it still load.
        try
        {
            this.reportSenderEmail = getStringValue("report-sender-email");
        }
        catch(ConfigException localConfigException)
        {
            // fall back to an empty sender when the value cannot be read
            this.reportSenderEmail = "";
        }
    }

    /**
     * Compares all thirteen fields, with strings compared through StringSplitter.isEqual. The
     * allow-multiple flag is not part of equality.
     */
    public boolean equals(Object paramObject)
    {
        if ((paramObject == null) || (!(paramObject instanceof EmailReportSettings))) {
            return false;
        }
        EmailReportSettings localEmailReportSettings = (EmailReportSettings)paramObject;
        if (this.enabled != localEmailReportSettings.enabled) {
            return false;
        }
        if (!StringSplitter.isEqual(this.smtpHostName, localEmailReportSettings.smtpHostName)) {
            return false;
        }
        if (!StringSplitter.isEqual(this.smtpPort, localEmailReportSettings.smtpPort)) {
            return false;
        }
        if (!StringSplitter.isEqual(this.smtpAuthUser, localEmailReportSettings.smtpAuthUser)) {
            return false;
        }
        if (!StringSplitter.isEqual(this.smtpAuthPwd, localEmailReportSettings.smtpAuthPwd)) {
            return false;
        }
        if (!StringSplitter.isEqual(this.emailAddress, localEmailReportSettings.emailAddress)) {
            return false;
        }
        if (this.sendBkpRpt != localEmailReportSettings.sendBkpRpt) {
            return false;
        }
        if (!StringSplitter.isEqual(this.sendBkpRptMode, localEmailReportSettings.sendBkpRptMode)) {
            return false;
        }
        if (this.sendMissedBkpRpt != localEmailReportSettings.sendMissedBkpRpt) {
            return false;
        }
        if (this.missedBkpInterval != localEmailReportSettings.missedBkpInterval) {
            return false;
        }
        if (this.sendStorageAlert != localEmailReportSettings.sendStorageAlert) {
            return false;
        }
        if (this.usage != localEmailReportSettings.usage) {
            return false;
        }
        return StringSplitter.isEqual(this.reportSenderEmail, localEmailReportSettings.reportSenderEmail);
    }

    public String toString()
    {
        return new StringBuffer().append("Email Report Settings: ").append("Enabled = ").append(this.enabled).append(", ").append("Smtp Host Name = ").append(this.smtpHostName).append(", ").append("Smtp Port = ").append(this.smtpPort).append(", ").append("Smtp Auth User = ").append(this.smtpAuthUser).append(", ").append("Smtp Auth Pwd = ").append("********").append(", ").append("Email = ").append(this.emailAddress).append(", ").append("Send Bkp Rpt = ").append(this.sendBkpRpt).append(", ").append("Send Bkp Rpt Mode = ").append(this.sendBkpRptMode).append(", ").append("Send Missed Bkp Rpt = ").append(this.sendMissedBkpRpt).append(", ").append("Missed Bkp Interval = ").append(this.missedBkpInterval).append(", ").append("Send Storage Alert = ").append(this.sendStorageAlert).append(", ").append("Usage = ").append(this.usage).append(", ").append("Report Sender Email = ").append(this.reportSenderEmail).toString();
    }

    /**
     * Despite the name, this returns a new instance carrying this object's values, not the
     * defaults.
     */
    public final EmailReportSettings newDefault() { return copyTo(new EmailReportSettings()); }

    /**
     * Copies every field and the allow-multiple flag onto the target and returns it. String fields
     * end up shared, which is harmless because strings are immutable.
     */
    public final EmailReportSettings copyTo(EmailReportSettings paramEmailReportSettings)
    {
        EmailReportSettings localEmailReportSettings;
        // A null target yields a new copy instead, so callers must use the returned object rather
        // than their argument.
        if ((localEmailReportSettings = paramEmailReportSettings) == null) {
            return newDefault();
        }
        localEmailReportSettings.setAllowMultiple(isAllowMultiple());
        localEmailReportSettings.enabled = this.enabled;
        localEmailReportSettings.smtpHostName = this.smtpHostName;
        localEmailReportSettings.smtpPort = this.smtpPort;
        localEmailReportSettings.smtpAuthUser = this.smtpAuthUser;
        localEmailReportSettings.smtpAuthPwd = this.smtpAuthPwd;
        localEmailReportSettings.emailAddress = this.emailAddress;
        localEmailReportSettings.sendBkpRpt = this.sendBkpRpt;
        localEmailReportSettings.sendBkpRptMode = this.sendBkpRptMode;
        localEmailReportSettings.sendMissedBkpRpt = this.sendMissedBkpRpt;
        localEmailReportSettings.missedBkpInterval = this.missedBkpInterval;
        localEmailReportSettings.sendStorageAlert = this.sendStorageAlert;
        localEmailReportSettings.usage = this.usage;
        localEmailReportSettings.reportSenderEmail = this.reportSenderEmail;
        return localEmailReportSettings;
    }

    /**
     * Returns a field-by-field copy through newDefault rather than Object.clone.
     */
    public Object clone()
    {
        return newDefault();
    }
}
