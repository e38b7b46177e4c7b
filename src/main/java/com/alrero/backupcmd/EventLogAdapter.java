/*
 * Forwards the library's log callbacks to the owning command's events object, mapping info,
 * warning and error messages to the matching fire methods. A permission error becomes a warning
 * only when the file is a source path of the owner's backup set or lies inside one; otherwise it
 * is dropped.
 */
package com.alrero.backupcmd;

public final class EventLogAdapter extends com.ixdaria.afc.util.LogHandler {

	private final AbstractBackupSetCmd owner;

	public EventLogAdapter(AbstractBackupSetCmd owner) {
		this.owner = owner;
	}

	public final void onLogInfo(com.ixdaria.afc.event.LogMessage event) {
		owner.events.fireLogInfoEvent(event);
	}

	public final void onLogWarning(com.ixdaria.afc.event.LogMessage event) {
		owner.events.fireLogWarnEvent(event);
	}

	public final void onLogError(com.ixdaria.afc.event.LogMessage event) {
		owner.events.fireLogErrorEvent(event);
	}

	public final void onPermissionError(String fileName, String errMessage) {
		if (owner.backupSet.isSourcePath(fileName) ||
			owner.backupSet.isInSourcePath(fileName)) {
			owner.events.fireLogWarnEvent(CommandJobBase.messages.getMessage("BS_FILE_PERMISSION_ERROR", fileName, errMessage));
		}
	}
}
