/*
 * Lets a job ask the user a yes/no question and read the answer afterwards.
 */
package com.alrero.backup;

/**
 * Asks the user a question during a job (a console, a dialog, or a fixed answer for an unattended
 * run) and keeps the answer.
 */
public interface UserPrompt
{
	/** Asks the question of the given kind; defaultAnswer is taken when nobody answers. */
	void ask(int kind, String question, boolean defaultAnswer);

	/**
	 * Read this after ask to get the kept answer.
	 */
	boolean isConfirmed();
}
