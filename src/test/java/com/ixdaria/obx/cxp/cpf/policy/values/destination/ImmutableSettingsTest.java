package com.ixdaria.obx.cxp.cpf.policy.values.destination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obx.cxp.cpf.policy.values.AppliedValueSettings;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

/**
 * A destination's immutability policy written as settings XML and read back: the object-lock
 * credentials are stored encrypted and come back as plain text, the key is read back as
 * ImmutableSettings, and reading does not count as a change.
 */
class ImmutableSettingsTest
{
	@Test
	void credentialsAreStoredEncryptedAndReadBack() throws Exception
	{
		ImmutableSettings settings = new ImmutableSettings(new AppliedValueSettings(), true, true, 1700000000000L, "OBS-TOKEN-7", "AKIA-ACCESS-7",
			"SECRET-VALUE-7", "KEY-ID-7", "APP-KEY-7");

		Element element = settings.toElement();
		String xml = new XMLOutputter().outputString(element);
		for (String secret : new String[] { "OBS-TOKEN-7", "AKIA-ACCESS-7", "SECRET-VALUE-7", "KEY-ID-7", "APP-KEY-7" }) {
			assertFalse(xml.contains(secret), secret + " stored in plain text: " + xml);
		}

		Key read = Key.fromElement(element);
		assertTrue(read instanceof ImmutableSettings, "read back as " + read.getClass());
		ImmutableSettings back = (ImmutableSettings) read;
		assertTrue(back.isImmutable());
		assertTrue(back.isTempDelete());
		assertEquals(1700000000000L, back.getTempDeleteDate());
		assertEquals("SECRET-VALUE-7", back.getSecretKey());
		assertEquals("AKIA-ACCESS-7", back.getAccessKey());
		assertEquals("APP-KEY-7", back.getAppKey());
		assertFalse(back.isModified());
		assertEquals(settings, back);

		back.setImmutable(false);
		assertTrue(back.isModified());
		assertFalse(back.equals(settings));
	}
}
