/*
 * Holds Windows Server backup settings and reuses the version and backup target of
 * MSWindowsSystemStateSettings under its own context string. It overrides the parent's copy
 * methods as final and routes each of them into copySystemSettingsFrom, so copies and type checks
 * are made as this subclass and not as the parent. That method checks the target's type, then lets
 * the parent's copyFrom write the version and backup target into it.
 */
package com.ixdaria.obx.cxp.cloud;

public class MSWindowsSystemSettings extends MSWindowsSystemStateSettings
{
    public MSWindowsSystemSettings()
    {
    	this("", "");
    } // MSWindowsSystemSettings constructor ends
    
    public MSWindowsSystemSettings(String version, String backupTarget)
    {
        // Uses the parent's protected constructor so that this class's context string is
        // registered. The target is then set through setBackupTarget because the field is private
        // to the parent.
        super("com.ixdaria.obx.cxp.cloud.MSWindowsSystemSettings");
        setVersion(version);
        setBackupTarget(backupTarget);
    } // MSWindowsSystemSettings constructor ends
    
    // ***********************************************************************
    // PUBLIC METHODS
    // ***********************************************************************

    public boolean equals(Object obj)
    {
    	if (!super.equals(obj)) return false;
    	if (!(obj instanceof MSWindowsSystemSettings)) return false;
    	return true;
    } // equals ends

    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("Microsoft Windows (Server) Backup Settings: ");
    	sb.append("Version = ").append(version).append(", ");
    	sb.append("Backup Target = ").append(getBackupTarget());
    	return sb.toString();
    } // toString ends

    // ***********************************************************************
    // Common
    // ***********************************************************************
    
    private MSWindowsSystemSettings createDefaultSystemSettings()
    {
    	MSWindowsSystemSettings msWinSet = new MSWindowsSystemSettings();
    	// As in the parent's createDefault, the blank instance is then overwritten with this
    	// object's state.
    	return copySystemSettingsFrom(msWinSet);
    } // createDefaultSystemSettings ends

    private MSWindowsSystemSettings copySystemSettingsFrom(AbstractApplicationSettings appSettings)
    {
    	if (appSettings == null)
    		return createDefaultSystemSettings();
    	if (!(appSettings instanceof MSWindowsSystemSettings))
    		throw new RuntimeException("Incompatible type for cloning, MSWindowsSystemSettings object is required.");
    	MSWindowsSystemSettings msWinSet = (MSWindowsSystemSettings) appSettings;
    	// The parent's copyFrom accepts this target because it is also an
    	// MSWindowsSystemStateSettings. It runs the base copy and copies backupTarget.
    	super.copyFrom(msWinSet);
    	return msWinSet;
    } // copySystemSettingsFrom ends

    public final MSWindowsSystemStateSettings copyFrom(AbstractApplicationSettings appSettings)
    {
    	return copySystemSettingsFrom(appSettings);
    } // copyFrom ends

    /**
     * Overridden so that a call made through the parent type returns an MSWindowsSystemSettings
     * instead of a parent instance.
     */
    public final MSWindowsSystemStateSettings createDefault()
    {
    	return createDefaultSystemSettings();
    } // createDefault ends

    public final AbstractApplicationSettings copyTo(AbstractApplicationSettings appSettings)
    {
    	return copySystemSettingsFrom(appSettings);
    } // copyTo ends

    public final AbstractApplicationSettings copy()
    {
    	return createDefaultSystemSettings();
    } // copy ends

    public Object clone()
    {
    	return createDefaultSystemSettings();
    } // clone ends

} // MSWindowsSystemSettings ends
