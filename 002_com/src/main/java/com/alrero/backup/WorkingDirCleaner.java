package com.alrero.backup;

import com.alrero.backupcmd.JobManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/**
 * The job records of a user home (the backupcmd JobManager, which the merge workers record into)
 * and the cleaning of the working folder a utility job leaves: the merge folders
 * (&lt;working dir&gt;/&lt;set id&gt;/&lt;destination type&gt;@&lt;destination id&gt;/ret) of a destination.
 */
public class WorkingDirCleaner
{
	private final JobManager records;

	public WorkingDirCleaner(JobManager records)
	{
		this.records = records;
	}

	public final JobManager getRecords()
	{
		return records;
	}

	public final void clean(String workingDir, AbstractDestination dest)
	{
		File[] sets = new File(workingDir).listFiles();
		for (int i = 0; sets != null && i < sets.length; i++)
		{
			File ret = new File(new File(sets[i], dest.getTypeName() + "@" + dest.getId()), "ret");
			if (ret.isDirectory())
			{
				FileUtil.deleteAll(ret);
			}
		}
	}
}
