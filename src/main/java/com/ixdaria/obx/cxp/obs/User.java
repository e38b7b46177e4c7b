package com.ixdaria.obx.cxp.obs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Converts the secret texts of stored settings to and from their stored (encrypted) form. */
public final class User
{
	/** AES (CBC, PKCS5 padding) with a key made from the SHA-256 of the key text. */
	public static final String AES = "AES";

	private User()
	{
	}

	/**
	 * Encrypts (encrypt true) or decrypts a text with a key text. The encrypted form is Base64 of
	 * the 16-byte IV followed by the cipher text. A null text stays null.
	 *
	 * @throws IllegalArgumentException for an unknown algorithm, or a text that cannot be decrypted
	 */
	public static String convert(String algorithm, boolean encrypt, String key, String text)
	{
		if (text == null)
		{
			return null;
		}
		if (!AES.equals(algorithm))
		{
			throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
		}
		try
		{
			byte[] k = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
			SecretKeySpec spec = new SecretKeySpec(k, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (encrypt)
			{
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
				byte[] c = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
				byte[] out = Arrays.copyOf(iv, iv.length + c.length);
				System.arraycopy(c, 0, out, iv.length, c.length);
				return Base64.getEncoder().encodeToString(out);
			}
			byte[] in = Base64.getDecoder().decode(text);
			if (in.length < 32)
			{
				throw new IllegalArgumentException("Not an encrypted text");
			}
			cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("Cannot convert the text: " + e.getMessage(), e);
		}
	}
}
