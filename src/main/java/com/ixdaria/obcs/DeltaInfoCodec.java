/*
 * Recognizes, splits and rebuilds version-2 delta info text: the opening tag runs up to the first
 * '>', the record lies between that and the closing tag, and compose joins the two back.
 */
package com.ixdaria.obcs;

/**
 * Text of the delta info kept for a VM disk backup. Version 2 wraps the delta record in a
 * DeltaInfo element: {@code <DeltaInfo version="2" ...>record</DeltaInfo>}.
 */
public class DeltaInfoCodec
{
	private static final String END = "</DeltaInfo>";

	public static boolean isV2(String text)
	{
		// The tag's text must contain version="2" and the text must end with the closing tag; null
		// gives false.
		return text != null && text.startsWith("<DeltaInfo") && text.indexOf('>') > 0
				&& text.substring(0, text.indexOf('>')).contains("version=\"2\"") && text.endsWith(END);
	}

	/** The opening DeltaInfo element. */
	public static String extractHeader(String text)
	{
		return text.substring(0, text.indexOf('>') + 1);
	}

	/** The record inside the DeltaInfo element. */
	public static String extractDeltaInfo(String text)
	{
		// Assumes isV2 holds; for example, `<DeltaInfo version="2">abc</DeltaInfo>` gives the
		// record abc.
		return text.substring(text.indexOf('>') + 1, text.length() - END.length());
	}

	public static String compose(String header, String deltaInfo)
	{
		return header + deltaInfo + END;
	}
}
