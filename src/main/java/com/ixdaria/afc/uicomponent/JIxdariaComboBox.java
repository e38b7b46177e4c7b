/*
 * Combo box set to the shared default font, either empty or filled from an array.
 */
package com.ixdaria.afc.uicomponent;

import javax.swing.JComboBox;

/**
 * Combo box in the client's font.
 */
public class JIxdariaComboBox extends JComboBox implements UiConstants
{
    public JIxdariaComboBox()
    {
        super();
        setFont(defaultFont);
    }

    public JIxdariaComboBox(Object[] items)
    {
        super(items);
        setFont(defaultFont);
    }
}
