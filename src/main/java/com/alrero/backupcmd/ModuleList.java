/*
 * Base for the module lists a licence manager holds. Subclasses supply only getPriority. A null
 * list given to the constructor becomes an empty one, so getModules never returns null. getModules
 * hands out the stored list itself.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

/**
 * The modules a licence allows (ModuleEntry list) as its licence manager reads them; the list
 * with the higher priority wins when several apply.
 */
public abstract class ModuleList
{
	private final LicenseManager parent;
	private final ArrayList modules;

	protected ModuleList(LicenseManager parent, ArrayList modules)
	{
		this.parent = parent;
		this.modules = modules == null ? new ArrayList() : modules;
	}

	public abstract int getPriority();

	public final LicenseManager getLicenseManager() { return parent; }

	public final ArrayList getModules() { return modules; }
}
