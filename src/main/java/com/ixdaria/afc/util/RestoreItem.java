package com.ixdaria.afc.util;

/** One restore work item (a path). */
public interface RestoreItem extends PathTask, ListItem
{
}
