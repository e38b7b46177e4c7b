package com.ixdaria.obx.core.restore;

/**
 * The job list of a restore, as the restore actions hand it on. The run-direct migration reads
 * nothing from it.
 */
public class RestoreJobListUtil
{
}
