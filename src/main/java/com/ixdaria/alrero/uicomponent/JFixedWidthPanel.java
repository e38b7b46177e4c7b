/*
 * Overrides the size queries so every layout sees the same width, while the height comes from the
 * panel's own layout. For content asking 700 by 300, the preferred size is 560 by 300.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Transparent content column of a fixed width (560 pixels unless set); its height follows the
 * content.
 */
public class JFixedWidthPanel extends JPanel
{
    public static final int DEFAULT_WIDTH = 560;

    private int fixedWidth = DEFAULT_WIDTH;

    public JFixedWidthPanel()
    {
        super();
        setOpaque(false);
    }

    public JFixedWidthPanel(int width)
    {
        this();
        fixedWidth = width;
    }

    public void setFixedWidth(int width)
    {
        fixedWidth = width;
        // The width changed, so the parent must lay the panel out again.
        revalidate();
    }

    public int getFixedWidth()
    {
        return fixedWidth;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        return new Dimension(fixedWidth, d.height);
    }

    @Override
    public Dimension getMinimumSize()
    {
        return new Dimension(fixedWidth, super.getMinimumSize().height);
    }

    @Override
    public Dimension getMaximumSize()
    {
        // Short.MAX_VALUE leaves the height free to stretch in the parent's layout.
        return new Dimension(fixedWidth, Short.MAX_VALUE);
    }
}
