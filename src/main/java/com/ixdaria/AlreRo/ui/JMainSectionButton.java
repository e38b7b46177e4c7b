package com.ixdaria.AlreRo.ui;

import com.ixdaria.afc.uicomponent.JIxdariaBasicComponent;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.UiConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JMainSectionButton extends JIxdariaBasicComponent implements UiConstants
{

    protected Color sectionColor = Color.BLACK;
    protected Icon sectionIcon;
    protected Icon sectionPressedIcon;
    protected JIxdariaTextLabel sectionLabel;

    /** The panel the button sits on (the main screen), or null. */
    protected java.awt.Component owner;

    public JMainSectionButton()
    {
        super();
    }

    /**
     * Button of a main-screen section with its name and icon; a click calls actionPerformed.
     */
    public JMainSectionButton(java.awt.Component owner, String sectionText, Icon icon)
    {
        super();
        this.owner = owner;
        setSectionText(sectionText);
        setSectionIcon(icon);
        setSectionPressedIcon(icon);
    }

    @Override
    protected void onButtonClick(java.awt.event.MouseEvent evt)
    {
        actionPerformed(new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, sectionLabel != null ? sectionLabel.getText() : null));
    }

    /**
     * What the section button does when clicked; the main screen's buttons override it.
     */
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    /**
     * The inner panel reads this button's pressed and rollover state when painting.
     */
    @Override
    protected final JComponent createComponent()
    {
        return new MainSectionButton();
    }

    /**
     * Set the content background color of this component
     * 
     * @param color the content background color to set
     */
    public final void setSectionColor(Color color)
    {
        sectionColor = color;

        // Before the component is created, only the field is stored. It is picked up at the first
        // paint.
        if (component != null)
        {
            component.repaint();
        }
    }

    /**
     * Set the section icon of this component
     * 
     * @param icon The section icon to set
     */
    public final void setSectionIcon(Icon icon)
    {
        sectionIcon = icon;

        if (component != null)
        {
            component.repaint();
        }
    }

    /**
     * Set the pressed section icon. It overrides the default icon when the button is pressed or rolled over
     * 
     * @param icon The section icon to set
     */
    public final void setSectionPressedIcon(Icon icon)
    {
        sectionPressedIcon = icon;

        if (component != null)
        {
            component.repaint();
        }
    }

    /**
     * Set the section name of this component
     * 
     * @param sectionText the name to set
     */
    public final void setSectionText(String sectionText)
    {
        // Text set before the inner panel creates the label is dropped.
        if (sectionLabel != null)
        {
            sectionLabel.setText(sectionText);
        }
    }

    /**
     * Minimum, preferred and maximum size are all 200x200, so layouts cannot stretch or shrink the
     * button.
     */
    protected class MainSectionButton extends JPanel
    {

        public MainSectionButton()
        {
            super();

            try
            {
                sectionLabel = new JIxdariaTextLabel();

                // 30 pixels top and bottom, 10 left and right, around the label at the bottom
                // edge.
                this.setBorder(BorderFactory.createEmptyBorder(30, 10, 30, 10));
                this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                this.setLayout(new BorderLayout(0, 0));
                this.setOpaque(false);

                sectionLabel.setFont(UiConstants.mainSectionButtonNameFont);
                sectionLabel.setHorizontalAlignment(SwingConstants.CENTER);
                sectionLabel.setText("JMainSectionButton");
                sectionLabel.setTextColor(UiConstants.mainSectionButtonTextColor);

                this.add(sectionLabel, BorderLayout.PAGE_END);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private Dimension defaultSize()
        {
            return new Dimension(200, 200);
        }

        @Override
        public Dimension getMaximumSize()
        {
            return defaultSize();
        }

        @Override
        public Dimension getMinimumSize()
        {
            return defaultSize();
        }

        @Override
        public Dimension getPreferredSize()
        {
            return defaultSize();
        }

        /**
         * Overrides superclass's method
         */
        @Override
        protected void paintComponent(Graphics g)
        {
            Color oColor = g.getColor();
            Rectangle r = this.getBounds();

            // While pressed, the shared pressed color replaces the section color. A null color
            // skips the fill, leaving the non-opaque panel see-through.
            Color c = (JMainSectionButton.this.pressed ? UiConstants.mainSectionButtonPressedColor : sectionColor);
            if (c != null)
            {
                g.setColor(c);

                g.fillRect(0, 0, r.width, r.height);
            }

            // On rollover or press only the pressed icon is drawn. If it is null, no icon appears
            // in those states.
            Icon icon = (JMainSectionButton.this.rollover || JMainSectionButton.this.pressed ? sectionPressedIcon : sectionIcon);
            if (icon != null)
                icon.paintIcon(this, g, 0, 0);

            // The original color is restored before the label and children paint.
            g.setColor(oColor);

            c = (JMainSectionButton.this.rollover || JMainSectionButton.this.pressed ? UiConstants.mainSectionButtonRolloverTextColor : UiConstants.mainSectionButtonTextColor);
            // The label color is set on each paint, so it follows rollover and press state at
            // every repaint.
            sectionLabel.setTextColor(c);

            super.paintComponent(g);

        }
    }
}
