/*
 * Writes an immutability policy to a settings element and reads it back through the generic key
 * reader. It checks that no credential appears in the XML, that each value returns as given, and
 * that a fresh read is unmodified and equal to the original. A second case passes that policy to
 * the privilege code along with a Swing panel, and checks that the panel's editable field is
 * locked while the panel stays shown.
 */
package com.ixdaria.obx.cxp.cpf.policy.values.destination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obcs.Editable;
import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant;
import com.ixdaria.obx.cxp.cpf.policy.values.AppliedValueSettings;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

import javax.swing.JPanel;
import javax.swing.JTextField;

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
		// Immutable and temporary-delete are on, the delete date is in epoch milliseconds, and
		// five credential strings follow, each distinct so it can be searched for in the output.
		ImmutableSettings settings = new ImmutableSettings(new AppliedValueSettings(), true, true, 1700000000000L, "OBS-TOKEN-7", "AKIA-ACCESS-7",
			"SECRET-VALUE-7", "KEY-ID-7", "APP-KEY-7");

		Element element = settings.toElement();
		String xml = new XMLOutputter().outputString(element);
		for (String secret : new String[] { "OBS-TOKEN-7", "AKIA-ACCESS-7", "SECRET-VALUE-7", "KEY-ID-7", "APP-KEY-7" }) {
			// Serialising the element to text means the search covers everything it carries,
			// attribute values included.
			assertFalse(xml.contains(secret), secret + " stored in plain text: " + xml);
		}

		// The generic reader must pick the subclass from the element itself, which the instanceof
		// check below confirms.
		Key read = Key.fromElement(element);
		assertTrue(read instanceof ImmutableSettings, "read back as " + read.getClass());
		ImmutableSettings back = (ImmutableSettings) read;
		assertTrue(back.isImmutable());
		assertTrue(back.isTempDelete());
		assertEquals(1700000000000L, back.getTempDeleteDate());
		assertEquals("SECRET-VALUE-7", back.getSecretKey());
		assertEquals("AKIA-ACCESS-7", back.getAccessKey());
		assertEquals("APP-KEY-7", back.getAppKey());
		// Reading back must leave the modified flag clear; changing one value below sets it and
		// breaks equality with the original.
		assertFalse(back.isModified());
		assertEquals(settings, back);

		back.setImmutable(false);
		assertTrue(back.isModified());
		assertFalse(back.equals(settings));
	}

	/** A settings field the privilege code switches to read-only as a whole. */
	static class SettingField extends JTextField implements Editable
	{
	}

	@Test
	void immutableSettingCannotBeEditedThroughTheSettingsScreen()
	{
		// This is set before any Swing component is made in this test, so the panel and fields can
		// be built without a display.
		System.setProperty("java.awt.headless", "true");
		String privilege = PrivilegeConstant.Privilege.NewBackupSetDestination.getID();
		BackupSet backupSet = new BackupSet();
		ImmutableSettings immutable = new ImmutableSettings(new AppliedValueSettings(), true, false, 0L, null, null, null, null, null);
		SettingField lockedField = new SettingField();
		JPanel lockedPanel = new JPanel();
		lockedPanel.add(lockedField);
		// With the immutable key the call reports no access, locks the field nested in the panel,
		// and leaves the panel visible; a plain destination key leaves a field editable and
		// returns true.
		assertFalse(PrivilegeUtil.applyAccess(lockedPanel, privilege, backupSet, immutable));
		assertFalse(lockedField.isEditable());
		assertTrue(lockedPanel.isVisible());

		SettingField openField = new SettingField();
		assertTrue(PrivilegeUtil.applyAccess(openField, privilege, backupSet, new Key("com.ixdaria.obx.cxp.cloud.DestinationSettings")));
		assertTrue(openField.isEditable());
	}
}
