/*
 * Lists the kinds an alarm action can take, in declaration order.
 */
package com.alrero.backupcmd;

/**
 * Type tag of an alarm action.
 */
public enum AlarmActionType {
    NoAlarmAction, AlarmTriggeringAction, GroupAlarmAction;
}
