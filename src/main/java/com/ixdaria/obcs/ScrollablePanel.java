package com.ixdaria.obcs;

import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;

/** A panel in a scroll pane that follows the viewport's width (the client's scrollable panel). */
public class ScrollablePanel extends JIxdariaScrollablePanel
{
}
