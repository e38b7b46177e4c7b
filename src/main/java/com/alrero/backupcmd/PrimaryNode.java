/*
 * Passes path and parent unchanged to ScheduleException and adds nothing else.
 */
package com.alrero.backupcmd;

public final class PrimaryNode extends ScheduleException {
	public PrimaryNode(final String path, final TreeNode parent) {
		super(path, parent);
	}
}
