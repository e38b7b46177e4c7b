/*
 * Wraps the per-destination SQLite index in a BlockDB. The constructor creates or upgrades the
 * tables through a temporary writable connection, then keeps one connection open in db for all
 * later calls. Reads go through query and select, which load the matching rows into memory, turn
 * each data blob into a BackupFile and apply a filter. Writers call applyBackupJob or switchJob to
 * set the job the index is at, change rows, then call commit or finish. close ends use, after
 * which every call fails through connection().
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileIndex;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.bfs.cloud.BlockDBFactory;
import com.ixdaria.afc.bfs.cloud.BlockDBSettings;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.bfs.cloud.FileWriteHandler;
import com.ixdaria.afc.bfs.cloud.IConstant;
import com.ixdaria.afc.bfs.cloud.IndexDbException;
import com.ixdaria.afc.bfs.db.sqlite.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.bset.file.IndexAccessException;
import com.ixdaria.obc.core.bset.file.IndexException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The local index of a backup set on one destination (or destination pool): "index.db" in the
 * index folder, an SQLite database holding every version of every backed-up path (one row a
 * version: path, type, backup job, whether it is the current version or marks a deletion, the
 * sub-index a folder links to, and the backup file itself), the jobs the index went through and
 * its own settings (schema, writing host, product, the job being written).
 * <p>
 * The view "Current" holds the newest version of each path; a job ID as view holds the version
 * each path had in that job. Deletion rows hide a path from the views after their job.
 */
public class IndexDatabase
{
	public static final String DB_NAME = "index.db";
	/**
	 * Written on every writable open; an index found with a lower or missing value is reported by
	 * isSchemaUpgraded.
	 */
	static final int SCHEMA_VERSION = 2;
	/**
	 * Name of the current view; query also treats a null or empty job as this view.
	 */
	private static final String CURRENT = "Current";

	protected final BackupFileIndex owner;
	private final String userId;
	private final String backupSetId;
	private final String backupSetName;
	private final File folder;
	private final boolean writable;
	private final BackupSetEvent event;
	private final CloudDestinationSet destinations;
	private final BackupFileFilter filter;
	private final boolean indexCheck;
	/**
	 * Null once close has run; connection() then throws, and each public method turns that into
	 * its own exception.
	 */
	private BlockDB db;
	private boolean hostChanged = false;
	private boolean schemaUpgraded = false;

