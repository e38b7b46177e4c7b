package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The response payment method item info structure.
 */
public class ResponsePaymentMethodItem extends Key implements ShpConstant
{
	/**
	 * Whether this is a credit card payment.
	 */
	private boolean creditCardPayment;

	/**
	 * The Name.
	 */
	private String name = null;

	public ResponsePaymentMethodItem()
	{
		super("com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem");
	}
	
	/**
	 * Constructor.
	 * @param creditCardPayment true or false.
	 * @param name The Name.
	 */
	public ResponsePaymentMethodItem(
			boolean creditCardPayment, 
			String name)
	{
		super("com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem");
		
		// creditCardPayment defaults to false with the no-argument constructor.
		this.creditCardPayment = creditCardPayment;
		this.name = name;
	}
	
	@Override
	protected void preWrite()
	{
		clearValues();
		// The key "is-credit-card-payment" differs from the field name. It must match the key
		// postRead reads.
		updateValue("is-credit-card-payment", creditCardPayment);
		updateValue("name", name);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		creditCardPayment = getBooleanValue("is-credit-card-payment");
		name = getStringValue("name");
	}
}
