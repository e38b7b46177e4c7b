/*
 * Holds a destination's immutability settings and five credential strings as named values of a
 * Key, plus one AppliedValueSettings sub-key. Each value has a getter that returns a default
 * (false, -1 or "") when the value cannot be read. Each also has a setter pair: the one-argument
 * form saves, and the two-argument form lets the constructor and postRead store without saving.
 * Credentials are plain text in memory; writeValue encrypts them only in the written element, and
 * postRead decrypts them after reading, so those two methods must stay matched on names and
 * conversion settings. equals, clone and copy work through the same getters and parent helpers.
 */
package com.ixdaria.obx.cxp.cpf.policy.values.destination;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.IKey;
import com.ixdaria.afc.cxp.KeyValue;
import com.ixdaria.afc.cxp.StringValue;
import com.ixdaria.afc.cxp.ValueAccessException;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obx.cxp.cpf.policy.values.AbstractSettings;
import com.ixdaria.obx.cxp.cpf.policy.values.AppliedValueSettings;
import com.ixdaria.obx.cxp.obs.User;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.jdom.Element;

public class ImmutableSettings extends Key implements AbstractSettings
{
	/**
	 * Value names under which each setting is stored; the last five name the credentials that
	 * writeValue and postRead convert, so a new credential name must be added to both methods.
	 */
	private static final String KEY_IMMUTABLE			= "immutable";
	private static final String KEY_TEMP_DELETE_ENABLED = "temp-delete-enabled";
	private static final String KEY_TEMP_DELETE_DATE	= "temp-delete-date";
	private static final String KEY_OBS_DELETE_TOKEN    = "obs-delete-token";
	private static final String KEY_ACCESS_KEY          = "access-key";
	private static final String KEY_SECRET_KEY          = "secret-key";
	private static final String KEY_APP_KEY             = "app-key";
	private static final String KEY_KEY_ID              = "key-id";

	public ImmutableSettings()
	{
		// Default instance: an empty AppliedValueSettings, both flags false, date -1 and every
		// credential empty; clone uses this constructor to make its target.
		this(new AppliedValueSettings(), false, false, -1, "", "", "", "", "");
	}
	
	public ImmutableSettings(AppliedValueSettings vs, boolean isImmutable, boolean isTempDelete, long tempDeleteDate, String obsDeleteToken, String accessKey, String secretKey, String keyId, String appKey)
	{
		// Every setter below is called with save false, so construction only fills in values. Note
		// that keyId comes before appKey in the parameter list.
		super("com.ixdaria.obx.cxp.cpf.policy.values.destination.ImmutableSettings", false, true);
		
		setAppliedValueSettings(vs);
		setImmutable(isImmutable, false);
		setTempDelete(isTempDelete, false);
		setTempDeleteDate(tempDeleteDate, false);
		setObsDeleteToken(obsDeleteToken, false);
		setAccessKey(accessKey, false);
		setSecretKey(secretKey, false);
		setKeyId(keyId, false);
		setAppKey(appKey, false);
	}
	

	@Override
	public AppliedValueSettings getAppliedValueSettings()
	{
		// Only the first AppliedValueSettings sub-key is used. When none exists, a new, unattached
		// instance is returned, so edits to it are lost unless it is passed back to
		// setAppliedValueSettings.
		List<AppliedValueSettings> settingsList = getSubKeys(AppliedValueSettings.class);
		
		if (!settingsList.isEmpty())
		{
			return settingsList.get(0);
		}
		
		return new AppliedValueSettings();
	}

	@Override
	public void setAppliedValueSettings(AppliedValueSettings vs)
	{
		// A null argument leaves any existing sub-key in place rather than clearing it.
		if (vs == null)
		{
			return;
		}
		
		setSubKey(vs);
	}
	
	@Override
	public Key convert2Key()
	{
		// The settings object is itself a Key, so it is returned as is.
		return this;
	}
	
	
	public boolean isImmutable()
	{
		try
		{
			// Any ValueAccessException yields false, the same value the default constructor
			// stores.
			return getBooleanValue(KEY_IMMUTABLE);
		}
		catch (ValueAccessException e)
		{
			return false;
		}
	}
	
	public void setImmutable(boolean isImmutable)
	{
		setImmutable(isImmutable, true);
	}
	
	/**
	 * Private, so outside callers can only set this flag with a save.
	 */
	private void setImmutable(boolean isImmutable, boolean save)
	{
		updateValue(KEY_IMMUTABLE, isImmutable, save);
	}
	
	
	public boolean isTempDelete()
	{
		try
		{
			return getBooleanValue(KEY_TEMP_DELETE_ENABLED);
		}
		catch (ValueAccessException e)
		{
			return false;
		}
	}
	
	public void setTempDelete(boolean isTempDelete)
	{
		setTempDelete(isTempDelete, true);
	}
	
