package com.ixdaria.afc.vmware.vddk;

import java.util.List;

/**
 * Stand-in for the VDDK (native library) reader of the changed areas of an open virtual disk.
 * It needs a VddkLibrary, which cannot be made on this platform.
 */
public class VddkDiskReader
{
	private final VddkLibrary library;
	private final long diskHandle;
	private final List startOffsets;
	private final List lengths;

	public VddkDiskReader(VddkLibrary library, long diskHandle, List startOffsets, List lengths)
	{
		if (library == null)
		{
			throw new IllegalStateException("VDDK is unavailable on this platform");
		}
		this.library = library;
		this.diskHandle = diskHandle;
		this.startOffsets = startOffsets;
		this.lengths = lengths;
	}
}
