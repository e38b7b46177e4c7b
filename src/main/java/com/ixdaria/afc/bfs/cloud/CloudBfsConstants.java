/*
 * Collects constants shared by the cloud backup file system: chunk sizes scaled by the memory
 * mode, on/off switches read from JVM system properties, regular expressions that recognise backup
 * paths, a default XML configuration for the index table, and comparators for ordering entries. As
 * interface fields they are initialized once, in declaration order, when the interface is first
 * used, so a property changed later has no effect and a field may only rely on fields declared
 * above it.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.alrero.cbs.MemoryMode;

import java.util.Comparator;
import java.util.regex.Pattern;

public interface CloudBfsConstants
{

	BackupFileType[] ENTRIES = BackupFileType.getAll();

	/**
	 * The size of a data chunk.
	 */
	int CHUNK_SIZE = ( ( MemoryMode.LOW_MEMORY ) ? 4 : 32 ) * 1024 * 1024;

	/**
	 * Half the chunk size minus 2k.
	 */
	public static final int CHUNK_THRESHOLD = ( CloudBfsConstants.CHUNK_SIZE >> 1 ) - 2048;

	/**
	 * Holds the raw property text, which is null when the property is unset. DEBUG below and the
	 * other boolean switches here are on only for the text true in any letter case; null or any
	 * other value gives false, because equalsIgnoreCase returns false for null.
	 */
	public static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.bfs.cloud.debug");

	public static final boolean DEBUG = "true".equalsIgnoreCase(DEBUG_PROPERTY);

	/**
	 * Whether running as a cluster server.
	 */
	boolean CLUSTER_SERVER = "true".equalsIgnoreCase(System.getProperty("cluster.server"));

	/**
	 * Debug flag for appending data to BFS files.
	 */
	boolean APPEND_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obs.core.bfs.append.debug"));

	boolean SLOW_RESPONSE_DEBUG = "true".equalsIgnoreCase(System.getProperty("slowResponse.debug"));

	boolean LB_APPEND_ERROR_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obs.core.lb.append.error.debug"));

	boolean SPEED_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.rps.speed.debug"));

	boolean BFS_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.debug"));

	boolean BFS_LOCK_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.lock.debug"));

	boolean FLUSH_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.flush.debug"));

	boolean ADD_FILE_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.addFile.debug"));

	boolean KEEP_INDEX_DEBUG = "true".equalsIgnoreCase(System.getProperty("keepIndex.debug"));

	/**
	 * Matches a path containing a separator, a date-shaped folder of four digits followed by five
	 * dash-and-two-digit groups, a separator, then either four nested folders each named 0x plus
	 * two hex digits or the word root, then a separator and a run of digits; forward slash and
	 * backslash are both accepted as separators.
	 */
	Pattern DATED_ROOT_PATH_PATTERN = Pattern.compile(".*(\\/|\\\\)\\d{4}(-\\d{2}){5}(\\/|\\\\)"//
			+ "(0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}|root)" //
			+ "(\\/|\\\\)\\d+.*");

	/**
	 * Same shape as the dated pattern but without the date folder, so the owner folders or root
	 * can follow any separator directly.
	 */
	Pattern ROOT_PATH_PATTERN = Pattern.compile(".*(\\/|\\\\)" //
			+ "(0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}|root)"//
			+ "(\\/|\\\\)\\d+.*");

	/**
	 * Stops at the owner folders or root and allows at most one trailing separator, instead of
	 * requiring a numeric folder after them.
	 */
	Pattern OWNER_DIR_PATTERN = Pattern.compile(".*(\\/|\\\\)" //
			+ "(0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}|root)"//
			+ "(\\/|\\\\){0,1}");

	// System property for closing AsyncBraf
	String CLOSE_BRAF_ASYNC_PROPERTY = System.getProperty("com.ixdaria.afc.bfs.CloseBrafAsync");

	// Debug property for closing AsyncBraf
	String CLOSE_BRAF_ASYNC_DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.bfs.CloseBrafAsync.debug");

	/**
	 * BFS_DEBUG is declared above and is therefore already initialized here; when it is on, this
	 * switch is forced on whatever its own property says.
	 */
	boolean CLOSE_BRAF_ASYNC_DEBUG = (CloudBfsConstants.BFS_DEBUG) ? true : "true".equalsIgnoreCase(CLOSE_BRAF_ASYNC_DEBUG_PROPERTY);

	boolean INDEX_CORRUPTED_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.IndexCorrupted.debug"));

	/**
	 * Length of the "Current" tag.
	 */
	public final int CURRENT_TAG_LENGTH = "Current".length();

	/**
	 * Length of the standard date pattern yyyy-MM-dd-HH-mm-ss
	 */
	public final int DATE_PATTERN_LENGTH = "yyyy-MM-dd-HH-mm-ss".length();

	/**
	 * Length of the "ALL" tag.
	 */
	public final int ALL_TAG_LENGTH = "ALL".length();

	static final boolean RESTORE_ENCODE_ENFORCE_DEBUG = "true".equalsIgnoreCase(System
			.getProperty("com.ixdaria.afc.bfs.restoreEncodeEnforce.debug"));

	/**
	 * BackupSet ID used for the resource monitor; empty if the property is not set.
	 */
	static final String BSET_ID = System.getProperty("internal.com.ixdaria.afc.bfs.ResourceMonitor.BSetID") == null ? "" : System
			.getProperty("internal.com.ixdaria.afc.bfs.ResourceMonitor.BSetID");

	public static final String CONCURRENT_DEBUG_PROPERTY = System
			.getProperty("internal.com.ixdaria.afc.bfs.AccessManager.concurrentDebug");

	/**
	 * Debug flag for concurrent access in the AccessManager.
	 */
	public static final boolean CONCURRENT_DEBUG = "true".equalsIgnoreCase(CONCURRENT_DEBUG_PROPERTY);

	/**
	 * The default BDB configuration xml string.
	 */
	static final String BDB_CONFIG_XML = //
	new StringBuilder() //
			.append("<?xml version=\"1.0\"?>\n") //
			.append("<bdb version=\"2\" key-class=\"").append(BackupFileKey.class.getName()).append("\" value-class=\"")
			.append(BackupFile.class.getName()).append("\"") //
			.append("  table-name=\"index\" table-extension=\".b2b\" max-data-file-bit-size=\"33\" max-journal-bit-size=\"26\"") //
			.append("  max-free-node-bit-size=\"26\" max-auto-extend-size=\"50G\" >\n") //
			.append("    <data-file number=\"0\">").append("${top-dir}").append("/${table-name}.b2b</data-file>\n") //
			.append("    <journal snapshot=\"0\" number=\"0\">").append("${top-dir}").append("/${table-name}-s0.j00</journal>\n") //
			.append("    <snapshot number=\"0\" filesize=\"0\" type=\"0\">0</snapshot>\n") //
			.append("    <free-node snapshot=\"0\" index=\"0\" number=\"0\">").append("${top-dir}")
			.append("/${table-name}-s0i0.fnl</free-node>\n") //
			.append("    <auto-extend max-size=\"50G\">").append("${top-dir}").append("</auto-extend>") //
			.append("    <index-comparator index=\"0\">com.ixdaria.afc.db.bdb2.TreeKeyNode$KeyMap$1</index-comparator>\n") //
			.append("</bdb>") //
			.toString();

	/**
	 * Relative path of a gzipped retention file: a numeric folder, files, a date-shaped folder,
	 * then retention.xml with its dot escaped by replace, two dot-separated runs of lowercase hex
	 * digits that may each be empty, and .gz. It has no leading wildcard, so a whole-string match
	 * must start at the numeric folder.
	 */
	String RETENTION_FILE_REGEX = "\\d+(\\/|\\\\)" //
			+ "files" //
			+ "(\\/|\\\\)\\d{4}(-\\d{2}){5}(\\/|\\\\)" //
			+ "retention.xml".replace(".", "\\.") //
			+ "\\." + "[a-f0-9]*\\." + "[a-f0-9]*\\.gz";

	Pattern RETENTION_FILE_PATTERN = Pattern.compile(RETENTION_FILE_REGEX);

	public static final Comparator KEY_ORDER = new KeyComparator();

	public static final Comparator TIME_ORDER = new TimeComparator();

	/**
	 * Refers to the same instance as TIME_ORDER, so code that asks for the default ordering gets
	 * time ordering.
	 */
	public static final Comparator DEFAULT_ORDER = CloudBfsConstants.TIME_ORDER;

	public static final Comparator SIZE_ORDER = new SizeComparator();

	public static final Comparator PATH_ORDER = new PathComparator();

	public static final Comparator DEPTH_ORDER = new DepthComparator();
	
}
