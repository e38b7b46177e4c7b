/*
 * Checks that a Dropbox upload refused with 503 after its body was sent fails with an IOException
 * and leaves no file behind. A local HTTP server sits between the manager and the Dropbox stub: it
 * reads every request body whole, answers the first files_put with 503, and forwards every other
 * request to the stub, returning the stub's status, body and Dropbox headers. The manager finds
 * the front server through the service-URL system property, which must be set before
 * CloudManager.create builds the manager. The per-test cleanup stops both servers and clears that
 * property.
 */
package com.ixdaria.afc.cloud.dropbox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DropboxStub;

/**
 * A Dropbox upload whose first attempt is answered "retry later" (503) by a server in front of the
 * Dropbox stand-in, after the streamed data was sent.
 */
class DropboxUploadTaskTest
{
	@TempDir
	File dir;

	private DropboxStub dropbox;
	private HttpServer front;
	private int refused;

	@AfterEach
	void stop()
	{
		// Either server can be null when the test failed before starting it, hence the checks.
		if (front != null) front.stop(0);
		if (dropbox != null) dropbox.stop();
		System.clearProperty("com.ixdaria.afc.cloud.dropbox.serviceUrl");
	}

	/** Passes each request on to the stand-in, but answers the first upload with 503. */
	private String startFront() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back for the returned URL.
		front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		front.createContext("/", ex -> {
			// The body is read in full before the 503 is chosen, so the refusal reaches the client
			// only after all of its data was sent.
			byte[] body = ex.getRequestBody().readAllBytes();
			// refused++ == 0 holds for the first upload request only, so later uploads are
			// forwarded to the stub.
			if (ex.getRequestURI().getPath().startsWith("/1/files_put") && refused++ == 0) {
				// A length of -1 sends the 503 with no body.
				ex.sendResponseHeaders(503, -1);
				ex.close();
				return;
			}
			// The same path and query are replayed against the stub's own URL.
			HttpURLConnection c = (HttpURLConnection) new URL(dropbox.getServiceUrl() + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			c.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
			// A GET carries no body, and calling setDoOutput on a GET would make HttpURLConnection
			// send it as a POST.
			if (!ex.getRequestMethod().equals("GET")) {
				c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			int code = c.getResponseCode();
			// Status codes of 400 and up have their body on the error stream, which can be null,
			// so an empty body is used then.
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			byte[] out = in == null ? new byte[0] : in.readAllBytes();
			// Only the x-dropbox headers and Content-Type are copied; the other headers of the
			// stub are left out.
			c.getHeaderFields().forEach((k, v) -> {
				if (k != null && (k.startsWith("x-dropbox") || k.equalsIgnoreCase("Content-Type"))) ex.getResponseHeaders().put(k, v);
			});
			// -1 marks an empty body; 0 would announce a chunked body instead.
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		front.start();
		return "http://127.0.0.1:" + front.getAddress().getPort();
	}

	@Test
	void uploadRefusedAfterItsDataWasSentFailsInsteadOfStoringTheRest() throws Exception
	{
		dropbox = new DropboxStub(new File(dir, "dropbox"));
		dropbox.start();
		System.setProperty("com.ixdaria.afc.cloud.dropbox.serviceUrl", startFront());
		CloudManager cm = CloudManager.create(new DropboxAccessInfo(dropbox.issueAccessToken(), "Backup"), dir, null, null);
		OutputStream os = cm.getOutputStream("pc1", "a.txt");
		// The data may go out on write or only on close, so both are inside the lambda and either
		// may throw.
		assertThrows(IOException.class, () -> {
			os.write("hello world".getBytes("UTF-8"));
			os.close();
		});
		// After the refused upload nothing may be stored under the name, not even the data sent in
		// a later attempt.
		assertFalse(cm.exists("pc1", "a.txt"));
	}
}
