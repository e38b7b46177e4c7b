/*
 * Passes the path of each file written by the stream to onFileReady of the event log that belongs
 * to the stream's restorer.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.StreamListener;

/**
 * Logs each file a tar restore unpacks to the restore log of its job.
 */
class RestoreStreamListener implements StreamListener
{
    private final ListeningFileStream stream;

    RestoreStreamListener(ListeningFileStream stream)
    {
        this.stream = stream;
    }

    public void fileWritten(String path, long size)
    {
        // The restorer is looked up again on every call instead of being kept.
        ListeningFileStream.getRestorer(stream).eventLog.onFileReady(path);
    }
}
