package com.ixdaria.obc.core.profile;

/** The settings of a user profile handed to a restore (the restore reads none of them itself). */
public class ProfileSettings
{
}