	/**
	 * Opens (or, with create, starts anew) the index database in the folder; a missing database is
	 * created. mode "rw" opens it writable, anything else read-only. The index info (host, set and
	 * destination of the index) is recorded; a different host than the one that last wrote the
	 * index, or an older schema, is reported through isHostChanged and isSchemaUpgraded.
	 */
	public IndexDatabase(BackupFileIndex owner, String userId, String backupSetId, String backupSetName, boolean readOnlySet, File folder, String mode,
		BackupSetEvent event, CloudDestinationSet destinations, BackupFileFilter filter, int hostSequence, boolean create, boolean remoteMainIndex,
		boolean indexCheck, boolean hasLocalIndex, Map<String, String> indexInfo) throws IndexDbException
	{
		this.owner = owner;
		this.userId = userId;
		this.backupSetId = backupSetId;
		this.backupSetName = backupSetName;
		this.folder = folder;
		// Writable only in "rw" mode and when the set is not read-only; otherwise commit and
		// rollback do nothing.
		this.writable = "rw".equals(mode) && !readOnlySet;
		this.event = event;
		this.destinations = destinations;
		this.filter = filter;
		this.indexCheck = indexCheck;
		File dbFile = new File(folder, DB_NAME);
		try
		{
			// With create, an old database is deleted first, so isNew below is true; a file that
			// cannot be deleted stops the open.
			if (create && dbFile.exists() && !dbFile.delete())
			{
				throw new IndexDbException("Failed to delete index \"" + dbFile.getAbsolutePath() + "\"", null);
			}
			boolean isNew = !dbFile.exists();
			// The result of mkdirs is not checked; a missing folder shows up as a failure to open
			// the database.
			folder.mkdirs();
			// A new database is made writable once to lay out its tables, whatever the mode.
			if (isNew || writable)
			{
				BlockDB setup = BlockDBFactory.open(dbFile, true, "", false, new BlockDBSettings(userId, backupSetId, backupSetName, false, IConstant.ProductType.OBC));
				try
				{
					// The setup connection commits its tables and info on success, and on an
					// SQLException it is closed without committing; the outer catch then wraps the
					// error.
					setUp(setup.getConnection(), isNew, indexInfo, hostSequence);
					setup.close(true);
				}
				catch (SQLException e)
				{
					setup.close(false);
					throw e;
				}
			}
			else if (indexInfo != null && indexInfo.get("host") != null)
			{
				// A read-only open of an existing index skips setUp, so only the host is compared.
				// The comparison goes through a separate reader because db is not open yet, and
				// isSchemaUpgraded stays false.
				hostChanged = !indexInfo.get("host").equals(readInfo("host"));
			}
			// The lasting connection is read-only unless writable, even when setup has just run on
			// a new file.
			db = BlockDBFactory.open(dbFile, false, "", !writable, new BlockDBSettings(userId, backupSetId, backupSetName, !writable, IConstant.ProductType.OBC));
		}
		catch (IndexDbException e)
		{
			// IndexDbException is rethrown as it is, so its message is not wrapped twice.
			throw e;
		}
		catch (Exception e)
		{
			throw new IndexDbException("Failed to open index \"" + dbFile.getAbsolutePath() + "\". Reason=" + e.getMessage(), e);
		}
	}

