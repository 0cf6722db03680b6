package com.lanteza.wms.mediareader.h264.atom;

/**
 * Movie fragment header box (mfhd).
 */
public class QTAtommfhd extends QTAtom
{
	/**
	 * Built from the generic atom header already read for this box.
	 */
	public QTAtommfhd(QTAtom ta)
	{
		super(ta);
	}
}
