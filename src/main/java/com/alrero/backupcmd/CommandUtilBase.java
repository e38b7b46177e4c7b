/*
 * A final subclass of CommandUtil that adds no members of its own.
 */
package com.alrero.backupcmd;

public final class CommandUtilBase extends com.ixdaria.ani.util.CommandUtil
{
}
