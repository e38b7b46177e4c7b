/*
 * Specialises the OpenStack destination for Rackspace: it reports its type name, uses "api-key" as
 * the password key and builds a RackspaceAccessInfo from the stored user name, password, top
 * directory and region. Its updateValue overrides drop writes of the host name, tenant name, SSL
 * certificates, port and SSL flag, and the matching getters read those names with defaults
 * instead. All copy and new-instance methods go through copyFrom and newDefault.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.RackspaceAccessInfo;

public class RackspaceDestination extends OpenStackDestination
{
	public RackspaceDestination()
	{
		// The default ID is the current time in milliseconds as a string, so two defaults created
		// in the same millisecond get the same ID.
		this(Long.toString(System.currentTimeMillis()), "", new RackspaceAccessInfo("","","","",""), false);
	}

	public RackspaceDestination(String destinationID, String destinationName, RackspaceAccessInfo accessInfo, boolean isEnabled)
	{
		super("com.ixdaria.obx.cxp.cloud.RackspaceDestination", destinationID, destinationName, accessInfo, isEnabled);
	}

	public final String getTypeName()
	{
		return CloudType.Rackspace.name();
	}

	protected final String getPasswordKey()
	{
		return "api-key";
	}

	public final IAccessInfo getAccessInfo(String hostname, ProxySettings proxySettings)
	{
		final ProxyInfo proxyInfo = getProxyAccessInfo(proxySettings);
		// The host name comes from the caller rather than stored settings, and the proxy settings
		// are converted by getProxyAccessInfo.
		return new RackspaceAccessInfo(getUserName(), getPassword(), getTopDir(), hostname, getRegion(), proxyInfo);
	}

	public final void setAccessInfo(IAccessInfo accessInfo)
	{
		// Any other access-info type is rejected with IllegalArgumentException rather than
		// ignored.
		if (accessInfo instanceof RackspaceAccessInfo)
		{
			super.setAccessInfo((RackspaceAccessInfo) accessInfo);
		}
		else
		{
			throw new IllegalArgumentException("[RackspaceDestination.setAccessInfo] Incompatible type, IAccessInfo.Rackspace object is required.");
		}
	}

	private RackspaceDestination newDefault()
	{
		return copyFrom(new RackspaceDestination());
	}

	private RackspaceDestination copyFrom(AbstractDestination source)
	{
		// Returns the object passed in, after super.cloneDestination has run on it, not a new one;
		// a non-Rackspace source throws, and a null source yields a fresh default, which cannot
		// loop because newDefault passes a non-null instance back here.
		if (source != null)
		{
			if (source instanceof RackspaceDestination)
			{
				RackspaceDestination destination = (RackspaceDestination) source;
				super.cloneDestination(destination);
				return destination;
			}
			else
			{
				throw new IllegalArgumentException("[RackspaceDestination.clone] Incompatible type, RackspaceDestination object is required.");
			}
		}
		
		return newDefault();
	}

	public boolean equals(Object obj)
	{
		// The type is checked first, so a different destination subclass with equal base fields is
		// not equal.
		if (obj instanceof RackspaceDestination)
		{
			return super.equals(obj);
		}
		else
		{
			return false;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Rackspace Destination: ");
		sb.append("ID = ").append(getId());
		sb.append(", Name = ").append(getName());
		sb.append(", Top Dir = ").append(getTopDir());
		sb.append(", Username = ").append(getUserName());
		sb.append(", API Key = ").append("******");
		sb.append(", Region = ").append(getRegion());
		sb.append(", Is using proxy = ").append(this.isUsingProxy());

		return sb.toString();
	}

	// skips updating of predefined values
	public void updateValue(String name, boolean value)
	{
		if ("is-using-ssl".equals(name))
		{
			return;
		}
		super.updateValue(name, value);
	}

	// skips updating of predefined values
	public void updateValue(String name, int value)
	{
		if ("port".equals(name))
		{
			return;
		}
		super.updateValue(name, value);
	}

	// skips updating of predefined values
	public void updateValue(String name, String value)
	{
		if("host-name".equals(name))
		{
			return;
		}
		
		if("tenant-name".equals(name))
		{
			return;
		}
		
		if("ssl-certificates".equals(name))
		{
			return;
		}
		
		super.updateValue(name, value);
	}

	// the predefined values skipped above are not stored, so they read back as unset
	public String getStringValue(String name)
	{
		return "host-name".equals(name) || "tenant-name".equals(name) || "ssl-certificates".equals(name) ? super.getStringValue(name, null) : super.getStringValue(name);
	}

	public int getIntegerValue(String name)
	{
		// Follows the same rule as getStringValue: "port" is read with default 0 and, below,
		// "is-using-ssl" with default false, since writes of both are dropped above.
		return "port".equals(name) ? super.getIntegerValue(name, 0) : super.getIntegerValue(name);
	}

	public boolean getBooleanValue(String name)
	{
		return "is-using-ssl".equals(name) ? super.getBooleanValue(name, false) : super.getBooleanValue(name);
	}

	// =========================================================================
	//   Implement Methods from com.ixdaria.obx.cxp.cloud.AbstractDestination
	// =========================================================================

	public final OpenStackDestination cloneDestination(AbstractDestination source)
	{
		return copyFrom(source);
	}

	public final OpenStackDestination newDefaultDestination()
	{
		return newDefault();
	}

	public final AbstractDestination copyInto(AbstractDestination other)
	{
		return copyFrom(other);
	}

	public final AbstractDestination newInstance()
	{
		return newDefault();
	}

	public Object clone()
	{
		return newDefault();
	}

}
