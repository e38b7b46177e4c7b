/*
 * Shared font constants.
 */
package com.ixdaria.afc.ui;

import java.awt.Font;

/**
 * Fonts of the CBK Go screens. The Open Sans face is used when the system has it; otherwise the
 * logical Dialog font stands in.
 */
public final class UiFonts
{
    /**
     * An unknown name makes Font fall back to the Dialog family, so the family check tells whether
     * Open Sans Semibold is installed; if it is not, bold Dialog 12 is used.
     */
    public static final Font OPEN_SANS_SEMIBOLD_FONT = new Font("Open Sans Semibold", Font.PLAIN, 12).getFamily().startsWith("Open Sans")
            ? new Font("Open Sans Semibold", Font.PLAIN, 12) : new Font("Dialog", Font.BOLD, 12);
    public static final Font FONT_14 = new Font("Dialog", Font.PLAIN, 14);
    public static final Font FONT_24 = new Font("Dialog", Font.PLAIN, 24);

    private UiFonts()
    {
    }
}
