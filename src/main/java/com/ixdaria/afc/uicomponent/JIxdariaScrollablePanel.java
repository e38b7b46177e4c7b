/*
 * Scrollable panel that stretches to the viewport's width, and also to its height when the content
 * is shorter than the viewport.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Transparent panel for a scroll pane's viewport: it follows the viewport's width, so its content
 * wraps instead of scrolling sideways, and only grows in height.
 */
public class JIxdariaScrollablePanel extends JPanel implements Scrollable
{
    public JIxdariaScrollablePanel()
    {
        super();
        setOpaque(false);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        // The same 16-pixel step as JIxdariaScrollPane, in both directions.
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        // A block step moves one full visible page in the direction being scrolled.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    /**
     * The parent is the viewport; with no parent yet the panel reports false and keeps its
     * preferred height.
     */
    @Override
    public boolean getScrollableTracksViewportHeight()
    {
        // Fills the viewport when the content is shorter, scrolls when it is taller.
        return getParent() != null && getParent().getHeight() > getPreferredSize().height;
    }
}
