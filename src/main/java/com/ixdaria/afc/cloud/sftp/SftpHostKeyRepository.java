/*
 * Serves JSch's host key checks: the constructor decodes the saved key once, check compares the
 * presented bytes against it, and add and remove do nothing, so trust never changes while the
 * repository is in use.
 */
package com.ixdaria.afc.cloud.sftp;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Trusts exactly one host key: the one saved with the destination (the key text in Base64, as in
 * a known_hosts line, or a file holding such a line). With no saved key every key is rejected,
 * and with another key the host counts as changed; either way the key the server presented is
 * kept (getHostKey) so that it can be shown and saved.
 */
public final class SftpHostKeyRepository implements HostKeyRepository
{
	private final String host;

	private final byte[] trustedKey;

	private HostKey presentedKey;

	public SftpHostKeyRepository(String host, String savedKey)
	{
		this.host = host;
		// Decoded once here; an unusable saved key leaves it null, so every later check answers
		// NOT_INCLUDED.
		this.trustedKey = decode(savedKey);
	}

	/**
	 * The key bytes of a saved key: the Base64 token of the text (or of the file it names); null
	 * when there is none.
	 */
	static byte[] decode(String savedKey)
	{
		if (savedKey == null || savedKey.trim().length() == 0) {
			return null;
		}
		String text = savedKey.trim();
		try {
			File file = new File(text);
			// A text that names an existing file is replaced by the file's content; a failed read
			// leaves the text itself in use.
			if (file.isFile()) {
				text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			}
		} catch (Exception e) {
			// not a readable path: the text itself is the key
		}
		byte[] best = null;
		for (String token : text.split("\\s+")) {
			try {
				byte[] bytes = Base64.getDecoder().decode(token);
				// Short tokens such as a host name can decode as Base64 by chance, so only
				// decodings over 16 bytes count and the longest wins; a line with no such token
				// yields null.
				if (bytes.length > 16 && (best == null || bytes.length > best.length)) {
					best = bytes;
				}
			} catch (IllegalArgumentException e) {
				// host name or key type
			}
		}
		return best;
	}

	/**
	 * Fingerprint of a saved key (text or file), or null when it holds no key.
	 */
	public static String fingerprintOf(JSch jsch, String host, String savedKey)
	{
		byte[] key = decode(savedKey);
		if (key == null) {
			return null;
		}
		try {
			// Also null when JSch rejects the key bytes.
			return new HostKey(host, key).getFingerPrint(jsch);
		} catch (JSchException e) {
			return null;
		}
	}

	public static String fingerprintOf(JSch jsch, String host, HostKey[] keys)
	{
		return keys == null || keys.length == 0 ? null : keys[0].getFingerPrint(jsch);
	}

	public int check(String host, byte[] key)
	{
		try {
			// Recorded before the trust test, so the presented key is available even when the
			// result is NOT_INCLUDED or CHANGED; bytes JSch cannot parse leave it null.
			presentedKey = new HostKey(host, key);
		} catch (JSchException e) {
			presentedKey = null;
		}
		if (trustedKey == null) {
			return NOT_INCLUDED;
		}
		// Plain byte comparison; the host argument plays no part, only the key bytes.
		return java.util.Arrays.equals(trustedKey, key) ? OK : CHANGED;
	}

	public void add(HostKey hostkey, UserInfo ui)
	{
	}

	public void remove(String host, String type)
	{
	}

	public void remove(String host, String type, byte[] key)
	{
	}

	public String getKnownHostsRepositoryID()
	{
		return "SftpHostKeyRepository(" + host + ")";
	}

	/**
	 * The key the server presented at the last check (empty before any check).
	 */
	public HostKey[] getHostKey()
	{
		return presentedKey == null ? new HostKey[0] : new HostKey[] { presentedKey };
	}

	/**
	 * The trusted key, so that the key exchange asks the server for a key of its type.
	 */
	public HostKey[] getHostKey(String host, String type)
	{
		if (trustedKey == null) {
			return new HostKey[0];
		}
		try {
			// Built with this repository's host, not the argument; a null type accepts any key
			// type.
			HostKey key = new HostKey(this.host, trustedKey);
			if (type == null || type.equals(key.getType())) {
				return new HostKey[] { key };
			}
		} catch (JSchException e) {
			// not a key jsch knows
		}
		return new HostKey[0];
	}
}
