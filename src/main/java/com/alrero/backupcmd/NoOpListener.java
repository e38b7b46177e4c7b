package com.alrero.backupcmd;

/**
 * Listener that does nothing. 
 */
public final class NoOpListener {
}
