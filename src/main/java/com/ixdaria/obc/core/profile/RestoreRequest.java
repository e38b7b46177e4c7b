package com.ixdaria.obc.core.profile;

/** Marks a command that lists or restores the files of a backup set. */
public interface RestoreRequest
{
}
