/*
 * Holds one bandwidth-control setting: an on/off flag, a mode string and an ordered list of named
 * BandwidthControl entries, stored as a single key (multiple copies are not allowed). preWrite
 * turns the fields into the key's values and sub-keys, and postRead rebuilds the fields from them.
 * Sub-keys read in with the same name collapse into one entry. copyTo copies into an existing
 * instance and keeps both the target's list object and its same-named control objects, so
 * references a caller already holds stay live.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.CommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <b>Bandwidth Control Settings</b>
 */
public class BandwidthControlSettings extends Key
{
    private boolean enabled;
    private String mode;
    /**
     * The list object itself is handed out by getBandwidthControls and refilled in place by
     * postRead and copyTo. It is replaced only when it is null, or when copyTo copies a null list.
     */
    private ArrayList<BandwidthControl> bandwidthControls;

    /**
     * Constructor - Initialize BandwidthControlSettings with default settings
     */
    public BandwidthControlSettings()
    {
        // The default is disabled, mode "independent" and an empty, non-null list.
        this(false, "independent", new ArrayList<BandwidthControl>());
    }

    /**
     * Constructor - Create a BandwidthControlSettings
     * 
     * @param enable Whether the bandwidth control is enabled
     * @param mode The mode, e.g. independent
     * @param list The list of bandwidth controls
     */
    public BandwidthControlSettings(boolean enable, String mode, ArrayList<BandwidthControl> list)
    {
        super("com.ixdaria.obx.cxp.cloud.BandwidthControlSettings");
        // Only one key of this namespace is allowed.
        setAllowMultiple(false);
        this.enabled = enable;
        this.mode = mode;
        this.bandwidthControls = list;
    }

    /**
     * @return bandwidth control is enable or disable
     */
    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Set bandwidth control enabled
     * 
     * @param enabled boolean value
     */
    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * @return Bandwidth control mode
     */
    public final String getMode()
    {
        return this.mode;
    }

    /**
     * @param mode Bandwidth control mode
     */
    public final void setMode(String mode)
    {
        this.mode = mode;
    }

