/*
 * Centres a white box holding an indeterminate progress bar and a text label over a translucent
 * full-window panel. showRunning and hideRunning only add the panel to or remove it from a frame
 * layer. They run at once on the event thread and are queued from other threads, so neither waits
 * for the work. The same instance can be shown again with new text. isRunningShown asks the frame
 * whether the panel is currently in a layer.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.alrero.ui.AppFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * "Please wait" overlay of the frame: a moving progress bar and an optional text over a dimmed
 * window that swallows the clicks. Shown and hidden from any thread; it does not block.
 */
public class JRunningPanel extends JPanel
{
    protected final AppFrame frame;
    protected JIxdariaTextLabel messageLabel;
    protected JProgressBar progressBar;

    public JRunningPanel(AppFrame frame)
    {
        super(new GridBagLayout());
        this.frame = frame;
        setOpaque(false);
        // An empty mouse listener makes this panel the target of mouse events, so clicks on the
        // dimmed area reach nothing beneath.
        addMouseListener(new MouseAdapter()
        {
        });
        JPanel box = new JPanel(new BorderLayout(0, 10));
        box.setBackground(Color.WHITE);
        box.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        messageLabel = new JIxdariaTextLabel();
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        box.add(messageLabel, BorderLayout.NORTH);
        box.add(progressBar, BorderLayout.CENTER);
        add(box);
    }

    public void showRunning()
    {
        showRunning(null);
    }

    public void showRunning(String message)
    {
        Runnable r = () -> {
            messageLabel.setText(message == null ? "" : message);
            // A null or empty text hides the label, leaving just the bar.
            messageLabel.setVisible(message != null && !message.isEmpty());
            if (frame != null)
            {
                // Uses a layer 50 above AppFrame.POPUP_LAYER, which is the layer JWizardBasePanel
                // uses for its pop-ups.
                frame.showInLayer(this, AppFrame.POPUP_LAYER + 50);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    public void hideRunning()
    {
        Runnable r = () -> {
            if (frame != null)
            {
                frame.removeFromLayer(this);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    public boolean isRunningShown()
    {
        return frame != null && frame.isInLayer(this);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // A lighter dim than the message box mask, painted before the white box.
        g.setColor(new Color(0, 0, 0, 80));
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
