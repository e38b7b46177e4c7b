/*
 * Wraps JOptionPane.showInputDialog, which blocks until the user answers and has no parent frame,
 * and keeps the pick for getSelectedItem until the next call.
 */
package com.ixdaria.obx.ui;

import com.ixdaria.alrero.ChoiceItem;

import javax.swing.JOptionPane;

/** Asks the user to pick one of a list of items. */
public class ChoiceDialog
{
	private ChoiceItem selected;

	/** Shows the items (messageType as JOptionPane's), the one at selIndex preselected; null is picked when cancelled. */
	public void showChoices(int messageType, String message, ChoiceItem[] items, int selIndex)
	{
		// With no items there is nothing to preselect; otherwise selIndex must lie within the
		// array.
		Object o = JOptionPane.showInputDialog(null, message, null, messageType, null, items, items.length == 0 ? null : items[selIndex]);
		// The returned object is one of the items or null, so the cast does not fail.
		selected = (ChoiceItem) o;
	}

	public ChoiceItem getSelectedItem()
	{
		return selected;
	}
}
