package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of the font table (ftab) of a 3GPP timed text sample description.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	/**
	 * Stays null until a name is set for this font id.
	 */
	public String fontName = null;

	public QTTX3GFont()
	{
	}
}
