/*
 * Wraps a stored entry whose source was deleted so the browser can tell it apart by type, and copy
 * keeps that type.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;

/**
 * An entry of the backup whose source was deleted (the backup keeps it): a row shows it in red.
 */
public class DeletedMarker extends RestoreFile
{
	public DeletedMarker(RestoreFile file)
	{
		super(file);
	}

	@Override
	public Object copy()
	{
		return new DeletedMarker(this);
	}
}
