package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVideoDecodeAncillaryData
{
	public static final String CLASSNAME = "TranscoderNativeVideoDecodeAncillaryData";
	public static final Class<TranscoderNativeVideoDecodeAncillaryData> CLASS = TranscoderNativeVideoDecodeAncillaryData.class;
		
	public int did = 0;				// data ID
	public int sid = 0;				// secondary data ID
	public int dbn = 0;				// data block number
	public int dc = 0;				// data count
	public int checksum = 0;		// check sum
	public int[] buffer = null;		// buffer ancillary data
	
}
