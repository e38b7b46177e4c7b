/*
 * RESTORE_SECTION_COLOR is implicitly public static final and shared by every page; refresh is the
 * one method a page must supply.
 */
package com.ixdaria.AlreRo.ui;

import java.awt.Color;

/**
 * A page of the restore wizard: it is shown with the wizard's section colour and reloads its
 * content when the wizard comes back to it.
 */
public interface IRestorePanel
{
	Color RESTORE_SECTION_COLOR = new Color(0x4A, 0x7E, 0x2F);

	void refresh();
}
