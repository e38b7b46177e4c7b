/*
 * Immutable pair of a module code and the usage limit granted for it; both are fixed at
 * construction and never change.
 */
package com.alrero.backupcmd;

/**
 * A licensed module (its code, as in afc.lic.LicModuleConstant.Module) with the number of uses the
 * licence allows.
 */
public final class ModuleEntry
{
	private final long code;
	private final long limit;

	public ModuleEntry(long code, long limit)
	{
		this.code = code;
		this.limit = limit;
	}

	public final long getCode() { return code; }

	public final long getLimit() { return limit; }
}
