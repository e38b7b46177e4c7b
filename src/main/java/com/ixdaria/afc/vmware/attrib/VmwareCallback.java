/*
 * Receives a host's messages, prompts and progress while a backup runs; VmFileItem.spool sends it
 * spool progress when one is set.
 */
package com.ixdaria.afc.vmware.attrib;

/** Where a vSphere host's messages, prompts and progress go while a backup uses it. */
public interface VmwareCallback
{
	String getMessage(VmMessage info);

	void showMessage(VmMessage info);

	/** True when the prompt was answered. */
	boolean prompt(VmPrompt prompt);

	void updateProgress(VmProgress info);

	boolean isInterrupted();
}