	private void setUp(Connection c, boolean isNew, Map<String, String> indexInfo, int hostSequence) throws SQLException
	{
		// Every statement uses IF NOT EXISTS, so running setUp on an existing index keeps its
		// data.
		try (Statement st = c.createStatement())
		{
			st.executeUpdate("CREATE TABLE IF NOT EXISTS info (name TEXT PRIMARY KEY, value TEXT)");
			// name is NOCASE, so name lookups ignore case while path matches stay exact.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS files (path TEXT NOT NULL, parent TEXT NOT NULL, name TEXT NOT NULL COLLATE NOCASE, type TEXT NOT NULL,"
				+ " job TEXT NOT NULL, current INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, index_link TEXT, data BLOB)");
			// files_path serves path, type and job lookups and the MAX(job) subqueries;
			// files_parent serves folder listings of the current view.
			st.executeUpdate("CREATE INDEX IF NOT EXISTS files_path ON files (path, type, job)");
			st.executeUpdate("CREATE INDEX IF NOT EXISTS files_parent ON files (parent, current)");
			st.executeUpdate("CREATE TABLE IF NOT EXISTS jobs (job TEXT PRIMARY KEY, seq INTEGER, type TEXT, product TEXT)");
		}
		// A non-numeric stored schema throws NumberFormatException, which the constructor wraps in
		// IndexDbException.
		String schema = isNew ? null : readInfo(c, "schema");
		// Example: a stored schema of "1" sets schemaUpgraded, and "2" is then written below; a
		// new file is never reported as upgraded.
		schemaUpgraded = !isNew && (schema == null || Integer.parseInt(schema) < SCHEMA_VERSION);
		String host = indexInfo != null ? indexInfo.get("host") : null;
		// The host is compared before the loop below writes the new one, so the flag reflects the
		// previous writer.
		hostChanged = !isNew && host != null && !host.equals(readInfo(c, "host"));
		writeInfo(c, "schema", Integer.toString(SCHEMA_VERSION));
		writeInfo(c, "hostSequence", Integer.toString(hostSequence));
		if (indexInfo != null)
		{
			// Index info entries are written last, so an entry named schema or hostSequence
			// replaces the value just written.
			for (Map.Entry<String, String> e : indexInfo.entrySet())
			{
				writeInfo(c, e.getKey(), e.getValue());
			}
		}
	}

	/** Whether the folder holds an index database (checkDb: one that is not empty). */
	public static boolean exists(File folder, boolean checkDb)
	{
		File dbFile = new File(folder, DB_NAME);
		return dbFile.isFile() && (!checkDb || dbFile.length() > 0);
	}

	private String readInfo(String name) throws SQLException
	{
		// Opens a separate BlockDB on the file just for this read, and always closes it with
		// close(false).
		BlockDB reader = new BlockDB(new File(folder, DB_NAME), true);
		try
		{
			return readInfo(reader.getConnection(), name);
		}
		finally
		{
			reader.close(false);
		}
	}

	private static String readInfo(Connection c, String name) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement("SELECT value FROM info WHERE name = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				// A name without a row gives null.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static void writeInfo(Connection c, String name, String value) throws SQLException
	{
		// INSERT OR REPLACE on the name key makes each info entry hold only its last value.
		try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO info (name, value) VALUES (?, ?)"))
		{
			ps.setString(1, name);
			ps.setString(2, value);
			ps.executeUpdate();
		}
	}

	private Connection connection() throws SQLException
	{
		if (db == null)
		{
			throw new SQLException("Index \"" + new File(folder, DB_NAME).getAbsolutePath() + "\" is closed");
		}
		return db.getConnection();
	}

	public boolean isWritable()
	{
		return writable;
	}

	public boolean isHostChanged()
	{
		return hostChanged;
	}

	public boolean isSchemaUpgraded()
	{
		return schemaUpgraded;
	}

	/** Validation is skipped when the set's index check is off. */
	public boolean isValidationSkipped()
	{
		return !indexCheck;
	}

	/** Checks the whole database file; a damaged index throws. */
	public void validateFull() throws IndexException
	{
		try
		{
			// The check runs on the open connection, so it needs an index that has not been
			// closed.
			db.check(true);
		}
		catch (SQLException e)
		{
			throw new IndexException("[IndexDatabase.validateFull] " + e.getMessage(), e);
		}
	}

	/** The sequence of the job the index is at (0 for a new index). */
	public int getSequence() throws IndexException
	{
		try
		{
			String seq = readInfo(connection(), "sequence");
			// A missing sequence means no job has been applied yet, so it reads as 0.
			return seq == null ? 0 : Integer.parseInt(seq);
		}
		catch (SQLException e)
		{
			throw new IndexException("[IndexDatabase.getSequence] " + e.getMessage(), e);
		}
	}

	/**
	 * Moves the versions written under the job the index is at to the given job, which the index
	 * is then at, with the given sequence.
	 */
	public void switchJob(String jobRef, int sequence) throws IndexException
	{
		try
		{
			Connection c = connection();
			String oldJob = readInfo(c, "job");
			// Rows are moved only when a different job is recorded; without one, only the job and
			// sequence are written. Example: at J1, switchJob(J2, 5) relabels every J1 row in
			// files and jobs as J2 and records J2 with 5.
			if (oldJob != null && !oldJob.equals(jobRef))
			{
				try (PreparedStatement ps = c.prepareStatement("UPDATE files SET job = ? WHERE job = ?"))
				{
					ps.setString(1, jobRef);
					ps.setString(2, oldJob);
					ps.executeUpdate();
				}
				try (PreparedStatement ps = c.prepareStatement("UPDATE jobs SET job = ? WHERE job = ?"))
				{
					ps.setString(1, jobRef);
					ps.setString(2, oldJob);
					ps.executeUpdate();
				}
			}
			writeInfo(c, "job", jobRef);
			writeInfo(c, "sequence", Integer.toString(sequence));
		}
		catch (SQLException e)
		{
			throw new IndexException("[IndexDatabase.switchJob] " + e.getMessage(), e);
		}
	}

	/** Records the product (its edition code) writing the index, and whether it writes as a hybrid. */
	public void setProductType(Edition productType, boolean hybrid) throws IndexException
	{
		try
		{
			Connection c = connection();
			// A null edition is stored as an empty code, and hybrid is stored as "true" or
			// "false".
			writeInfo(c, "product", productType == null ? "" : productType.getCode());
			writeInfo(c, "hybrid", Boolean.toString(hybrid));
		}
		catch (SQLException e)
		{
			throw new IndexException("[IndexDatabase.setProductType] " + e.getMessage(), e);
		}
	}

	/**
	 * Starts a job in the index: the job is recorded with the next sequence and the index is at it;
	 * the callback is told.
	 */
	public void applyBackupJob(String jobRef, IConstant.BackupJobType jobType, IConstant.ProductType productType, JobCallback callback) throws IndexException
	{
		try
		{
			Connection c = connection();
			// Example: at sequence 3 the job is recorded with 4; applying the same job again
			// replaces its row with the next sequence.
			int seq = getSequence() + 1;
			try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO jobs (job, seq, type, product) VALUES (?, ?, ?, ?)"))
			{
				ps.setString(1, jobRef);
				ps.setInt(2, seq);
				ps.setString(3, jobType.name());
				ps.setString(4, productType == null ? "" : productType.name());
				ps.executeUpdate();
			}
			writeInfo(c, "job", jobRef);
			writeInfo(c, "sequence", Integer.toString(seq));
			// The callback runs only after the info rows are written, and only when one is given.
			if (callback != null)
			{
				callback.jobApplied(jobRef, jobType);
			}
		}
		catch (SQLException e)
		{
			throw new IndexException("[IndexDatabase.applyBackupJob] " + e.getMessage(), e);
		}
	}

	/** The jobs that versions in the index were written in. */
	public ArrayList<String> listBackupJobs() throws IndexException
	{
		ArrayList<String> jobs = new ArrayList<String>();
		// Jobs come from the versions, not from the jobs table, so a job that wrote no rows is not
		// listed; the order is by job text.
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT DISTINCT job FROM files ORDER BY job"))
		{
			while (rs.next())
			{
				jobs.add(rs.getString(1));
			}
			return jobs;
		}
		catch (SQLException e)
		{
			throw new IndexException("[IndexDatabase.listBackupJobs] " + e.getMessage(), e);
		}
	}

	public int getRecordCount()
	{
		// Counts every row, including older versions and deletion rows; a failure is thrown
		// unchecked because the method declares none.
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM files"))
		{
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("[IndexDatabase.getRecordCount] " + e.getMessage(), e);
		}
	}

	/** Whether the index holds no version (allVersions false: no current one). */
	public boolean isIndexEmpty(boolean allVersions) throws IndexAccessException
	{
		// allVersions counts deletion rows as content; otherwise only current rows that are not
		// deletions count.
		String sql = allVersions ? "SELECT 1 FROM files LIMIT 1" : "SELECT 1 FROM files WHERE current = 1 AND deleted = 0 LIMIT 1";
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			return !rs.next();
		}
		catch (SQLException e)
		{
			// Only the SQL message is kept; the SQLException itself is not passed on.
			throw new IndexAccessException("[IndexDatabase.isIndexEmpty] " + e.getMessage());
		}
	}

	/** Whether the folder holds nothing in the view ("" is the top). */
	public boolean isFolderEmpty(String jobRef, String path) throws IndexAccessException
	{
		// LIMIT 1 is enough to tell whether the folder has any entry in the view.
		return !query(jobRef, "parent = ?", 1, path).hasNext();
	}

	/** The entries of the folder in the view, those the filter takes (all with null). */
	public Iterator<BackupFile> listFiles(String jobRef, String path, BackupFileFilter fileFilter)
	{
		// All matching rows are loaded before filtering, so a large folder is held in memory at
		// once.
		return filtered(query(jobRef, "parent = ?", 0, path), fileFilter);
	}

	/** The entries of the view with the name (ignoring case). */
	public BackupFileIterator listFilesByName(String jobRef, String name)
	{
		// This uses the index's own filter from the constructor, not one from the caller.
		return new BackupFileIterator(query(jobRef, "name = ?", 0, name), filter);
	}

	/** Every version at or below the path ("" for all), those the filter takes. */
	public Iterator<BackupFile> listAllFiles(String path, BackupFileFilter fileFilter) throws IndexAccessException
	{
		try
		{
			// Unlike the view queries, this reads every row, including old versions and deletion
			// rows. Example: path "a_b" matches itself and rows whose path starts with "a_b/", but
			// not "aXb/c", because escapeLike protects the underscore.
			ArrayList<BackupFile> files = path == null || "".equals(path) ? select("SELECT data, index_link FROM files ORDER BY path, job")
				: select("SELECT data, index_link FROM files WHERE path = ? OR path LIKE ? ESCAPE '\\' ORDER BY path, job", path, escapeLike(path) + "/%");
			return filtered(files.iterator(), fileFilter);
		}
		catch (SQLException e)
		{
			throw new IndexAccessException("[IndexDatabase.listAllFiles] " + e.getMessage());
		}
	}

	/** The current folders that have a sub-index of their own. */
	public BackupFileIterator listSubIndexFolders()
	{
		// Rows of type code T in the current view whose index_link is set and not empty.
		return new BackupFileIterator(query(CURRENT, "type = 'T' AND index_link IS NOT NULL AND index_link <> ''", 0), null);
	}

	/** Every version of every path with the name (ignoring case), oldest first. */
	public BackupFileIterator findFilesByName(String name) throws IndexException
	{
		try
		{
			// Searches all versions, not just current ones, but never deletion rows.
			return new BackupFileIterator(select("SELECT data, index_link FROM files WHERE name = ? AND deleted = 0 ORDER BY path, job", name).iterator(), filter);
		}
		catch (SQLException e)
		{
			throw new IndexException("[IndexDatabase.findFilesByName] " + e.getMessage(), e);
		}
	}

	/** The versions of the path, newest first; version n (from 1) gives only the n-th newest, 0 all. */
	public BackupFileIterator getFileVersions(String path, int version) throws IndexException
	{
		try
		{
			ArrayList<BackupFile> versions = select("SELECT data, index_link FROM files WHERE path = ? AND deleted = 0 ORDER BY job DESC", path);
			// Example: with three versions, version 2 gives the second newest and version 5 gives
			// none. Versions of different types at one path are mixed together.
			if (version > 0)
			{
				ArrayList<BackupFile> one = new ArrayList<BackupFile>();
				if (version <= versions.size())
				{
					one.add(versions.get(version - 1));
				}
				versions = one;
			}
			return new BackupFileIterator(versions.iterator(), filter);
		}
		catch (SQLException e)
		{
			throw new IndexException("[IndexDatabase.getFileVersions] " + e.getMessage(), e);
		}
	}

	/** The current version at the path, null when there is none. */
	public BackupFile getFile(String path)
	{
		// Any type at the path may match; with several types there, the query does not fix which
		// one comes first.
		Iterator<BackupFile> it = query(CURRENT, "path = ?", 1, path);
		return it.hasNext() ? it.next() : null;
	}

	/** The version of the path with the type in the view, null when there is none. */
	public BackupFile getBackupFile(String jobRef, String path, BackupFileType type)
	{
		// A null type looks up the plain file type code.
		Iterator<BackupFile> it = query(jobRef, "path = ? AND type = ?", 1, path, type == null ? BackupFile.TYPE_FILE : type.getCode());
		return it.hasNext() ? it.next() : null;
	}

	/** The current entry of the type at the path in the set, null when there is none. */
	public BackupFile findFile(String backupSetId, String path, BackupFileType type, BackupFileFilter fileFilter, boolean includeDeleted,
		boolean ignoreCase, boolean allVersions, boolean rebuild) throws IndexAccessException
	{
		// Only the path and type are matched in the current view; the caller's filter then
		// decides, and the first entry it keeps is returned.
		Iterator<BackupFile> it = filtered(query(CURRENT, "path = ? AND type = ?", 0, path, type.getCode()), fileFilter);
		return it.hasNext() ? it.next() : null;
	}

	/** Removes the version from the index; the handler is told. */
	public boolean removeFile(BackupFile file, FileWriteHandler handler) throws IndexAccessException
	{
		// Only the row with that path, type and job is deleted; the handler hears of it only when
		// a row was actually removed.
		try (PreparedStatement ps = connection().prepareStatement("DELETE FROM files WHERE path = ? AND type = ? AND job = ?"))
		{
			ps.setString(1, file.getFullPath());
			ps.setString(2, file.getType());
			ps.setString(3, file.getBackupJob());
			boolean removed = ps.executeUpdate() > 0;
			if (removed)
			{
				// markCurrent then promotes the next newest version: with versions J1 and J2,
				// removing J2 makes J1 current again.
				markCurrent(file.getFullPath());
				if (handler != null)
				{
					handler.fileRemoved(file);
				}
			}
			return removed;
		}
		catch (SQLException e)
		{
			throw new IndexAccessException("[IndexDatabase.removeFile] " + e.getMessage());
		}
	}

	/** Marks the newest version of each type at the path current. */
	private void markCurrent(String path) throws SQLException
	{
		// The comparison yields 1 or 0, so every row of the path is set at once: 1 for the
		// greatest job of its path and type, 0 for the rest.
		try (PreparedStatement ps = connection().prepareStatement("UPDATE files SET current = (job = (SELECT MAX(g.job) FROM files g WHERE g.path = files.path AND g.type = files.type)) WHERE path = ?"))
		{
			ps.setString(1, path);
			ps.executeUpdate();
		}
	}

	/**
	 * Rebuilds what the index derives from its versions: the current version of every path and
	 * the lookup tables; the derived totals are reported as the step "RebuildIndex".
	 */
	public void rebuild(BackupSetEvent listener) throws java.io.IOException
	{
		try (Statement st = connection().createStatement())
		{
			// Applies the same current rule as markCurrent to the whole table; REINDEX then
			// rebuilds the SQLite indexes.
			st.executeUpdate("UPDATE files SET current = (job = (SELECT MAX(g.job) FROM files g WHERE g.path = files.path AND g.type = files.type))");
			st.executeUpdate("REINDEX");
			if (listener != null)
			{
				// The record count is logged only when a listener is given; the totals are
				// reported either way.
				listener.fireLogHideInfoEvent("[IndexDatabase.rebuild] Rebuilt " + getRecordCount() + " record(s) of index \"" + folder.getAbsolutePath() + "\"");
			}
			reportTotals("RebuildIndex");
		}
		catch (SQLException e)
		{
			throw new java.io.IOException("[IndexDatabase.rebuild] " + e.getMessage(), e);
		}
	}

	/** Ends the job's writes: they are committed and the job's totals reported as the step "FinishIndex". */
	public void finish() throws IndexDbException
	{
		try
		{
			if (writable)
			{
				// A read-only index has nothing to commit but still reports its totals.
				connection().commit();
			}
			reportTotals("FinishIndex");
		}
		catch (SQLException e)
		{
			throw new IndexDbException("[IndexDatabase.finish] " + e.getMessage(), e);
		}
	}

	/**
	 * The totals of the index for the job it is at: current files and their size, and the files
	 * (and size) written in the job.
	 */
	private void reportTotals(String step) throws SQLException
	{
		String job = readInfo(connection(), "job");
		long total = 0, totalSize = 0, inJob = 0, inJobSize = 0;
		// Only current rows of type code F count. Example: three current files of 10, 20 and 30
		// bytes, one of them from the index's job, give a total of 3 files and 60 bytes, and 1
		// file with its size for the job.
		for (Iterator<BackupFile> it = query(CURRENT, "type = 'F'", 0); it.hasNext();)
		{
			BackupFile bf = it.next();
			total++;
			totalSize += bf.getFileSize();
			if (job != null && job.equals(bf.getBackupJob()))
			{
				inJob++;
				inJobSize += bf.getFileSize();
			}
		}
		// The job counts fill both the backup and the uploaded arguments, stamped with the current
		// time.
		onTotals(step, total, inJob, inJob, totalSize, inJobSize, inJobSize, System.currentTimeMillis());
	}

	/** Told of the totals finish and rebuild find; the owner of the index takes them as its progress. */
	protected void onTotals(String step, long totalFileCount, long backupFileCount, long uploadedFileCount, long totalFileSize, long backupFileSize,
		long uploadedFileSize, long lastUpdatedTime)
	{
	}

	public void commit() throws IndexDbException
	{
		try
		{
			// Does nothing for a read-only index; after close it fails through connection().
			if (writable)
			{
				connection().commit();
			}
		}
		catch (SQLException e)
		{
			throw new IndexDbException("[IndexDatabase.commit] " + e.getMessage(), e);
		}
	}

	/** Drops the writes not committed yet. */
	public void rollback() throws IndexDbException
	{
		try
		{
			// The db check makes a rollback after close a no-op, unlike commit.
			if (writable && db != null)
			{
				connection().rollback();
			}
		}
		catch (SQLException e)
		{
			throw new IndexDbException("[IndexDatabase.rollback] " + e.getMessage(), e);
		}
	}

	/** Writes what is pending to the file (a failure reaches the caller undeclared). */
	public void flushCache()
	{
		try
		{
			commit();
		}
		catch (IndexDbException e)
		{
			// The checked IndexDbException is rethrown as an IllegalStateException with the same
			// message.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Keeps the connection of a long read in use. */
	public void ping() throws IndexDbException
	{
		// A trivial query touches the connection; a closed index fails through connection().
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT 1"))
		{
			rs.next();
		}
		catch (SQLException e)
		{
			throw new IndexDbException("[IndexDatabase.ping] " + e.getMessage(), e);
		}
	}

	/** Closes the database: committed when finalized, the pending writes dropped otherwise. */
	public void close(boolean finalize) throws IndexDbException
	{
		if (db == null)
		{
			return;
		}
		try
		{
			db.close(finalize);
		}
		catch (SQLException e)
		{
			throw new IndexDbException("[IndexDatabase.close] " + e.getMessage(), e);
		}
		finally
		{
			// db is cleared even when close throws, so a later close returns at once and a failed
			// close cannot be retried.
			db = null;
		}
	}

	/** Shrinks the closed database file to its data. */
	public void compact() throws IndexDbException
	{
		File dbFile = new File(folder, DB_NAME);
		// Opens its own JDBC connection through DriverManager, apart from db, which needs the
		// SQLite driver on the class path; VACUUM rewrites the file without its free pages.
		try (Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath()); Statement st = c.createStatement())
		{
			st.executeUpdate("VACUUM");
		}
		catch (SQLException e)
		{
			throw new IndexDbException("[IndexDatabase.compact] " + e.getMessage(), e);
		}
	}

	/** Writes the settings and counts of the index to the event's hidden log. */
	public void printDebugInfo()
	{
		if (event == null || db == null)
		{
			// Without an event, or after close, nothing is logged.
			return;
		}
		try
		{
			Connection c = connection();
			event.fireLogHideInfoEvent("[IndexDatabase] " + this + " user=" + userId + " set=" + backupSetName + "(" + backupSetId + ") job=" + readInfo(c, "job")
				+ " sequence=" + readInfo(c, "sequence") + " records=" + getRecordCount() + " destinations=" + destinations);
		}
		catch (SQLException e)
		{
			// A read failure is logged in place of the counts instead of being thrown.
			event.fireLogHideInfoEvent("[IndexDatabase] " + this + " " + e.getMessage());
		}
	}

	/** The versions of the view that match the condition (with its parameters), at most limit of them (0: all). */
	private Iterator<BackupFile> query(String jobRef, String condition, int limit, String... values)
	{
		try
		{
			String sql;
			String[] params = values;
			// Null, empty or Current selects the rows flagged current; any other value is a job
			// view.
			if (jobRef == null || "".equals(jobRef) || CURRENT.equals(jobRef))
			{
				sql = "SELECT data, index_link FROM files WHERE current = 1 AND deleted = 0 AND (" + condition + ") ORDER BY path";
			}
			else
			{
				// For each path and type, the greatest job not after jobRef is chosen, and it is
				// dropped if that row is a deletion. Example: with versions J1 and J3, view J2
				// gives J1; if the J3 row is a deletion, view J3 hides the path.
				sql = "SELECT f.data, f.index_link FROM files f WHERE f.deleted = 0 AND f.job = (SELECT MAX(g.job) FROM files g WHERE g.path = f.path AND g.type = f.type AND g.job <= ?)"
					+ " AND (" + condition + ") ORDER BY f.path";
				// jobRef is bound first because its placeholder comes before those of the
				// condition.
				params = new String[values.length + 1];
				params[0] = jobRef;
				System.arraycopy(values, 0, params, 1, values.length);
			}
			if (limit > 0)
			{
				// A limit of 0 or less leaves the result unbounded.
				sql += " LIMIT " + limit;
			}
			return select(sql, params).iterator();
		}
		catch (SQLException e)
		{
			// Wrapped unchecked because the callers that return iterators declare no exception.
			throw new IllegalStateException("[IndexDatabase.query] " + e.getMessage(), e);
		}
	}

	private ArrayList<BackupFile> select(String sql, String... params) throws SQLException
	{
		ArrayList<BackupFile> files = new ArrayList<BackupFile>();
		try (PreparedStatement ps = connection().prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				// Parameters are bound as strings in order; every row is read into the list before
				// the statement closes, so the result outlives it.
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					files.add(toBackupFile(rs.getBytes(1), rs.getString(2)));
				}
			}
		}
		return files;
	}

	private static BackupFile toBackupFile(byte[] data, String indexLink) throws SQLException
	{
		BackupFile bf = new BackupFile();
		try
		{
			bf.parseBytes(data, 0, data.length);
		}
		catch (java.io.IOException e)
		{
			// An unparsable blob becomes an SQLException, so callers handle it like any database
			// error.
			throw new SQLException("Unreadable index record: " + e.getMessage(), e);
		}
		bf.setIndexLink(indexLink);
		return bf;
	}

	private static Iterator<BackupFile> filtered(Iterator<BackupFile> files, BackupFileFilter fileFilter)
	{
		// With no filter the iterator is returned as it is; otherwise every entry is tested at
		// once and the kept ones are collected.
		if (fileFilter == null)
		{
			return files;
		}
		ArrayList<BackupFile> taken = new ArrayList<BackupFile>();
		while (files.hasNext())
		{
			BackupFile bf = files.next();
			if (fileFilter.accept(bf.getName(), bf))
			{
				taken.add(bf);
			}
		}
		return taken.iterator();
	}

	private static String escapeLike(String s)
	{
		// The backslash is escaped first so the escapes added after it are not doubled: "50%_x"
		// becomes "50\%\_x", matched with ESCAPE '\'.
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	@Override
	public String toString()
	{
		// Shows the file path and whether the index was opened writable.
		return "IndexDatabase{" + new File(folder, DB_NAME).getAbsolutePath() + (writable ? ", rw" : ", r") + "}";
	}
}
