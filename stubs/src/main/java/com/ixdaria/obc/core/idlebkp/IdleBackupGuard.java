package com.ixdaria.obc.core.idlebkp;

/**
 * Stand-in for the host guard that keeps the machine from going to sleep while continuous or
 * idle-time backups run (a Windows power-request native). Not available on this platform: start()
 * and stop() change nothing and isAvailable() is false.
 */
public final class IdleBackupGuard
{
    private IdleBackupGuard()
    {
    }

    public static boolean isAvailable()
    {
        return false;
    }

    public static void start()
    {
    }

    public static void stop()
    {
    }
}
