package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The response Offer info structure.
 */
public class ResponseOffer extends Key implements ShpConstant
{
	/**
	 * The Offer ID String.
	 */
	private String offerId = null;

	/**
	 * The Offer Name.
	 */
	private String offerName = null;

	/**
	 * The Description.
	 */
	private String description = null;

	/**
	 * The Icon File.
	 */
	private String iconFile = null;

	/**
	 * The Depend On String.
	 */
	private String dependOn = null;

	/**
	 * The Unit Price.
	 */
	private String unitPrice = null;

	/**
	 * The Local Unit Price.
	 */
	private String localUnitPrice = null;

	/**
	 * The Buy Quantity.
	 */
	private int buyQuantity;

	/**
	 * The Total Price.
	 */
	private String totalPrice = null;

	/**
	 * The Local Total Price.
	 */
	private String localTotalPrice = null;

	/**
	 * The Push Name.
	 */
	private String pushName = null;

	/**
	 * The Push Notes.
	 */
	private String pushNotes = null;

	/**
	 * The Purchased Quantity.
	 */
	private String purchasedQuantity = null;

	/**
	 * Whether only one per computer is allowed.
	 */
	private boolean onePerComputer = true;
	
	/**
	 * With this constructor, onePerComputer starts true and buyQuantity starts 0 until postRead
	 * runs.
	 */
	public ResponseOffer()
	{
		super("com.ixdaria.afc.shop.bean.ResponseOffer");
	}
	
	/**
	 * Another Constructor
	 * @param offerId   		The Offer ID String
	 * @param offerName 		The Offer Name
	 * @param description 		The Description
	 * @param iconFile   		The Icon File
	 * @param dependOn   		The Depend On String
	 * @param unitPrice   		The Unit Price
	 * @param localUnitPrice    The Local Unit Price
	 * @param buyQuantity   	The Buy Quantity
	 * @param totalPrice   		The Total Price
	 * @param localTotalPrice   The Local Total Price
	 * @param pushName   		The Push Name
	 * @param pushNotes   		The Push Notes
	 * @param purchasedQuantity The Purchased Quantity
	 * @param onePerComputer   	One Per Computer
	 */
	public ResponseOffer(
			String offerId,
			String offerName,
			String description,
			String iconFile,
			String dependOn,
			String unitPrice,
			String localUnitPrice,
			int buyQuantity,
			String totalPrice,
			String localTotalPrice,
			String pushName,
			String pushNotes,
			String purchasedQuantity,
			boolean onePerComputer)
	{
		super("com.ixdaria.afc.shop.bean.ResponseOffer");
		
		this.offerId = offerId;
		this.offerName = offerName;
		this.description = description;
		this.iconFile = iconFile;
		this.dependOn = dependOn;
		this.unitPrice = unitPrice;
		this.localUnitPrice = localUnitPrice;
		// buyQuantity is an int while purchasedQuantity stays a String. They are written and read
		// with different accessors.
		this.buyQuantity = buyQuantity;
		this.totalPrice = totalPrice;
		this.localTotalPrice = localTotalPrice;
		this.pushName = pushName;
		this.pushNotes = pushNotes;
		this.purchasedQuantity = purchasedQuantity;
		this.onePerComputer = onePerComputer;
	}
	
	public String getName()
	{
		return offerName;
	}

	/** The title shown with the offer (its push name). */
	public String getTitle()
	{
		return pushName;
	}

	/** The text shown about the offer's extras (its push notes). */
	public String getBonusText()
	{
		return pushNotes;
	}

	/** The offer's icon, Base64-encoded ("" when none). */
	public String getIcon()
	{
		return iconFile == null ? "" : iconFile;
	}

	/** What the offer depends on: "#"-separated storage names ("" when none). */
	public String getStorages()
	{
		return dependOn == null ? "" : dependOn;
	}

	/** The quantity to buy. */
	public int getBase()
	{
		return buyQuantity;
	}

	public void setBase(int buyQuantity)
	{
		this.buyQuantity = buyQuantity;
	}

	/** The quantity already purchased, as the shop sent it (may be null). */
	public String getBonus()
	{
		return purchasedQuantity;
	}

	@Override
	protected void preWrite()
	{
		// Fourteen keys are written here. Each must match its counterpart in postRead, or that
		// field will not round-trip.
		clearValues();
		updateValue("offer-id", offerId);
		updateValue("offer-name", offerName);
		updateValue("description", description);
		updateValue("icon-file", iconFile);
		updateValue("depend-on", dependOn);
		// Prices stay strings, and no arithmetic happens here. totalPrice is not checked against
		// unitPrice times buyQuantity.
		updateValue("unit-price", unitPrice);
		updateValue("local-unit-price", localUnitPrice);
		// An int is passed here and a boolean for one-per-computer. The read side uses
		// getIntegerValue and getBooleanValue to match.
		updateValue("buy-quantity", buyQuantity);
		updateValue("total-price", totalPrice);
		updateValue("local-total-price", localTotalPrice);
		updateValue("push-name", pushName);
		updateValue("push-notes", pushNotes);
		updateValue("purchased-quantity", purchasedQuantity);
		updateValue("one-per-computer", onePerComputer);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		offerId = getStringValue("offer-id");
		offerName = getStringValue("offer-name");
		description = getStringValue("description");
		iconFile = getStringValue("icon-file");
		dependOn = getStringValue("depend-on");
		unitPrice = getStringValue("unit-price");
		localUnitPrice = getStringValue("local-unit-price");
		// An integer read, unlike purchased-quantity, which is read as a string.
		buyQuantity = getIntegerValue("buy-quantity");
		totalPrice = getStringValue("total-price");
		localTotalPrice = getStringValue("local-total-price");
		pushName = getStringValue("push-name");
		pushNotes = getStringValue("push-notes");
		purchasedQuantity = getStringValue("purchased-quantity");
		// Replaces the default of true with the stored value.
		onePerComputer = getBooleanValue("one-per-computer");
	}
}
