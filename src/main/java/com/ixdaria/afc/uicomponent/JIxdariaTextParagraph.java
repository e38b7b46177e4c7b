/*
 * Non-editable, non-focusable, borderless text pane in the shared font and colours.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;

/**
 * Read-only, transparent styled text that wraps at word boundaries to the width it is given.
 */
public class JIxdariaTextParagraph extends JTextPane implements UiConstants
{
    public JIxdariaTextParagraph()
    {
        this("");
    }

    public JIxdariaTextParagraph(String text)
    {
        super();
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
        setFont(defaultFont);
        setForeground(defaultTextColor);
        // Disabled text is drawn in the shared grey.
        setDisabledTextColor(disabledTextColor);
        setText(text);
    }

    public void setTextColor(Color color)
    {
        // Sets only the foreground and leaves the disabled colour unchanged.
        setForeground(color);
    }
}
