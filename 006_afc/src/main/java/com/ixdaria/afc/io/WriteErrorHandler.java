package com.ixdaria.afc.io;

import java.io.IOException;

/** Decides what a failed write to a destination does: true = retry it, false = give up (the error is thrown). */
public interface WriteErrorHandler
{
    boolean onWriteError(String path, IOException error);
}
