/*
 * Keeps logging settings as fields plus a category map, copied to the settings store in preWrite
 * and loaded from it in postRead. The no-argument constructor and postRead use the same defaults
 * for the four flags: off, errors on, warnings on, info off. Each category is a Boolean in
 * categories, keyed by its short name, and an absent entry reads as on, so a new object reports
 * every category on before any read. The is...Enabled level getters return the same fields as the
 * isLog... getters.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * Whether the client logs its activity (the activity log, and the Windows event log on Windows),
 * which levels (errors, warnings, information) and which menu categories (Profile, Buy,
 * Utilities, Backup, License, Login Logout, Restore, Software Update, Services, Report; all on
 * unless switched off).
 */
public class WindowsEventLogSettings extends Key
{
    private boolean enabled;
    private boolean logErrors;
    private boolean logWarnings;
    private boolean logInfo;
    /**
     * Keys are category names without the "log-category-" prefix. As a TreeMap, it writes them in
     * preWrite in sorted name order.
     */
    private java.util.TreeMap categories = new java.util.TreeMap();

    /** Defaults: off; when switched on, errors and warnings are logged. */
    public WindowsEventLogSettings()
    {
        this(false, true, true, false);
    }

    public WindowsEventLogSettings(boolean enabled, boolean logErrors, boolean logWarnings, boolean logInfo)
    {
        super("com.ixdaria.obx.cxp.cloud.WindowsEventLogSettings");
        setAllowMultiple(false);
        this.enabled = enabled;
        this.logErrors = logErrors;
        this.logWarnings = logWarnings;
        this.logInfo = logInfo;
    }

    public final boolean isEnabled() { return enabled; }

    public final boolean isLogErrors() { return logErrors; }

    public final boolean isLogWarnings() { return logWarnings; }

    public final boolean isLogInfo() { return logInfo; }

    public final boolean isErrorEnabled() { return logErrors; }

    public final boolean isWarnEnabled() { return logWarnings; }

    public final boolean isInfoEnabled() { return logInfo; }

    private boolean isCategory(String name)
    {
        Boolean b = (Boolean) categories.get(name);
        // A missing name counts as enabled, which matches postRead's default of true.
        return b == null || b.booleanValue();
    }

    public final boolean isProfileEnabled() { return isCategory("profile"); }

    public final boolean isBuyEnabled() { return isCategory("buy"); }

    public final boolean isUtilitiesEnabled() { return isCategory("utilities"); }

    public final boolean isBackupEnabled() { return isCategory("backup"); }

    public final boolean isLicenseEnabled() { return isCategory("license"); }

    public final boolean isLoginLogoutEnabled() { return isCategory("login-logout"); }

    public final boolean isRestoreEnabled() { return isCategory("restore"); }

    public final boolean isSoftwareUpdateEnabled() { return isCategory("software-update"); }

    public final boolean isServicesEnabled() { return isCategory("services"); }

    public final boolean isReportEnabled() { return isCategory("report"); }

    protected void preWrite()
    {
        updateValue("enabled", enabled);
        updateValue("log-errors", logErrors);
        updateValue("log-warnings", logWarnings);
        updateValue("log-info", logInfo);
        // Only categories in the map are written. Before any postRead the map is empty, so no
        // category keys are written.
        for (java.util.Iterator it = categories.entrySet().iterator(); it.hasNext();)
        {
            java.util.Map.Entry e = (java.util.Map.Entry) it.next();
            updateValue("log-category-" + e.getKey(), ((Boolean) e.getValue()).booleanValue());
        }
    }

    protected void postRead() throws ConfigException
    {
        enabled = getBooleanValue("enabled", false);
        logErrors = getBooleanValue("log-errors", true);
        logWarnings = getBooleanValue("log-warnings", true);
        logInfo = getBooleanValue("log-info", false);
        // The map is cleared and then refilled with all ten names, so after a read it holds
        // exactly these.
        categories.clear();
        String[] names = { "profile", "buy", "utilities", "backup", "license", "login-logout", "restore", "software-update", "services", "report" };
        for (int i = 0; i < names.length; i++)
        {
            // A category missing from the store reads as on.
            categories.put(names[i], Boolean.valueOf(getBooleanValue("log-category-" + names[i], true)));
        }
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof WindowsEventLogSettings)) { return false; }
        WindowsEventLogSettings s = (WindowsEventLogSettings) o;
        // Categories are compared too. An object that has been read (full map) and a fresh one
        // (empty map) therefore differ, even when every category is on.
        return enabled == s.enabled && logErrors == s.logErrors && logWarnings == s.logWarnings && logInfo == s.logInfo
            && categories.equals(s.categories);
    }

    public int hashCode()
    {
        // Packs the flags as bits, e.g. enabled with errors and warnings gives 8+4+2 = 14.
        // Categories are left out, which equals allows.
        return (enabled ? 8 : 0) + (logErrors ? 4 : 0) + (logWarnings ? 2 : 0) + (logInfo ? 1 : 0);
    }

    public String toString()
    {
        // Categories are not listed.
        return new StringBuffer("Windows Event Log Settings: Enabled = ").append(enabled).append(", Errors = ").append(logErrors)
            .append(", Warnings = ").append(logWarnings).append(", Info = ").append(logInfo).toString();
    }

    public final WindowsEventLogSettings copy()
    {
        return copyInto(new WindowsEventLogSettings());
    }

    public final WindowsEventLogSettings copyInto(WindowsEventLogSettings s)
    {
        if (s == null) { return copy(); }
        s.enabled = enabled;
        s.logErrors = logErrors;
        s.logWarnings = logWarnings;
        s.logInfo = logInfo;
        // Creates a new map, so later changes to one object's categories do not reach the other.
        s.categories = new java.util.TreeMap(categories);
        return s;
    }

    public Object clone()
    {
        return copy();
    }
}
