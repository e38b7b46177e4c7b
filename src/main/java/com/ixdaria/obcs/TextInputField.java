/*
 * A text field that records a required flag set at construction, and offers getValue and setValue
 * as names for the field's text.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.uicomponent.JIxdariaTextField;

/** A text input of the screens; a required one is marked by its border when left blank. */
public class TextInputField extends JIxdariaTextField
{
	private final boolean required;

	public TextInputField(boolean required)
	{
		this.required = required;
	}

	public boolean isRequired()
	{
		return required;
	}

	public String getValue()
	{
		return getText();
	}

	public void setValue(String value)
	{
		setText(value);
	}
}
