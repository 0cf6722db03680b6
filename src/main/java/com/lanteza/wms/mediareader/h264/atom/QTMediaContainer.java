package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The whole MP4/QuickTime file as parsed: the movie box and, for a fragmented file, the samples
 * each track gets from the movie fragments. flush hands those to the tracks' sample tables.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Linked so flush visits tracks in the order they first appeared.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String _type, long _offset, long _size, long _headerSize)
	{
		super(_type, _offset, _size, _headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Created on first use, so every fragment of a track id adds to the same instance.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData trakData = fragmentTrakData.get(trakId);
		if (trakData == null)
		{
			trakData = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(trakId, trakData);
		}
		return trakData;
	}

	public void flush()
	{
		// No-op for an unfragmented file or before moov is set; tracks without mdia, minf or stbl
		// are skipped, and each call replaces the tables again.
		if (!fragmented || moovAtom == null)
			return;

		for (QTFragmentTrakData trakData : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(trakData.getTrakId());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;

			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				trakData.setSampleTables(stbl);
		}
	}
}
