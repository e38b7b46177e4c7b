/*
 * Holds a single SMTP conversation per call. It greets, runs EHLO and, only when authentication is
 * required, upgrades with STARTTLS if offered before AUTH LOGIN. It then names the sender and
 * recipients and sends a base64 UTF-8 text message. command writes one line and reply checks the
 * reply code. Any code other than the expected one ends the call with an IOException, and the
 * finally block always closes the socket.
 */
package com.alrero.backupcmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends the report mails as plain text over SMTP to the server of the email report settings
 * (AUTH LOGIN when a user is set, after STARTTLS when the server offers it).
 */
public final class MailSender
{
	/**
	 * Used both as the connect timeout and as the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 60000;

	private MailSender()
	{
	}

	public static void send(SmtpConfig smtp, String from, String[] to, String subject, String body) throws IOException
	{
		// A null host would throw NullPointerException here, before any connection is made.
		if (smtp == null || smtp.getHost().length() == 0) throw new IOException("[MailSender.send] No SMTP server is set");
		if (to == null || to.length == 0) throw new IOException("[MailSender.send] No recipient is set");
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(smtp.getHost(), smtp.getPort()), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = socket.getOutputStream();
			reply(in, 220);
			// The EHLO reply lists the server's extensions; it is kept to look for STARTTLS.
			String ehlo = command(out, in, "EHLO " + AppConfig.getComputerName(), 250);
			if (smtp.isAuthRequired())
			{
				// Without authentication the whole mail goes over the plain connection, even if
				// the server offers STARTTLS.
				if (ehlo.toUpperCase(Locale.US).contains("STARTTLS"))
				{
					command(out, in, "STARTTLS", 220);
					// Wraps the open socket, with autoClose true, so closing the TLS socket also
					// closes the TCP one.
					SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, smtp.getHost(), smtp.getPort(), true);
					SSLParameters params = tls.getSSLParameters();
					// "HTTPS" endpoint identification makes the handshake check the certificate
					// against smtp.getHost().
					params.setEndpointIdentificationAlgorithm("HTTPS");
					tls.setSSLParameters(params);
					tls.startHandshake();
					// Reassigned so the finally block closes the TLS socket.
					socket = tls;
					in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.US_ASCII));
					out = tls.getOutputStream();
					// SMTP forgets the earlier EHLO after STARTTLS, so the client must greet
					// again.
					command(out, in, "EHLO " + AppConfig.getComputerName(), 250);
				}
				// AUTH LOGIN expects 334 for each prompt and then 235 once the password is
				// accepted.
				command(out, in, "AUTH LOGIN", 334);
				command(out, in, base64(smtp.getUser()), 334);
				// A null password is sent as an empty string.
				command(out, in, base64(smtp.getPassword() == null ? "" : smtp.getPassword()), 235);
			}
			command(out, in, "MAIL FROM:<" + from + ">", 250);
			for (int i = 0; i < to.length; i++)
			{
				command(out, in, "RCPT TO:<" + to[i] + ">", 250);
			}
			command(out, in, "DATA", 354);
			StringBuffer msg = new StringBuffer();
			msg.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
			msg.append("From: ").append(from).append("\r\n");
			// All recipients go in one To header, comma-separated.
			msg.append("To: ").append(String.join(", ", to)).append("\r\n");
			// Encodes the subject as a UTF-8 encoded-word, so non-ASCII subjects survive the ASCII
			// header.
			msg.append("Subject: =?UTF-8?B?").append(base64(subject)).append("?=\r\n");
			msg.append("MIME-Version: 1.0\r\n");
			msg.append("Content-Type: text/plain; charset=UTF-8\r\n");
			msg.append("Content-Transfer-Encoding: base64\r\n\r\n");
			// The MIME encoder breaks lines at 76 characters with CRLF. Base64 text never starts a
			// line with '.', so the body needs no dot-stuffing before the ending "\r\n.\r\n".
			String encoded = Base64.getMimeEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8));
			msg.append(encoded).append("\r\n.\r\n");
			out.write(msg.toString().getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// The 250 after the final dot is the server accepting the message.
			reply(in, 250);
			command(out, in, "QUIT", 221);
		}
		finally
		{
			socket.close();
		}
	}

	private static String base64(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String command(OutputStream out, BufferedReader in, String line, int expected) throws IOException
	{
		// Lines go out as UTF-8, so non-ASCII addresses are sent as multi-byte text.
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return reply(in, expected);
	}

	/**
	 * Reads one (possibly multi-line) reply and returns its lines; IOException when its code is not
	 * the expected one.
	 */
	private static String reply(BufferedReader in, int expected) throws IOException
	{
		String line;
		StringBuffer lines = new StringBuffer();
		do
		{
			line = in.readLine();
			if (line == null) throw new IOException("[MailSender] Connection closed by the SMTP server");
			lines.append(line).append('\n');
		}
		while (line.length() > 3 && line.charAt(3) == '-');
		int code;
		try
		{
			// The code comes from the last line only. A line shorter than 3 characters parses
			// whatever it has, and one without a number ends as "Bad SMTP reply".
			code = Integer.parseInt(line.substring(0, Math.min(3, line.length())));
		}
		catch (NumberFormatException e)
		{
			throw new IOException("[MailSender] Bad SMTP reply: " + line);
		}
		if (code != expected) throw new IOException("[MailSender] SMTP server replied: " + line);
		return lines.toString();
	}
}
