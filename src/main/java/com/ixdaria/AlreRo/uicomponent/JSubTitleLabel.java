/*
 * A text label that gets the shared bold 18-point Dialog font when it is built; the no-argument
 * constructor starts it with empty text.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import java.awt.Font;

/**
 * Sub-title of a section page.
 */
public class JSubTitleLabel extends JIxdariaTextLabel
{
    public static final Font SUBTITLE_FONT = new Font("Dialog", Font.BOLD, 18);

    public JSubTitleLabel()
    {
        this("");
    }

    public JSubTitleLabel(String text)
    {
        super(text);
        setFont(SUBTITLE_FONT);
    }
}
