package com.ixdaria.afc.delta;

import com.ixdaria.obcs.GlobalConfig;

/**
 * Flags are read once from system properties at class load; only the exact value "true", in any
 * letter case, enables them.
 */
public interface DeltaConstants
{
	public static final boolean DEBUG = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.delta.debug" ) );

	/**
	 * INFO and BUILDER_COMPARE are also on whenever DEBUG is on, whatever their own properties
	 * say.
	 */
	public static final boolean INFO = DEBUG || "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.delta.info" ) );

	public static final boolean BUILDER_COMPARE = DEBUG || "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.delta.builder.compare" ) );

	/**
	 * For internal testing purpose only!!!
	 */
	public static final boolean THROW_EOF_SIZE_INCORRECT = "true".equalsIgnoreCase( System.getProperty( "internal.afc.delta.throwEOFSizeIncorrectExpt" ) );

	/**
	 * 512 KiB when large buffers are enabled, otherwise 32 KiB.
	 */
	public static final int BUFFER_SIZE = GlobalConfig.USE_LARGE_BUFFER ? 512 * 1024 : 32 * 1024;

	public static final int[] BLOCK_SIZES = { -1, 1024, 2048, 4096, 8 * 1024, 16 * 1024, 32 * 1024, 64 * 1024, 128 * 1024, 256 * 1024, 512 * 1024, 8 * 1024 * 1024 };

	public static final int[] SIZE_LIMITS = { -1, 8 * 1024 * 1024, 16 * 1024 * 1024, 32 * 1024 * 1024 };
}
