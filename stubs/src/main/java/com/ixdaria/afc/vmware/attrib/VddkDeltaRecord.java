package com.ixdaria.afc.vmware.attrib;

/**
 * Stand-in for the VDDK delta record saved after a VM disk backup: the disk, its size, the
 * change id the backup was taken against and the one the next backup starts from. Written as
 * one XML element that {@link VddkDeltaInfo#parse} reads back.
 */
public class VddkDeltaRecord
{
	private final String diskId;
	private final long totalSize;
	private final String refId;
	private final String nextChangeId;
	private final String extra;

	public VddkDeltaRecord(String diskId, long totalSize, String refId, String nextChangeId, String extra)
	{
		this.diskId = diskId;
		this.totalSize = totalSize;
		this.refId = refId;
		this.nextChangeId = nextChangeId;
		this.extra = extra;
	}

	@Override
	public String toString()
	{
		return "<VddkDelta diskId=\"" + VddkDeltaInfo.escape(diskId) + "\" totalSize=\"" + totalSize + "\" refId=\"" + VddkDeltaInfo.escape(refId)
				+ "\" nextChangeId=\"" + VddkDeltaInfo.escape(nextChangeId) + "\" extra=\"" + VddkDeltaInfo.escape(extra) + "\"/>";
	}
}
