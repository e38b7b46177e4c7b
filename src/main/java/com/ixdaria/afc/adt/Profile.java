/*
 * A store of string settings backed by Properties. Setting null removes a name, so get returns
 * null both for names never set and for names removed. getLocale and getDeltaOptions work out
 * their values from named settings.
 */
package com.ixdaria.afc.adt;

import com.ixdaria.afc.delta.DeltaOptions;
import com.ixdaria.obx.cxp.cloud.DeduplicationSettings;

import java.util.Locale;
import java.util.Properties;

/** Named settings of a backup user's profile handed to the request tasks. */
public class Profile
{
    private final Properties values = new Properties();

    public String get(String name)
    {
        return values.getProperty(name);
    }

    public void set(String name, String value)
    {
        // Properties does not accept null values, so null means removal here.
        if (value == null)
            values.remove(name);
        else
            values.setProperty(name, value);
    }

    /** The locale of the messages: the "language" setting (a language tag), else the machine's. */
    public Locale getLocale()
    {
        String language = get("language");
        // Underscores become hyphens first, so "zh_TW" is read as the tag "zh-TW"; an unset or
        // empty value gives the default locale.
        return language == null || language.length() == 0 ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-'));
    }

    /**
     * The delta settings of a file of a set: deduplication as the set has it (in fixed blocks when
     * it names a block size), and whether a VM disk's unused space and deleted data are left out
     * (the "skip-unused-disk-space" and "skip-deleted-disk-data" settings).
     */
    public DeltaOptions getDeltaOptions(boolean backup, String setType, String name, int blockSize, DeduplicationSettings dedup)
    {
        // With no dedup settings, or with dedup off, both dedup flags are false. A skip setting is
        // on only when its value is exactly "true".
        boolean enabled = dedup != null && dedup.isEnabled();
        return new DeltaOptions(blockSize, "true".equals(get("skip-unused-disk-space")), "true".equals(get("skip-deleted-disk-data")),
            enabled, enabled && dedup.getBlockSize() > 0);
    }
}
