/*
 * Shared diagnostic switches and byte constants, each read once when the interface is initialised
 * from system properties.
 */
package com.ixdaria.afc.db.bdb2;

public interface IBptreeConstants
{
    public static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.db.bdb2.BlockDB.debug");

    /**
     * A flag is on only when its property equals "true", ignoring case; an absent property gives
     * null and leaves the flag false. INFO and CHANGE also switch on with DEBUG, but PERFORMANCE
     * does not.
     */
    public static final boolean DEBUG = "true".equalsIgnoreCase(DEBUG_PROPERTY);  // debug mode

    public static final String INFO_PROPERTY = System.getProperty("com.ixdaria.afc.db.bdb2.BlockDB.info");

    public static final boolean INFO = DEBUG || "true".equalsIgnoreCase(INFO_PROPERTY);  // general info mode (just grain of DEBUG)

    public static final String CHANGE_PROPERTY = System.getProperty("com.ixdaria.afc.db.bdb2.BlockDB.change");

    public static final boolean CHANGE = DEBUG || "true".equalsIgnoreCase(CHANGE_PROPERTY);  // change info mode (just grain of DEBUG)
    
    public static final String PERFORMANCE_PROPERTY = System.getProperty("com.ixdaria.afc.db.bdb2.BlockDB.performance");

    public static final boolean PERFORMANCE = "true".equalsIgnoreCase(PERFORMANCE_PROPERTY);  // performance info mode

    /**
     * ASCII codes of '0' to '9', so DIGITS[d] is the byte for digit d.
     */
    public static final byte[] DIGITS={(byte)'0',(byte)'1',(byte)'2',(byte)'3',
            (byte)'4',(byte)'5',(byte)'6',(byte)'7',
            (byte)'8',(byte)'9'};
    
    public static final byte[] MAGIC_BYTES = "IxdariaBDB".getBytes();
}
