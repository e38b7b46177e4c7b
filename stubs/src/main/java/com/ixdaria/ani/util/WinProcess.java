/*
 * Stand-in for the process object of the Windows native helper (CreateProcessAsUser with its own
 * handles). No such process is ever created on this platform; the type exists for the checks that
 * close its handles.
 */
package com.ixdaria.ani.util;

public abstract class WinProcess extends Process
{
    /** Closes the native handles of the process. */
    public abstract void closeHandles() throws java.io.IOException;
}
