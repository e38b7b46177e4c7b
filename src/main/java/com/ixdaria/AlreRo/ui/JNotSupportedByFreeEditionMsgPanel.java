/*
 * Builds a scrollable notice that a feature is not available in the free edition. It shows a
 * subtitle above, a warning icon beside a red message paragraph, and a buy button below that opens
 * a fixed web page. The constructor first lays out the components with built-in English texts,
 * then replaces the message and button text with localized ones. A failure in either step is
 * printed and leaves the panel partly built.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.alrero.backup.CbUtil;
import com.ixdaria.alrero.ui.UiMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class JNotSupportedByFreeEditionMsgPanel extends JPanel
{
    private JIxdariaScrollPane scrollPane;
    private JIxdariaScrollablePanel scrollablePanel;
    private JIxdariaButton buyButton;
    private JPanel jContentPanel;
    private JPanel jMsgPanel;
    private JIxdariaTextParagraph messageParagraph;
    private JSubTitleLabel subTitleLabel;
    private JIxdariaTextLabel iconLabel;

    /***
     * Initialize the proprieties safely.
     ***/
    public JNotSupportedByFreeEditionMsgPanel()
    {
        try
        {
            initComponents();
            updateMessage();
        } catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to the no-argument constructor first, so the subtitle label exists before its
     * color is set.
     */
    public JNotSupportedByFreeEditionMsgPanel(Color color)
    {
        this();
        subTitleLabel.setForeground(color);
    }

    public final void updateMessage()
    {
        // Can be called again to reload the message and button texts from the current resource.
        messageParagraph.setText(UiMessages.resource.getMessage("THIS_FEATURE_IS_NOT_SUPPORTED_BY_FREE_VERSION_MSG", "Skyvault Free"));
        buyButton.setButtonText(UiMessages.resource.getMessage("SECTION_BUY"));
    }

    public final void setSubTitle(String name)
    {
        this.subTitleLabel.setText(name);
    }

    /**
     * The content panel holds the message row in its center and the buy button at its south edge.
     */
    public final JPanel getContentPanel()
    {
        return this.jContentPanel;
    }

    /**
     * Initialize the panel components
     */
    private void initComponents()
    {
        this.scrollPane = new JIxdariaScrollPane();
        this.scrollablePanel = new JIxdariaScrollablePanel();
        this.subTitleLabel = new JSubTitleLabel();
        this.jContentPanel = new JPanel();
        this.jMsgPanel = new JPanel();
        this.iconLabel = new JIxdariaTextLabel();
        this.messageParagraph = new JIxdariaTextParagraph();
        this.buyButton = new JIxdariaButton()
        {
            @Override
            protected void onButtonClick(MouseEvent evt)
            {
                // A click only opens the page through CbUtil.openUrl.
                CbUtil.openUrl("http://www.skyvault.example");
            }
        };
        this.setOpaque(false);
        this.setLayout(new BorderLayout());

        // Only vertical scrolling is offered by this scroll pane.
        this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        this.scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
        this.scrollablePanel.setLayout(new BorderLayout());

        // The empty border leaves 32 pixels above the subtitle and 14 below it.
        this.subTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        this.subTitleLabel.setText("Subtitle");
        scrollablePanel.add(this.subTitleLabel, BorderLayout.NORTH);

        this.jContentPanel.setOpaque(false);
        this.jContentPanel.setLayout(new BorderLayout());

        this.jMsgPanel.setOpaque(false);
        this.jMsgPanel.setLayout(new BorderLayout());

        try
        {
            // When the icon resource is missing, getResource returns null and the ImageIcon
            // constructor throws. The empty catch then leaves the label without an icon.
            this.iconLabel.setIcon(new ImageIcon(getClass().getResource("/images/msgtype_warn_48.png")));
        } catch (Throwable t)
        {

        }

        this.iconLabel.setVerticalAlignment(SwingConstants.TOP);

        this.jMsgPanel.add(this.iconLabel, BorderLayout.WEST);

        this.messageParagraph.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        // The message is drawn in pure red (255, 0, 0).
        this.messageParagraph.setForeground(new Color(255, 0, 0));
        this.messageParagraph.setText("This feature is not supported by Skyvault Free. If you need this feature, click [Buy] button to buy full version.");
        this.jMsgPanel.add(this.messageParagraph, BorderLayout.CENTER);

        this.jContentPanel.add(this.jMsgPanel, BorderLayout.CENTER);

        // The 15-pixel top border separates the button from the message.
        this.buyButton.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        this.buyButton.setButtonText("Buy");
        jContentPanel.add(this.buyButton, BorderLayout.SOUTH);

        scrollablePanel.add(this.jContentPanel, BorderLayout.CENTER);

        scrollPane.setViewportView(scrollablePanel);

        this.add(scrollPane, BorderLayout.CENTER);

    }

}
