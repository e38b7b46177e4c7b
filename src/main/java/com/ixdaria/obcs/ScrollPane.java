package com.ixdaria.obcs;

/** A scroll pane of the screens (as StyledScrollPane). */
public class ScrollPane extends StyledScrollPane
{
}
