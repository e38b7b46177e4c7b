/*
 * Native bridge to a Mac helper library covering file metadata, forks, raw file reads, link, pipe
 * and folder creation, volume listing and host hardware details. The static initializer decides
 * support from os.name and os.version and loads the library only then. On other systems the native
 * methods stay unbound and throw UnsatisfiedLinkError when called.
 */
package com.ixdaria.ani.util;

import com.alrero.backupcmd.LocalServer;

public class MacUtil
{
	/**
	 * Final and assigned exactly once in the static block, on both branches.
	 */
	public static final boolean supported;

	static {
		String os = System.getProperty("os.name");
		if (os != null && os.startsWith("Mac")) {
			String ver = System.getProperty("os.version");			
			// Support is decided by VersionUtil.isAtLeast against "10.3"; os.version is passed as
			// read and may be null.
			supported = VersionUtil.isAtLeast(ver, "10.3", false, false);
		}
		else
			supported = false;
		
		if (supported)
			System.loadLibrary(LocalServer.getLibraryName("MacUtil"));
	}

	/**
	 * Instance natives such as this one need a MacUtil object, while copyFile through delete are
	 * static.
	 */
	public native byte[] getInfo(String filename);

	public native void setInfo(String filename, byte[] data, boolean fromLink);

	public native void setFork(String filename, long size);

	public static native void copyFile(String source, String target);

	public static native boolean createFile(String filename, String infoFilename);

	public static native boolean createSymbolicLink(String linkname, String target);

	public static native boolean createNamepipe(String pipename);

	public static native boolean isInfoEqual(byte[] info1, byte[] info2, boolean isResourceCompare, boolean ignoreSize);

	public static native boolean delete(String path);

	/**
	 * getAllVolume and getAllForks fill the NativeResultList passed in instead of returning a
	 * value.
	 */
	protected native void getAllVolume(NativeResultList volumes);

	public native long openFile(String filename);
	
	public native int read(long id, byte[] buf, int offset, int size);
	
	public native long skip(long id, long size);
	
	public native void closeFile(long fd);
	
	public native long getDataSize(String filename);
	
	public native long getResourceSize(String filename);
	
	public native boolean mkdir(String filename, String metadata, boolean ignoreExisting);
	
	public native void getAllForks(String path, NativeResultList forks);
	
	public native MacFile createMacFile(String path);

	public native byte getTypeAtTargetPath_ofSymlinkFilePath_(String sPath, String sTargetPath);
	
	public native boolean doesExistAtPath(String sPath);

	public native String getVersion();
	
	public native String getCpuModel();
	
	public native String getSystemModel();
	
	public native String getLocationCode();
	
	public native String getMotherboardUUID();
	
	public native void getHardDiskSN(HardDiskSerialList list);
	
	public native String getUsername();
}
