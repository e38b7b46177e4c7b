/*
 * One panel is reused to stamp every cell of a JList. Each call stores the selected and enabled
 * state, sets the label to the value's text and returns this panel. The following paint then uses
 * the stored state. The panel is not opaque, so it paints only the selection fill and lets the
 * list background show elsewhere.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Cell renderer of the client's lists: a transparent panel that fills its background with the
 * selected or focused colour. Subclasses put their item panel in it and set the state fields in
 * getListCellRendererComponent; values they cannot draw get jDummyPanel.
 */
public class JDefaultList$DefaultListCellRenderer extends JPanel implements ListCellRenderer
{
    protected Color selectedBgColor = new Color(220, 235, 250);
    protected Color focusedBgColor = new Color(235, 243, 252);
    protected boolean selected = false;
    protected boolean listEnabled = true;
    protected int itemState = 1;
    protected JPanel jDummyPanel;

    private JLabel textLabel;

    public JDefaultList$DefaultListCellRenderer()
    {
        super(new BorderLayout());
        setOpaque(false);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        selected = isSelected;
        listEnabled = list.isEnabled();
        // The label is created on the first render and kept for every later cell.
        if (textLabel == null)
        {
            textLabel = new JLabel();
            add(textLabel, BorderLayout.CENTER);
        }
        // A null item renders as an empty label.
        textLabel.setText(value == null ? "" : value.toString());
        textLabel.setEnabled(listEnabled);
        return this;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Color c = selected ? selectedBgColor : null;
        // Only selected rows are filled, and not when the list is disabled.
        if (c != null && listEnabled)
        {
            g.setColor(c);
            // The fill comes before super so the label is drawn over the colour.
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }
}
