/*
 * Builds a LotusFile for an entry that exists only in the selection. Its type is "$DIR" for a
 * folder and "$NOTEFILE" otherwise. Its physical path is the parent's physical path joined with
 * the last name of the relative path. getVirtualPath joins the relative path to the given root
 * with exactly one separator.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;

/**
 * An entry the backup set's selection names under a listed folder that the Lotus listing did
 * not return (a selected database or folder no longer there), so that it can still be seen and
 * deselected. Its selection path is the set's own: under the root of the set's kind.
 */
public class FilterLotusFile extends LotusFile
{
	private final String rootPath;

	public FilterLotusFile(String relativePath, String rootPath, LotusFile parent, boolean isFolder, boolean isDomino)
	{
		// Backslashes in the relative path become the platform separator before its last name is
		// taken, so "a\b.nsf" yields "b.nsf" on any platform.
		super(relativePath, isFolder ? "$DIR" : "$NOTEFILE", "", 0L,
				new File(parent.getPhysicalPath(), new File(relativePath.replace('\\', File.separatorChar)).getName()).getPath(),
				null, parent, false);
		// the kind of set (Domino or Notes) is already in rootPath
		this.rootPath = rootPath;
	}

	public String getVirtualPath()
	{
		return StringUtil.removeTrailing(rootPath, File.separator) + File.separator + getRelativeFilePath();
	}
}
