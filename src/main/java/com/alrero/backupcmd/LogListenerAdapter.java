package com.alrero.backupcmd;

import com.ixdaria.afc.event.BaseEvent;
import com.ixdaria.afc.event.LogMessage;

/**
 * A log listener that receives the lines as events: info lines at onInfo, error lines at onError,
 * and every line of onLog(message, level) as a LogMessageEvent at onLog. The handlers do nothing
 * until overridden.
 */
public abstract class LogListenerAdapter extends LogListener
{
	/**
	 * Replaces the split in LogListener, so lines fed through onLog(message, level) reach only
	 * onLog(BaseEvent) and never onInfo or onError.
	 */
	public void onLog(String message, String level)
	{
		onLog(new LogMessageEvent(this, message, level));
	}

	public void logInfo(LogMessage msg)
	{
		// The event's value is the LogMessage's toString, not the bare text.
		onInfo(new BaseEvent(this, msg.toString()));
	}

	public void logError(LogMessage msg)
	{
		onError(new BaseEvent(this, msg.toString()));
	}

	public void onError(BaseEvent event)
	{
	}

	/**
	 * Nothing in this class calls onWarn.
	 */
	public void onWarn(BaseEvent event)
	{
	}

	public void onInfo(BaseEvent event)
	{
	}

	public void onLog(BaseEvent event)
	{
	}
}
