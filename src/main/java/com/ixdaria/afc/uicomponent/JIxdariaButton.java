/*
 * Button built on JIxdariaBasicComponent: its inner component is a label that fills its own
 * background before drawing the centred text.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Flat text button: a filled label whose colour follows rollover and press; subclasses act on
 * onButtonClick.
 */
public class JIxdariaButton extends JIxdariaBasicComponent
{
    /**
     * Not yet set while createComponent runs from the superclass constructor, but it is read only
     * at paint time.
     */
    private Color color = buttonColor;

    public JIxdariaButton()
    {
        super();
    }

    public JIxdariaButton(String text)
    {
        this();
        setButtonText(text);
    }

    @Override
    protected JComponent createComponent()
    {
        JLabel label = new JLabel("", SwingConstants.CENTER)
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                // The fill colour goes by priority: disabled, then pressed, then rollover, then
                // the configured colour. super.paintComponent then draws the text over it.
                g.setColor(!JIxdariaButton.this.isEnabled() ? disabledTextColor
                        : pressed ? buttonPressedColor : rollover ? buttonRolloverColor : color);
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }
        };
        label.setFont(buttonFont);
        label.setForeground(buttonTextColor);
        label.setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 16));
        label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        return label;
    }

    public void setButtonText(String text)
    {
        ((JLabel) component).setText(text);
    }

    /** The name the dialogs use for setButtonText. */
    public void setLabel(String text)
    {
        setButtonText(text);
    }

    public String getButtonText()
    {
        return ((JLabel) component).getText();
    }

    public void setButtonColor(Color c)
    {
        // Repaints at once; the pressed and rollover colours stay the shared constants.
        color = c;
        component.repaint();
    }
}
