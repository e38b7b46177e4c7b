/*
 * Lets a restore discard or stop a target's temporary write through the two calls its implementers
 * provide.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * A restore target that writes into a temporary place and moves the result into place only when
 * the restore of the file completes: abort() drops what was written after a failed download,
 * cancel() stops a write that is still running when the job is stopped.
 */
public interface CommitTarget
{
    void abort();

    void cancel();
}
