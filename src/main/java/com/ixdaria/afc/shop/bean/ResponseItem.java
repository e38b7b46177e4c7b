package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The response items structure.
 */
public class ResponseItem extends Key implements ShpConstant
{
	/**
	 * The style flags.
	 */
	private int style;
	
	/**
	 * The required type.
	 */
	private int type;
	
	/**
	 * The text.
	 */
	private String text = null;

	public ResponseItem()
	{
		super("com.ixdaria.afc.shop.bean.ResponseItem");
	}
	
	/**
	 * Constructor
	 * @param style The style of item.
	 * @param type The required type.
	 * @param text The Text.
	 */
	public ResponseItem(
			int style,
			int type,
			String text)
	{
		super("com.ixdaria.afc.shop.bean.ResponseItem");
		
		// style and type are stored without any range check, so any int is kept.
		this.style = style;
		this.type = type;
		this.text = text;
	}
	
	@Override
	protected void preWrite()
	{
		clearValues();
		updateValue("style", style);
		updateValue("type", type);
		updateValue("text", text);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		// Both ints stay 0 until the field constructor or postRead sets them.
		style = getIntegerValue("style");
		type = getIntegerValue("type");
		text = getStringValue("text");
	}
}
