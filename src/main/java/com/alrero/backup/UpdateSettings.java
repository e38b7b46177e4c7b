/*
 * Reads and checks the home-dir, work-dir, update, download and install children of a settings
 * element, stopping at the first problem. The home directory is resolved first because the work
 * directory is resolved against it. The two directories and the download path and file name are
 * kept in fields. A missing tag raises MissingTagException, and bad values raise
 * InvalidSettingException or FileNotFoundException, all rethrown unchecked through rethrow.
 */
package com.alrero.backup;

import java.io.File;
import java.io.FileNotFoundException;

import org.jdom.Element;

public final class UpdateSettings {
	private String homeEnv;
	private String homePath;
	private String workEnv;
	private String workPath;
	private File homeDir;
	private File workDir;
	private String downloadPath;
	private String downloadFileName;

	public UpdateSettings() {
		homeEnv = "";
		homePath = "";
		workEnv = "";
		workPath = "";
		downloadPath = "";
		downloadFileName = "";
	}

	public final File getWorkDir() {
		return workDir;
	}

	public final String getDownloadFileName() {
		return downloadFileName;
	}

	public final void load(Element el) {
		try {
			Element e = el.getChild("home-dir");
			if (e == null)
				throw new MissingTagException("<home-dir> tag not found");
			homeEnv = e.getAttributeValue("env");
			homePath = e.getAttributeValue("path");
			// The env attribute names a Java system property, read only when path is absent. For
			// example, env "user.home" with no path takes the home path from that property, and an
			// unset property is an error.
			if (homeEnv != null && homePath == null) {
				homePath = System.getProperty(homeEnv);
				if (homePath == null)
					throw new InvalidSettingException(new StringBuffer().append("[")
							.append(homeEnv)
							.append("] variable has not been set in system")
							.toString());
			}
			if (homeEnv == null)
				homeEnv = "";
			if (homePath == null) {
				throw new InvalidSettingException("<home-dir> not set");
			} else {
				try {
					// The canonical form resolves parts such as "..", and the directory must
					// exist; a failure here reports the path as first built.
					homeDir = new File(homePath);
					homeDir = homeDir.getCanonicalFile();
				} catch (Exception ex) {
					throw new FileNotFoundException(new StringBuffer()
							.append("Home Dir not found in system (Location: ")
							.append(homeDir.getAbsolutePath()).append(")")
							.toString());
				}

				if (!homeDir.exists())
					throw new FileNotFoundException(new StringBuffer()
							.append("Home Dir not found in system (Location: ")
							.append(homeDir.getAbsolutePath()).append(")")
							.toString());
			}
			e = el.getChild("work-dir");
			if (e == null)
				throw new MissingTagException("<work-dir> not found");
			// Follows the same env and path rules as home-dir, but a missing path with no env is
			// reported as MissingTagException here.
			workEnv = e.getAttributeValue("env");
			workPath = e.getAttributeValue("path");
			if (workEnv != null && workPath == null) {
				workPath = System.getProperty(workEnv);
				if (workPath == null)
					throw new InvalidSettingException(new StringBuffer().append("[")
							.append(workEnv)
							.append("] variable has not been set in system")
							.toString());
			}
			if (workEnv == null)
				workEnv = "";
			if (workPath == null) {
				throw new MissingTagException("<work-dir> not set");
			} else {
				try {
					// The work path is taken relative to the home directory, so home /opt/app and
					// path "work" give /opt/app/work, which must exist.
					workDir = new File(homeDir.getAbsoluteFile(), workPath);
					workDir = workDir.getCanonicalFile();
				} catch (Exception ex) {
					throw new FileNotFoundException(new StringBuffer()
							.append("Work Dir not found in system (Location: ")
							.append(workDir.getAbsolutePath()).append(")")
							.toString());
				}

				if (!workDir.exists())
					throw new FileNotFoundException(new StringBuffer()
							.append("Work Dir not found in system (Location: ")
							.append(workDir.getAbsolutePath()).append(")")
							.toString());
			}

			Element update = el.getChild("update");
			if (update == null)
				throw new MissingTagException("<update> not found");
			String tag_update_interval;
			if ((tag_update_interval = update.getAttributeValue("interval")) != null)
				try {
					Integer.parseInt(tag_update_interval);
				} catch (NumberFormatException nfe) {
				}
			String tag_update_auto;
			if ((tag_update_auto = update.getAttributeValue("auto")) != null)
				tag_update_auto.toLowerCase().equals("false");
			String tag_update_showGui;
			if ((tag_update_showGui = update.getAttributeValue("show-gui")) != null)
				tag_update_showGui.toLowerCase().equals("false");

			Element download = el.getChild("download");
			if (download == null)
				throw new MissingTagException("<download> not found");
			// Both download attributes are optional and default to "obs/liveUpdate" and
			// "index.xml".
			downloadPath = download.getAttributeValue("filepath");
			if (downloadPath == null)
				downloadPath = "obs/liveUpdate";
			downloadFileName = download.getAttributeValue("filename");
			if (downloadFileName == null)
				downloadFileName = "index.xml";
			String tag_download_auto;
			if ((tag_download_auto = download.getAttributeValue("auto")) != null)
				tag_download_auto.toLowerCase().equals("false");

			Element install = el.getChild("install");
			if (install == null)
				throw new MissingTagException("<install> not found");
			String tag_install_date;
			// A missing install date defaults to "Update", which falls to the catch-all weekday 8.
			if ((tag_install_date = install.getAttributeValue("date")) == null)
				tag_install_date = "Update";
			try {
				int weekday;
				// Names match case-sensitively: "day" gives 0 and "Sunday" through "Saturday" give
				// 1 to 7, so "monday" in lower case also gets 8.
				if (tag_install_date.equals("day"))
					weekday = 0;
				else if (tag_install_date.equals("Sunday"))
					weekday = 1;
				else if (tag_install_date.equals("Monday"))
					weekday = 2;
				else if (tag_install_date.equals("Tuesday"))
					weekday = 3;
				else if (tag_install_date.equals("Wednesday"))
					weekday = 4;
				else if (tag_install_date.equals("Thursday"))
					weekday = 5;
				else if (tag_install_date.equals("Friday"))
					weekday = 6;
				else if (tag_install_date.equals("Saturday"))
					weekday = 7;
				else
					weekday = 8; // "Update" and any other value
				new InstallDay(weekday);
			} catch (Exception ex) {
				throw new MissingTagException(
						"<install date> not correct, please use valid values");
			}
			String tag_install_time;
			if ((tag_install_time = install.getAttributeValue("time")) == null)
				tag_install_time = "03:00";
			try {
				TimeOfDay.parse(tag_install_time);
			} catch (NumberFormatException nfe) {
				throw new MissingTagException(
						"<install time> not correct, please use HH:MM format");
			}

			String tag_install_auto;
			if ((tag_install_auto = install.getAttributeValue("auto")) != null)
				tag_install_auto.toLowerCase().equals("false");
			String tag_install_retry = install.getAttributeValue("retry");
			try {
				Integer.parseInt(tag_install_retry);
			} catch (Exception ex) {
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
