/*
 * Callback contract for a VSS database restore: a restore run calls one handler per event, and
 * each handler receives an InterruptEvent. An implementer must supply all fourteen handlers;
 * VssListenerAdapter provides empty ones, so a listener can override only the events it handles.
 */
package com.ixdaria.afc.vssdatabase;

import com.ixdaria.obcs.InterruptEvent;

import java.util.EventListener;

/**
 * The events of a VSS database restore (Exchange): messages, and each database or storage group
 * as it is dismounted, restored, updated and mounted again. Each event carries the message or the
 * name of the database.
 */
public interface VssListener extends EventListener
{
	void onInfo(InterruptEvent e);
	void onWarning(InterruptEvent e);
	void onError(InterruptEvent e);
	void onStartRestoreDatabase(InterruptEvent e);
	void onEndRestoreDatabase(InterruptEvent e);
	void onDismountDatabase(InterruptEvent e);
	void onMountDatabase(InterruptEvent e);
	void onRestoreToDatabase(InterruptEvent e);
	void onSuspendDatabase(InterruptEvent e);
	void onResumeDatabase(InterruptEvent e);
	void onUpdateDatabase(InterruptEvent e);
	void onStartRestoreStorageGroup(InterruptEvent e);
	void onEndRestoreStorageGroup(InterruptEvent e);
	void onRestoreFileToStorageGroup(InterruptEvent e);
}
