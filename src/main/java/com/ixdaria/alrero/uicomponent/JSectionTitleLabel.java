/*
 * Text label preset with a 28-point plain Dialog font and extra space above and below.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import java.awt.Font;

import javax.swing.BorderFactory;

/**
 * Large title at the top of a section page; its colour is the section colour.
 */
public class JSectionTitleLabel extends JIxdariaTextLabel
{
    public static final Font TITLE_FONT = new Font("Dialog", Font.PLAIN, 28);

    public JSectionTitleLabel()
    {
        this("");
    }

    public JSectionTitleLabel(String text)
    {
        super(text);
        setFont(TITLE_FONT);
        // 30 pixels above the title and 10 below it.
        setBorder(BorderFactory.createEmptyBorder(30, 0, 10, 0));
    }
}
