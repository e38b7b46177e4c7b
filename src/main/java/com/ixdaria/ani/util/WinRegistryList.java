/*
 * Collects registry entries in a Vector as flat, backslash-joined paths tagged HKEY, SUB_KEY or
 * VALUE. addKeyNodes adds the five standard root keys. The node methods build a path from parent,
 * sub-key and name, and wrap it with the value in the entry type that matches the registry data
 * kind.
 */
package com.ixdaria.ani.util;

import java.util.Vector;

public class WinRegistryList extends Vector
{
	public void addKeyNodes()
	{
		addRootKey("HKEY_CLASSES_ROOT");
		addRootKey("HKEY_CURRENT_USER");
		addRootKey("HKEY_LOCAL_MACHINE");
		addRootKey("HKEY_USERS");
		addRootKey("HKEY_CURRENT_CONFIG");
	}

	private void addRootKey(String rootKey)
	{
		this.add(new RegistryKeyEntry(rootKey, "HKEY"));
	}

	public void addNode(String parentPath, String path, String type)
	{
		String nodePath = "";
		// A null or empty path drops the middle segment: parent HKEY_USERS, path "" and type Soft
		// give HKEY_USERS\Soft rather than a doubled backslash.
		if (path == null || path.equals(""))
			nodePath = parentPath + "\\" + type;
		else
			nodePath = parentPath + "\\" + path + "\\" + type;

		this.add(new RegistryKeyEntry(nodePath, "SUB_KEY"));
	}

	public void addByteNode(String parentPath, String subKeyPath, String name, byte[] byteArray)
	{
		// The value methods skip that check, so an empty subKeyPath yields two consecutive
		// backslashes before the name.
		String nodePath = parentPath + "\\" + subKeyPath + "\\" + name;
		this.add(new RegistryBinaryEntry(nodePath, "VALUE", byteArray));
	}

	public void addStringNode(String parentPath, String subKeyPath, String name, String value)
	{
		String nodePath = parentPath + "\\" + subKeyPath + "\\" + name;
		this.add(new RegistryEntry(nodePath, "VALUE", value));
	}

	public void addMultiStringNode(String parentPath, String subKeyPath, String name, String[] value)
	{
		String nodePath = parentPath + "\\" + subKeyPath + "\\" + name;
		this.add(new RegistryMultiStringEntry(nodePath, "VALUE", value));
	}

	public void addDwordNode(String parentPath, String subKeyPath, String name, long value)
	{
		String nodePath = parentPath + "\\" + subKeyPath + "\\" + name;
		this.add(new RegistryDwordEntry(nodePath, "VALUE", value));
	}

	public WinRegistryList()
	{
		// A positive increment makes the Vector grow by a fixed step instead of doubling, so
		// capacity goes 64, 128, 192.
		super(64, 64);
	}

	public WinRegistryList(int initialCapacity)
	{
		super(initialCapacity, initialCapacity);
	}
}
