/*
 * Builds the Report section panel by passing its owner frame, the SECTION_REPORT key and the
 * constant SECTION_COLOR to the JSectionPanel constructor.
 */
package com.ixdaria.alrero.ui.report;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.JSectionPanel;

import java.awt.Color;

/**
 * The Report section of the main screen.
 */
public class JReportSectionPanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(130, 60, 170);

	public JReportSectionPanel(AppFrame owner)
	{
		super(owner, "SECTION_REPORT", SECTION_COLOR);
	}
}
