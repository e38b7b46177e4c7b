package com.ixdaria.obx.core.action;

/**
 * Settings of the jobs the screens start: checkScheduleComputer (default on, off with
 * -Dcom.ixdaria.obx.core.action.checkScheduleComputer=false) lets a backup set run here only when
 * this is its schedule computer.
 */
public class ActionSettings
{
	public static boolean checkScheduleComputer = !"false".equalsIgnoreCase(System.getProperty("com.ixdaria.obx.core.action.checkScheduleComputer"));
}
