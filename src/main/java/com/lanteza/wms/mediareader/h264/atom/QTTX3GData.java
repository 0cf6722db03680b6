package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * A 3GPP timed text sample description (tx3g): display flags, justification, background colour,
 * default text box (top, left, bottom, right), default style record and the font table by font id.
 */
public class QTTX3GData
{
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	/**
	 * Default text box as four values in the order top, left, bottom, right.
	 */
	public int[] textBox = new int[4];
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	/**
	 * Font table keyed by font id; a repeated id keeps only the last font put.
	 */
	public Map<Integer, QTTX3GFont> fonts = new HashMap<Integer, QTTX3GFont>();

	public QTTX3GData()
	{
	}
}
