/*
 * Looks up messages from a base bundle. While Restrictions reports restricted, it first tries the
 * same key with "FREE_" in front. Every overload, from the Object[] form up to ten single
 * arguments, follows one pattern: ask the parent for the prefixed key with the same arguments, and
 * keep that answer only if it differs from the prefixed key. An answer equal to the prefixed key
 * is taken to mean no free variant exists, and the message for the plain key is returned. When not
 * restricted, only the plain key is looked up.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.Restrictions;

/**
 * When restricted, prefers the message of the "FREE_" variant of a key
 * if that variant is defined.
 */
public class FreeMessageBundle extends BaseMessageBundle {
	public FreeMessageBundle(String baseName) {
		super(baseName);
	}
	
	/**
	 * Example: "BS_RETRY_BLOCK" becomes "FREE_BS_RETRY_BLOCK".
	 */
	private static String toFreeKey(String key) {
		return "FREE_" + key;
	}

	/**
	 * Example: with restrictions on and no entry for "FREE_X", the first lookup yields "FREE_X",
	 * which equals modifiedKey, so the message for "X" is returned. That case costs two lookups.
	 */
	public String getMessage(String key) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	// Reached when unrestricted, or when the free lookup came back as the prefixed key itself.
    	return super.getMessage(key);
    }
	
	/**
	 * The same args array is passed to the free lookup and, on fallback, to the plain one.
	 */
	public String getMessage(String key, Object[] args) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, args);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, args);
    }
    
	public String getMessage(String key, Object arg1) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1);
    }

	/**
	 * Like every overload below, this only changes how many separate arguments are forwarded; the
	 * lookup rule is unchanged.
	 */
	public String getMessage(String key, Object arg1, Object arg2) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2);
    }

	public String getMessage(String key, Object arg1, Object arg2, Object arg3) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2, arg3);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2, arg3);
    }

	public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2, arg3, arg4);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2, arg3, arg4);
    }

	public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2, arg3, arg4, arg5);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2, arg3, arg4, arg5);
    }

	public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2, arg3, arg4, arg5, arg6);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2, arg3, arg4, arg5, arg6);
    }

	public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

	public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

	public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

	/**
	 * The widest separate-argument form; calls with more values use the Object[] form.
	 */
	public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {
		if(Restrictions.isRestricted()) {
			String modifiedKey = toFreeKey(key);
			String freeMessage = super.getMessage(modifiedKey, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
			if(!modifiedKey.equals(freeMessage)) {
				return freeMessage;
			}
		}
    	return super.getMessage(key, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
    }
}
