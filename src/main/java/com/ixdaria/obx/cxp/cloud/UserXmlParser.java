/*
 * Reads and writes a User through Settings: the InputStream version reads the keys and returns the
 * first non-null one as a User, or null; the OutputStream version writes one User as the root key.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class UserXmlParser extends Settings {

	public static User a(InputStream in) throws IOException {
		UserXmlParser s = new UserXmlParser();
		s.read(in);
		for (Iterator iterator = s.getKeys().iterator(); iterator.hasNext();) {
			User k = (User) iterator.next();
			if (k != null) {
				return k;
			}
		}

		return null;
	}

	public static void a(OutputStream out, User c) {
		UserXmlParser s = new UserXmlParser();
		s.addRootKey(c);
		s.write(out);
	}
}
