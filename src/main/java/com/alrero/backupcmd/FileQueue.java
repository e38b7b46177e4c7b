package com.alrero.backupcmd;

/** The queue a backup job's files pass through between the scan and the request generator. */
public interface FileQueue
{
}
