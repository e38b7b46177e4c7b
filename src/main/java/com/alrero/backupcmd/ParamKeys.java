/*
 * String keys and a value naming parameters, held in static fields.
 */
package com.alrero.backupcmd;

public final class ParamKeys 
{
	public static String KEY_TYPE = "TYPE";
	public static String KEY_WRONG_KEY = "WRONGKEY";
	public static String VALUE_TRUE = "TRUE";
	public static String KEY_JOB = "JOB";
}
