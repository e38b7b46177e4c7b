/*
 * Entry point of the desktop client. It checks the home folder argument, loads its options, builds
 * the ProjectInfo from the first listed user home, and publishes it to ProjectContext and
 * AppContextHolder. Only then does it queue the main window on the Swing event thread, so the
 * window can read the context when it starts.
 */
package com.ixdaria.obc.ui;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.obc.core.OptionLoader;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Start of the desktop client: java com.ixdaria.obc.ui.Start &lt;application home&gt;. Loads the
 * home's options (afc.opt) and the project of its first user home (home.txt), and opens the
 * window the installation's edition uses (the CBK Go edition its own), starting with the sign-in.
 */
public final class Start
{
	private Start()
	{
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: java com.ixdaria.obc.ui.Start <application home>");
			System.exit(1);
		}
		// The canonical form resolves a relative path against the working directory before the
		// directory check.
		File home = new File(args[0]).getCanonicalFile();
		if (!home.isDirectory())
		{
			System.err.println("Application home not found: " + home);
			System.exit(1);
		}
		OptionLoader.load(home);
		List homes = ProjectInfo.readHomeList(home);
		// An empty home list leaves the user home null, and ProjectInfo then receives null.
		File userHome = homes.isEmpty() ? null : new File((String)homes.get(0));
		if (userHome != null && !userHome.isAbsolute())
		{
			// A relative entry is resolved against the application home, not the working
			// directory.
			userHome = new File(home, userHome.getPath());
		}
		ProjectInfo info = new ProjectInfo(home.getPath(), userHome == null ? null : userHome.getPath(), false, false);
		ProjectContext.setProjectInfo(info);
		AppContextHolder.set(new AppConfig(info));
		// The choice of launcher rests only on info.isCBKGo().
		if (info.isCBKGo())
		{
			SwingUtilities.invokeLater(com.ixdaria.cloudbackogo.ui.JMainFrame::launchCbkGo);
		}
		else
		{
			SwingUtilities.invokeLater(JMainFrame::launch);
		}
	}
}
