/*
 * A single callback that takes a numeric code together with a text message.
 */
package com.ixdaria.AlreRo.uicomponent;

/**
 * Where a panel reports an error it cannot show itself (the wizard around it shows it).
 */
public interface ErrorHandler
{
	void handleError(int code, String message);
}
