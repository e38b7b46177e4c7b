package com.ixdaria.afc.util;

/** Work run on a path after the restore of it. */
public interface PostRunTask extends PathTask
{
}
