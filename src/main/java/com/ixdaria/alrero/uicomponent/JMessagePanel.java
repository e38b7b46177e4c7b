/*
 * A GridBagLayout panel centres jBoxPanel. On the first display the box is wrapped once in a
 * JMaskPanel, which the frame puts in its message layer, and dismiss takes that mask out again.
 * Waiting works two ways. On the event thread, display enters a SecondaryLoop that keeps
 * dispatching events until dismiss exits it. On any other thread, it queues the showing and blocks
 * on a CountDownLatch that dismiss counts down. The buttons call onConfirm, onCancel and
 * onOptionSelected, which subclasses override to record the answer before calling dismiss.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Message box shown over the whole frame (in its message layer): an icon for the message type (a
 * JOptionPane type: 0 error, 1 information, 2 warning, 3 question), the text and a row of
 * buttons. display() returns when the box is closed, so the caller can read the answer; on the
 * event thread the events keep being dispatched meanwhile. When the frame is not on screen the
 * message goes to the error output and display() returns at once.
 */
public class JMessagePanel extends JPanel
{
    protected final AppFrame frame;

    protected Color sectionColor = new Color(0, 122, 204);
    /**
     * JMaskPanel reads this when it paints, to decide whether to dim.
     */
    protected boolean maskOn = true;

    protected JPanel jBoxPanel;
    protected JIxdariaTextLabel iconLabel;
    protected JIxdariaTextParagraph messageParagraph;
    protected JPanel jNavigationButtonPanel;
    protected JIxdariaButton okButton;
    protected JIxdariaButton confirmButton;
    protected JIxdariaButton cancelButton;
    protected JIxdariaButton optionButton;
    private JMaskPanel maskPanel;

    /**
     * Volatile because display and dismiss may run on different threads; dismiss acts only while
     * it is true.
     */
    private volatile boolean open = false;
    /**
     * Set only for a box opened on the event thread; dismiss exits it and clears it.
     */
    private SecondaryLoop loop;
    /**
     * A new latch of count one for each display; dismiss releases it.
     */
    private CountDownLatch latch;

