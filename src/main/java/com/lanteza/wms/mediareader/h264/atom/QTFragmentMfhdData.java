package com.lanteza.wms.mediareader.h264.atom;

/**
 * The track fragment header (tfhd) values of one track within one movie fragment, and where the
 * fragment's samples start in the track.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	/**
	 * tfhd defaults, used for trun samples that carry no value of their own.
	 */
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	// a run carried no data offset: its chunks are placed when the following mdat is found
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
