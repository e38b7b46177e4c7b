/*
 * Builds a SQL Server set with empty server and login settings that selects SQL1\sales, then runs
 * a scheduled DATABASE job. It checks that the log reports SQL_VSS_NOT_SUPPORTED_OS as an error
 * and that nothing reached the destination.
 */
package com.ixdaria.obc.core.action.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A SQL Server set: its handler (VssRestorer) takes the databases through VSS on Windows only, so the scheduled job here ends with that message. */
class SqlServerBackupTest
{
	@TempDir
	File dir;

	@Test
	void scheduledJobOutsideWindowsEndsWithTheHandlersMessage() throws Exception
	{
		AppSetFixture app = new AppSetFixture(dir, "Microsoft SQL Server", "MSSQLSettings",
			"    <Value name=\"version\" type=\"string\" data=\"\" />\n    <Value name=\"server\" type=\"string\" data=\"\" />\n"
				+ "    <Value name=\"login-id\" type=\"string\" data=\"\" />\n    <Value name=\"Password\" type=\"string\" data=\"\" />\n", "SQL1\\sales");

		app.backup("2026-01-01-10-00-00", "DATABASE");
		// The log is a list of lines, so contains needs the whole line to match, [error] prefix
		// included.
		assertTrue(app.log.contains("[error] SQL_VSS_NOT_SUPPORTED_OS"), app.log.toString());
		assertFalse(new File(app.f.destination, FileBackupFixture.SET_ID + "/files").exists());
	}
}
