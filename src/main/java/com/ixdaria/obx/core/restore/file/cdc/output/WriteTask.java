package com.ixdaria.obx.core.restore.file.cdc.output;

/**
 * The work an output does on the restore's write threads (e.g. putting a completed partial file
 * in place).
 */
public abstract class WriteTask implements Runnable
{
}
