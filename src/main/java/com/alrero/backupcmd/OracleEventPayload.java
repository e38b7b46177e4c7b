package com.alrero.backupcmd;

/**
 * Holds no data. fireNamed sends a fresh instance.
 */
public final class OracleEventPayload {
} // end class OracleEventPayload
