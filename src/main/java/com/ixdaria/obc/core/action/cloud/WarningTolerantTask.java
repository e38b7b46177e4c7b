package com.ixdaria.obc.core.action.cloud;

/** A backup task that goes on when its log holds errors of an earlier step (the errors are still reported). */
public interface WarningTolerantTask
{
}
