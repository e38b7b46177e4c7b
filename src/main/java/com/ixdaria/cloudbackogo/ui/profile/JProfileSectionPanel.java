/*
 * Shows the receipts in a scrolling list added to the inherited content panel. open() asks the buy
 * manager for the receipt dates and formats each one with the RECEIPT_ENTRY message from its paid
 * date and invoice ID. It then swaps the formatted lines into the shown model on the event thread.
 */
package com.ixdaria.cloudbackogo.ui.profile;

import com.ixdaria.afc.shop.bean.ResponseCbkGoReceiptDates;
import com.ixdaria.afc.shop.bean.ResponseCbkGoReceiptInfo;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.cloudbackogo.util.buy.BuyManager;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The CBK Go profile section: the account's subscription receipts (paid date and invoice), read
 * from the shop through the main screen's buy manager when the section opens.
 */
public class JProfileSectionPanel extends com.ixdaria.obc.ui.profile.JProfileSectionPanel
{
	protected final BuyManager buyManager;
	protected final DefaultListModel<String> receipts = new DefaultListModel<String>();

	public JProfileSectionPanel(AppFrame owner, BuyManager buyManager)
	{
		super(owner);
		this.buyManager = buyManager;
		jContentPanel.add(new JScrollPane(new JList<String>(receipts)), BorderLayout.CENTER);
	}

	@Override
	protected void open() throws Exception
	{
		ResponseCbkGoReceiptDates dates = buyManager.getReceiptDates();
		DefaultListModel<String> list = new DefaultListModel<String>();
		// No dates leave the shown list cleared.
		if (dates != null)
		{
			for (ResponseCbkGoReceiptInfo r : dates.getResponseDates())
			{
				list.addElement(UiMessages.messages.getMessage("RECEIPT_ENTRY", r.getPaidDate(), r.getInvoiceId()));
			}
		}
		// invokeAndWait throws an Error when called on the event dispatch thread, so open() must
		// run on another thread; the shown model is only changed on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			receipts.clear();
			for (int i = 0; i < list.size(); i++)
			{
				receipts.addElement(list.get(i));
			}
		});
	}
}
