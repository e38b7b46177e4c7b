/*
 * Opens the main window. open installs the project information and a new AppConfig in the global
 * holders, then builds and shows the window on the Swing event thread. main first loads options
 * from its first argument.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.obc.core.OptionLoader;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * The start of the main window: MainWindowLauncher CB_HOME user-home opens it in its frame on
 * that user's profile.
 */
public class MainWindowLauncher
{
	public static MainWindow open(ProjectInfo info) throws Exception
	{
		ProjectContext.setProjectInfo(info);
		AppContextHolder.set(new AppConfig(info));
		// A one-slot array carries the window out of the lambda, which can only capture
		// effectively final locals. invokeAndWait returns only after the lambda has shown the
		// frame, so the slot is filled on return.
		MainWindow[] window = new MainWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new MainWindow();
			AppFrame frame = window[0].getFrame();
			frame.getLayers().add(window[0], AppFrame.MAIN_LAYER);
			frame.pack();
			frame.setVisible(true);
		});
		return window[0];
	}

	public static void main(String[] args) throws Exception
	{
		OptionLoader.load(new File(args[0]));
		open(new ProjectInfo(new File(args[0]).getCanonicalPath(), args[1], false, true));
	}
}
