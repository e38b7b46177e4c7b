/*
 * Tests drive the Microsoft 365 restore browser on the Swing event thread and check its table from
 * the test thread. Each test builds a real backup in a temporary folder with FileBackupFixture, or
 * uses an Office365Folder whose listing is overridden to control paging and timing. The usual
 * order is fixed: construct and call loadData inside invokeAndWait, poll loadCompleted for up to
 * 200 × 50 ms (about 10 s), then run an empty invokeAndWait so event-thread work queued by the
 * load has finished. Only then are tableModel, hasMore and the renderer read. Every test is
 * skipped when no display is available.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ixdaria.AlreRo.ui.restore.RestoreContext;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.office365.exchange.Constant;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obx.core.profile.BackupProfile;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Microsoft 365 restore browser (under Xvfb) on a backup holding an Office 365 set's paths
 * (written by the file backup, as no Microsoft 365 engine is built): the users of the backup are
 * listed, and checking one selects it in the restore set.
 */
class JOffice365NewRestorerTest
{
	/**
	 * JUnit gives each test a fresh folder, so the backups made by this test and by context()
	 * never share files.
	 */
	@TempDir
	File dir;

	@Test
	void listsTheUsersOfTheBackupAndTakesASelection() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		FileBackupFixture f = new FileBackupFixture(dir, null);
		// The Users folder is the root the browser lists; each user folder under it becomes one
		// table row.
		File users = new File(f.source, "Office 365/Users");
		FileBackupFixture.write(new File(users, "alice@contoso.com/OneDrive/report.docx"), "a");
		FileBackupFixture.write(new File(users, "bob@contoso.com/OneDrive/plan.xlsx"), "b");
		f.backup("2026-01-01-10-00-00");
		ProjectInfo core = f.project();
		BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
		// The restore set over the fixture's one backup set and destination; a row checked in the
		// browser is recorded here and read back with isSelected.
		RestoreSet rs = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
		rs.setCurrentJob("");  // all jobs: the tree lists the backup before a job is chosen

		// Filled on the event thread by the listener and read after invokeAndWait returns, so
		// every state change made by the click is present in order.
		List<Integer> states = new ArrayList<Integer>();
		// A one-element array lets the event-thread lambda hand the browser out to the test
		// thread.
		JOffice365NewRestorer[] browser = new JOffice365NewRestorer[1];
		SwingUtilities.invokeAndWait(() -> {
			browser[0] = new JOffice365NewRestorer(new AppFrame(), new RestoreContext(set, rs, null), Office365RestorerType.ONEDRIVE, Color.WHITE);
			browser[0].setListener(new RestoreCallback()
			{
				public void onFolderChanged(Object folder) { }
				public void onSelectionStateChanged(int state) { states.add(state); }
			});
			browser[0].setSize(800, 400);
			RestoreFile usersFile = new RestoreFile();
			usersFile.setFullPath(users.getPath());
			browser[0].loadData(new Office365Folder(usersFile, rs, null), new BackupProfile(users.getPath(), "UTF-8", users.getPath()));
		});
		JOffice365NewRestorer b = browser[0];
		// Polls for up to 10 s (200 × 50 ms) and leaves early once the background load sets
		// loadCompleted.
		for (int i = 0; i < 200 && !b.loadCompleted; i++)
			Thread.sleep(50);
		// An empty task queued after the load lets any table updates it posted to the event thread
		// run first.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(b.loadCompleted);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < b.tableModel.getRowCount(); i++)
			names.add(b.tableModel.getItem(i).getRestoreFile().getName());
		assertEquals(List.of("alice@contoso.com", "bob@contoso.com"), names);
		// Both users fit on the first page, so no further page is reported.
		assertFalse(b.hasMore);
		SwingUtilities.invokeAndWait(() -> {
			// Every cell of the first row must yield a rendered component for all five OneDrive
			// columns.
			assertEquals(5, b.itemTable.getColumnCount(), "a OneDrive: check box, name, modified, size, action");
			for (int c = 0; c < b.itemTable.getColumnCount(); c++)
				assertNotNull(b.itemTable.prepareRenderer(b.itemTable.getCellRenderer(0, c), 0, c));
		});

