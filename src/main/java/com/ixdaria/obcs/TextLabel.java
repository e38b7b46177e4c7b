package com.ixdaria.obcs;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

/** A text label of the screens (the client's label style). */
public class TextLabel extends JIxdariaTextLabel
{
}
