/*
 * Builds a Lotus Domino set with empty version and notes.ini settings that selects names.nsf. It
 * then runs a scheduled DATABASE job and checks two things: the log carries the platform-refusal
 * message, and nothing reached the destination.
 */
package com.ixdaria.obc.core.action.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Lotus Domino set: its handler opens the Notes API, whose manager (LotusBackupManager) refuses any platform but Windows, so the scheduled job here ends with that message. */
class LotusBackupTest
{
	@TempDir
	File dir;

	@Test
	void scheduledJobOutsideWindowsEndsWithTheNotesApisMessage() throws Exception
	{
		AppSetFixture app = new AppSetFixture(dir, "Lotus Domino", "LotusDominoSettings",
			"    <Value name=\"version\" type=\"string\" data=\"\" />\n    <Value name=\"notes-ini-path\" type=\"string\" data=\"\" />\n", "names.nsf");

		app.backup("2026-01-01-10-00-00", "DATABASE");
		// The expected text is built from the os.name property, so the assertion holds on
		// whichever non-Windows platform runs the test.
		assertTrue(app.log.toString().contains(System.getProperty("os.name") + " not supported"), app.log.toString());
		assertFalse(new File(app.f.destination, FileBackupFixture.SET_ID + "/files").exists());
	}
}
