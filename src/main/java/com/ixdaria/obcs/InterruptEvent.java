/*
 * Wraps a source and one payload for listeners, giving the payload back either raw or as text.
 */
package com.ixdaria.obcs;

import java.util.EventObject;

/**
 * Event handed to task and cloud listeners: the source that fired it and the value it carries
 * (a message, an error or the input of the operation).
 */
public class InterruptEvent extends EventObject
{
	private final Object data;

	public InterruptEvent(Object source, Object data)
	{
		super(source);
		this.data = data;
	}

	public Object getData()
	{
		return data;
	}

	/**
	 * A Throwable gives its own message, which may be null; null data gives ""; anything else goes
	 * through String.valueOf.
	 */
	public String getMessage()
	{
		if (data instanceof Throwable)
			return ((Throwable) data).getMessage();
		return data == null ? "" : String.valueOf(data);
	}

	@Override
	public String toString()
	{
		return "[" + getSource().getClass().getSimpleName() + "] " + getMessage();
	}
}
