/*
 * Iterates over the names of a folder's entries. create picks a native subclass by platform flag,
 * or this pure-Java version when the javaOnly property is set or no flag matches. The Java path
 * lists the whole folder up front with File.listFiles and then hands out names one by one. The
 * constructor inspects the generic superclass to learn the element type, and next returns a name
 * only when that type can hold a String.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the names of the entries of a folder.
 */
public class FolderIterator<T> implements com.ixdaria.afc.db.tmp.FileListIterator<T>
{
	protected static final boolean debug = "true".equalsIgnoreCase(
		System.getProperty("com.ixdaria.ani.fsutil.FolderIterator.debug")
	);

	/**
	 * Read once at class initialization, like debug.
	 */
	private static boolean javaOnly = "true".equalsIgnoreCase(
		System.getProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly")
	);

	private File[] files;
	private int index;
	/**
	 * Stays null unless a subclass fixes T in its generic superclass; next uses it to refuse
	 * element types that cannot hold a String.
	 */
	private Class elementType;

	protected FolderIterator()
	{
	}
	
	protected FolderIterator(String path, boolean isLoadLibrary)
	{
		Type type = null;
		// The superclass is parameterized only for a subclass declared as extending
		// FolderIterator<SomeType>; new FolderIterator(...) itself sees Object and leaves
		// elementType null.
		if ((type=getClass().getGenericSuperclass()) instanceof ParameterizedType) {
			elementType = (Class) (((ParameterizedType) type).getActualTypeArguments()[0]);
		}

		// With isLoadLibrary true, files stays null, so the inherited hasNext returns false and
		// next throws unless a subclass overrides them.
		if (isLoadLibrary)
			NativeLibLoader.loadLibrary();
		else {
			if (debug)
				System.out.println("[FolderIterator.init] Using java File.listFiles() for " + path + " which loads all file objects into memory");
			
			// listFiles returns null when the path is not a directory or cannot be read, and
			// hasNext treats that as an empty folder.
			files = (new File(path)).listFiles();
			index = 0;
		}
	}

	/**
	 * Creates the iterator for the current platform, falling back to the pure java version.
	 * @param path Absolute path.
	 */
	public static FolderIterator create(String path)
	{
		if (javaOnly)
			return new FolderIterator(path, false);

        if (NativeLibLoader.windows)
	        return new FolderIteratorWin(path);
        else if (NativeLibLoader.linux || NativeLibLoader.fbd || NativeLibLoader.fbdVariant || NativeLibLoader.sos)
            return new FolderIteratorNix(path);
        else if (NativeLibLoader.mac)
            return new FolderIteratorMac(path);
        else
            return new FolderIterator(path, false);
 	}

	/** {@link #create(String)} under the name some callers use. */
	public static FolderIterator open(String path)
	{
		return create(path);
	}

	/** Frees the iterator's resources ({@link #release()}). */
	public void close()
	{
		release();
	}

	@Override
	public boolean hasNext()
	{
		if (files == null) {
			if (debug)
				System.out.println("[FolderIterator.hasNext] afElements==null");
			return false;
		}
		
		if (index >= files.length) {
			if (debug)
				System.out.println("[FolderIterator.hasNext] iIdx >= afElements.length, iIdx=" + index + ", afElements.length=" + files.length);

			return false;
		}

		return true;
	}

	@Override
	public T next()
	{
		if (files == null) {
			if (debug)
				System.out.println("[FolderIterator.next] afElements==null");
			throw new NoSuchElementException("[FolderIterator.next] No more elements");
		}
		
		// index only advances after a successful read, so it cannot pass files.length and the
		// equality test is enough.
		if (index == files.length) {
			if (debug)
				System.out.println("[FolderIterator.hasNext] iIdx == afElements.length, iIdx=" + index + ", afElements.length=" + files.length);

			throw new NoSuchElementException("[FolderIterator.next] No more elements");
		}

		// isAssignableFrom(String.class) holds for String, CharSequence or Object. For T of
		// Integer it throws RuntimeException and index does not advance.
		if (elementType==null || elementType.isAssignableFrom(String.class))
			return (T) files[index++].getName();
		throw new RuntimeException("[FolderIterator.next] Fail to convert String to T, " + elementType.getName());		
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("[FolderIterator.remove] not supported");
	}

	public void release()
	{
	}

	@Override
	protected void finalize()
	{
		// Subclasses that override release also get it called when the object is finalized, even
		// if close was never called; release here does nothing.
		release();
	}
}
