package com.alrero.backupcmd;

/**
 * What deleteWithRetry clears the IPC content of a running job from before it deletes the
 * job's status file (VMwareIpcThread.createAndStart); it holds nothing of its own.
 */
final class DeleteRetryHandler extends ArrayUtil
{
}
