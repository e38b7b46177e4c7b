package com.ixdaria.obcs;

import javax.swing.JComboBox;

/** A drop-down list of the screens. */
public class ComboBox extends JComboBox
{
}
