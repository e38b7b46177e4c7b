package com.ixdaria.alrero;

/**
 * A panel that names the help page for what it shows.
 */
public interface HelpProvider
{
	/** The help page of the panel shown, or null for none. */
	String getHelpPageName();
}
