package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.ScpAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;

/**
 * Specifies the settings required to access a SCP offsite destination.
 */
public class ScpDestination extends SftpDestination
{
	/**
	 * Constructs a SCP offsite destination key.
	 */
	public ScpDestination()
	{
		// The default id is the current time in milliseconds as a decimal string, so two keys
		// created in the same millisecond get the same id.
		this(Long.toString(System.currentTimeMillis()), "", new ScpAccessInfo("", 0, "", "", "", ""), false);
	}
	
	/**
	 * Constructs a SCP offsite destination key.
	 *
	 * @param id id to uniquely identify the offsite destination
	 * @param name name of the offsite destination
	 * @param accessInfo access information of the offsite destination
	 * @param usingProxy whether a proxy is used
	 */
	public ScpDestination(String id, String name, ScpAccessInfo accessInfo, boolean usingProxy)
	{
		// Reuses all SftpDestination fields and their persistence under this class name. Only the
		// protocol and the type of the access info differ.
		super("com.ixdaria.obx.cxp.cloud.ScpDestination", id, name, accessInfo, usingProxy);
	}

	@Override
	public final String getTypeName()
	{
		return CloudType.SCP.name();
	}

	@Override
	public final IAccessInfo createAccessInfo(String filter, ProxySettings proxySettings)
	{
		return new ScpAccessInfo(this.getHostName(), this.getPort(), this.getUserName(), this.getPassword(), this.getTopDir(), filter, this.getProxyAccessInfo(proxySettings));
	}

	@Override
	public final void setAccessInfo(IAccessInfo accessInfo)
	{
		// Rejects null as well as any other IAccessInfo type, because instanceof is false for
		// null.
		if (accessInfo instanceof ScpAccessInfo == false)
		{
			throw new IllegalArgumentException("[ScpDestination.setAccessInfo] Incompatible type, IAccessInfo.SCP object is required.");
		}

		ScpAccessInfo ftpInfo = (ScpAccessInfo) accessInfo;

		setTopDir(ftpInfo.getTopDir());

		this.setHostName(ftpInfo.getHost());
		this.setPort(ftpInfo.getPort());
		this.setUserName(ftpInfo.getUsername());
		// The public key is not taken from the access info and keeps its current value.
		this.setPassword(ftpInfo.getPassword());
	}

	/**
	 * Creates a copy of this SCP offsite destination.
	 */
	private ScpDestination newDefault()
	{
		return copyOf(new ScpDestination());
	}

	/**
	 * Copies the settings of this offsite destination into the given object.
	 *
	 * @param src the offsite destination to copy into
	 * @return the resultant offsite destination object
	 * @throws IllegalArgumentException if the parameter does not contain a valid ScpDestination object
	 */
	private ScpDestination copyOf(AbstractDestination src)
	{
		// A null target gets a new default object filled from this one. newDefault always passes a
		// non-null object, so the two do not recurse.
		if (src == null)
		{
			return newDefault();
		}
		else if (src instanceof ScpDestination == false)
		{
			throw new IllegalArgumentException("[ScpDestination.clone] Incompatible type, ScpDestination object is required.");
		}

		ScpDestination dst = (ScpDestination)src;
		// Copies every field through SftpDestination; the instanceof check there passes because
		// this class extends it.
		super.cloneInto(dst);

		return dst;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only another ScpDestination can be equal from this side; the field comparison is then
		// left to SftpDestination.
		if (obj instanceof ScpDestination == false)
		{
			return false;
		}

		return super.equals(obj);
	}

	@Override
	public String toString()
	{
		return new StringBuffer("SCP Destination: ID = ")
				.append(getId())
				.append(", Name = ")
				.append(getName())
				.append(", Top Dir = ")
				.append(getTopDir())
				.append(", Host Name = ")
				.append(getHostName())
				.append(", Port = ")
				.append(getPort())
				.append(", Username = ")
				.append(getUserName())
				.append(", Password = ")
				.append("******")
				.append(", Is using proxy = ")
				.append(isUsingProxy())
				.toString();
	}

	/**
	 * Every copy entry point goes through copyOf or newDefault, so each one needs or produces an
	 * ScpDestination.
	 */
	@Override
	public final SftpDestination cloneInto(AbstractDestination dst)
	{
		return copyOf(dst);
	}

	@Override
	public final SftpDestination copy()
	{
		return newDefault();
	}

	@Override
	public final AbstractDestination copyInto(AbstractDestination dst)
	{
		return copyOf(dst);
	}

	@Override
	public final AbstractDestination copyAbstract()
	{
		return newDefault();
	}

	@Override
	public Object clone()
	{
		return newDefault();
	}
}
