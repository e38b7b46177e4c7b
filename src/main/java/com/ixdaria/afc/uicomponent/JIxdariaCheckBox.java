/*
 * Check box that shows the background behind it and uses the shared default font and text colour.
 */
package com.ixdaria.afc.uicomponent;

import javax.swing.JCheckBox;

/**
 * Transparent check box in the client's font.
 */
public class JIxdariaCheckBox extends JCheckBox implements UiConstants
{
    public JIxdariaCheckBox()
    {
        this("");
    }

    public JIxdariaCheckBox(String text)
    {
        super(text);
        setOpaque(false);
        setFont(defaultFont);
        setForeground(defaultTextColor);
    }
}
