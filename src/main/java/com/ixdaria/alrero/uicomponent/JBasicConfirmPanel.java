/*
 * Adds a Cancel button after OK and records which button closed the box in a volatile flag. The
 * button handlers write the flag on the event thread, and the thread that called display reads it.
 * display clears the flag before showing, so a box closed only by dismiss, or never shown, reads
 * as not confirmed.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.alrero.ui.AppFrame;

import java.awt.Color;

/**
 * Message box with OK and Cancel: display() returns when one is pressed, and isConfirmed() tells
 * which (false also when the box could not be shown).
 */
public class JBasicConfirmPanel extends JMessagePanel
{
    private volatile boolean confirmed = false;

    protected java.awt.Component parentComponent;

    public JBasicConfirmPanel(AppFrame frame)
    {
        super(frame);
        // The row is right-aligned and OK is already in it, so it reads OK, then Cancel.
        jNavigationButtonPanel.add(cancelButton);
        setSectionColor(sectionColor);
    }

    @Override
    public void setSectionColor(Color color)
    {
        super.setSectionColor(color);
        if (cancelButton != null && color != null)
        {
            // Cancel is drawn one shade darker than the section colour, so OK stands out.
            cancelButton.setButtonColor(color.darker());
        }
    }

    @Override
    public void display(int icon, String message, boolean mask)
    {
        // Cleared first; otherwise the answer from an earlier use of this box would carry over.
        confirmed = false;
        super.display(icon, message, mask);
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    /** OK was pressed (as isConfirmed). */
    public boolean isOkSelected()
    {
        return isConfirmed();
    }

    /** The component the box is asked from (the box shows over the whole frame). */
    public void setParentComponent(java.awt.Component parent)
    {
        parentComponent = parent;
    }

    public void setOkText(String text)
    {
        okButton.setButtonText(text);
    }

    public void setOkButtonText(String text)
    {
        setOkText(text);
    }

    public void setThemeColor(Color color)
    {
        setSectionColor(color);
    }

    @Override
    protected void onConfirm()
    {
        confirmed = true;
        dismiss();
    }

    /** Cancel pressed. */
    @Override
    protected void onCancel()
    {
        confirmed = false;
        dismiss();
    }
}
