/*
 * Computes once, at class load, which supported OS and CPU combination the process runs on, and
 * loads the FileSysUtil native library at most once. loadLibrary is synchronized, so concurrent
 * first calls do not load the library twice. It throws RuntimeException when no platform flag is
 * set.
 */
package com.ixdaria.ani.fsutil;

import com.alrero.backupcmd.LocalServer;

class NativeLibLoader
{
	/**
	 * Windows CE and Windows 9x are excluded even on Windows.
	 */
	public final static boolean windows = LocalServer.isWindows && !LocalServer.isWindowsCe && !LocalServer.isWindows9x;
    public final static boolean mac = LocalServer.isMac && (LocalServer.isAarch64 || LocalServer.isArm64 || LocalServer.isPpc || LocalServer.isAmd64);
	public final static boolean linux = LocalServer.isLinux && (LocalServer.isAarch64 || LocalServer.isArm64 || LocalServer.isX86 || LocalServer.isAmd64 || LocalServer.isArm || LocalServer.isSparcV9);
    public final static boolean fbd = LocalServer.isFreeBsd && (LocalServer.isX86 || LocalServer.isAmd64);
    public final static boolean fbdVariant = LocalServer.isFreeBsdVariant && (LocalServer.isX86 || LocalServer.isAmd64);
    public final static boolean sos = LocalServer.isSolaris && (LocalServer.isX86 || LocalServer.isAmd64 || LocalServer.isSparcV9 || LocalServer.isSparc);
	/**
	 * Guarded by the class lock through the synchronized loadLibrary.
	 */
	private static boolean loaded = false;

	public static synchronized void loadLibrary()
	{
		boolean isSupported = windows || linux || mac || fbd || fbdVariant || sos;
		if (!isSupported)
			throw new RuntimeException("[NativeLibLoader.loadLibrary] FileSysUtil is not supported on (os.name='" + LocalServer.osName + "' os.arch='" + LocalServer.osArch + "')");

		if (!loaded) {
			// If System.loadLibrary throws, loaded stays false and a later call tries to load
			// again.
			System.loadLibrary(LocalServer.getLibraryName("FileSysUtil"));
			loaded = true;
		}
	}
}
