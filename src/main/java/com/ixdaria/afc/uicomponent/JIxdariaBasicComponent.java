/*
 * Transparent panel that wraps one inner component from createComponent and drives its rollover
 * and pressed state from mouse events. Subclasses read those flags when painting and override
 * onButtonClick to act on a click.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holder of one inner component made by createComponent(); tracks the mouse over it (rollover and
 * pressed) and reports a click released over the enabled component to onButtonClick.
 */
public abstract class JIxdariaBasicComponent extends JPanel implements UiConstants
{
    protected JComponent component;
    protected boolean rollover = false;
    protected boolean pressed = false;

    public JIxdariaBasicComponent()
    {
        super(new BorderLayout());
        setOpaque(false);
        // Runs inside this constructor, before a subclass's own field initialisers, so
        // createComponent must not rely on subclass fields being set.
        component = createComponent();
        if (component != null)
        {
            component.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    rollover = true;
                    component.repaint();
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    rollover = false;
                    // Leaving the component also clears pressed, so pressing, dragging out and
                    // releasing outside never counts as a click.
                    pressed = false;
                    component.repaint();
                }

                @Override
                public void mousePressed(MouseEvent e)
                {
                    // isEnabled here is the panel's own state, which setEnabled keeps in step with
                    // the inner component.
                    if (isEnabled())
                    {
                        pressed = true;
                        component.repaint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    // A click needs a press that began while enabled and a release still over the
                    // component. The state is cleared and repainted before the callback runs.
                    boolean click = pressed && component.contains(e.getPoint());
                    pressed = false;
                    component.repaint();
                    if (click && isEnabled())
                    {
                        onButtonClick(e);
                    }
                }
            });
            add(component, BorderLayout.CENTER);
        }
    }

    /**
     * Creates the inner component; called once from the constructor.
     */
    protected abstract JComponent createComponent();

    /**
     * Called when the inner component is clicked while enabled.
     */
    protected void onButtonClick(MouseEvent evt)
    {
    }

    public JComponent getComponent()
    {
        return component;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (component != null)
        {
            component.setEnabled(enabled);
            // Disabling clears both flags, so a component that is enabled again later does not
            // start out highlighted.
            if (!enabled)
            {
                rollover = false;
                pressed = false;
            }
            component.repaint();
        }
    }
}
