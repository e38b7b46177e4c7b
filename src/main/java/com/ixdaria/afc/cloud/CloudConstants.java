/*
 * Gathers values that every implementing class inherits: logging switches read once from system
 * properties when the interface is initialised, a shared thread group, the file suffixes treated
 * as archives, and one shared SecureRandom.
 */
package com.ixdaria.afc.cloud;

import java.security.SecureRandom;

public interface CloudConstants
{
    public static String debugSetting = System.getProperty("com.ixdaria.afc.cloud.debug");
    /**
     * Only the text true, in any case, turns a switch on; a missing property gives null, and
     * equalsIgnoreCase returns false for it.
     */
    public static boolean debugEnabled = "true".equalsIgnoreCase(debugSetting);
    
    public static String infoSetting = System.getProperty("com.ixdaria.afc.cloud.info");
    /**
     * Debug implies info, so setting debug to true enables info whatever the info property says.
     */
    public static boolean infoEnabled = debugEnabled || "true".equalsIgnoreCase(infoSetting);
    
    public static String performSetting = System.getProperty("com.ixdaria.afc.cloud.perform");
    public static boolean performEnabled = "true".equalsIgnoreCase(performSetting);
    
    public static final boolean throttleLocalDiskDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.cloud.enableThrottleLocalDisk.debug"));
    
    public static final ThreadGroup concurrencyThreadGroup = new ThreadGroup("AFC-Cloud.IConstant.ConcurrencyManager.Default");
    
    public static final String[] archiveSuffixes =
    {
        ".zip",
        ".7z",
        ".gz",
        ".rar"
    };
    
    public static final SecureRandom secureRandom = new SecureRandom();
    
    static boolean begun = beginInit();
    
    static boolean beginInit()
    {
        Integer.toString(443);
        
        return true;
    }
}
