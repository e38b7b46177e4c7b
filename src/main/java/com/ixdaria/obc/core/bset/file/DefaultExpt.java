package com.ixdaria.obc.core.bset.file;

/**
 * <BR> DefaultExpt.java. <BR> A FileExpt without further specialisation.
 *
 */
public final
class
DefaultExpt
extends
FileExpt
{
}
