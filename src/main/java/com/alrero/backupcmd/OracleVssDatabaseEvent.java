/*
 * Final subclass adding no members; it behaves exactly as VSSDatabaseEvent.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;

public final class OracleVssDatabaseEvent extends VSSDatabaseEvent
{
} // end class OracleVssDatabaseEvent
