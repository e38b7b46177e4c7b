/*
 * Holds SQL Server backup settings: the base version plus the server, login id and password
 * strings. preWrite stages the three strings into the stored configuration, and postRead loads
 * them back under the same keys after the base class handles its own. equals compares all three,
 * including the password, while toString prints a fixed mask in place of the password. Copying
 * works as in the sibling classes: copyFrom writes this object's fields into a target.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

public class MSSQLSettings extends AbstractApplicationSettings
{
    private String server;
    private String loginId;
    private String password;
    
    public MSSQLSettings()
    {
    	// All three connection strings default to empty strings, not null.
    	this("", "", "", "");
    } // MSSQLSettings constructor ends
    
    public MSSQLSettings(String version, String server, String loginId, String password)
    {
        super("com.ixdaria.obx.cxp.cloud.MSSQLSettings");
        setVersion(version);
        this.server = server;
        this.loginId = loginId;
        this.password = password;
    } // MSSQLSettings constructor ends
    
    // ***********************************************************************
    // PUBLIC METHODS
    // ***********************************************************************

    protected void preWrite()
    {
    	super.preWrite();
    	updateValue("server", server);
    	updateValue("login-id", loginId);
    	// This key is capitalised, unlike the others. postRead uses the same spelling, and the two
    	// must change together or a saved password would not be read back.
    	updateValue("Password", password);
    } // preWrite ends

    protected void postRead() throws ConfigException
    {
    	super.postRead();
    	server = getStringValue("server");
    	loginId = getStringValue("login-id");
    	password = getStringValue("Password");
    } // postRead ends

    public boolean equals(Object obj)
    {
    	if (!super.equals(obj)) return false;
    	if (!(obj instanceof MSSQLSettings)) return false;
    	MSSQLSettings msSQLSet = (MSSQLSettings) obj;

    	if (!StringSplitter.isEqual(server, msSQLSet.server)) return false;
    	if (!StringSplitter.isEqual(loginId, msSQLSet.loginId)) return false;
    	// Two settings that differ only in password are unequal.
    	if (!StringSplitter.isEqual(password, msSQLSet.password)) return false;
    	return true;
    } // equals ends

    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("Microsoft SQL Server Settings: ");
    	sb.append("Version = ").append(version).append(", ");
    	sb.append("Server = ").append(server).append(", ");
    	sb.append("LoginID = ").append(loginId).append(", ");
    	// The mask is always eight asterisks, even for an empty password, so the real length never
    	// shows.
    	sb.append("Password = ").append("********");
    	return sb.toString();
    } // toString ends

    // ***********************************************************************
    // Common
    // ***********************************************************************
    
    public final MSSQLSettings createDefault()
    {
    	MSSQLSettings msSQLSet = new MSSQLSettings();
    	return copyFrom(msSQLSet);
    } // createDefault ends

    private MSSQLSettings copyFrom(AbstractApplicationSettings appSettings)
    {
    	if (appSettings == null)
    		return createDefault();
    	if (!(appSettings instanceof MSSQLSettings))
    		throw new RuntimeException("Incompatible type for cloning, MSSQLSettings object is required.");
    	MSSQLSettings mSQLSet = (MSSQLSettings) appSettings;
    	super.copyTo(mSQLSet);
    	mSQLSet.server = this.server;
    	mSQLSet.loginId = this.loginId;
        // String fields are assigned by reference. Strings are immutable, so no deeper copy is
        // needed.
        mSQLSet.password = this.password;
    	return mSQLSet;
    } // copyFrom ends

    public final AbstractApplicationSettings copyTo(AbstractApplicationSettings appSettings)
    {
    	return copyFrom(appSettings);
    } // copyTo ends

    public final AbstractApplicationSettings copy()
    {
    	return createDefault();
    } // copy ends

    public Object clone()
    {
    	return createDefault();
    } // clone ends

} // MSSQLSettings ends
