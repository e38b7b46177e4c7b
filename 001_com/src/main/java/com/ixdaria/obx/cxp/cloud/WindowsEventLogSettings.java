package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * Whether the client writes its backup results to the Windows event log, and which of them.
 */
public class WindowsEventLogSettings extends Key
{
    private boolean enabled;
    private boolean logErrors;
    private boolean logWarnings;
    private boolean logInfo;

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

    protected void preWrite()
    {
        updateValue("enabled", enabled);
        updateValue("log-errors", logErrors);
        updateValue("log-warnings", logWarnings);
        updateValue("log-info", logInfo);
    }

    protected void postRead() throws ConfigException
    {
        enabled = getBooleanValue("enabled", false);
        logErrors = getBooleanValue("log-errors", true);
        logWarnings = getBooleanValue("log-warnings", true);
        logInfo = getBooleanValue("log-info", false);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof WindowsEventLogSettings)) { return false; }
        WindowsEventLogSettings s = (WindowsEventLogSettings) o;
        return enabled == s.enabled && logErrors == s.logErrors && logWarnings == s.logWarnings && logInfo == s.logInfo;
    }

    public int hashCode()
    {
        return (enabled ? 8 : 0) + (logErrors ? 4 : 0) + (logWarnings ? 2 : 0) + (logInfo ? 1 : 0);
    }

    public String toString()
    {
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
        return s;
    }

    public Object clone()
    {
        return copy();
    }
}
