/*
 * Loads optional message patterns from "VmwareRes.properties" in an application home and formats
 * them with MessageFormat. A missing key, file or home falls back to the caller's default text.
 * The static format helper always uses an empty instance.
 */
package com.ixdaria.alrero;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The VMware messages of the application: "VmwareRes.properties" in its home, when there is one.
 * A key it does not hold is shown by its default text.
 */
public class VmwareRes
{
	private final Properties messages = new Properties();

	public static VmwareRes load(File appHome)
	{
		VmwareRes res = new VmwareRes();
		// A null home means no file is looked for.
		File f = appHome == null ? null : new File(appHome, "VmwareRes.properties");
		if (f != null && f.isFile())
		{
			try (InputStream in = new FileInputStream(f))
			{
				res.messages.load(in);
			}
			catch (IOException e)
			{
				// no messages: the default texts are shown
			}
		}
		return res;
	}

	/** The message of key with its arguments, or defaultText with them. */
	public String getText(String key, String defaultText, Object... args)
	{
		String pattern = key == null ? null : messages.getProperty(key);
		if (pattern == null)
			pattern = defaultText == null ? "" : defaultText;
		// MessageFormat runs only when there are arguments, so a text without them keeps its
		// quotes and braces as written. Example: getText(k, "Disk {0}", "sda") gives "Disk sda"
		// when k is absent.
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}

	/** The default text of a prompt with its argument (no resource is loaded for prompts). */
	public static String format(String key, String argument, String defaultText)
	{
		// A fresh instance has no messages, so the default text is always used. A null argument
		// still makes an array of length one, so formatting happens and {0} becomes "null".
		return new VmwareRes().getText(key, defaultText, argument);
	}
}
