/*
 * Reports that an SFTP server's key differs from the saved one, keeping both sides: the saved key
 * and its fingerprint, and the JSch HostKey array the server offered with its fingerprint. The
 * message names both fingerprints, and getHostKey gives the first presented key so a caller can
 * save it if the change is accepted.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.jcraft.jsch.HostKey;

/**
 * The SFTP server presents another host key than the one saved for it.
 */
public class HostKeyChangedException extends CloudException
{
	private final String savedKey;
	private final HostKey[] presented;
	private final String savedFingerprint;
	private final String presentedFingerprint;

	public HostKeyChangedException(String savedKey, HostKey[] presented, String savedFingerprint, String presentedFingerprint)
	{
		super("The host key of the server has changed: saved " + savedFingerprint + ", presented " + presentedFingerprint);
		this.savedKey = savedKey;
		this.presented = presented;
		this.savedFingerprint = savedFingerprint;
		this.presentedFingerprint = presentedFingerprint;
	}

	public final String getSavedKey()
	{
		return savedKey;
	}

	public final HostKey[] getPresentedKeys()
	{
		return presented;
	}

	public final String getSavedFingerprint()
	{
		return savedFingerprint;
	}

	public final String getPresentedFingerprint()
	{
		return presentedFingerprint;
	}

	/** The presented key, in the form a destination saves it as its trusted key. */
	public final String getHostKey()
	{
		// Only the first presented key is used; an empty array gives null.
		return getPresentedKeys().length == 0 ? null : getPresentedKeys()[0].getKey();
	}

	public final String getFingerprint()
	{
		return getPresentedFingerprint();
	}
}
