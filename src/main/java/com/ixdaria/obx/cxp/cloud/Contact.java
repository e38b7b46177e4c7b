/*
 * Holds one contact, an id with a name and an email address, as a repeatable config key; preWrite
 * and postRead move the three fields to and from the keys id, name and email, and equals compares
 * all three.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;

public class Contact extends Key {

    private String id;

    private String name;

    private String email;

    public Contact() { this("", ""); }
    
    public Contact(String name, String email) {
        // The id defaults to the current time in milliseconds as a decimal string.
        this(Long.toString(System.currentTimeMillis()), name, email);
    }

    public Contact(String id, String name, String email) {

        super("com.ixdaria.obx.cxp.cloud.Contact");
        setAllowMultiple(true);

        this.id = id;
        this.name = name;
        this.email = email;
    }

	protected void preWrite() {
	
		clearValues();
		updateValue("id", id);
		updateValue("name", name);
		updateValue("email", email);
	}


	protected void postRead() throws ConfigException {

		id = getStringValue("id");
		name = getStringValue("name");
		email = getStringValue("email");
	}

	public boolean equals(Object obj) {

		if (obj == null || !(obj instanceof Contact))
			return false;

		Contact cont = (Contact)obj;

		if (!StringSplitter.isEqual(id, cont.id))
			return false;
		if (!StringSplitter.isEqual(name, cont.name))
			return false;
		if (!StringSplitter.isEqual(email, cont.email))
			return false;

		return true;
	}

	public String toString() {

		return new StringBuffer("Contact: ").append("ID = ").append(id).append(", Name = ")
			.append(name).append(", Email = ").append(email).toString();
	}

	/**
	 * This is private, so from outside clone is the only way to copy a Contact; the new Contact's
	 * time-based id is replaced with this one's.
	 */
	private Contact copy() {

		Contact dest = new Contact();
		if (dest == null)
			return copy();

		dest.setAllowMultiple(Contact.this.isAllowMultiple());
		dest.id = Contact.this.id;
		dest.name = Contact.this.name;
		dest.email = Contact.this.email;

		return dest;
	}

	public Object clone() { return copy(); }
}
