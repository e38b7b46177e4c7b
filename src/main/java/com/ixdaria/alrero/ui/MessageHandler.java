/*
 * Shows each message by creating a new JMessagePanel over the frame and passing it the type and
 * text.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.alrero.uicomponent.JMessagePanel;

/**
 * Shows a message of the frame in a message panel on top of the window. The type is a
 * JOptionPane message type (0 error, 1 information, 2 warning, 3 question).
 */
public class MessageHandler
{
    private final AppFrame frame;

    public MessageHandler(AppFrame frame)
    {
        this.frame = frame;
    }

    public void showMessage(int type, String message)
    {
        new JMessagePanel(frame).display(type, message, true);
    }

    public void showError(int type, String message)
    {
        // A null or empty message is replaced by the UNEXPECTED_ERROR text, so the panel never
        // shows an empty message; the type is passed on unchanged.
        showMessage(type, (message == null || message.isEmpty()) ? UiMessages.messages.getMessage("UNEXPECTED_ERROR") : message);
    }
}
