/*
 * Builds a manifest stream by hand, as a big-endian int length followed by the UTF-8 head, and
 * reads it back through the Manifest constructor.
 */
package com.alrero.backup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A manifest read from its stream form: the head's length, the head, its entries; the size counts the length field and every part. */
class ManifestTest
{
	private static ByteArrayInputStream stream(String head) throws IOException
	{
		byte[] b = head.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(b.length);
		d.write(b);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	void readManifestCountsItsHeadAndItsParts() throws IOException
	{
		String head = "Name: Mail\nDesigner: admin\nPath: mail/mail.ntf\nEntry: 0x10 20\nEntry: 36 0x1e\n";
		Manifest m = new Manifest(stream(head));
		assertEquals("Mail", m.getName());
		assertEquals("mail/mail.ntf", m.getPath());
		// Each Entry line gives two numbers, in hex or decimal, and the second one counts toward
		// the size. Here the size is 4 for the length field, plus the head, plus 20, plus 0x1e
		// (30). head.length() equals the byte count because the text is ASCII.
		assertEquals(head.length() + 4 + 20 + 30, m.getSize());
		assertArrayEquals(head.getBytes(StandardCharsets.UTF_8), m.getBytes());
		// getEntries returns the live list, so removing the first entry takes its 20 off the size.
		m.getEntries().remove(0);
		assertEquals(head.length() + 4 + 30, m.getSize());

		// A head line without a name and colon, here "what", makes the read throw.
		assertThrows(IOException.class, () -> new Manifest(stream("Name: x\nwhat\n")));
		// A manifest built from a name and a designer has no entries, so its size is its head
		// bytes plus the 4-byte length field.
		assertEquals(new Manifest("Mail", "admin").getBytes().length + 4, new Manifest("Mail", "admin").getSize());
	}
}
