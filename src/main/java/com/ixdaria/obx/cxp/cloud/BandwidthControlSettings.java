/*
 * Holds an on/off switch, a mode string and the list of BandwidthControl entries, and keeps that
 * list in step with the stored key. preWrite writes enable and mode and adds each control as a
 * sub-key, and postRead reads them back and rebuilds the list from the BandwidthControl sub-keys,
 * keeping one entry per id. getBandwidthControls hands out the live list, which postRead clears
 * and refills in place, so a caller holding it sees the new contents.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.KeyNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BandwidthControlSettings extends Key {

	private boolean enabled;
	
	private String mode;

	private ArrayList bandwidthControls;

	public BandwidthControlSettings() { this(false, "independent", new ArrayList()); }

	public BandwidthControlSettings(boolean enabled, String mode, ArrayList bandwidthControls) {
		super("com.ixdaria.obx.cxp.cloud.BandwidthControlSettings");
		setAllowMultiple(false);

		this.enabled = enabled;
		this.mode = mode;
		this.bandwidthControls = bandwidthControls;
	}

     public final boolean isEnabled() {
        
        return enabled; }

	/**
	 * Searches by id from the front and returns -1 for a null or empty list or a null id, so a
	 * control whose id is null is never found. Every element must be a BandwidthControl or the
	 * cast throws.
	 */
	private static int indexOfControl(ArrayList bwcl, String id) {

		if (bwcl == null || bwcl.isEmpty() || id == null)
			return -1;

		for(int i=0; i < bwcl.size(); i++) {

			BandwidthControl bwc = (BandwidthControl) bwcl.get(i);

			if (id.equals(bwc.getId())) {

				return i;
			}
		}
		return -1;
    }

	/**
	 * Keeps ids unique: a control whose id is already present takes the old one's index, otherwise
	 * it goes to the end. For example, [A, B] plus a new B gives [A, new B].
	 */
	private static void addOrReplace(ArrayList bwcl, BandwidthControl bwc) {

		if (bwcl == null || bwc == null)
			return;

		int i;

		if ((i = indexOfControl(bwcl, bwc.getId())) != -1) {

			bwcl.remove(i);
			bwcl.add(i, bwc);

		} else {

			bwcl.add(bwc);
		}
	}

     public final ArrayList getBandwidthControls() { return bandwidthControls; }

	protected void preWrite() {
		
		clear();
		updateValue("enable", enabled);
		updateValue("mode", mode);

		if (bandwidthControls != null) {

			Iterator iter = bandwidthControls.iterator();

			while (iter.hasNext()) {
				addSubKey((BandwidthControl)iter.next());
			}
		}
	}

	protected void postRead() throws ConfigException {

		enabled = getBooleanValue("enable");
		mode = getStringValue("mode");
		BandwidthControl bwc;

		// The list is emptied in place, so when there are no sub-keys or KeyNotFoundException is
		// caught, the result is an empty list rather than stale entries.
		if (bandwidthControls != null)
			bandwidthControls.clear();
		else
			bandwidthControls = new ArrayList();
		
		try {
			Collection subKeys = getSubKeys("com.ixdaria.obx.cxp.cloud.BandwidthControl");
			if (subKeys == null)
				return;

			Iterator iter = subKeys.iterator();

			while (iter.hasNext()) {
				
				Object obj = iter.next();
				if (obj instanceof BandwidthControl) {
					
					// Each sub-key is copied so the list holds its own objects; a later sub-key
					// with an id already seen replaces the earlier one at its position.
					bwc = ((BandwidthControl) obj).copy();

					if (bandwidthControls == null)
						bandwidthControls = new ArrayList();

					addOrReplace(bandwidthControls, bwc);
				}
			}
			
		} catch (KeyNotFoundException knfe) {
			
			return;
		}
	}

	public boolean equals(Object obj) {

		if (obj == null || !(obj instanceof BandwidthControlSettings))
			return false;

		BandwidthControlSettings bwcsetting = (BandwidthControlSettings) obj;

		if (enabled != bwcsetting.enabled)
			return false;
		if (!StringSplitter.isEqual(mode, bwcsetting.mode))
			return false;
		else if (!BackupUtil.equalLists(bandwidthControls, bwcsetting.bandwidthControls))
			return false;

		return true;
	}

	public String toString() {

		return new StringBuffer("Bandwidth Control Settings: ").append("Enable = ").append(enabled)
		.append(", Mode = ").append(mode).append(", Bandwidth Control List = ")
			.append(BackupUtil.listToString(bandwidthControls)).toString();
	}

	public final BandwidthControlSettings copy() { return copyTo(new BandwidthControlSettings()); }

    public final BandwidthControlSettings copyTo(BandwidthControlSettings destSetting) {

        if (destSetting == null)
           return copy();

        destSetting.setAllowMultiple(this.isAllowMultiple());
        
        destSetting.enabled = this.enabled;
        destSetting.mode = this.mode;
        ArrayList anotherList = bandwidthControls;
        ArrayList anotherList2 = destSetting.bandwidthControls;

        // A null source list makes the destination's list null; otherwise the destination's own
        // list is reused, or a new one sized to the source when it has none.
        ArrayList newList = ( anotherList == null ? null : (
        (anotherList2 == null) ? new ArrayList(anotherList.size())
        : anotherList2));

        if (newList != null) {

            ArrayList tmpList = new ArrayList(anotherList.size());

            Object obj;
            int i;

            // Reuse the destination's control with the same id where there is one
            for (Iterator iter = anotherList.iterator(); iter.hasNext(); tmpList.add(
                (i == -1) ? ((BandwidthControl) obj).copy() : ((BandwidthControl) obj).
                copyTo((BandwidthControl) newList.remove(i)))) {
                // The for-update adds to tmpList only after this body sets obj and i. A matched
                // control is removed from newList before copyTo fills it, so a second source
                // control with the same id gets a fresh copy instead of that same object.
                obj = iter.next();
                i = indexOfControl(newList, ((BandwidthControl) obj).getId());
            }

            // Refilling in place keeps the destination's list object while its contents follow the
            // source order, and destination controls with no matching id are dropped. For example,
            // source [A, B] into destination [B', C] gives [copy of A, B' holding B's fields].
            newList.clear();
            newList.addAll(tmpList);
        }

        destSetting.bandwidthControls = newList;
                            
        return destSetting;
    }
    
	public Object clone() { return copy(); }
}
