package com.ixdaria.obc.core.profile;

/** An item of a restore that may go to a shared (network) location. */
public interface ShareEntry
{
}
