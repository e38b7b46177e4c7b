package com.ixdaria.afc.cloud;

/**
 * Deletes one entry (a file, or a folder whose files are gone) of a storage; a failure is
 * reported to the owner's event sink.
 */
public class DeleteFileTask implements Runnable
{
	private final CloudManager owner;
	private final CloudManager target;
	private final String parent;
	private final String name;

	public DeleteFileTask(CloudManager owner, CloudManager target, String parent, String name)
	{
		this.owner = owner;
		this.target = target;
		this.parent = parent == null ? "" : parent;
		this.name = name;
	}

	public void run()
	{
		try {
			if (!target.delete(parent, name)) {
				owner.getLogger().fireErrorEvent("[DeleteFileTask] Fail to delete '" + target.joinPath(parent, name) + "'");
			}
		} catch (Exception e) {
			owner.getLogger().fireErrorEvent("[DeleteFileTask] Fail to delete '" + target.joinPath(parent, name) + "'. Error='" + e.getMessage() + "'");
		}
	}

	@Override
	public String toString()
	{
		return "DeleteFileTask[" + parent + "/" + name + "]";
	}
}
