/*
 * Parses colour text.
 */
package com.ixdaria.afc.util;

import java.awt.Color;

/** Colour helpers. */
public class ColorUtil
{
    private ColorUtil()
    {
    }

    /** "0076C0" or "#0076C0" -> that RGB colour. */
    public static Color fromHex(String hex)
    {
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        // The colour is always opaque, and 8 digits starting above 7 overflow parseInt, which
        // throws NumberFormatException.
        return new Color(Integer.parseInt(h, 16));
    }
}
