/*
 * Lists the kinds an action can take, in declaration order.
 */
package com.alrero.backupcmd;

/**
 * Type tag of a scheduled-task or alarm action.
 */
public enum ActionType {
    Null, Create, Method, RunScript, SendEmail, SendSNMP;
}
