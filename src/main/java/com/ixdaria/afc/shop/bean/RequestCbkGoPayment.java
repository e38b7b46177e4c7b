/*
 * Request bean for the SendPayment call, holding a subscription package, plan and storage flag
 * plus contact name, email, company name and billing address sub-keys. Every field lives in the
 * base class's keyed value store under a fixed key such as "subscription-plan". Each getter reads
 * with a default and maps a ValueAccessException to that same default, so callers never see the
 * exception. The full constructor stores package, plan and storage through private setters with
 * the update flag false, while the public setters pass true.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.ValueAccessException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

import java.util.List;

public class RequestCbkGoPayment extends AbstractShopReqApi
{
	public RequestCbkGoPayment()
	{
		super("com.ixdaria.afc.shop.bean.RequestCbkGoPayment", "SendPayment");
	}

	public RequestCbkGoPayment(String sProduct, 
							   String sRequest, 
							   String sUserId, 
							   String sLogin,
							   String sPassword,
							   byte[] baData, 
							   long t, 
							   long lRID,
							   String sSubscriptionPackage,
							   String sSubscriptionPlan,
							   boolean bHasStorage)
	{
		// The class name and "SendPayment" are fixed here; the remaining arguments go to the base
		// request unchanged.
		super("com.ixdaria.afc.shop.bean.RequestCbkGoPayment", "SendPayment", sProduct, sRequest, sUserId, sLogin, sPassword, baData, t, lRID);
		setPackage(sSubscriptionPackage, false);
		setPlan(sSubscriptionPlan, false);
		setStorage(bHasStorage, false);
	}
	
	public String getPackage()
	{
		try
		{
			// The default and the catch both give "", so callers cannot tell a read failure from a
			// stored empty string.
			return getStringValue("subscription-package", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}
	
	public void setPackage(String sSubscriptionPackage)
	{
		setPackage(sSubscriptionPackage, true);
	}
	
	private void setPackage(String sSubscriptionPackage, boolean isUpdate)
	{
		updateValue("subscription-package", sSubscriptionPackage, isUpdate);
	}
	
	public String getPlan()
	{
		try
		{
			return getStringValue("subscription-plan", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}
	
	public void setPlan(String sSubscriptionPlan)
	{
		setPlan(sSubscriptionPlan, true);
	}
	
	private void setPlan(String sSubscriptionPlan, boolean isUpdate)
	{
		updateValue("subscription-plan", sSubscriptionPlan, isUpdate);
	}
	
	public boolean hasStorage()
	{
		try
		{
			return getBooleanValue("subscription-with-storage", false);
		}
		catch (ValueAccessException e)
		{
			return false;
		}
	}
	
	public void setStorage(boolean bHasStorage)
	{
		setStorage(bHasStorage, true);
	}
	
	private void setStorage(boolean bHasStorage, boolean isUpdate)
	{
		updateValue("subscription-with-storage", bHasStorage, isUpdate);
	}

	public String getContactPerson()
	{
		try
		{
			return getStringValue("name", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}
	
	/**
	 * Unlike the subscription setters, the contact, email and company setters call the
	 * two-argument updateValue, and no constructor sets them.
	 */
	public void setContactPerson(String sName)
	{
		updateValue("name", sName);
	}
	
	public String getEmail()
	{
		try
		{
			return getStringValue("email", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}
	
	public void setEmail(String sEmail)
	{
		updateValue("email", sEmail);
	}
	
	public String getCompanyName()
	{
		try
		{
			return getStringValue("company-name", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}
	
	public void setCompanyName(String sCompanyName)
	{
		updateValue("company-name", sCompanyName);
	}
	
	public List<RequestBillingAddress> getBillingAddresses() 
	{
		return getSubKeys(RequestBillingAddress.class);
	}
	
	public void addBillingAddress(RequestBillingAddress rValue)
	{
		addSubKey(rValue);
	}
}
