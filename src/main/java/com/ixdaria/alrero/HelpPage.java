/*
 * Implemented by pages that supply their own help page name.
 */
package com.ixdaria.alrero;

/** A page with its own help: the file name of its help page (null for none). */
public interface HelpPage
{
	String getHelpPage();
}
