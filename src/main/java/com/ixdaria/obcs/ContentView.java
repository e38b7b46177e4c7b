package com.ixdaria.obcs;

import javax.swing.JPanel;

/** The view a main window shows in place of its sections; the window drops it on reset. */
public class ContentView extends JPanel
{
}
