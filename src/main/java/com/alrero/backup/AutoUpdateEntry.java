/*
 * Describes one auto-update release read from an AutoUpdate XML element: the product, version and
 * compatible range kept by VersionedItem, plus a host list, size, summary, feature texts and one
 * Patch per OS family. load fills these fields, and toElement writes them back in the same shape.
 * matchPatch tests a running install against them and records the chosen Patch for
 * getMatchedPatch. It returns false until load has created the patch map.
 */
package com.alrero.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import com.ixdaria.afc.util.StringUtil;
import org.apache.log4j.Logger;
import org.jdom.Element;

public final class AutoUpdateEntry extends VersionedItem {
	private ArrayList<String> hosts;
	/**
	 * Set by load when the host attribute is absent, blank or only asterisks; it makes
	 * isHostIncluded accept any name.
	 */
	private boolean allHosts;
	/**
	 * Keyed by Patch.getOsFamily; a later patch with the same family replaces an earlier one.
	 */
	private HashMap<String, Patch> patchesByOs;
	private Patch matchedPatch;
	private String summary;
	private String size;
	private ArrayList<String> features;

	public AutoUpdateEntry() {
		allHosts = false;
		size = "";
		features = new ArrayList<String>();
	}

	public final Patch getMatchedPatch() {
		return matchedPatch;
	}

	private boolean isVersionCompatible(String ver) {
		return super.isCompatible(ver);
	}

	/**
	 * Matches whole names case-insensitively, so "Srv1" matches "srv1"; a null or blank name fails
	 * unless allHosts is set.
	 */
	private boolean isHostIncluded(String hostname) {
		if (allHosts)
			return true;
		if (hostname == null || "".equals(hostname.trim()))
			return false;
		for (Iterator it = hosts.iterator(); it.hasNext();) {
			String host = (String) it.next();
			if (hostname.equalsIgnoreCase(host))
				return true;
		}
		return false;
	}

	private static void logDebug(Logger logger, String log) {
		if (logger != null)
			logger.debug(log);
	}

	/**
	 * Runs its checks in order and returns false at the first failure: a non-empty patch map,
	 * non-null product and version, an exact product match, isNewerThan and compatibility passing
	 * for the current version, the host included, a patch for the OS family, the exact OS name in
	 * that patch, then the user. The patch is stored only when every check passes; a failed call
	 * keeps the earlier match.
	 */
	public final boolean matchPatch(String productName, String currentVersion,
			String host, String username, Logger logger) {
		if (patchesByOs == null || patchesByOs.isEmpty())
			logDebug(null, "No patch for any platform found");
		else {
			if (productName == null) {
				logDebug(null, "Product Name is NULL");
				return false;
			}
			if (currentVersion == null) {
				logDebug(null, "Current Version is NULL");
				return false;
			}
			if (!productName.equals(super.getProduct())) {
				logDebug(
						null,
						new StringBuffer()
								.append("Product Name NOT matched (")
								.append(super.getProduct()).append(" != ")
								.append(productName).append(")").toString());
				return false;
			}
			String tmpVer = super.getVersion(true);
			if (!super.isNewerThan(currentVersion)) {
				logDebug(
						null,
						new StringBuffer()
								.append("Current version is up-to-date (")
								.append(currentVersion).append(" >= ")
								.append(tmpVer).append(")").toString());
				return false;
			}
			if (!isVersionCompatible(currentVersion)) {
				logDebug(
						null,
						new StringBuffer()
								.append("Current version (")
								.append(currentVersion)
								.append(")")
								.append(" NOT matched with compatible version (")
								.append(super.getCompatible()).append(")").toString());
				return false;
			}
			String h[] = (String[]) hosts.toArray(new String[hosts.size()]);
			String hList = StringUtil.join(h, ", ");
			logDebug(null, (new StringBuffer()).append("Host Name List: ")
					.append(hList).toString());
			if (!isHostIncluded(host)) {
				logDebug(null, new StringBuffer()
						.append("Host Name NOT included (").append(host)
						.append(")").toString());
				return false;
			}
			logDebug(null, new StringBuffer().append("Host Name included (")
					.append(host).append(")").toString());
			String opsys = FilePermissions.useAltOsName ? FilePermissions.altOsName
					: FilePermissions.osName;
			// Prefixes map to family keys: "Windows 10" gives "Windows", "Mac OS X" gives "Mac
			// OS", and "Linux" or "FreeBSD" give "NIX". Other or blank names leave the key null,
			// which matches only a patch stored under a null family.
			String osFamily = null;
			if (opsys != null && !"".equals(opsys.trim()))
				if (opsys.startsWith("Windows"))
					osFamily = "Windows";
				else if (opsys.startsWith("Mac OS"))
					osFamily = "Mac OS";
				else if (opsys.startsWith("Linux")
						|| opsys.startsWith("SunOS")
						|| opsys.startsWith("Solaris")
						|| opsys.startsWith("OpenBSD")
						|| opsys.startsWith("FreeBSD"))
					osFamily = "NIX";
			if (!patchesByOs.containsKey(osFamily)) {
				logDebug(
						null,
						new StringBuffer().append("OS Family NOT found (")
								.append(osFamily).append(")").toString());
				return false;
			}
			Patch patch = (Patch) patchesByOs.get(osFamily);
			HashSet os = patch.getSupportedOs();
			// The family only selects the patch; the full OS name must still be in that patch's
			// supported set.
			if (!os.contains(opsys)) {
				logDebug(null, new StringBuffer().append("OS NOT supported (")
						.append(opsys).append(")").toString());
				return false;
			}
			// A null username skips this check; otherwise the user must be included and not also
			// excluded.
			if (username != null) {
				String username1 = username;
				boolean included = patch.isUserIncluded(username1)
						&& !patch.isUserExcluded(username1);
				if (!included) {
					logDebug(null, new StringBuffer()
							.append("Username NOT included (").append(username)
							.append(")").toString());
					return false;
				}
			}
			matchedPatch = patch;
			return true;
		}
		return false;
	}

