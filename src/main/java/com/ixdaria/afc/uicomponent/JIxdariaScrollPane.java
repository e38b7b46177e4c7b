/*
 * Scroll pane with its border removed and both the pane and its viewport made transparent; both
 * constructors run init.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Borderless, transparent scroll pane; the viewport shows whatever is behind it.
 */
public class JIxdariaScrollPane extends JScrollPane
{
    public JIxdariaScrollPane()
    {
        super();
        init();
    }

    public JIxdariaScrollPane(Component view)
    {
        super(view);
        init();
    }

    private void init()
    {
        setOpaque(false);
        getViewport().setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
        setViewportBorder(null);
        // One vertical scroll step moves 16 pixels instead of the default.
        getVerticalScrollBar().setUnitIncrement(16);
    }
}
