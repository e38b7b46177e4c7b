/*
 * Transparent label that remembers its chosen text colour and shows the disabled grey in its place
 * while disabled.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Transparent label in the client's font; the text colour is kept apart from the foreground so
 * that a disabled label still greys out.
 */
public class JIxdariaTextLabel extends JLabel implements UiConstants
{
    /**
     * Initialised right after super returns and before the rest of the constructor body, so the
     * constructors see the default colour.
     */
    private Color textColor = defaultTextColor;

    public JIxdariaTextLabel()
    {
        this("");
    }

    public JIxdariaTextLabel(String text)
    {
        super(text);
        setOpaque(false);
        setFont(defaultFont);
        setForeground(textColor);
    }

    public JIxdariaTextLabel(Icon icon)
    {
        this("");
        setIcon(icon);
    }

    public void setTextColor(Color color)
    {
        textColor = color;
        // While the label is disabled the colour is stored but grey is shown; enabling it again
        // through setEnabled brings the stored colour back.
        setForeground(isEnabled() ? color : disabledTextColor);
    }

    public Color getTextColor()
    {
        return textColor;
    }

    /**
     * Same as setTextColor; the login and city panels use this name.
     */
    public void setLabelColor(Color color)
    {
        setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setForeground(enabled ? textColor : disabledTextColor);
    }
}
