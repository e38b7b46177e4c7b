/*
 * Choice that carries an int and shows a fixed text; equality and hash use only the number, so two
 * options with the same value but different texts count as the same choice.
 */
package com.ixdaria.alrero;

/**
 * Combo-box choice that stands for a number and shows a text for it.
 */
public class IntOption
{
	private final int value;
	private final String text;

	public IntOption(int value, String text)
	{
		this.value = value;
		this.text = text;
	}

	public int getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof IntOption) && ((IntOption) o).value == value;
	}

	@Override
	public int hashCode()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