	/**
	 * Any exception is printed and swallowed, leaving the fields set up to that point.
	 */
	public final void load(Element e) {
		try {
			String tmpProduct = e.getAttributeValue("product");
			String tmpVersion = e.getAttributeValue("version");
			String tmpCompatible = e.getAttributeValue("compatible");
			String tmpHosts = e.getAttributeValue("host");
			size = e.getAttributeValue("size");
			summary = e.getAttributeValue("summary");
			super.setProduct(tmpProduct);
			setVersion(tmpVersion);
			super.setCompatible(tmpCompatible);
			hosts = new ArrayList<String>();
			if (tmpHosts == null)
				allHosts = true;
			else {
				tmpHosts = tmpHosts.trim();
				// A blank value or a run of asterisks such as "*" or "***" means all hosts, but
				// the tokens are still collected, so "*" leaves one "*" entry. Splitting trims
				// each piece, so " a , b " gives [a, b].
				if ("".equals(tmpHosts) || tmpHosts.matches("[\\*]+"))
					allHosts = true;
				ArrayList tmpList = hosts;
				StringTokenizer tk = new StringTokenizer(tmpHosts, ",");
				while (tk.hasMoreTokens())
					tmpList.add(tk.nextToken().trim());
				hosts = tmpList;
			}
			patchesByOs = new HashMap<String, Patch>();
			// get all patch
			List pl = e.getChildren("patch");
			for (Iterator j = pl.iterator(); j.hasNext();) {
				Element iiel = (Element) j.next();
				Patch patch = new Patch();
				patch.load(iiel);
				patchesByOs.put(patch.getOsFamily(), patch);
			}

			// Features are appended, not replaced, so a second load adds to the earlier list.
			List fl = e.getChildren("feature");
			for (Iterator j = fl.iterator(); j.hasNext();) {
				Element iiel = (Element) j.next();
				features.add(iiel.getAttributeValue("text"));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final Element toElement(boolean releaseBuild) {
		Element e = new Element("AutoUpdate");
		e.setAttribute("product", super.getProduct());
		e.setAttribute("version", super.getVersion(true));
		if (super.getCompatible() != null && !super.getCompatible().equals(""))
			e.setAttribute("compatible", super.getCompatible());
		String host = "";
		// Joins the hosts with commas and drops the trailing one: [a, b] gives "a,b," and then
		// "a,b". With no hosts an empty attribute is written, which load reads back as all hosts.
		if (hosts != null && hosts.size() > 0) {
			for (Iterator i = hosts.iterator(); i.hasNext();)
				host += (String) i.next() + ",";

			int commaPos = host.lastIndexOf(",", host.length() - 1);
			if (commaPos > 0)
				host = host.substring(0, host.length() - 1);
		}
		e.setAttribute("host", host);
		if (size != null)
			e.setAttribute("size", size);
		if (summary != null)
			e.setAttribute("summary", summary);
		if (patchesByOs != null) {
			Patch patch;
			// The update clause adds each patch element after the body assigns it; the order
			// follows HashMap iteration, not input order.
			for (Iterator i = patchesByOs.values().iterator(); i.hasNext(); e
					.addContent(patch.toElement()))
				patch = (Patch) i.next();

		}
		if (features != null) {
			for (Iterator i = features.iterator(); i.hasNext();) {
				String featureStr = (String) i.next();
				Element featureEl = new Element("feature");
				featureEl.setAttribute("text", featureStr);
				e.addContent(featureEl);
			}
		}
		return e;
	}

	public final String getSummary() {
		return summary;
	}

	public final String getSize() {
		return size;
	}

	/**
	 * Returns the live list, so changes a caller makes show up in this entry and in toElement.
	 */
	public final ArrayList<String> getFeatures() {
		return features;
	}

	/**
	 * This and the following overrides pass straight through to VersionedItem.
	 */
	public final boolean isCompatible(String version) {
		return super.isCompatible(version);
	}

	public final boolean isExcluded(String version) {
		return super.isExcluded(version);
	}

	public final boolean isNewerThan(String version) {
		return super.isNewerThan(version);
	}

	public final void setCompatible(String compatible) {
		super.setCompatible(compatible);
	}

	public final void setProduct(String product) {
		super.setProduct(product);
	}

	public final String getVersion(boolean includeExcluded) {
		return super.getVersion(includeExcluded);
	}

	public final String getCompatible() {
		return super.getCompatible();
	}

	public final String getProduct() {
		return super.getProduct();
	}
}
