package com.alrero.backupcmd;

/**
 * Marks the running unit of work a job's messages belong to.
 */
public interface JobHandle
{
}