    public JMessagePanel(AppFrame frame)
    {
        super(new GridBagLayout());
        this.frame = frame;
        setOpaque(false);
        // Clicks on the mask must not reach the panels below.
        addMouseListener(new MouseAdapter()
        {
        });

        jBoxPanel = new JPanel(new BorderLayout(15, 15))
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                // Width is clamped between 420 and 560 pixels: text asking for 300 gets 420, 800
                // gets 560, and 500 stays 500. The height follows the content.
                return new Dimension(Math.max(420, Math.min(d.width, 560)), d.height);
            }
        };
        jBoxPanel.setBackground(Color.WHITE);
        iconLabel = new JIxdariaTextLabel();
        iconLabel.setVerticalAlignment(JIxdariaTextLabel.TOP);
        messageParagraph = new JIxdariaTextParagraph();
        jNavigationButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        jNavigationButtonPanel.setOpaque(false);

        okButton = new JIxdariaButton(UiMessages.messages.getMessage("OK"))
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                onConfirm();
            }
        };
        optionButton = new JIxdariaButton()
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                onOptionSelected();
            }
        };
        optionButton.setVisible(false);
        // confirmButton is the same object as okButton, so both names reach OK.
        confirmButton = okButton;
        // Cancel is built here, but only subclasses such as JBasicConfirmPanel place it in the
        // row.
        cancelButton = new JIxdariaButton(UiMessages.messages.getMessage("CANCEL"))
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                onCancel();
            }
        };
        jNavigationButtonPanel.add(okButton);

        jBoxPanel.add(iconLabel, BorderLayout.WEST);
        jBoxPanel.add(messageParagraph, BorderLayout.CENTER);
        jBoxPanel.add(jNavigationButtonPanel, BorderLayout.SOUTH);
        add(jBoxPanel);
        // This is a virtual call, so a subclass override of setSectionColor also runs for the
        // starting colour.
        setSectionColor(sectionColor);
    }

    public void setSectionColor(Color color)
    {
        // A null colour is ignored, keeping the previous one.
        if (color == null)
        {
            return;
        }
        sectionColor = color;
        // A 4-pixel top stripe in the section colour, over 20 pixels of padding on every side.
        jBoxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(4, 0, 0, 0, color),
                BorderFactory.createEmptyBorder(20, 20, 20, 20)));
        okButton.setButtonColor(color);
        optionButton.setButtonColor(color);
    }

    public Color getSectionColor()
    {
        return sectionColor;
    }

    protected static Icon iconOf(int type)
    {
        switch (type)
        {
            case JOptionPane.ERROR_MESSAGE:
                return UIManager.getIcon("OptionPane.errorIcon");
            case JOptionPane.WARNING_MESSAGE:
                return UIManager.getIcon("OptionPane.warningIcon");
            case JOptionPane.QUESTION_MESSAGE:
                return UIManager.getIcon("OptionPane.questionIcon");
            default:
                return UIManager.getIcon("OptionPane.informationIcon");
        }
    }

    /**
     * Shows the message and waits until it is closed by one of the buttons.
     *
     * @param icon the message type
     * @param message the text
     * @param mask whether the window behind is dimmed
     */
    public void display(int icon, String message, boolean mask)
    {
        iconLabel.setIcon(iconOf(icon));
        messageParagraph.setText(message == null ? "" : message);
        maskOn = mask;

        // Without a visible frame nothing is covered. The box is never marked open, so isOpen
        // stays false and the call does not wait.
        if (frame == null || !frame.isShowing())
        {
            System.err.println("[" + getClass().getSimpleName() + "] " + message);
            return;
        }

        // open and the latch are set before the box appears, so a button pressed at once has
        // something to release.
        open = true;
        latch = new CountDownLatch(1);
        if (EventQueue.isDispatchThread())
        {
            frame.showInLayer(getMaskPanel(), AppFrame.MESSAGE_LAYER);
            loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            // A dismiss that ran before the loop was created had no loop to exit, so the loop is
            // entered only while the box is still open.
            if (open)
            {
                // Blocks this call but keeps dispatching events, so the box's buttons still work;
                // it returns when dismiss calls exit.
                loop.enter();
            }
        }
        else
        {
            // From another thread, the showing is handed to the event thread and this thread waits
            // on the latch.
            SwingUtilities.invokeLater(() -> frame.showInLayer(getMaskPanel(), AppFrame.MESSAGE_LAYER));
            try
            {
                latch.await();
            }
            catch (InterruptedException e)
            {
                // Keeps the interrupt flag for the caller and takes the box down, so it does not
                // stay on screen with no one waiting.
                Thread.currentThread().interrupt();
                dismiss();
            }
        }
    }

    public void showMessage(int icon, String message, boolean mask)
    {
        display(icon, message, mask);
    }

    public void showMessage(int icon, String message)
    {
        showMessage(icon, message, true);
    }

    /**
     * The layer component that holds this box over the whole window and dims what is behind.
     */
    protected JMaskPanel createMaskPanel()
    {
        return new JMaskPanel();
    }

    private JMaskPanel getMaskPanel()
    {
        if (maskPanel == null)
        {
            // Built once and reused for every later display; createMaskPanel lets subclasses
            // supply a different mask.
            maskPanel = createMaskPanel();
            maskPanel.add(this, BorderLayout.CENTER);
        }
        return maskPanel;
    }

    public boolean isOpen()
    {
        return open;
    }

    /**
     * Closes the box and lets display() return.
     */
    public void dismiss()
    {
        // Repeated calls do nothing, so a button pressed after the box has already been dismissed
        // has no further effect.
        if (!open)
        {
            return;
        }
        open = false;
        Runnable remove = () -> {
            if (frame != null)
            {
                frame.removeFromLayer(getMaskPanel());
            }
        };
        // Component changes belong on the event thread; from any other thread the removal is
        // queued.
        if (EventQueue.isDispatchThread())
        {
            remove.run();
        }
        else
        {
            SwingUtilities.invokeLater(remove);
        }
        if (loop != null)
        {
            loop.exit();
            // Cleared so the next dismiss does not exit a loop that has already returned.
            loop = null;
        }
        if (latch != null)
        {
            // Releases a thread waiting in display; it does nothing harmful when no thread waits.
            latch.countDown();
        }
    }

    /** OK pressed. */
    protected void onConfirm()
    {
        dismiss();
    }

    /** Cancel pressed. */
    protected void onCancel()
    {
        dismiss();
    }

    /** The option button pressed. */
    protected void onOptionSelected()
    {
        dismiss();
    }

    /**
     * Dims the window behind a message box while maskOn.
     */
    public static class JMaskPanel extends JPanel
    {
        public JMaskPanel()
        {
            super(new BorderLayout());
            setOpaque(false);
            // Clicks on the mask must not reach the panels below.
            addMouseListener(new MouseAdapter()
            {
            });
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // The first child is the message box that getMaskPanel added.
            Component c = getComponentCount() > 0 ? getComponent(0) : null;
            // Any other content, or a box with maskOn set, is dimmed. With mask off, the mask
            // stays transparent but still takes the clicks.
            if (!(c instanceof JMessagePanel) || ((JMessagePanel)c).maskOn)
            {
                g.setColor(new Color(0, 0, 0, 110));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // Runs after the fill; since the panel is not opaque, it does not paint over the fill.
            super.paintComponent(g);
        }
    }
}