		SwingUtilities.invokeAndWait(() -> {
			// Lays out the columns at the 800-pixel width so the rectangle of row 0, column 0 is
			// where the click really lands.
			b.itemTable.doLayout();
			Rectangle cell = b.itemTable.getCellRect(0, 0, true);
			// A single left click 5 pixels inside the check-box cell of the first row.
			b.itemTable.dispatchEvent(new MouseEvent(b.itemTable, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(1, b.tableModel.getItem(0).getCheckState());
		assertEquals(0, b.tableModel.getItem(1).getCheckState());
		// Checking the first user selects the file beneath it; the other user's folder stays
		// unselected.
		assertTrue(rs.isSelected(new File(users, "alice@contoso.com/OneDrive/report.docx").getPath()));
		assertFalse(rs.isSelected(new File(users, "bob@contoso.com").getPath()));
		// Exactly one state change is reported, and its value is 2.
		assertEquals(List.of(2), states, "part of the backup is selected");
	}

	/** A page still loading for the folder left does not reach the folder opened next. */
	@Test
	void aSlowLoadOfTheFolderLeftLeavesTheNextOneAlone() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		RestoreContext context = context();
		RestoreSet rs = context.getRestoreSet();
		// Both restorer types must keep a stale page out of the folder opened next.
		for (Office365RestorerType type : List.of(Office365RestorerType.ONEDRIVE, Office365RestorerType.TEAMS_CHAT))
		{
			// started tells the test the /old listing has begun; release holds that listing until
			// the test lets it go.
			CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
			JOffice365NewRestorer[] browser = new JOffice365NewRestorer[1];
			SwingUtilities.invokeAndWait(() -> {
				browser[0] = new JOffice365NewRestorer(new AppFrame(), context, type, Color.WHITE);
				browser[0].loadData(folder(rs, "/old", started, release), new BackupProfile("/old", "UTF-8", "/old"));
			});
			JOffice365NewRestorer b = browser[0];
			// Waits until the /old listing is blocked inside listFiles, so the /new load overlaps
			// it.
			started.await();
			SwingUtilities.invokeAndWait(() -> b.loadData(folder(rs, "/new", null, null), new BackupProfile("/new", "UTF-8", "/new")));
			for (int i = 0; i < 200 && !b.loadCompleted; i++)
				Thread.sleep(50);
			// Lets the stale /old listing finish; it returns -2 and the entry /old/x, neither of
			// which may reach the table.
			release.countDown();
			// Joins each reload thread for up to 10 s, so the stale listing has finished before
			// the table is read.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("[JOffice365NewRestorer.reloadTable]"))
					t.join(10000);
			SwingUtilities.invokeAndWait(() -> { });
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < b.tableModel.getRowCount(); i++)
				names.add(b.tableModel.getItem(i).getRestoreFile().getFullPath());
			assertEquals(List.of("/new/x"), names, type.toString());
			// The /new listing returned 1; the stale -2 must not leave hasMore set.
			assertFalse(b.hasMore, type.toString());
		}
	}

	/** A Teams chat holding more than a page of files says more pages follow. */
	@Test
	void aTeamsChatOfMoreThanAPageHasMore() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		RestoreContext context = context();
		RestoreFile rf = new RestoreFile();
		rf.setFullPath("/chat");
		// Each page is filled completely, and the reported total of pageSize + 10 is always larger
		// than one page.
		Office365Folder chat = new Office365Folder(rf, context.getRestoreSet(), null)
		{
			@Override
			public int listFiles(RestoreSet rset, List list, String fullPath, String virtualPath, int pageIndex, int pageSize, BackupProfile profile,
					String fullBackupJob)
			{
				for (int i = 0; i < pageSize; i++)
				{
					RestoreFile x = new RestoreFile();
					x.setFullPath(fullPath + "/" + i);
					list.add(x);
				}
				return pageSize + 10;
			}
		};
		JOffice365NewRestorer[] browser = new JOffice365NewRestorer[1];
		SwingUtilities.invokeAndWait(() -> {
			browser[0] = new JOffice365NewRestorer(new AppFrame(), context, Office365RestorerType.TEAMS_CHAT, Color.WHITE);
			browser[0].loadData(chat, new BackupProfile("/chat", "UTF-8", "/chat"));
		});
		JOffice365NewRestorer b = browser[0];
		for (int i = 0; i < 200 && !b.loadCompleted; i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { });
		// listFiles adds pageSize entries, so 50 rows shows that the browser loaded one page of
		// 50; the reported total of 60 exceeds that.
		assertEquals(50, b.tableModel.getRowCount());
		assertTrue(b.hasMore);
	}

