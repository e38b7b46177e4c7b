/*
 * A CdpListener subclass whose constructor accepts a RunCDPCmd and ignores it.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.obc.core.bset.file.CdpListener;

final class CdpChangeListener extends CdpListener {
	CdpChangeListener(RunCDPCmd cdp) {}
}
