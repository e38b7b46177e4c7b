/*
 * Restores one mailbox's items over EWS. restore either copies an item file under the location's
 * folder, when no access info is set, or posts a SOAP CreateItem holding the item's base64 MIME.
 * The target folder id comes from the Exchange standard-folder enum, and the request goes to the
 * service URL built from host, endpoint and proxy with basic authentication. Either path logs the
 * item's status only after it succeeds; any failure surfaces as an IOException.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.office365.exchange.Constant;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreLogger;
import com.ixdaria.obx.core.backup.file.MailboxHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Locale;

/**
 * One mailbox of a mail restore over EWS (Exchange Web Services). With access info, each item
 * is put back by a CreateItem request carrying its MIME content into the well-known mail folder
 * of its folder's name (Inbox, Sent Items, ...) on the service's EWS endpoint (the host's
 * /EWS/Exchange.asmx unless the access info names another path; a host given as a URL is used as
 * it is). Without access info (no mail service destination) the items are written as files
 * under the location's folder, as mailbox/folder/item.
 */
public class EwsMailboxHandler implements MailboxHandler
{
	private final CloudAccessInfo access;
	private final RestoreLocation location;
	private final String mailbox;
	private final RestoreLogger log;

	public EwsMailboxHandler(RestoreContext profile, CloudAccessInfo access, RestoreLocation location, String mailbox, RestoreLogger log)
	{
		this.access = access;
		this.location = location;
		this.mailbox = mailbox;
		this.log = log;
	}

	public void restore(String folder, File item) throws IOException
	{
		if (access == null)
		{
			// The copy lands at location/mailbox/folder/itemName; missing folders are created and
			// an existing file is overwritten.
			File dest = new File(new File(new File(location.getPath(), mailbox), folder), item.getName());
			dest.getParentFile().mkdirs();
			Files.copy(item.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		else
		{
			// The whole item is read into memory before being encoded into the request body.
			createItem(folderId(folder), Files.readAllBytes(item.toPath()));
		}
		// Reached only when the copy or the request succeeded, since both throw on failure; the -1
		// is passed as given.
		log.updateStatus(mailbox, folder + "/" + item.getName(), -1);
	}

	public void close()
	{
	}

	/** The EWS id of a well-known folder ("Sent Items" is sentitems); other folders are not found. */
	private static String folderId(String folder) throws IOException
	{
		try
		{
			// " Sent Items " becomes SENT_ITEMS for the enum lookup and comes out as sentitems; a
			// name with no enum constant throws IllegalArgumentException, turned into an
			// IOException here.
			return Constant.ExchangeStandardFolder.valueOf(folder.trim().toUpperCase(Locale.ROOT).replace(' ', '_')).name().toLowerCase(Locale.ROOT).replace("_", "");
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Mail folder \"" + folder + "\" is not a well-known folder");
		}
	}

	private void createItem(String folderId, byte[] mime) throws IOException
	{
		String host = access.getHost();
		// A host without an http or https scheme is reached over https.
		String base = host.startsWith("http://") || host.startsWith("https://") ? host : "https://" + host;
		// A null or empty endpoint falls back to the standard EWS path.
		String path = access.getEndpoint() == null || "".equals(access.getEndpoint()) ? "/EWS/Exchange.asmx" : access.getEndpoint();
		ProxyInfo p = access.getProxy();
		// The proxy is used only as an HTTP proxy by host and port; no proxy credentials are sent.
		Proxy proxy = p == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p.getHost(), p.getPort()));
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection(proxy);
		String user = access.getDomain() == null || "".equals(access.getDomain()) ? access.getUserName() : access.getDomain() + "\\" + access.getUserName();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// Basic authentication: the UTF-8 bytes of user:password, base64-encoded.
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + access.getPassword()).getBytes(StandardCharsets.UTF_8)));
		// Only the mailbox address is escaped, since the folder id always comes from an enum name.
		String box = xml(mailbox);
		// SaveOnly stores the message in the folder without sending it.
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
			+ "<soap:Body><m:CreateItem MessageDisposition=\"SaveOnly\"><m:SavedItemFolderId><t:DistinguishedFolderId Id=\"" + folderId + "\"><t:Mailbox><t:EmailAddress>" + box + "</t:EmailAddress></t:Mailbox></t:DistinguishedFolderId></m:SavedItemFolderId>"
			+ "<m:Items><t:Message><t:MimeContent CharacterSet=\"UTF-8\">" + Base64.getEncoder().encodeToString(mime) + "</t:MimeContent></t:Message></m:Items></m:CreateItem></soap:Body></soap:Envelope>";
		try (OutputStream os = con.getOutputStream())
		{
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = con.getResponseCode();
		String reply;
		// Codes from 400 up are read from the error stream, which may be null and then counts as
		// an empty reply.
		try (InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream())
		{
			reply = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Success needs both HTTP 200 and a Success response class in the reply.
		if (code != 200 || !reply.contains("ResponseClass=\"Success\""))
		{
			int i = reply.indexOf("<m:MessageText>");
			// 15 is the length of the tag `<m:MessageText>`; the text runs to the next '<', and a
			// reply without the tag reports only the HTTP code.
			String text = i < 0 ? "HTTP " + code : reply.substring(i + 15, reply.indexOf('<', i + 15));
			throw new IOException("EWS CreateItem in mailbox \"" + mailbox + "\" failed: " + text);
		}
	}

	private static String xml(String s)
	{
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// "a&b" becomes "a&amp;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
