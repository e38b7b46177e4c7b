/*
 * A checked exception, so code that ends an action must declare or catch it.
 */
package com.ixdaria.obx.core.action;

/** The action was stopped (by the user, the scheduler or an error): what it was doing ends. */
public class ActionStopException extends Exception
{
	public ActionStopException(String msg)
	{
		super(msg);
	}
}
