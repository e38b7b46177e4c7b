/*
 * Read-only view of a prompt: its action, chosen option, file name and delete choice.
 */
package com.alrero.backupcmd;

public interface OverwritePrompt {
	
	public abstract PromptAction getAction();

	public abstract ArrayUtil getOption();

	public abstract String getFileName();

	public abstract DeleteChoice getChoice();

} // end interface OverwritePrompt
