/*
 * The panel is opaque white. showPopup puts it in the frame's pop-up layer and hidePopup removes
 * it; both run at once on the event thread and are queued otherwise, so neither waits. Subclasses
 * fill it through setContentPanel and react through hooks: onNext, onBack and onRefresh do nothing
 * here, and onCancel hides the pop-up. Enter, pressed anywhere in the window, takes the same path
 * as the confirm button, but only while that button is visible and enabled.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Pop-up page of a wizard, shown over the whole frame (its pop-up layer): a content panel above a
 * row of Back, Refresh, Cancel and Confirm buttons. Confirm (and Enter) calls onNext through
 * onDefaultAction, Cancel calls onCancel (which closes the pop-up), Back onBack, Refresh
 * onRefresh.
 */
public class JWizardBasePanel extends JPanel
{
    protected final AppFrame frame;
    protected Color sectionColor = new Color(0, 122, 204);

    protected JPanel jContentHolder;
    protected JPanel jButtonPanel;
    protected JIxdariaButton backButton;
    protected JIxdariaButton refreshButton;
    protected JIxdariaButton cancelButton;
    protected JIxdariaButton confirmButton;

    public JWizardBasePanel(AppFrame frame)
    {
        super(new BorderLayout());
        this.frame = frame;
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        // An empty mouse listener makes the pop-up take clicks on its own margins instead of
        // passing them to components beneath.
        addMouseListener(new MouseAdapter()
        {
        });

        jContentHolder = new JPanel(new BorderLayout());
        jContentHolder.setOpaque(false);
        jButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        jButtonPanel.setOpaque(false);

        backButton = new JIxdariaButton(UiMessages.messages.getMessage("BACK"))
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                onBack();
            }
        };
        refreshButton = new JIxdariaButton(UiMessages.messages.getMessage("REFRESH"))
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                onRefresh();
            }
        };
        cancelButton = new JIxdariaButton(UiMessages.messages.getMessage("CANCEL"))
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                onCancel();
            }
        };
        // The confirm button starts labelled with the NEXT message; setConfirmText changes it.
        confirmButton = new JIxdariaButton(UiMessages.messages.getMessage("NEXT"))
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                onDefaultAction();
            }
        };
        jButtonPanel.add(backButton);
        jButtonPanel.add(refreshButton);
        jButtonPanel.add(cancelButton);
        // The row is right-aligned and keeps this order: Back, Refresh, Cancel, then the confirm
        // button.
        jButtonPanel.add(confirmButton);

        add(jContentHolder, BorderLayout.CENTER);
        add(jButtonPanel, BorderLayout.SOUTH);

        // WHEN_IN_FOCUSED_WINDOW fires whichever component of the window has the focus.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "defaultAction");
        getActionMap().put("defaultAction", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Hiding or disabling the confirm button turns Enter off as well.
                if (confirmButton.isVisible() && confirmButton.isEnabled())
                {
                    onDefaultAction();
                }
            }
        });
        // Gives the four buttons their starting colours.
        setSectionColor(sectionColor);
    }

    public void setSectionColor(Color color)
    {
        if (color == null)
        {
            return;
        }
        sectionColor = color;
        // Only the confirm button gets the full section colour; the other three use a darker
        // shade.
        confirmButton.setButtonColor(color);
        backButton.setButtonColor(color.darker());
        refreshButton.setButtonColor(color.darker());
        cancelButton.setButtonColor(color.darker());
    }

    protected void setContentPanel(JPanel panel)
    {
        // The previous content is removed first, so only one panel is ever shown; null leaves the
        // area empty.
        jContentHolder.removeAll();
        if (panel != null)
        {
            jContentHolder.add(panel, BorderLayout.CENTER);
        }
        // Needed after changing children, so the new panel is laid out and painted.
        jContentHolder.revalidate();
        jContentHolder.repaint();
    }

    public void setConfirmText(String text)
    {
        confirmButton.setButtonText(text);
    }

    /**
     * Shows the pop-up over the frame; returns at once.
     */
    public void showPopup()
    {
        Runnable r = () -> {
            if (frame != null)
            {
                frame.showInLayer(this, AppFrame.POPUP_LAYER);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    protected void hidePopup()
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

    /** Enter or Confirm. */
    protected void onDefaultAction()
    {
        // Subclasses can override this to send Enter and Confirm somewhere other than onNext.
        onNext();
    }

    protected void onNext()
    {
    }

    protected void onCancel()
    {
        hidePopup();
    }

    protected void onBack()
    {
    }

    protected void onRefresh()
    {
    }

    /**
     * Shows a message over the pop-up and waits until it is closed.
     */
    public void showMessage(int type, String message)
    {
        // A new box for each call, coloured like the wizard. display blocks until the box is
        // closed, and on the event thread events keep running meanwhile.
        JMessagePanel panel = new JMessagePanel(frame);
        panel.setSectionColor(sectionColor);
        panel.display(type, message, true);
    }
}
