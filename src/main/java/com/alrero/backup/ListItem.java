package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ListItemModel;

import javax.swing.Icon;

/**
 * Generic list row holding a name, description, type, icon and an optional backing object that
 * subclasses cast back to their own type.
 */
public class ListItem implements ListItemModel
{
	protected String name;
	protected String description;
	protected String type;
	protected Icon icon;
	protected Object object;
	
	private boolean selected = false; // whether the item is selected
	
	public ListItem(String name)
	{
		this(name, "");
	}
	
	public ListItem(String name, String description)
	{
		this(name, description, "");
	}
	
	/**
	 * Unlike the other constructors, this one leaves description and type null rather than "".
	 */
	public ListItem(String name, Icon icon)
	{
		this.name = name;
		this.icon = icon;
	}
	
	public ListItem(String name, String description, String type)
	{
		this.name = name;
		this.description = description;
		this.type = type;
	}
	
	/**
	 * Type defaults to "" here, so the object is reachable through getObject but carries no type.
	 */
	public ListItem(String name, String description, Object object)
	{
		this(name, description, "", object);
	}
	
	public ListItem(String name, String description, String type, Object object)
	{
		this(name, description, type);
		this.object = object;
	}
	
	public String getName()
	{
		return name;
	}
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public final String getType()
	{
		return type;
	}
	
	public final Object getObject()
	{
		return object;
	}
	
	public final Icon getIcon()
	{
		return icon;
	}
	
	public final void setIcon(Icon icon)
	{
		this.icon = icon;
	}
	
	/** The icon at a size (pixels); a plain row has the one icon. */
	public Icon getIcon(int iconSize)
	{
		return icon;
	}
	
	/** Takes the row's values again from what it shows; a plain row holds its own. */
	public void refresh()
	{
	}
	
	public final boolean isSelected()
	{
		return selected;
	}
	
	public final void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/** A message of the core resources, its arguments filled in. */
	public static String getMessage(String key, Object... args)
	{
		return com.ixdaria.obc.core.ProjectInfo.getResources().getMessage(key, args);
	}
}
