/*
 * Receipt entry that differs from its parent only in the class name it passes up.
 */
package com.ixdaria.afc.shop.bean;

/** A receipt entry of a subscription payment, kept under its own key name. */
public class ResponseCbkGoReceiptInfo extends ResponseReceiptInfo
{
	public ResponseCbkGoReceiptInfo()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoReceiptInfo");
	}
}
