package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

/**
 * This class stores the information for database setting of Oracle.
 */
public class OracleSettings extends AbstractApplicationSettings
{
    private String loginId;
    private String password;
    private String host;
    /**
     * The port is kept as a string, unlike the int port of the cloud destinations. It is written,
     * read and compared as text.
     */
    private String port;
    private String sid;
    /**
     * The name of the archived log backed up last time is kept so that it persists with the other
     * settings.
     */
    private String lastArchivedLogName;

    /**
     * Creates new instance of this class.
     */
    public OracleSettings()
    {
        // All seven values, including the version, start as empty strings.
        this("", "", "", "", "", "", "");
    }

    /**
     * Creates new instance of this class.
     *
     * @param version Oracle Database version.
     * @param loginID Oracle Database login ID.
     * @param password Oracle Database login password.
     * @param host Host machine of the Oracle Database.
     * @param port Port number Oracle Database listens
     * @param sid Database instance SID of the Oracle Database.
     * @param lastArchivedLogName Name of the archived log backed up last time.
     */
    public OracleSettings(String version, String loginID, String password, String host, String port,
                          String sid, String lastArchivedLogName)
    {
        super("com.ixdaria.obx.cxp.cloud.OracleSettings");
        // The version is held by the parent class, and only the Oracle-specific fields are stored
        // here.
        setVersion(version);
        this.loginId = loginID;
        this.password = password;
        this.host = host;
        this.port = port;
        this.sid = sid;
        this.lastArchivedLogName = lastArchivedLogName;
    }

    public final String getLoginId()
    {
        return this.loginId;
    }

    public final String getPassword()
    {
        return this.password;
    }

    public final String getHost()
    {
        return this.host;
    }

    public final String getPort()
    {
        return this.port;
    }

    public final String getSid()
    {
        return this.sid;
    }

    protected void preWrite()
    {
        super.preWrite();
        updateValue("login-id", this.loginId);
        updateValue("password", this.password);
        updateValue("host", this.host);
        updateValue("port", this.port);
        updateValue("sid", this.sid);
        // Saving the last archived log name lets the value from the previous backup be read back
        // by postRead.
        updateValue("last-archived-log-name", this.lastArchivedLogName);
    }

    protected void postRead() throws ConfigException
    {
        super.postRead();
        // Each key read here matches the one written in preWrite. A renamed key would load as
        // whatever getStringValue returns for an absent key.
        this.loginId = getStringValue("login-id");
        this.password = getStringValue("password");
        this.host = getStringValue("host");
        this.port = getStringValue("port");
        this.sid = getStringValue("sid");
        this.lastArchivedLogName = getStringValue("last-archived-log-name");
    }

    public boolean equals(Object obj)
    {
        // The parent check runs first. The type check is still needed because the parent may
        // accept other settings types.
        if (!super.equals(obj))
        {
            return false;
        }

        if (!(obj instanceof OracleSettings))
        {
            return false;
        }
        else
        {
            OracleSettings settings = (OracleSettings)obj;
            // The fields are compared with StringSplitter.isEqual in the same order they are
            // declared. The first mismatch decides the result.
            if (!StringSplitter.isEqual(loginId, settings.loginId))
            {
                return false;
            }
            else if (!StringSplitter.isEqual(password, settings.password))
            {
                return false;
            }
            else if (!StringSplitter.isEqual(host, settings.host))
            {
                return false;
            }
            else if (!StringSplitter.isEqual(port, settings.port))
            {
                return false;
            }
            else if (!StringSplitter.isEqual(sid, settings.sid))
            {
                return false;
            }
            else if (!StringSplitter.isEqual(lastArchivedLogName, settings.lastArchivedLogName))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Oracle Database Settings: ");
        buf.append("Version = ");
        // The version field is inherited from the parent class.
        buf.append(version);
        buf.append(", Login ID = ");
        buf.append(loginId);
        buf.append(", Password = ");
        buf.append("********");
        buf.append(", Host = ");
        buf.append(host);
        buf.append(", Port = ");
        buf.append(port);
        buf.append(", SID = ");
        buf.append(sid);
        buf.append(", Last Archived Log Name = ");
        buf.append(lastArchivedLogName);
        return buf.toString();
    }

    /**
     * Creates a new OracleSettings object and copies this instance into it.
     *
     * @return a copy of this OracleSettings object.
     */
    private OracleSettings newDefaultSettings()
    {
        // The target is never null here, so cloneSettings copies into a fresh default.
        return cloneSettings(new OracleSettings());
    }

    public final OracleSettings cloneSettings(AbstractApplicationSettings obj)
    {
        if (obj == null)
        {
            // A null target falls back to a fresh copy of this instance.
            return newDefaultSettings();
        }
        else
        {
            if (obj instanceof OracleSettings == false)
            {
                // Only an OracleSettings can receive the copy.
                throw new RuntimeException("Incompatible type for cloning, OracleSettings object is required.");
            }
            else
            {
                OracleSettings settings = (OracleSettings)obj;
                // Inherited fields, including the version, are copied first, then the Oracle
                // fields.
                super.copyInto(settings);
                settings.loginId = loginId;
                settings.password = password;
                settings.host = host;
                settings.port = port;
                settings.sid = sid;
                settings.lastArchivedLogName = lastArchivedLogName;
                return settings;
            }
        }
    }

    /**
     * Creates a copy of this instance.
     *
     * @return A copy of this instance.
     */
    public final AbstractApplicationSettings newInstance()
    {
        return newDefaultSettings();
    }

    /**
     * Creates a copy of this instance.
     *
     * @param obj OracleSettings object that this instance can be copied into.
     * @return A copy of this instance.
     */
    public final AbstractApplicationSettings copyInto(AbstractApplicationSettings obj)
    {
        return cloneSettings(obj);
    }

    /**
     * Creates a copy of this instance.
     *
     * @return A copy of this instance.
     */
    public Object clone()
    {
        // Returns a new copy built with copyInto, not with Object.clone.
        return newDefaultSettings();
    }
}
