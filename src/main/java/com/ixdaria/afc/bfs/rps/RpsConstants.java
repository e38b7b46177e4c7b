/*
 * Gathers replication settings read from JVM system properties and the build configuration, and
 * derives the base and configuration directories used to locate obs.xml. All values are fixed when
 * the interface is first initialized, and that initialization may create the configured directory
 * on disk.
 */
package com.ixdaria.afc.bfs.rps;

import com.ixdaria.afc.util.PathUtil;
import com.alrero.cbs.BuildConfig;

import java.io.File;

public interface RpsConstants
{

	boolean KEEP_LOG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.rps.keeplog"));

	/**
	 * In a development build an unset property turns debugging on and a set one must read true; in
	 * other builds only the text true in any letter case turns it on. NO_SYNC below follows the
	 * same rule.
	 */
	boolean RPS_DEBUG = BuildConfig.DEV_MODE ? System.getProperty("com.ixdaria.afc.net.rps.debug") == null ? true : "true"
			.equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.rps.debug")) : "true".equalsIgnoreCase(System
			.getProperty("com.ixdaria.afc.net.rps.debug"));
	
	boolean RPS_CONFIG_FLAG = BuildConfig.RPS_CONFIG;

	/**
	 * Kept as text; when the property is unset the value is the string -1.
	 */
	String RESYNC_TIME = System.getProperty("com.ixdaria.obs.core.rps.resynctime") == null ? "-1" : System
			.getProperty("com.ixdaria.obs.core.rps.resynctime");

	boolean NO_SYNC = BuildConfig.DEV_MODE ? System.getProperty("com.ixdaria.obs.core.rps.nosync") == null ? true : "true"
			.equalsIgnoreCase(System.getProperty("com.ixdaria.obs.core.rps.nosync")) : "true".equalsIgnoreCase(System
			.getProperty("com.ixdaria.obs.core.rps.nosync"));

	boolean REPLICATE_FILE_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.rps.replicateFile.debug"));

	boolean LIST_REMOTE_FILE_SPEED_DEBUG = "true".equalsIgnoreCase(System
			.getProperty("com.ixdaria.afc.net.rps.listRemoteFile.speed.debug"));

	boolean SLEEP = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.rps.sleep"));

	boolean LIST_REMOTE_FILES_DEBUG = "true".equalsIgnoreCase(System
			.getProperty("internal.com.ixdaria.afc.net.rps.replicateFile.listRemoteFiles.debug"));

	boolean REPLICATE_ACTION_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.rps.replicateFile.action.debug"));

	/**
	 * The catalina.base system property.
	 */
	String CATALINA_BASE = System.getProperty("catalina.base");

	/**
	 * Without catalina.base, new File("") resolves to the process working directory, so the base
	 * is an absolute path in either case.
	 */
	String BASE_DIR_PATH = (CATALINA_BASE == null ? new File("").getAbsolutePath() : new File(CATALINA_BASE).getAbsolutePath());

	String NORMALIZED_BASE_DIR = PathUtil.normalizePath(BASE_DIR_PATH);

	/**
	 * The base directory.
	 * 
	 * @see #BASE_DIR_PATH
	 */
	File BASE_DIR = new File(NORMALIZED_BASE_DIR);

	String CONF_PATH_PROPERTY = System.getProperty("tc.rps.conf.path");

	/**
	 * The property path is used if it already exists or mkdirs manages to create it; otherwise, or
	 * when the property is unset, the conf folder under BASE_DIR is used.
	 */
	File CONF_DIR = (CONF_PATH_PROPERTY != null
							&& (new File(CONF_PATH_PROPERTY).exists() || new File(CONF_PATH_PROPERTY).mkdirs()) ? new File(
							CONF_PATH_PROPERTY) : new File(BASE_DIR, "conf"));

	/**
	 * The obs.xml configuration file in the configuration directory.
	 * 
	 * @see #CONF_DIR
	 */
	File OBS_XML_FILE = new File(CONF_DIR, "obs.xml");
	
	

}
