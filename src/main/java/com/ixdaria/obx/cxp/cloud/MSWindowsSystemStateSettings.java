/*
 * Holds Windows system state backup settings: the base version plus a backup target string, which
 * preWrite stores under the key backup-target and postRead reads back. Unlike its siblings, its
 * copy methods are public and not final, and a protected constructor takes a context string, so
 * MSWindowsSystemSettings can extend it and reuse copyFrom for the shared fields. copyFrom writes
 * this object's state into a target, and createDefault, copy and clone build a new instance the
 * same way.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

public class MSWindowsSystemStateSettings extends AbstractApplicationSettings
{
    /**
     * Stays null after the protected constructor until setBackupTarget runs. The public
     * constructors set it.
     */
    private String backupTarget;
    
    /**
     * Sets only the context string, leaving the version and backup target for the subclass to fill
     * in.
     */
    protected MSWindowsSystemStateSettings(String context)
    {
    	super(context);
    } // MSWindowsSystemStateSettings constructor ends
    
    public MSWindowsSystemStateSettings()
    {
        this("", "");
    } // MSWindowsSystemStateSettings constructor ends
    
    public MSWindowsSystemStateSettings(String version, String target)
    {
        // Chains to the protected constructor with this class's own context string.
        this("com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings");
        setVersion(version);
        backupTarget = target;
    } // MSWindowsSystemStateSettings constructor ends
    
    // ***********************************************************************
    // PUBLIC METHODS
    // ***********************************************************************
    
    public final String getBackupTarget()
    {
        return backupTarget;
    } // getBackupTarget ends

    public final void setBackupTarget(String target)
    {
        backupTarget = target;
    } // setBackupTarget ends

	protected void preWrite()
	{
		super.preWrite();
		updateValue("backup-target", backupTarget);
	} // preWrite ends

	protected void postRead() throws ConfigException
	{
		super.postRead();
		// Base values load first, then the stored target replaces the value set by the
		// constructor.
		backupTarget = getStringValue("backup-target");
	} // postRead ends

    public boolean equals(Object obj)
    {
    	if (!super.equals(obj)) return false;
    	if (!(obj instanceof MSWindowsSystemStateSettings)) return false;
    	MSWindowsSystemStateSettings msWinStateSet = (MSWindowsSystemStateSettings) obj;
    	if (!StringSplitter.isEqual(backupTarget, msWinStateSet.backupTarget)) return false;
    	return true;
    } // equals ends

    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("Microsoft Windows System State Settings: ");
    	sb.append("Version = ").append(version).append(", ");
    	sb.append("Backup Target = ").append(backupTarget);
    	return sb.toString();
    } // toString ends
    
    // ***********************************************************************
    // Common
    // ***********************************************************************
    
    public MSWindowsSystemStateSettings createDefault()
    {
    	MSWindowsSystemStateSettings msWinStateSet = new MSWindowsSystemStateSettings();
    	return copyFrom(msWinStateSet);
    } // createDefault ends

    /**
     * Public and not final so the subclass can call it through super for the shared fields. It
     * writes this object's values into the argument and returns it. A null argument yields a new
     * copy, and a type that does not match throws RuntimeException.
     */
    public MSWindowsSystemStateSettings copyFrom(AbstractApplicationSettings appSettings)
    {
    	if (appSettings == null)
    		return createDefault();
    	if (!(appSettings instanceof MSWindowsSystemStateSettings))
    		throw new RuntimeException("Incompatible type for cloning, MSWindowsSystemStateSettings object is required.");
    	MSWindowsSystemStateSettings msWinStateSet = (MSWindowsSystemStateSettings) appSettings;
    	super.copyTo(msWinStateSet);
    	msWinStateSet.backupTarget = this.backupTarget;
    	return msWinStateSet;
    } // copyFrom ends

    public AbstractApplicationSettings copyTo(AbstractApplicationSettings appSettings)
    {
    	return copyFrom(appSettings);
    } // copyTo ends

    public AbstractApplicationSettings copy()
    {
    	return createDefault();
    } // copy ends

    public Object clone()
    {
    	return createDefault();
    } // clone ends

} // MSWindowsSystemStateSettings ends