    /**
     * Get index of named BandwidthControl in the list, will return -1 if not found.
     * 
     * @param list the list to search
     * @param name the name of the BandwidthControl
     * @return index of BandwidthControl in the list
     */
    private static int indexOfControl(ArrayList<BandwidthControl> list, String name)
    {
        // Returns -1 for a null or empty list or a null name. A control whose name is null can
        // never match, since the comparison calls name.equals.
        if (list == null || list.isEmpty() || name == null)
        {
            return -1;
        }

        for (int i = 0; i < list.size(); i++)
        {
            // The scan is linear and the first match wins, so only the first of any duplicate
            // names can be found.
            if (name.equals(list.get(i).getName()))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Set named BandwidthControl (or add to the end of list if not found)
     * 
     * @param list the list to update
     * @param control the BandwidthControl to set
     */
    private static void putControl(ArrayList<BandwidthControl> list, BandwidthControl control)
    {
        if (list == null || control == null)
        {
            return;
        }

        // An existing entry is replaced in its own slot, so order is kept. For example, putting B2
        // named "B" into [A, B] gives [A, B2], while putting C gives [A, B, C].
        int idx = indexOfControl(list, control.getName());
        if (idx != -1)
        {
            list.remove(idx);
            list.add(idx, control);
        }
        else
        {
            list.add(control);
        }
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes show up in the next
     * preWrite and in equals.
     */
    public final ArrayList<BandwidthControl> getBandwidthControls()
    {
        return bandwidthControls;
    }

    @Override
    protected void preWrite()
    {
        // Values and sub-keys are rebuilt from the fields on every write, after clear(), and each
        // list entry becomes a sub-key in list order.
        clear();
        updateValue("enable", enabled);
        updateValue("mode", mode);

        if (bandwidthControls != null)
        {
            for (BandwidthControl c : bandwidthControls)
            {
                addSubKey(c);
            }
        }
    }

    /**
     * Fills the fields from the key's "enable" and "mode" values and its BandwidthControl
     * sub-keys.
     */
    @Override
    protected void postRead() throws InvalidValueTypeExpt
    {
        enabled = getBooleanValue("enable");
        mode = getStringValue("mode");

        // An existing list is cleared rather than replaced, so callers holding it see the new
        // entries.
        if (bandwidthControls != null)
        {
            bandwidthControls.clear();
        }
        else
        {
            bandwidthControls = new ArrayList<BandwidthControl>();
        }

        Collection subKeys;
        try
        {
            // If no such sub-keys exist, the method returns early and leaves the list empty.
            subKeys = getSubKeys(BandwidthControl.class.getName());
        }
        catch (ElementNotFoundExpt e)
        {
            // no subkeys
            return;
        }

        if (subKeys != null)
        {
            Iterator iter = subKeys.iterator();

            BandwidthControl control;
            Key k;
            while (iter.hasNext())
            {
                k = (Key)iter.next();
                if (k instanceof BandwidthControl)
                {
                    // A duplicate is stored, so the list does not share objects with the key's
                    // sub-keys. putControl merges sub-keys of the same name, and the later one
                    // replaces the earlier one in its position.
                    control = ((BandwidthControl)k).duplicate();
                    if (bandwidthControls == null)
                    {
                        bandwidthControls = new ArrayList<BandwidthControl>();
                    }
                    putControl(bandwidthControls, control);
                }
            }
        }
    }

    /**
     * Only the key name is checked: it must equal the namespace string passed in the constructor.
     */
    @Override
    public void validate() throws SettingException
    {
        String key;
        if (!(key = getKeyName()).equals("com.ixdaria.obx.cxp.cloud.BandwidthControlSettings"))
        {
            throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.BandwidthControlSettings");
        }
    }

    @Override
    public boolean equals(Object other)
    {
        // Two settings are equal when the flag, the mode (compared with StringUtil.isEqual) and
        // the control lists (compared with CommonUtil.isListEqual) all match. A null or a
        // different type gives false.
        boolean equals = true;
        if (other != null && other instanceof BandwidthControlSettings)
        {
            BandwidthControlSettings rhs = (BandwidthControlSettings)other;

            if (enabled != rhs.enabled)
            {
                equals = false;
            }
            else if (!StringUtil.isEqual(mode, rhs.mode))
            {
                equals = false;
            }
            else if (!CommonUtil.isListEqual(bandwidthControls, rhs.bandwidthControls))
            {
                equals = false;
            }
        }
        else
        {
            equals = false;
        }
        return equals;
    }

    @Override
    public String toString()
    {
        return new StringBuffer().append("Bandwidth Control Settings: ").append("Enable = ").append(enabled).append(", ").append("Mode = ").append(mode).append(", ").append("Bandwidth Control List = ").append(CommonUtil.listToString(bandwidthControls)).toString();
    }

    /**
     * @return a duplicate of this
     */
    public final BandwidthControlSettings duplicate()
    {
        // Copies this into a fresh default instance, so the default mode and empty list are
        // overwritten.
        return copyTo(new BandwidthControlSettings());
    }

    /**
     * Returns a copy of this.
     * 
     * @param clone a cloned object
     * @return clone
     */
    public final BandwidthControlSettings copyTo(BandwidthControlSettings clone)
    {
        // A null target falls back to duplicate(), which passes a new instance back into this
        // method.
        if (clone == null)
        {
            return duplicate();
        }
        else
        {
            clone.setAllowMultiple(isAllowMultiple());
            clone.enabled = enabled;
            clone.mode = mode;

            // Copy the controls, reusing the clone's controls of the same name
            ArrayList<BandwidthControl> source = bandwidthControls;
            ArrayList<BandwidthControl> target = clone.bandwidthControls;
            // A null source list makes the clone's list null too, whatever it held before.
            if (source == null)
            {
                clone.bandwidthControls = null;
            }
            else
            {
                // Each source control is copied into the target's control of the same name when
                // there is one, and otherwise duplicated. Matched target entries are removed as
                // they are used, so each is reused at most once. For example, source [A, B] with
                // target [B, C] reuses target's B object, duplicates A, drops C, and leaves the
                // target list as [A copy, B] in source order.
                if (target == null)
                {
                    target = new ArrayList<BandwidthControl>(source.size());
                }
                ArrayList<BandwidthControl> copies = new ArrayList<BandwidthControl>(source.size());
                for (BandwidthControl control : source)
                {
                    int idx = indexOfControl(target, control.getName());
                    BandwidthControl copy;
                    if (idx == -1)
                    {
                        copy = control.duplicate();
                    }
                    else
                    {
                        copy = control.copyTo(target.remove(idx));
                    }
                    copies.add(copy);
                }
                // The target list object is kept and refilled, not swapped, so holders of
                // clone.getBandwidthControls() see the result.
                target.clear();
                target.addAll(copies);
                clone.bandwidthControls = target;
            }
        }
        
        return clone;
    }

    /**
     * Returns a full copy through duplicate().
     */
    @Override
    public Object clone()
    {
        return duplicate();
    }
}
