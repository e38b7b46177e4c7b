/*
 * Pairs a socket with a flag set by whoever constructs it; isNew only reports that flag and does
 * not check the socket.
 */
package com.alrero.backupcmd;

import java.net.Socket;

/**
 * A socket handed out by the SocketPool; isNew tells a fresh connection from a reused one.
 */
final class PooledSocket
{
    private final Socket socket;
    private final boolean fresh;

    PooledSocket(Socket socket, boolean fresh)
    {
        this.socket = socket;
        this.fresh = fresh;
    }

    public final Socket getSocket() { return socket; }

    public final boolean isNew() { return fresh; }
}