	/** An archive's deleted items keep all six columns: as in the inbox, the size at 4 and the action icon at 5. */
	@Test
	void archiveDeletedItemsShowTheSizeBeforeTheActionIcon() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		RestoreContext context = context();
		RestoreFile rf = new RestoreFile();
		rf.setFullPath("/Archive/Deleted Items/m.eml");
		// The extension type marks the entry as an archive's deleted items, which chooses the
		// renderer's column layout.
		rf.setExtType(Constant.ExchangeStandardFolder.ARCHIVE_DELETED_ITEMS.name());
		Office365Folder mail = new Office365Folder(rf, context.getRestoreSet(), null);
		SwingUtilities.invokeAndWait(() -> {
			JOffice365NewRestorer b = new JOffice365NewRestorer(new AppFrame(), context, Office365RestorerType.ONEDRIVE, Color.WHITE);
			JOffice365NewRestorer.Office365TableCellRenderer r = b.getCellRenderer();
			// Column 4 is rendered by a component other than the icon label, and column 5 by the
			// icon label itself.
			assertNotSame(r.iconLabel, r.getTableCellRendererComponent(b.itemTable, mail, false, false, 0, 4));
			assertSame(r.iconLabel, r.getTableCellRendererComponent(b.itemTable, mail, false, false, 0, 5));
		});
	}

	/** A restore of a backup holding an Office 365 user. */
	private RestoreContext context() throws Throwable
	{
		// One file under a user folder is backed up; the returned context's restore set is read
		// back by each caller.
		FileBackupFixture f = new FileBackupFixture(dir, null);
		FileBackupFixture.write(new File(f.source, "Office 365/Users/alice@contoso.com/a.txt"), "a");
		f.backup("2026-01-01-10-00-00");
		ProjectInfo core = f.project();
		BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
		return new RestoreContext(set, new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID), null);
	}

	/** A folder with one entry, x; with latches, its listing waits (after started) for release and says more pages follow. */
	private static Office365Folder folder(RestoreSet rs, String path, CountDownLatch started, CountDownLatch release)
	{
		RestoreFile rf = new RestoreFile();
		rf.setFullPath(path);
		return new Office365Folder(rf, rs, null)
		{
			@Override
			public int loadPage(List items, int pageNumber, int pageSize, BackupProfile profile)
			{
				// Turns the 1-based pageNumber into the 0-based pageIndex and adds only the first
				// listed entry, x, as a child.
				List list = new ArrayList();
				int n = listFiles(rs, list, path, path, pageNumber - 1, pageSize, profile, null);
				items.add(createChild((RestoreFile) list.get(0)));
				// The count from listFiles is passed through unchanged, so a latched folder
				// reports -2.
				return n;
			}

			@Override
			public int listFiles(RestoreSet rset, List list, String fullPath, String virtualPath, int pageIndex, int pageSize, BackupProfile profile,
					String fullBackupJob)
			{
				RestoreFile x = new RestoreFile();
				x.setFullPath(path + "/x");
				// Only a folder given latches blocks; with null latches the listing returns at
				// once.
				if (started != null)
				{
					// Signals the waiting test before blocking, so the test knows the listing is
					// in progress.
					started.countDown();
					try
					{
						release.await();
					}
					catch (InterruptedException e)
					{
						// Keeps the interrupt flag set and goes on to add x, so the listing still
						// ends.
						Thread.currentThread().interrupt();
					}
				}
				list.add(x);
				return started == null ? 1 : -2;
			}
		};
	}
}
