/*
 * Phone login panel that reports which help page fits the current multi-factor login step, and
 * formats phone numbers for display.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.HelpProvider;
import com.ixdaria.obx.cxp.IPhoneConstants;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class PhoneItemPanel
	extends JPanel
	implements HelpProvider, LoginPanel, IPhoneConstants
{
	private static final Icon phoneIcon = new ImageIcon(PhoneItemPanel.class.getResource("/images/item_phone_32.png"));
	
	protected int state = 0; /* login step selecting the help page */
	
	@Override
	public String getHelpPageName()
	{
		// Steps 1 to 4 each have a help page; 0 and any other value give none.
		if (state == 1)
		{
			return "Login_MFAFirstTime.html";
		}
		else if (state == 2)
		{
			return "Login_MFAPhoneList.html";
		}
		else if (state == 3)
		{
			return "Login_MFAVerifyPasscode.html";
		}
		else if (state == 4)
		{
			return "Login_MFARecoverPhone.html";
		}
		else
		{
			return null;
		}
	}
	
	public static String formatPhone(int paramCountryCode, String paramPhone)
	{
		// Example: country code 1 and "5550100" give "+1 - 5550100".
		return "+" + paramCountryCode + " - " + paramPhone;
	}
}
