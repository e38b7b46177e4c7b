package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VmContext;
import com.ixdaria.afc.vmware.vddk.VddkCbtException;
import com.ixdaria.afc.vmware.vddk.VddkDataMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for the loader of VMware changed block tracking areas (QueryChangedDiskAreas on the
 * host). The host keeps, beside each disk image of the datastore (see VddkSession), the list
 * "<disk>.changes": one "changeId offset length" line per area written since tracking began,
 * change ids counting up. The disk's current change id is the highest one ("0" without
 * changes); the areas changed since a change id are those of the later lines, and "*" (or
 * "INVALID_KEY") asks for the whole disk.
 */
public class ChangedAreaLoader
{
	/** The disk of the delta info: its path and name, or its disk id alone. */
	private static File disk(VmContext vm, VddkDeltaInfo info)
	{
		return "".equals(info.getPath()) ? vm.getVddkSession().getDiskFile(info.getDiskId(), "")
			: vm.getVddkSession().getDiskFile(info.getPath(), info.getDiskName());
	}

	private static List<String> changes(File disk) throws VddkCbtException
	{
		File list = new File(disk.getPath() + ".changes");
		try
		{
			return list.isFile() ? Files.readAllLines(list.toPath()) : List.of();
		}
		catch (IOException e)
		{
			throw new VddkCbtException("Cannot read the changed areas of \"" + disk + "\": " + e.getMessage());
		}
	}

	public static void loadChangedAreas(VmContext vm, String changeId, VddkDeltaInfo info, VddkDataMap dataMap) throws VddkCbtException
	{
		File disk = disk(vm, info);
		if (!disk.isFile())
			throw new VddkCbtException("No disk \"" + disk + "\"");
		if ("*".equals(changeId) || "INVALID_KEY".equals(changeId))
		{
			dataMap.setRange(0, disk.length());
			return;
		}
		long since;
		try
		{
			since = Long.parseLong(changeId);
		}
		catch (NumberFormatException e)
		{
			throw new VddkCbtException("Unknown change id \"" + changeId + "\" of \"" + disk + "\"");
		}
		for (String line : changes(disk))
		{
			String[] area = line.trim().split("\\s+");
			if (area.length == 3 && Long.parseLong(area[0]) > since)
				dataMap.setRange(Long.parseLong(area[1]), Long.parseLong(area[2]));
		}
	}

	/** The disk's current change id (as a snapshot of it reports). */
	public static String getCurrentChangeId(VmContext vm, VddkDeltaInfo info) throws VddkCbtException
	{
		long id = 0;
		for (String line : changes(disk(vm, info)))
		{
			String[] area = line.trim().split("\\s+");
			if (area.length == 3) id = Math.max(id, Long.parseLong(area[0]));
		}
		return Long.toString(id);
	}
}
