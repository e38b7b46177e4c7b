/*
 * Text field in the shared default font; getValue and setValue are aliases of getText and setText.
 */
package com.ixdaria.afc.uicomponent;

import javax.swing.JTextField;

/**
 * Text field in the client's font.
 */
public class JIxdariaTextField extends JTextField implements UiConstants
{
    public JIxdariaTextField()
    {
        this("");
    }

    public JIxdariaTextField(String text)
    {
        super(text);
        setFont(defaultFont);
    }

    public String getValue()
    {
        return getText();
    }

    public void setValue(String value)
    {
        setText(value);
    }
}
