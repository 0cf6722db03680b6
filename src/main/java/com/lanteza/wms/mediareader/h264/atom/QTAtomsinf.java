package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * Protection scheme information box (sinf) of an encrypted sample description: the original
 * format and the PlayReady track encryption settings, when present.
 */
public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom ta)
	{
		super(ta);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	/**
	 * QTAtomstbl.setSinfAtom reads this value once, when the atom is attached, so it must be set
	 * before that call.
	 */
	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
