package com.lanteza.wms.transcoder.model;

public class TranscoderNativeCaptureAncillaryDataFilter
{
	public static final String CLASSNAME = "TranscoderNativeCaptureAncillaryDataFilter";
	public static final Class<TranscoderNativeCaptureAncillaryDataFilter> CLASS = TranscoderNativeCaptureAncillaryDataFilter.class;

	// DIDs
	public static final int DID_708CAPTIONS = 0x61;
	
	// SIDs
	public static final int SID_708CAPTIONS = 0x01;
	public static final int SID_WILDCARD	= -1;

	// ancillary data filter types
    static public final int FILTERTYPE_NONE           = 0;     ///< do not pass any data 
    static public final int FILTERTYPE_ALL            = 1;     ///< pass all data
    static public final int FILTERTYPE_ADD            = 2;     ///< add this data to pass list
	
	public int filterType = FILTERTYPE_ALL;
	public int did = 0;
	public int sid = 0;
	
	public TranscoderNativeCaptureAncillaryDataFilter(int did, int sid)
	{
		filterType = FILTERTYPE_ADD;
		this.did = did;
		this.sid = sid;
	}
}
