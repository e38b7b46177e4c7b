package com.ixdaria.afc.io;

import java.io.IOException;

/**
 * Controls a transfer stream: told of every block moved, it may wait (to limit the bandwidth) or
 * throw (to stop the transfer).
 */
public interface StreamControl
{
    void transferred(int bytes) throws IOException;
}
