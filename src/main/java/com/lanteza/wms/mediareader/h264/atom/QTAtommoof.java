package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Movie fragment box (moof): its file position and the per track fragment headers, in the order
 * of the track fragments.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Insertion ordered so that setMdatFileOffset walks the track fragments in the order they were
	 * first seen. A plain hash map would lay their data out in the wrong order.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom ta)
	{
		super(ta);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates the entry on first access, so this never returns null. The first lookup fixes the
	 * track's place in the order.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData mfhdData = fragmentTrakData.get(trakId);
		if (mfhdData == null)
		{
			mfhdData = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(trakId, mfhdData);
		}
		return mfhdData;
	}

	/**
	 * Places the runs that carried no data offset: the track fragments' data lie one after the
	 * other in the media data that starts at mdatFileOffset.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		// Example: media data at 1000 and a first fragment of 600 bytes put the next fragment's
		// data at 1600.
		long filePos = mdatFileOffset;
		for (QTFragmentMfhdData mfhdData : fragmentTrakData.values())
		{
			QTFragmentTrakData trakData = mediaContainer.getFragmentTrakData(mfhdData.trakId);
			if (mfhdData.doFileoffset)
			{
				filePos = trakData.placeChunks(filePos);
				// Cleared so that a later call does not place the same runs twice; they are then
				// only skipped over by size.
				mfhdData.doFileoffset = false;
			}
			else
				filePos += trakData.getSampleSizeSum(mfhdData.startSampleOffset, mfhdData.trunSampleOffset);
		}
	}
}
