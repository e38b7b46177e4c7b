/*
 * Interface fields are implicitly public static final, so every implementing class reads these
 * shared Font and Color instances without qualification.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and fonts shared by the client's Swing components.
 */
public interface UiConstants
{
    Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
    Color defaultTextColor = new Color(51, 51, 51);
    Color disabledTextColor = new Color(160, 160, 160);

    /**
     * Constants for the main-section buttons; JIxdariaButton uses only the button constants below.
     */
    Font mainSectionButtonNameFont = new Font("Dialog", Font.BOLD, 16);
    Color mainSectionButtonTextColor = Color.WHITE;
    Color mainSectionButtonRolloverTextColor = new Color(255, 255, 204);
    Color mainSectionButtonPressedColor = new Color(64, 64, 64);

    Font buttonFont = new Font("Dialog", Font.BOLD, 13);
    Color buttonTextColor = Color.WHITE;
    /**
     * The button fill darkens from normal to rollover to pressed: 122, then 102, then 82 in the
     * green channel.
     */
    Color buttonColor = new Color(0, 122, 204);
    Color buttonRolloverColor = new Color(0, 102, 170);
    Color buttonPressedColor = new Color(0, 82, 136);
}
