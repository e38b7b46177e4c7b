/*
 * Holds a process-wide ProjectInfo in a volatile static field, so a value set on one thread is
 * seen by others. getProjectInfo returns null until setProjectInfo is called; ProfileManager reads
 * it on each server call.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.obc.core.ProjectInfo;

/**
 * The project (client home, profile, managers) the desktop client works on, set once the client
 * has loaded it and read by the screens.
 */
public final class ProjectContext
{
    private static volatile ProjectInfo projectInfo;

    private ProjectContext()
    {
    }

    public static ProjectInfo getProjectInfo()
    {
        return projectInfo;
    }

    public static void setProjectInfo(ProjectInfo info)
    {
        projectInfo = info;
    }
}
