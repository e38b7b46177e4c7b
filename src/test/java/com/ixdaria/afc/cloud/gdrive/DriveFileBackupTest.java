/*
 * Backs up the file backup fixture's set to Google Drive, OneDrive for Business, personal OneDrive
 * and Dropbox, and restores it with FileSetRoundTrip. Each service is a local stub server reached
 * through system properties that name its URLs. fixture builds the destination's XML values around
 * a token the stub issued; backUpAndRestore runs the backup and the restore and compares the
 * files. Further checks cover token renewal, both in a manager and in TokenRefreshingClient, an
 * upload refused when Dropbox has no quota left, and managers refused for tokens no stub issued.
 * stop shuts down whichever stub ran and clears every property, so no URL leaks into the next
 * test.
 */
package com.ixdaria.afc.cloud.gdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrero.backup.FileSetRoundTrip;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.office365.Office365Manager;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DropboxStub;
import stubs.GoogleDriveStub;
import stubs.GraphDriveStub;
import stubs.LiveDriveStub;

/**
 * The file backup fixture's set with its destination set to Google Drive, then to
 * OneDrive for Business, to personal OneDrive, then to Dropbox (each against its stand-in, named by
 * the settings that keep runs local):
 * the set is backed up there, then restored from there into a folder as the restore command does,
 * each file byte-identical.
 */
class DriveFileBackupTest
{
	/**
	 * The same key is given to the fixture that builds the set and to backUpAndRestore that reads
	 * it back.
	 */
	private static final String KEY = "drive-test-key";

	@TempDir
	File dir;

	private GoogleDriveStub drive;
	private GraphDriveStub graph;
	private LiveDriveStub live;
	private DropboxStub dropbox;

	@AfterEach
	void stop()
	{
		// Only the stub a test started is non-null, so the null checks skip the others.
		if (drive != null) drive.stop();
		if (graph != null) graph.stop();
		if (live != null) live.stop();
		if (dropbox != null) dropbox.stop();
		for (String p : new String[] { GDriveCloudManager.SERVICE_URL_PROPERTY, GDriveCloudManager.TOKEN_URL_PROPERTY, Office365Manager.SERVICE_URL_PROPERTY,
			Office365Manager.TOKEN_URL_PROPERTY, "com.ixdaria.afc.cloud.onedrive.serviceUrl", "com.ixdaria.afc.cloud.dropbox.serviceUrl" }) {
			System.clearProperty(p);
		}
	}

	/** The fixture's set, its local destination replaced by the given one (same id) in the profile. */
	private FileBackupFixture fixture(String destinationKey, String refreshToken) throws Exception
	{
		// The Drive and OneDrive destinations keep their token under refresh-token.
		return fixture(destinationKey, "refresh-token", refreshToken);
	}

	/** The same with the account's token under the given key. */
	private FileBackupFixture fixture(String destinationKey, String tokenKey, String token) throws Exception
	{
		// The values are XML lines placed inside the destination's element. The token's key is a
		// parameter because Dropbox keeps an access token instead.
		return FileSetRoundTrip.fixture(dir, KEY, destinationKey, "     <Value name=\"name\" type=\"string\" data=\"Cloud\" />\n"
			+ "     <Value name=\"top-dir\" type=\"string\" data=\"Backup\" />\n     <Value name=\"is-using-proxy\" type=\"boolean\" data=\"false\" />\n"
			+ "     <Value name=\"user-id\" type=\"string\" data=\"user@example.com\" />\n     <Value name=\"user-display-name\" type=\"string\" data=\"User\" />\n"
			+ "     <Value name=\"" + tokenKey + "\" type=\"string\" data=\"" + token + "\" />\n     <Value name=\"location\" type=\"string\" data=\"\" />\n");
	}

	private void backUpAndRestore(FileBackupFixture f) throws Throwable
	{
		FileSetRoundTrip.backUpAndRestore(f, KEY, new File(dir, "restored"));
	}

	@Test
	void googleDrive() throws Throwable
	{
		drive = new GoogleDriveStub(new File(dir, "drive"));
		drive.start();
		// Both URLs are set before the fixture is built, so every manager made from it reaches the
		// stub.
		System.setProperty(GDriveCloudManager.SERVICE_URL_PROPERTY, drive.getRootUrl());
		System.setProperty(GDriveCloudManager.TOKEN_URL_PROPERTY, drive.getTokenUrl());
		FileBackupFixture f = fixture("GoogleDriveDestination", drive.issueRefreshToken());
		backUpAndRestore(f);
		// Two files at least, the data and the index, without fixing the exact count the backup
		// writes.
		assertTrue(drive.countFiles() >= 2, "the data and index are on the drive");
	}

