package com.ixdaria.obcs;

/**
 * The operating system a restore action runs on, as the action factory hands it to the actions.
 */
public class OsEnvironment
{
}
