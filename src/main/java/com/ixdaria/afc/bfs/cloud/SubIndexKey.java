/*
 * Turns a folder path into the name of a sub-index folder. If asked, it first unifies separators
 * and drops trailing ones. It then hashes the UTF-8 bytes with SHA-1 and writes the digest as
 * lowercase hex after an "h".
 */
package com.ixdaria.afc.bfs.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * The folder name of a sub-index: "h" and the SHA-1 (hex) of its key, a folder path; keys of the
 * same folder written with "\" or "/", or with a trailing separator, give the same name when
 * normalized.
 */
public final class SubIndexKey
{
	/** The form of an encoded key. */
	public static final Pattern PATTERN = Pattern.compile("h[0-9a-f]{40}");

	private SubIndexKey()
	{
	}

	/** The folder name of the key (normalize: the key is a path as a backup gives it, separators not yet unified). */
	public static String encode(String key, boolean normalize)
	{
		// A null key gives a null name, not a hash.
		if (key == null)
		{
			return null;
		}
		String k = key;
		if (normalize)
		{
			k = k.replace('\\', '/');
			// The length check keeps a lone "/" as a key of its own, while "a\b//" becomes "a/b".
			while (k.length() > 1 && k.endsWith("/"))
			{
				k = k.substring(0, k.length() - 1);
			}
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(k.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("h");
			for (byte b : digest)
			{
				// Each byte gives two digits, high nibble first. Masking with 0xf drops the sign
				// extension, so 0xff gives "ff", and 20 digest bytes always give the 40 digits
				// PATTERN expects.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
