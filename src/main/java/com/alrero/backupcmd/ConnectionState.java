/*
 * One flat list of every state an inventory node can show, mixing host, power, run and disk
 * states.
 */
package com.alrero.backupcmd;

/**
 * State shown for an inventory node (host connection, VM power, vApp run state, disk mode).
 */
public enum ConnectionState {
    None, Connected, Disconnected, NotResponse, InAccessible, InActive, InValid, Orphaned, Unknown, PowerOn, PowerOff, Suspended, Running, Stopped, NormalDisc, IndependentDisc, RawDisc;
}
