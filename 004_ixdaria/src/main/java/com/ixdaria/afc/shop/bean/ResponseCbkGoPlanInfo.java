package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.ValueAccessException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

public class ResponseCbkGoPlanInfo extends AbstractShopRespApi
{
	public ResponseCbkGoPlanInfo()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo");
	}
	
	public ResponseCbkGoPlanInfo(String sProduct, 
								 String sResult, 
								 long t, 
								 long lRID,
								 String sTermsConditions)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo", sProduct, sResult, t, lRID);
		// Set with the update flag false; the public setTermsConditions passes true.
		setTermsConditions(sTermsConditions, false);
	}

	public String getTermsConditions()
	{
		try
		{
			// Returns "" both when the text is missing and when reading it fails.
			return getStringValue("terms-conditions", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}
	
	public void setTermsConditions(String sTermsConditions)
	{
		setTermsConditions(sTermsConditions, true);
	}
	
	private void setTermsConditions(String sTermsConditions, boolean isUpdate)
	{
		updateValue("terms-conditions", sTermsConditions, isUpdate);
	}
}
