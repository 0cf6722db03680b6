package com.lanteza.wms.mediareader.h264.atom;

/**
 * Edit box (edts) of a track; its edit list entries are kept on the track.
 */
public class QTAtomedts extends QTAtom
{
	/**
	 * Built from the generic atom header already read for this box.
	 */
	public QTAtomedts(QTAtom ta)
	{
		super(ta);
	}
}
