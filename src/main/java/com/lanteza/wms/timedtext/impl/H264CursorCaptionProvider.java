/*
 * Serves caption data through an H.264 cursor: when a timed-text provider is given, the data-track
 * cursor is replaced by a QTDataCursorCaptionProvider for the chosen language, and the video and
 * audio cursors are set up as usual. When data samples are turned into AMF, dataDataToAMF maps the
 * sample number to a timecode through that data cursor. It then asks the provider for captions
 * over that single instant and takes the entry keyed exactly at that timecode. The entry is
 * wrapped with the language's track index and serialized into AMF bytes.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	private ITimedTextProviderAMF provider = null;
	private String languageName = "";
	private int trackIndex = -1;

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String languageName, QTAtomtrak dataTrak, QTAtomtrak trak )
	{
		super(dataTrak, trak, null);
		this.languageName = languageName;
		this.provider = provider;

		initCursors();
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String languageName, QTAtomtrak dataTrak, QTAtomtrak trak, int sampleIncrement )
	{
		super(dataTrak, trak, null, sampleIncrement);
		this.languageName = languageName;
		this.provider = provider;

		initCursors();
	}
	
    /**
     * Runs only after provider and languageName are assigned in both constructors, because the
     * caption data cursor is built from those two fields. A null provider falls back to the
     * ordinary data cursor.
     */
    private final void initCursors()
    {
    	if (provider == null)
    		initDataCursor();
		else
		{
	    	super.dCursor = new QTDataCursorCaptionProvider(this.languageName, provider);
	    	if (super.dCursor != null)
	    		super.dCursor.setCursorType(super.cursorType);
	    	
	    	if (super.dCursor == null)
	    		super.dAtEnd = true;
		}
    	
    	initVideoCursor();
    	initAudioCursor();
    }
    
    protected int getTrackIndex()
    {
    	// Resolved on first call and then cached, with -1 meaning not yet looked up. The value 99
    	// is kept for good when the provider has no rendition for this language.
    	if (trackIndex == -1)
    	{
    		trackIndex = 99;
    		TimedTextLanguageRenditionAMF lr = provider.getLanguageRenditionAMF(languageName);
    		if (lr != null)
    			trackIndex = lr.getTrackIndex();
    	}
    	return trackIndex;
    }

	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak trak, byte[] sampleBuffer, int bufferOffset, int sampleSize)
	{
		byte[] amfDataBytes = null;

		// The sample number is mapped through the data cursor, so the provider is queried in its
		// timecode units.
		long timecode = dCursor.sampleToTimecode(sample);
			
		// The provider's map is copied into a fresh TreeMap, so later changes made by the provider
		// do not affect this lookup.
		TreeMap<Long, TimedTextAMF> map = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet amfDataSet = provider.getTimedTextAMF(languageName, timecode, timecode);
		if (amfDataSet != null)
		{
			map.putAll(amfDataSet.getTimedTextMap());
    		if (!map.isEmpty())
    		{
    			// A map with no entry at exactly this timecode passes null here. The lookup key is
    			// the converted timecode, not the sample number.
    			AMFDataList data = buildAmfData(map.get(timecode), getTrackIndex());
    			if (data != null)
    				amfDataBytes = data.serialize(0);
    		}
		}
		
		return amfDataBytes;
	}
	
	/**
	 * Builds a two-element AMF list whose second element holds three properties: the caption text,
	 * the track index passed in, and the caption's language id.
	 */
	private final AMFDataList buildAmfData(TimedTextAMF amfData, int trackIndex)
	{
		// text type first, then an object carrying text, track index and language
		AMFDataList amfDataList = new AMFDataList();
		AMFDataObj textData = new AMFDataObj();
		amfDataList.add(new AMFDataItem(amfData.getTextType()));
		amfDataList.add(textData);
		textData.put(	Base64.indexOf(6+34,"|lr\u007f"), new AMFDataItem(amfData.getText()));
		textData.put(	JSON.concat("y|nsz{w",103+38), new AMFDataItem(trackIndex));
		textData.put(	JSON.concat("q\u007fqgtcda",35*63), new AMFDataItem(amfData.getLanguageId()));
		return amfDataList;
	}
	
}
