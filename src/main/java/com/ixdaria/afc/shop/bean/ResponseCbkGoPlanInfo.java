package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.ValueAccessException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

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

	/**
	 * Base class for package holders; clone() delegates to the subclass copy.
	 * <p>
	 * A package of the plan info: its code, storage (GB), number of Microsoft 365 accounts,
	 * whether it includes drive backup, whether it is recommended, and the price of each plan
	 * code ("ONE_YEAR", "THREE_YEAR", ...) in the order the shop lists them. The plan info
	 * message lists them as JSON: {@code {"packages":[{"code":..,"storage-gb":..,
	 * "m365-accounts":..,"drive":..,"recommended":..,"prices":{"ONE_YEAR":..}}]}}.
	 */
	public abstract static class Package
	{
		/**
		 * LinkedHashMap returns entries in insertion order when iterated.
		 */
		protected Map<String, Integer> entries = new LinkedHashMap<String, Integer>();

		private String packageCode;
		private int storageGb;
		private int m365AccountNum;
		private boolean drive;
		private boolean recommended;

		protected Package()
		{
		}

		/**
		 * Each subclass returns an instance of its own class, and clone() relies on that.
		 */
		public abstract Package copy();

		/** The key of this package in the map parse returns. */
		protected abstract String getSortKey();

		@Override
		public Object clone()
		{
			return this.copy();
		}

		public String getPackageCode()
		{
			return packageCode;
		}

		public int getStorageGb()
		{
			return storageGb;
		}

		public int getM365AccountNum()
		{
			return m365AccountNum;
		}

		public boolean isDrive()
		{
			return drive;
		}

		public boolean isRecommended()
		{
			return recommended;
		}

		/** Gives copy this package's code, options and prices, and returns it. */
		protected <T extends Package> T copyTo(T copy)
		{
			Package p = copy;
			p.packageCode = packageCode;
			p.storageGb = storageGb;
			p.m365AccountNum = m365AccountNum;
			p.drive = drive;
			p.recommended = recommended;
			p.entries.putAll(entries);
			return copy;
		}

		/** The price of each plan code, in the shop's order. */
		public Map<String, Integer> getPlanPrices()
		{
			return entries;
		}

		/**
		 * Reads the packages of a plan info message, each as a new package of the prototype's
		 * class (prototype.copy()), keyed as that class keys them, in the message's order.
		 *
		 * @param skipInvalid true: a package that cannot be read is left out; false: it fails
		 *        the whole message
		 */
		public static Map<String, Package> parse(InputStream is, boolean skipInvalid, Package prototype) throws IOException
		{
			JSONArray list;
			try
			{
				Reader r = new InputStreamReader(is, StandardCharsets.UTF_8);
				list = new JSONObject(new JSONTokener(r)).getJSONArray("packages");
			}
			catch (JSONException e)
			{
				throw new IOException("Invalid plan info: " + e.getMessage(), e);
			}
			Map<String, Package> packages = new LinkedHashMap<String, Package>();
			for (int i = 0; i < list.length(); i++)
			{
				try
				{
					JSONObject o = list.getJSONObject(i);
					Package p = prototype.copy();
					p.entries.clear();
					p.packageCode = o.getString("code");
					p.storageGb = o.getInt("storage-gb");
					p.m365AccountNum = o.getInt("m365-accounts");
					p.drive = o.optBoolean("drive", false);
					p.recommended = o.optBoolean("recommended", false);
					JSONObject prices = o.getJSONObject("prices");
					for (Iterator<String> k = prices.keys(); k.hasNext();)
					{
						String plan = k.next();
						p.entries.put(plan, Integer.valueOf(prices.getInt(plan)));
					}
					packages.put(p.getSortKey(), p);
				}
				catch (JSONException e)
				{
					if (!skipInvalid)
					{
						throw new IOException("Invalid package in plan info: " + e.getMessage(), e);
					}
				}
			}
			return packages;
		}
	}

	/** Packages keyed by their code. */
	public static class PackageSortByCode extends Package
	{
		public PackageSortByCode()
		{
			super();
		}

		/**
		 * Returns a new instance of this class; copy() and clone() both come through here, so they
		 * give the same type.
		 */
		public PackageSortByCode copySortByCode()
		{
			return copyTo(new PackageSortByCode());
		}

		@Override
		public Package copy()
		{
			return copySortByCode();
		}

		@Override
		public Object clone()
		{
			// Does not call super.clone(), so no Cloneable check applies.
			return copySortByCode();
		}

		@Override
		protected String getSortKey()
		{
			return getPackageCode();
		}
	}

	/** Packages keyed by their options (storage, accounts, drive), see toPackageCode. */
	public static class PackageSortByOption extends Package
	{
		public PackageSortByOption()
		{
			super();
		}

		/** The key of the package with these options. */
		public static String toPackageCode(int storageGb, int m365AccountNum, boolean drive)
		{
			return storageGb + "GB_" + m365AccountNum + "ACC_" + (drive ? "DRIVE" : "NODRIVE");
		}

		/**
		 * Returns a new instance of this class; copy() and clone() both come through here, so they
		 * give the same type.
		 */
		public PackageSortByOption copySortByOption()
		{
			return copyTo(new PackageSortByOption());
		}

		@Override
		public Package copy()
		{
			return copySortByOption();
		}

		@Override
		public Object clone()
		{
			// Does not call super.clone(), so no Cloneable check applies.
			return copySortByOption();
		}

		@Override
		protected String getSortKey()
		{
			return toPackageCode(getStorageGb(), getM365AccountNum(), isDrive());
		}
	}
}
