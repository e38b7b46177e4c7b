/*
 * Reads server and proxy connection settings from the server and proxy children of an element,
 * checking each value as it goes. A missing child leaves its group blank. Any violation throws
 * InvalidSettingException, rethrown unchecked through rethrow, so a failed load can leave the
 * server fields set and the proxy fields only partly set. Only the server host has a getter.
 */
package com.alrero.backup;

import org.jdom.Element;

public final class ConnectionSettings {
	private String proxyType;
	private String proxyHost;
	private String proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private String serverProtocol;
	private String serverHost;
	private String serverPort;

	public ConnectionSettings() {
		proxyType = "";
		proxyHost = "";
		proxyPort = "";
		proxyUsername = "";
		proxyPassword = "";
		serverProtocol = "";
		serverHost = "";
		serverPort = "";
	}

	public final String getServerHost() {
		return serverHost;
	}

	public final void load(Element e) {
		try {
			Element el = e.getChild("server");
			if (el == null) {
				serverProtocol = "";
				serverHost = "";
				serverPort = "";
			} else {
				serverProtocol = el.getAttributeValue("protocol");
				if (serverProtocol == null)
					throw new InvalidSettingException("<server protocol> not set");
				// The protocol is compared case-sensitively, so "HTTP" is rejected.
				if (!serverProtocol.equals("http")
						&& !serverProtocol.equals("https"))
					throw new InvalidSettingException(
							"<server protocol> not correct, use either http or https");
				serverHost = el.getAttributeValue("host");
				if (serverHost == null)
					throw new InvalidSettingException("<serverhost> not set");
				if (serverHost.equals(""))
					throw new InvalidSettingException("<serverhost> not set");
				// The port attribute must be present but may be empty; a non-empty value must
				// parse as an int, so "8080" passes and "80a" fails. The text itself is what is
				// stored.
				serverPort = el.getAttributeValue("port");
				if (serverPort == null)
					throw new InvalidSettingException("<serverport> not set");
				if (!serverPort.equals("")) {
					try {
						Integer.parseInt(serverPort);
					} catch (NumberFormatException nfe) {
						throw new InvalidSettingException(
								"<server port> not correct, value should be numeric");
					}
				}
			}
			el = e.getChild("proxy");
			if (el == null) {
				proxyType = "";
				proxyHost = "";
				proxyPort = "";
				proxyUsername = "";
				proxyPassword = "";
			} else {
				proxyType = el.getAttributeValue("type");
				// With no type attribute the method returns at once, leaving the other proxy
				// fields at their earlier values.
				if (proxyType == null)
					return;
				proxyType = proxyType.toLowerCase();
				proxyHost = el.getAttributeValue("host");
				proxyPort = el.getAttributeValue("port");
				proxyUsername = el.getAttributeValue("username");
				proxyPassword = el.getAttributeValue("password");
				// An empty type means no proxy, so every other proxy attribute must be absent or
				// empty.
				if (proxyType.equals("")) {
					if (proxyHost == null)
						proxyHost = "";
					if (proxyPort == null)
						proxyPort = "";
					if (proxyUsername == null)
						proxyUsername = "";
					if (proxyPassword == null)
						proxyPassword = "";
					if (!proxyHost.equals("") || !proxyPort.equals("")
							|| !proxyUsername.equals("")
							|| !proxyPassword.equals("")) {
						throw new InvalidSettingException(
								"<proxy> setting not correct, check if proxy server is required");
					}
				} else {
					// The type was lower-cased, so "HTTP" is accepted here. A host is required,
					// while port, username and password may be missing.
					if (!proxyType.equals("http") && !proxyType.equals("https")
							&& !proxyType.equals("sock4")
							&& !proxyType.equals("sock5"))
						throw new InvalidSettingException(
								"<proxy type> not correct, use http or https or sock4 or sock5");
					if (proxyHost == null)
						throw new InvalidSettingException("<proxy host> not set");
					if (proxyPort == null)
						proxyPort = "";
					else if (!proxyPort.equals("")) {
						try {
							Integer.parseInt(proxyPort);
						} catch (NumberFormatException nfe) {
							throw new InvalidSettingException(
									"<proxy port> not correct, value should be numeric");
						}
					}
					if (proxyUsername == null)
						proxyUsername = "";
					if (proxyPassword == null)
						proxyPassword = "";
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable propagates unchanged; the return
		// type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
