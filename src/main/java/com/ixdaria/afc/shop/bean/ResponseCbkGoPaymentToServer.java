/*
 * Response bean answering a payment: it echoes package, plan, storage flag and contact data, and
 * adds the subscription amount. Like the payment request, it keeps every field in the base class's
 * keyed values under fixed keys. Each getter turns a ValueAccessException into its default, "" or
 * false. The full constructor writes the four subscription fields through private setters with the
 * update flag false; the public setters pass true.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.ValueAccessException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.List;

public class ResponseCbkGoPaymentToServer extends AbstractShopRespApi
{
	public ResponseCbkGoPaymentToServer()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToServer");
	}
	
	public ResponseCbkGoPaymentToServer(String sProduct, 
										String sResult, 
										long t, 
										long lRID,
										String sSubscriptionPackage,
										String sSubscriptionPlan,
										boolean bHasStorage,
										String sSubscriptionAmount)
	{
		// Unlike the request beans, no call name is passed: the base response gets the class name,
		// product, result, time and RID.
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToServer", sProduct, sResult, t, lRID);
		setPackage(sSubscriptionPackage, false);
		setPlan(sSubscriptionPlan, false);
		setStorage(bHasStorage, false);
		setAmount(sSubscriptionAmount, false);
	}

	public String getPackage()
	{
		try
		{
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

	public String getAmount()
	{
		try
		{
			// The amount is kept as a string, so no number format is checked here; parsing is left
			// to the caller.
			return getStringValue("subscription-amount", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}
	
	public void setAmount(String sSubscriptionAmount)
	{
		setAmount(sSubscriptionAmount, true);
	}
	
	private void setAmount(String sSubscriptionAmount, boolean isUpdate)
	{
		updateValue("subscription-amount", sSubscriptionAmount, isUpdate);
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
	 * Contact name, email and company use the two-argument updateValue, and no constructor sets
	 * them.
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
	
	/**
	 * Billing addresses are stored and read back as RequestBillingAddress sub-keys, the same type
	 * the payment request uses.
	 */
	public List<RequestBillingAddress> getBillingAddresses() 
	{
		return getSubKeys(RequestBillingAddress.class);
	}
	
	public void addBillingAddress(RequestBillingAddress rValue)
	{
		addSubKey(rValue);
	}
}
