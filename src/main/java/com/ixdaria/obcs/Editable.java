/*
 * Lets a settings component be switched between editable and read-only in a single call.
 */
package com.ixdaria.obcs;

/**
 * A settings component that is switched between editable and read-only as a whole (its children are
 * not walked one by one): PrivilegeUtil.setEnabledRecursively calls setEditable on it.
 */
public interface Editable
{
	void setEditable(boolean editable);
}
