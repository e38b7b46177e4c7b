package com.ixdaria.wui;

/**
 * The web UI's profile job slot (ActionFactory.profileJob): a login is refused while it runs. No
 * action of this part starts one.
 */
public class ProfileJob extends Thread
{
}
