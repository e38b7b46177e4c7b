package com.ixdaria.wui;

/**
 * The web UI's restore job slot (ActionFactory.restoreJob): a login is refused while it runs. No
 * action of this part starts one.
 */
public class RestoreJob extends Thread
{
}
