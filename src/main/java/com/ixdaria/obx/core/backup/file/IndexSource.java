/*
 * An immutable bundle of the two transfer monitors and the local controller a download uses.
 * Either monitor may be null; IndexLoader builds its sources with no file source.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.FileTransferMonitor;
import com.ixdaria.afc.cloud.LocalController;
import com.ixdaria.afc.cloud.TransferMonitor;

/**
 * How the files of an index come down from a destination: single named files (fileSource), the
 * whole folder (folderSource), and the local side of the download.
 */
public class IndexSource
{
	/**
	 * IndexLoader passes null here, so users of such a source must check for null before using the
	 * file source.
	 */
	private final FileTransferMonitor fileSource;
	private final TransferMonitor folderSource;
	private final LocalController localController;

	public IndexSource(FileTransferMonitor fileSource, TransferMonitor folderSource, LocalController localController)
	{
		this.fileSource = fileSource;
		this.folderSource = folderSource;
		this.localController = localController;
	}

	public FileTransferMonitor getFileSource()
	{
		return fileSource;
	}

	public TransferMonitor getFolderSource()
	{
		return folderSource;
	}

	public LocalController getLocalController()
	{
		return localController;
	}
}
