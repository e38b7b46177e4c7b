package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;

/** The shop's answer to a subscription payment request (its status and message). */
public class ResponseCbkGoPaymentToClient extends AbstractShopRespApi
{
	public ResponseCbkGoPaymentToClient()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToClient");
	}

	public ResponseCbkGoPaymentToClient(String sProduct, String sResult, long t, long lRID)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToClient", sProduct, sResult, t, lRID);
	}
}
