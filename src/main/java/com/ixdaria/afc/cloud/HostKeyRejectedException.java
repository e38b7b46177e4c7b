/*
 * Reports a presented SFTP key with no saved counterpart, keeping the JSch HostKey array and its
 * fingerprint. getHostKey gives the first key in saveable form so that, once the user accepts it,
 * a caller can store it; getFingerprint repeats the presented fingerprint.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.jcraft.jsch.HostKey;

/**
 * The host key the SFTP server presents is not (yet) accepted; the user may accept it.
 */
public class HostKeyRejectedException extends CloudException
{
	private final HostKey[] presented;
	private final String presentedFingerprint;

	public HostKeyRejectedException(HostKey[] presented, String presentedFingerprint)
	{
		super("The host key of the server is not trusted: " + presentedFingerprint);
		this.presented = presented;
		this.presentedFingerprint = presentedFingerprint;
	}

	public final HostKey[] getPresentedKeys()
	{
		return presented;
	}

	public final String getPresentedFingerprint()
	{
		return presentedFingerprint;
	}

	/** The presented key, in the form a destination saves it as its trusted key. */
	public final String getHostKey()
	{
		// Only the first presented key counts; an empty array gives null.
		return getPresentedKeys().length == 0 ? null : getPresentedKeys()[0].getKey();
	}

	public final String getFingerprint()
	{
		return getPresentedFingerprint();
	}
}
