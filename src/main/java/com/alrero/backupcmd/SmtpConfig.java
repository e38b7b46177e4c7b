/*
 * Parses the SMTP server setting into a host and a port once, at construction, and keeps the login
 * exactly as given.
 */
package com.alrero.backupcmd;

/**
 * The SMTP server the reminder mails go through, as the email report settings give it:
 * "host" or "host:port" (port 25 when none), and the login (none when the user is empty).
 */
public final class SmtpConfig
{
	private final String host;
	private final int port;
	private final String user;
	private final String password;

	public SmtpConfig(String server, String user, String password)
	{
		String s = server == null ? "" : server.trim();
		// The last colon splits the host from the port, so "smtp:587" gives host smtp and port
		// 587.
		int colon = s.lastIndexOf(':');
		int p = 25;
		// A colon at position 0 is not a separator, so ":25" stays whole as the host, with port
		// 25. A null server gives host "" and port 25.
		if (colon > 0)
		{
			try
			{
				// If the text after the colon is not a number, as in "smtp:abc", nothing changes
				// and the host keeps the colon.
				p = Integer.parseInt(s.substring(colon + 1).trim());
				s = s.substring(0, colon);
			}
			catch (NumberFormatException e)
			{
				// not a port: the whole value is the host
			}
		}
		this.host = s;
		this.port = p;
		this.user = user;
		this.password = password;
	}

	public final String getHost()
	{
		return host;
	}

	public final int getPort()
	{
		return port;
	}

	public final String getUser()
	{
		return user;
	}

	public final String getPassword()
	{
		return password;
	}

	public final boolean isAuthRequired()
	{
		// A null or empty user means no login.
		return user != null && user.length() > 0;
	}

	public final String toString()
	{
		return host + ":" + port;
	}
}
