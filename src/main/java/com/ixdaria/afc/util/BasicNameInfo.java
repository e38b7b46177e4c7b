/*
 * Holds the parent and name that FileUtil derives from one path; set replaces both, and the
 * no-argument constructor leaves both null until set is called.
 */
package com.ixdaria.afc.util;

/** The name parts of a path: parent and name ({@link FileUtil}). */
public class BasicNameInfo
{
    private String parent;
    private String name;

    public BasicNameInfo()
    {
    }

    public BasicNameInfo(String path)
    {
        set(path);
    }

    public void set(String path)
    {
        this.parent = FileUtil.getParent(path);
        this.name = FileUtil.getName(path);
    }

    public String getParent() { return parent; }

    public String getName() { return name; }
}