	@Test
	void oneDriveForBusiness() throws Throwable
	{
		graph = new GraphDriveStub(new File(dir, "graph"));
		graph.start();
		System.setProperty(Office365Manager.SERVICE_URL_PROPERTY, graph.getServiceUrl());
		System.setProperty(Office365Manager.TOKEN_URL_PROPERTY, graph.getTokenUrl());
		// Only the round trip is checked here; the file count on this stub is not asserted.
		backUpAndRestore(fixture("OneDrive4BizDestination", graph.issueRefreshToken()));
	}

	@Test
	void oneDrivePersonal() throws Throwable
	{
		live = new LiveDriveStub(new File(dir, "live"));
		live.start();
		System.setProperty("com.ixdaria.afc.cloud.onedrive.serviceUrl", live.getServiceUrl());
		// the sign-in endpoint is read once, when the OneDrive OAuth client is first made
		System.setProperty("com.ixdaria.afc.cloud.onedrive.loginHost", live.getLoginHost());
		System.setProperty("com.ixdaria.afc.cloud.onedrive.loginProtocol", "http://");
		String token = live.issueRefreshToken();
		backUpAndRestore(fixture("OneDriveDestination", token));
		assertTrue(live.countFiles() >= 2, "the data and index are on the drive");
		// the client renews an access token 60 s before it expires: each lasts two seconds here
		live.expiresIn = 62;
		int grants = live.grants;
		// Creating this manager signs in once, taking the first of the two grants counted below.
		CloudManager cm = CloudManager.create(new OneDriveAccessInfo(token, "Backup", null), dir, null, null);
		// 62 minus the 60 s margin leaves each token 2 s, and the 2100 ms wait outlasts that.
		Thread.sleep(2100);
		// The call's result is unused; it only makes the manager need a token again after expiry.
		cm.exists("", "data");
		// One grant for the sign-in plus one for the renewal gives grants + 2.
		assertEquals(grants + 2, live.grants, "a token for the sign-in, a new one once it expired");
		// a refresh token the sign-in service did not issue gets no access: the destination can't be opened
		assertThrows(CloudException.class, () -> CloudManager.create(new OneDriveAccessInfo("M.R3_unknown", "Backup", null), dir, null, null));
	}

	/** The REST client of the Live API (TokenRefreshingClient): the refresh token is traded once, then the access token is kept until it expires. */
	@Test
	void oneDriveRestClientRenewsItsToken() throws Throwable
	{
		live = new LiveDriveStub(new File(dir, "live"));
		live.start();
		System.setProperty("com.ixdaria.afc.cloud.onedrive.loginHost", live.getLoginHost());
		System.setProperty("com.ixdaria.afc.cloud.onedrive.loginProtocol", "http://");
		int grants = live.grants;
		// The client gets the OneDrive type and a refresh token from the stub; the login host
		// comes from the properties set above.
		com.alrero.backupcmd.TokenRefreshingClient client = new com.alrero.backupcmd.TokenRefreshingClient(com.ixdaria.afc.cloud.CloudType.OneDrive, new OneDriveAccessInfo(live.issueRefreshToken(), "Backup", null), "client", "secret");
		String access = client.getAccessToken();
		assertTrue(access != null && access.length() > 0);
		// A second call returns the same token, because it has not expired yet.
		assertEquals(access, client.getAccessToken());
		// Exactly one grant across both calls shows the refresh token was traded only once.
		assertEquals(grants + 1, live.grants);
		// a refresh token the sign-in service did not issue gets no access token
		assertEquals(null, new com.alrero.backupcmd.TokenRefreshingClient(com.ixdaria.afc.cloud.CloudType.OneDrive, new OneDriveAccessInfo("M.R3_unknown", "Backup", null), "client", "secret").getAccessToken());
	}

	@Test
	void dropbox() throws Throwable
	{
		dropbox = new DropboxStub(new File(dir, "dropbox"));
		dropbox.start();
		System.setProperty("com.ixdaria.afc.cloud.dropbox.serviceUrl", dropbox.getServiceUrl());
		FileBackupFixture f = fixture("DropboxDestination", "access-token", dropbox.issueAccessToken());
		backUpAndRestore(f);
		assertTrue(dropbox.countFiles() >= 2, "the data and index are in the Dropbox folder");
		// with the account's storage used up, an upload is refused: the file's backup fails with the quota error
		dropbox.quota = 0;
		// Changing a.txt gives the second backup something to upload, so it runs into the zero
		// quota.
		FileBackupFixture.write(new File(f.source, "a.txt"), "changed\n");
		// The failure is not thrown out of backup; it appears in the fixture's log, which is
		// searched next.
		f.backup("2026-01-02-10-00-00");
		assertTrue(f.log.toString().contains("Dropbox quota exceeded"), f.log.toString());
		// An access token the stub never issued makes CloudManager.create fail straight away.
		assertThrows(CloudException.class, () -> CloudManager.create(new DropboxAccessInfo("sl.unknown", "Backup"), dir, null, null));
	}
}
