/*
 * Gives pages access to the window's shared MessageHandler; AppFrame implements it.
 */
package com.ixdaria.alrero.ui;

/** The client's main window, which the pages and wizards show their messages through. */
public interface MainView
{
	MessageHandler getMessageHandler();
}
