package com.alrero.backupcmd;

import java.util.EventListener;

/**
 * Base for Oracle listeners. It declares no callbacks of its own.
 */
public abstract class OracleEventListener implements EventListener {
	
	public OracleEventListener() {
	} // end constructor

} // end abstract class OracleEventListener
