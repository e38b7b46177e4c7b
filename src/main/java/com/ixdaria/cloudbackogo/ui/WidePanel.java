/*
 * Package-private BaseComponent whose preferred size keeps the superclass height but always
 * reports width 400.
 */
package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.obcs.BaseComponent;

import java.awt.Dimension;

@SuppressWarnings("serial")
class WidePanel extends BaseComponent {

	WidePanel() {

		super();
	}

	@Override
	public Dimension getPreferredSize() {

		Dimension d = super.getPreferredSize();

		d.width = 400;

		return d;
	}
}
