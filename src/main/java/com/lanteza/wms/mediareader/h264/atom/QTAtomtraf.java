package com.lanteza.wms.mediareader.h264.atom;

/**
 * Track fragment box (traf); its samples go to the track's fragment data of the container.
 */
public class QTAtomtraf extends QTAtom
{
	/**
	 * Built from the generic box already read for this traf.
	 */
	public QTAtomtraf(QTAtom ta)
	{
		super(ta);
	}
}
