package com.ixdaria.obcs;

import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;

/** The screens' scroll pane (the client's scroll pane style). */
public class StyledScrollPane extends JIxdariaScrollPane
{
}
