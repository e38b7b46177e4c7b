/*
 * Holds job switches that are read once from system properties when the class loads; later changes
 * to the properties are not seen, though code may assign the static fields directly.
 */
package com.ixdaria.obx.core.action;

/**
 * Settings of the jobs the screens start: checkScheduleComputer (default on, off with
 * -Dcom.ixdaria.obx.core.action.checkScheduleComputer=false) lets a backup set run here only when
 * this is its schedule computer.
 */
public class ActionSettings
{
	/**
	 * With no value, or any value other than "false" in any case, the switch stays on.
	 */
	public static boolean checkScheduleComputer = !"false".equalsIgnoreCase(System.getProperty("com.ixdaria.obx.core.action.checkScheduleComputer"));
	/** How a job reports its progress to the backup server (setting com.ixdaria.obx.core.action.progressMode, default "normal"). */
	public static String progressMode = System.getProperty("com.ixdaria.obx.core.action.progressMode", "normal");
	/** Each computer of a set backed up from several computers keeps its own part of the index (setting com.ixdaria.obx.core.action.multiHostIndex). */
	public static boolean multiHostIndex = Boolean.getBoolean("com.ixdaria.obx.core.action.multiHostIndex");
}
