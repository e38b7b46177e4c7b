/*
 * Stand-in for the Oracle database backup driver (it runs the Oracle tools against an Oracle
 * server, which cannot be had here): it keeps the connection settings and the state its
 * listeners read, and running a backup reports that Oracle backup is not available.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

public class OracleDatabase
{
    private final String host;
    private final String port;
    private final String sid;
    private final String user;
    private final String password;
    private final String home;
    private final long timeout;
    private volatile boolean stopped = false;
    private Thread workerThread = new Thread();
    private Process process = null;

    protected OracleDatabase(String host, String port, String sid, String user, String password, String home, long timeout)
    {
        this.host = host;
        this.port = port;
        this.sid = sid;
        this.user = user;
        this.password = password;
        this.home = home;
        this.timeout = timeout;
    }

    static ObcRes getRes()
    {
        return ProjectInfo.getResources();
    }

    static void setStopped(OracleDatabase db, boolean stopped)
    {
        db.stopped = stopped;
    }

    static Thread getWorkerThread(OracleDatabase db)
    {
        return db.workerThread;
    }

    static Process getProcess(OracleDatabase db)
    {
        return db.process;
    }

    protected final void doExecute()
    {
        throw new UnsupportedOperationException("[OracleDatabase] Oracle database backup of " + sid + "@" + host + ":" + port
                + " is not available on this platform.");
    }
}
