/*
 * handle checks the Basic header, then pulls the folder, mailbox and MIME content out of the body
 * with regular expressions. It writes the decoded message and answers through reply.
 */
package stubs;

// Stand-in for the EWS endpoint (Exchange Web Services) of an Exchange server, for tests on
// 127.0.0.1. It serves what a mail restore calls: POST /EWS/Exchange.asmx with a CreateItem
// request, signed in with Basic authentication as the one configured account ("domain\\user" or
// "user"; 401 otherwise). The item's MIME content is saved under the given folder as
// <mailbox>/<distinguished folder id>/<item id>.eml and the response carries that item id; a
// folder id other than the well-known mail folders gets ErrorFolderNotFound.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static stubs.StubHttp.*;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EwsStub
{
	private static final List<String> FOLDERS = Arrays.asList("inbox", "drafts", "sentitems", "outbox", "deleteditems", "junkemail", "archivedeleteditems", "calendar", "contacts", "notes", "tasks");
	private final HttpServer server;
	private final File root;
	private final String account;
	private final String password;

	public EwsStub(int port, File root, String account, String password) throws IOException
	{
		this.root = root;
		this.account = account;
		this.password = password;
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/EWS/Exchange.asmx", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Only a DistinguishedFolderId is read, so a CreateItem naming its folder by FolderId
			// gets 400 here, though real EWS accepts it.
			String folder = find(body, "DistinguishedFolderId Id=\"([^\"]*)\"");
			String mailbox = find(body, "<t:EmailAddress>([^<]*)</t:EmailAddress>");
			String mime = find(body, "<t:MimeContent[^>]*>([^<]*)</t:MimeContent>");
			if (!"POST".equals(ex.getRequestMethod()) || !body.contains("<m:CreateItem") || folder == null || mailbox == null || mime == null) {
				send(ex, 400, "text/plain", "Bad Request".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!FOLDERS.contains(folder)) {
				reply(ex, "Error", "ErrorFolderNotFound", "The specified folder could not be found in the store.", null);
				return;
			}
			String id = UUID.randomUUID().toString();
			File dir = new File(new File(root, mailbox.replace("&amp;", "&")), folder);
			dir.mkdirs();
			Files.write(new File(dir, id + ".eml").toPath(), Base64.getDecoder().decode(mime));
			reply(ex, "Success", "NoError", null, id);
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String find(String body, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private static void reply(HttpExchange ex, String responseClass, String code, String text, String itemId) throws IOException
	{
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
			+ "<m:CreateItemResponse xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><m:ResponseMessages>"
			+ "<m:CreateItemResponseMessage ResponseClass=\"" + responseClass + "\">" + (text == null ? "" : "<m:MessageText>" + text + "</m:MessageText>")
			+ "<m:ResponseCode>" + code + "</m:ResponseCode><m:Items>" + (itemId == null ? "" : "<t:Message><t:ItemId Id=\"" + itemId + "\"/></t:Message>")
			+ "</m:Items></m:CreateItemResponseMessage></m:ResponseMessages></m:CreateItemResponse></s:Body></s:Envelope>";
		send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}
}
