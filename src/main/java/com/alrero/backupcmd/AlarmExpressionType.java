/*
 * Lists the kinds an alarm expression can take, in declaration order.
 */
package com.alrero.backupcmd;

/**
 * Type tag of an alarm expression.
 */
public enum AlarmExpressionType {
    And, Or, Event, Metric, State;
}