	public void setTempDelete(boolean isTempDelete, boolean save)
	{
		updateValue(KEY_TEMP_DELETE_ENABLED, isTempDelete, save);
	}

	public long getTempDeleteDate()
	{
		try
		{
			// -1 is both the fallback given to getLongValue and the result on an access failure,
			// matching the default constructor, so callers cannot tell a stored -1 from a missing
			// or unreadable date.
			return getLongValue(KEY_TEMP_DELETE_DATE, -1);
		}
		catch (ValueAccessException e)
		{
			return -1;
		}
	}
	
	public void setTempDeleteDate(long date)
	{
		setTempDeleteDate(date, true);
	}
	
	public void setTempDeleteDate(long date, boolean save)
	{
		updateValue(KEY_TEMP_DELETE_DATE, date, save);
	}

	public String getObsDeleteToken()
	{
		try
		{
			// Credential getters return "" on failure; after postRead they hold decrypted text.
			return getStringValue(KEY_OBS_DELETE_TOKEN);
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}

	public void setObsDeleteToken(String str)
	{
		setObsDeleteToken(str, true);
	}
	
	private void setObsDeleteToken(String str, boolean save)
	{
		updateValue(KEY_OBS_DELETE_TOKEN, str, save);
	}

	public String getAccessKey()
	{
		try
		{
			return getStringValue(KEY_ACCESS_KEY);
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}

	public void setAccessKey(String str)
	{
		setAccessKey(str, true);
	}
	
	public void setAccessKey(final String accessKey, boolean save)
	{
		updateValue(KEY_ACCESS_KEY, accessKey, save);
	}
	
	/**
	 * Encrypts the credential values when they are written out.
	 * 
	 * @param key
	 * @param elem
	 */
	@Override
	protected void writeValue(KeyValue key, Element elem)
	{
		// Only the five credential keys are encrypted on write. Every other key, and any key that
		// is not a StringValue (its name is taken as null), is written unchanged by the parent.
		String name = key instanceof StringValue ? ((StringValue)key).getName() : null;
		
		// The name test is an allow-list. For example, "immutable" or "temp-delete-date" fails
		// every equals check and goes to the parent unchanged, while "access-key" matches and is
		// encrypted.
		if (name == null || "".equals(name) || !(KEY_OBS_DELETE_TOKEN.equals(name) || KEY_ACCESS_KEY.equals(name) || KEY_SECRET_KEY.equals(name) || KEY_APP_KEY.equals(name) || KEY_KEY_ID.equals(name)))
		{
			super.writeValue(key, elem);
			
			return;
		}
		else
		{
			// The cast holds because a key that is not a StringValue gets a null name and never
			// reaches this branch.
			String decrypted = ((StringValue)key).getString();
			// true selects the encrypting direction; postRead passes false with the same algorithm
			// and key string to reverse it.
			String encrypted = User.convert(User.AES, true, "ENCRYPTION_KEY_PLACEHOLDER", decrypted);
			
			// A new StringValue copies every attribute of the original but holds the encrypted text. The
			// in-memory value stays plain text, and only the written element carries the encrypted
			// form.
			StringValue encryptedVal = new StringValue(key.getName(), key.isVisible(), key.getAttributes(), key.isInheritParentAttribs(), key.isReadOnly(), key.getValueAlias(), key.getComment(), encrypted);
			encryptedVal.write(elem);
		}
	}
	
	@Override
	protected void postRead() throws ValueAccessException
	{
		// All five values are read before any is replaced, so a ValueAccessException on any read
		// leaves every stored value as it was read.
		String encryptedObsDeleteToken = getStringValue(KEY_OBS_DELETE_TOKEN);
		String encryptedAccessKey = getStringValue(KEY_ACCESS_KEY);
		String encryptedSecretKey = getStringValue(KEY_SECRET_KEY);
		String encryptedAppKey = getStringValue(KEY_APP_KEY);
		String encryptedKeyId = getStringValue(KEY_KEY_ID);
		
		String decryptedObsDeleteToken = User.convert(User.AES, false, "ENCRYPTION_KEY_PLACEHOLDER", encryptedObsDeleteToken);
		String decryptedAccessKey = User.convert(User.AES, false, "ENCRYPTION_KEY_PLACEHOLDER", encryptedAccessKey);
		String decryptedSecretKey = User.convert(User.AES, false, "ENCRYPTION_KEY_PLACEHOLDER", encryptedSecretKey);
		String decryptedAppKey = User.convert(User.AES, false, "ENCRYPTION_KEY_PLACEHOLDER", encryptedAppKey);
		String decryptedKeyId = User.convert(User.AES, false, "ENCRYPTION_KEY_PLACEHOLDER", encryptedKeyId);
		
		// The decrypted values replace the stored ones, without a save, so after reading, the
		// getters return plain text. That plain text is encrypted again only when writeValue runs.
		setObsDeleteToken(decryptedObsDeleteToken, false);
		setAccessKey(decryptedAccessKey, false);
		setSecretKey(decryptedSecretKey, false);
		setAppKey(decryptedAppKey, false);
		setKeyId(decryptedKeyId, false);	
	}
	
	public String getSecretKey()
	{
		try
		{
			return getStringValue(KEY_SECRET_KEY);
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}

	public void setSecretKey(String str)
	{
		setSecretKey(str, true);
	}
	
	/**
	 * Unlike the obs-delete-token and app-key variants, this two-argument setter is public, so
	 * callers may store a secret key without saving.
	 */
	public void setSecretKey(final String secretKey, boolean save)
	{
		updateValue(KEY_SECRET_KEY, secretKey, save);
	}
	
	public String getKeyId()
	{
		try
		{
			return getStringValue(KEY_KEY_ID);
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}

	public void setKeyId(String str)
	{
		setKeyId(str, true);
	}
	
	public void setKeyId(final String keyId, boolean save)
	{
		updateValue(KEY_KEY_ID, keyId, save);
	}

	public String getAppKey()
	{
		try
		{
			return getStringValue(KEY_APP_KEY);
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}

	public void setAppKey(String str)
	{
		setAppKey(str, true);
	}
	
	/**
	 * Private, so outside callers can only set the app key with a save.
	 */
	private void setAppKey(final String appKey, boolean save)
	{
		updateValue(KEY_APP_KEY, appKey, save);
	}
	

	@Override
	public String toString()
	{
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("Immutable Settings: ");
		// Credentials go through StringUtil.mask rather than being appended directly, while the
		// flags and date are shown as stored.
		strBuilder.append(" Applied Modules = [").append(toString(getAppliedValueSettings())).append("]");
		strBuilder.append(", Immutable = ").append(isImmutable());
		strBuilder.append(", Temp Delete Enabled = ").append(isTempDelete());
		strBuilder.append(", Temp Delete Date = ").append(getTempDeleteDate());
		strBuilder.append(", OBS Delete Token = ").append(StringUtil.mask(getObsDeleteToken()));
		strBuilder.append(", Access Key = ").append(StringUtil.mask(getAccessKey()));
		strBuilder.append(", Secret Key = ").append(StringUtil.mask(getSecretKey()));
		strBuilder.append(", Key ID = ").append(StringUtil.mask(getKeyId()));
		strBuilder.append(", Application Key = ").append(StringUtil.mask(getAppKey()));
		
		return strBuilder.toString();
	}

	@Override
	public boolean equals (
		Object obj)
	{
		if (!(obj instanceof ImmutableSettings))
		{
			return false;
		}
	
		ImmutableSettings idso = (ImmutableSettings)obj;
 
		// Comparisons go through the getters, so an unreadable value compares as its default; for
		// example, an object whose date cannot be read equals one that holds -1.
		if (!isEqual(getAppliedValueSettings(), idso.getAppliedValueSettings()))
		{
			return false;
		}
		
		if (isImmutable() != idso.isImmutable())
		{
			return false;
		}
		
		if (isTempDelete() != idso.isTempDelete())
		{
			return false;
		}
		
		if (getTempDeleteDate() != idso.getTempDeleteDate())
		{
			return false;
		}
		
		// Credential strings are compared in their in-memory form, which is plain text after
		// postRead.
		if (!StringUtil.isEqual(getObsDeleteToken(), idso.getObsDeleteToken()))
		{
			return false;
		}
    
        if (!StringUtil.isEqual(getAccessKey(), idso.getAccessKey()))
        {
            return false;
        }
    
        if (!StringUtil.isEqual(getSecretKey(), idso.getSecretKey()))
        {
            return false;
        }
    
        if (!StringUtil.isEqual(getKeyId(), idso.getKeyId()))
        {
            return false;
        }
    
        if (!StringUtil.isEqual(getAppKey(), idso.getAppKey()))
        {
            return false;
        }
		
		return true;
	}
 
	@Override
	public ImmutableSettings clone()
	{
		// The parent clone helper is given a fresh default instance as its target, and its result
		// is cast back to this type.
		return (ImmutableSettings)clone(new ImmutableSettings());
	}
	
	@Override
	public ImmutableSettings copy(IKey orig)
	{
		// A null source yields a clone of this object instead of an error, while any source that
		// is not an ImmutableSettings throws IllegalArgumentException.
		if (orig == null)
		{
			return clone();
		}
		else if (!(orig instanceof ImmutableSettings))
		{
			throw new IllegalArgumentException("[ImmutableSettings.copy] Incompatible type, ImmutableSettings object is required.");
		}
		
		return (ImmutableSettings)super.copy(orig);
	}

	@Override
	@JsonIgnore
	public String getID()
	{
		// Overridden only to add JsonIgnore, so Jackson leaves the ID out of serialized output.
		return super.getID();
	}

	@Override
	public IKey copy_2(IKey orig)
	{
		// Delegates to copy, so the same null and type rules apply here.
		return this.copy(orig);
	}
}
