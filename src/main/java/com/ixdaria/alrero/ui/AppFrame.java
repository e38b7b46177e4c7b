/*
 * Top-level window whose content pane is a JLayeredPane. The overridden doLayout stretches every
 * child to the full window, so only the layer number decides which screen is in front. Screens
 * appear through showInLayer, which adds or re-layers a component and brings it to the front, and
 * leave through removeFromLayer or closePanel. One MessageHandler is built with the frame in the
 * constructor and shared by every caller of getMessageHandler.
 */
package com.ixdaria.alrero.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;

import com.ixdaria.AlreRo.ui.FrameHost;
import com.ixdaria.obc.core.profile.BackupSet;

/**
 * Window of the desktop client. Its content is a stack of layers, each child filling the whole
 * window: the main screen at the bottom, section wizards above it, pop-ups above those and
 * messages on top. Messages that cannot wait for a panel go through getMessageHandler().
 */
public class AppFrame extends JFrame implements MainView, FrameHost
{
    /**
     * Higher layer numbers paint above lower ones: a message in 300 covers a pop-up in 200, which
     * covers a wizard in 100, which covers the main screen at the default layer.
     */
    public static final Integer MAIN_LAYER = JLayeredPane.DEFAULT_LAYER;
    public static final Integer WIZARD_LAYER = Integer.valueOf(100);
    public static final Integer POPUP_LAYER = Integer.valueOf(200);
    public static final Integer MESSAGE_LAYER = Integer.valueOf(300);

    protected final JLayeredPane layers;

    private final MessageHandler messageHandler;

    public AppFrame()
    {
        this("");
    }

    public AppFrame(String title)
    {
        super(title);
        layers = new JLayeredPane()
        {
            @Override
            public void doLayout()
            {
                // Every child gets the whole pane whatever its own preferred size, so even a small
                // panel is stretched over the window.
                for (Component c : getComponents())
                {
                    c.setBounds(0, 0, getWidth(), getHeight());
                }
            }

            @Override
            public Dimension getPreferredSize()
            {
                // A fixed 1000 by 700, so pack() gives the window this size no matter what its
                // children ask for.
                return new Dimension(1000, 700);
            }
        };
        setContentPane(layers);
        // Closing the window disposes it instead of only hiding it.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        messageHandler = new MessageHandler(this);
    }

    public JLayeredPane getLayers()
    {
        return layers;
    }

    /**
     * Shows the component over the whole window in the given layer, in front of what that layer
     * already holds; a component already shown moves to the new layer.
     */
    protected void addToLayer(Component c, Integer layer)
    {
        // A component already in the pane only changes layer and stays the same child; any other
        // component is added with the layer as its constraint.
        if (c.getParent() == layers)
        {
            layers.setLayer(c, layer.intValue());
        }
        else
        {
            layers.add(c, layer);
        }
        // moveToFront puts it before the others in the same layer, so the latest of several
        // pop-ups is on top.
        layers.moveToFront(c);
        // revalidate runs doLayout again so the new child gets full-window bounds; repaint redraws
        // what it now covers.
        layers.revalidate();
        layers.repaint();
    }

    public void showInLayer(Component c, Integer layer)
    {
        addToLayer(c, layer);
    }

    public void removeFromLayer(Component c)
    {
        // Only children of this pane are removed; a component shown elsewhere or not at all is
        // left alone and nothing is repainted.
        if (c.getParent() == layers)
        {
            layers.remove(c);
            layers.revalidate();
            layers.repaint();
        }
    }

    public boolean isInLayer(Component c)
    {
        return c.getParent() == layers;
    }

    public MessageHandler getMessageHandler()
    {
        return messageHandler;
    }

    /** The window edits no set itself: a page that shows an explorer hands it its set (setBackupSet). */
    public BackupSet getBackupSet()
    {
        return null;
    }

    /** Closes a panel shown over the frame (nothing for null). */
    public void closePanel(Component c)
    {
        if (c != null)
        {
            removeFromLayer(c);
        }
    }
}
