package com.ixdaria.alrero.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Message box with OK and Cancel: display() returns when one is pressed, and isConfirmed() tells
 * which (false also when the box could not be shown).
 */
public class JBasicConfirmPanel extends JMessagePanel
{
    protected JIxdariaButton cancelButton;

    private volatile boolean confirmed = false;

    public JBasicConfirmPanel(AppFrame frame)
    {
        super(frame);
        cancelButton = new JIxdariaButton(UiMessages.messages.getMessage("CANCEL"))
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                onCancel();
            }
        };
        jNavigationButtonPanel.add(cancelButton);
        setSectionColor(sectionColor);
    }

    @Override
    public void setSectionColor(Color color)
    {
        super.setSectionColor(color);
        if (cancelButton != null && color != null)
        {
            cancelButton.setButtonColor(color.darker());
        }
    }

    @Override
    public void display(int icon, String message, boolean mask)
    {
        confirmed = false;
        super.display(icon, message, mask);
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    @Override
    protected void onConfirm()
    {
        confirmed = true;
        dismiss();
    }

    /** Cancel pressed. */
    protected void onCancel()
    {
        confirmed = false;
        dismiss();
    }
}
