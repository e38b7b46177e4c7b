/*
 * Adds the wizard page background and list fonts to the shared UiConstants, so implementors see
 * both sets.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and fonts of the wizard pages (backup-set and plan lists).
 */
public interface WizardHost extends UiConstants
{
    Color bgColor = new Color(240, 240, 240);
    Font bSetListItemTitleFont = new Font("Dialog", Font.BOLD, 14);
    Font listItemFont = new Font("Dialog", Font.PLAIN, 12);
}
