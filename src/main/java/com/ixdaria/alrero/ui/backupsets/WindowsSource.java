/*
 * Names each source by a constant holding an optional folder under the user's home; isEnabled
 * checks the disk each time it is called.
 */
package com.ixdaria.alrero.ui.backupsets;

import java.io.File;

/**
 * The Windows sources that a file set names by flag (FileSettings): the desktop, My Documents and
 * Favorites folders of the user, offered when they exist, and the mail stores (Outlook, Outlook
 * Express or Windows Mail, Windows Live Mail), offered always (MailClientDetector tells which
 * client is there).
 */
public enum WindowsSource {
	/**
	 * A null folder marks a mail store, which isEnabled always reports as enabled.
	 */
	DESKTOP("Desktop"), MY_DOCUMENTS("Documents"), FAVOURITES("Favorites"), OUTLOOK(null), MAIL(null), LIVE_MAIL(null);

	private final String folder;

	WindowsSource(String folder) {
		this.folder = folder;
	}

	public static WindowsSource desktop() { return DESKTOP; }

	public static WindowsSource myDocuments() { return MY_DOCUMENTS; }

	public static WindowsSource favourites() { return FAVOURITES; }

	public static WindowsSource outlook() { return OUTLOOK; }

	public static WindowsSource mail() { return MAIL; }

	public static WindowsSource liveMail() { return LIVE_MAIL; }

	public boolean isEnabled() {
		// Example: DESKTOP is enabled only if <user.home>/Desktop is a directory; a plain file of
		// that name does not count.
		return folder == null || new File(System.getProperty("user.home"), folder).isDirectory();
	}
}
