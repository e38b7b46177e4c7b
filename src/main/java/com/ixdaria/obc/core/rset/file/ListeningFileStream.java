/*
 * Wraps a restore input stream bound to a file and registers a RestoreStreamListener on the
 * underlying delegate stream. The listener can reach the owning RestoreContext through
 * getRestorer(). Both listener methods do nothing while no delegate is set.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.BaseFileStream;
import com.alrero.backupcmd.StreamListener;
import com.alrero.backupcmd.StreamOptions;

import java.io.File;
import java.io.InputStream;

public final class ListeningFileStream extends BaseFileStream
{
    private final RestoreContext restorer;
    private StreamListener listener;
    
    public ListeningFileStream(final InputStream inputStream, final File file, final RestoreContext restorer) {
        super(inputStream, file, new StreamOptions());
        this.listener = new RestoreStreamListener(this);
        this.restorer = restorer;
    }
    
    protected final void addStreamListener() {
        if (this.delegate != null) {
            this.delegate.addListener(this.listener);
        }
    }
    
    protected final void removeStreamListener() {
        if (this.delegate != null) {
            this.delegate.removeListener(this.listener);
        }
    }
    
    /**
     * Static accessor that gives the listener access to the shared restore context.
     */
    static RestoreContext getRestorer(final ListeningFileStream listeningFileStream) {
        return listeningFileStream.restorer;
    }
}
