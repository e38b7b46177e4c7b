/*
 * A page implementing it sets all its visible texts anew whenever updateLabels is called.
 */
package com.ixdaria.alrero.ui;

/** A page whose texts follow the user's language: updateLabels sets them again. */
public interface LocalizedView
{
	void updateLabels();
}
