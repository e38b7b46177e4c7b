package com.ixdaria.wui;

/**
 * The web UI's cleanup job slot (ActionFactory.cleanupJob): a login is refused while it runs. No
 * action of this part starts one.
 */
public class CleanupJob extends Thread
{
}
