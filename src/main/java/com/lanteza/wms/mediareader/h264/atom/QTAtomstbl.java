package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public final static int DATATRACKTYPE_UNKNOWN = 0;
	public final static int DATATRACKTYPE_AMF = 1;
	public final static int DATATRACKTYPE_TEXT = 2;
	
	/**
	 * Field positions inside one entry of the flattened table buffers below.
	 */
	public final static int TIMETOSAMPLE_COUNT = 0;
	public final static int TIMETOSAMPLE_DURATION = 1;
	public final static int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public final static int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public final static int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public final static int CTTS_COUNT = 0;
	public final static int CTTS_DURATION = 1;
	
	List<String> dataTypes = new ArrayList<String>();
	/**
	 * Sizes, rates and counts stay 0 until their setters run.
	 */
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0.0;
	byte[] dac3Data = null;
	byte[] dec3Data = null;
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<HVCCData> hvccDataList = new ArrayList<HVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	List<DOPSData> dopsDataList = new ArrayList<DOPSData>();

	QTAtomsinf sinfAtom = null;
	
	/**
	 * Defaults to 2, the AAC LC audio object type, until setAacAOT is called.
	 */
	int aacAOT = 2;
	
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null; // chunk / samples / sample description index
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String name, long offset, long length, long headerLength)
	{
		super(name, offset, length, headerLength);
	}
	
	public QTAtomstbl(QTAtom base)
	{
		super(base.type, base.offset, base.size, base.headerSize);
	}
	
	/**
	 * All type checks lower-case the input and match a substring anywhere in it. Case therefore
	 * does not matter, and a null type throws. One type may match several groups.
	 */
	private final boolean isAudioDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.concat("", 46 - -6)) >= 0 || dataType.toLowerCase().indexOf(JSON.concat("", 31 * 29)) >= 0 || dataType.toLowerCase().indexOf(Base64.indexOf(27 * 31, "")) >= 0 || dataType.toLowerCase().indexOf(Base64.indexOf(180 / 49, "")) >= 0 || dataType.toLowerCase().indexOf(Base64.indexOf(49 * 33, "")) >= 0;
	}

	private final boolean isVideoDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.concat("", 407 / 66)) >= 0 || dataType.toLowerCase().indexOf(JSON.concat("", 48 - 15)) >= 0 || dataType.toLowerCase().indexOf(Base64.indexOf(62 + 7, "")) >= 0;
	}

	private final boolean isDataTrackType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.concat("", 29 + 11)) >= 0 || dataType.toLowerCase().indexOf(JSON.concat("", 3 * 29)) >= 0 || dataType.toLowerCase().indexOf(Base64.indexOf(1169 / 249, "")) >= 0;
	}
	
	private final boolean isAmfDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.indexOf(27 - 19, "")) >= 0 || dataType.toLowerCase().indexOf(JSON.concat("", 35 * 33)) >= 0;
	}

	private final boolean isTextDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.concat("", -6 - 43)) >= 0;
	}

	/**
	 * The format flags are only ever set, never cleared, so a description that once matched stays
	 * valid. For the data track kind, AMF wins over text when both match. A later data type that
	 * matches neither keeps the earlier kind. Duplicate types are appended again.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioDataType(dataType))
			validAudioFormat = true;
		if (isVideoDataType(dataType))
			validVideoFormat = true;
		if (isDataTrackType(dataType))
		{
			validDataFormat = true;
			if (this.isAmfDataType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (this.isTextDataType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		dataTypes.add(dataType);
	}

	/**
	 * Returns the live list, so changes made through it bypass the format flags.
	 */
	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	@Override
	public String toString()
	{
		// Only the first data type is shown.
		return JSON.concat("", 422 / 120) + type + 
				JSON.concat("", -63 - 25) + offset + Base64.indexOf(-46 - -47, "") + size +   
				Base64.indexOf(43 * 13, "") + frameWidth +   
				Base64.indexOf(33 * 61, "") + frameHeight + 
				JSON.concat("", 5 * 43) + framesPerSample + 
				JSON.concat("", -47 - 36) + ((dataTypes.size() > 0) ? dataTypes.get(0) : JSON.concat("", 35 - -3)) + "";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}
	
	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * Walks down from the given index and returns the nearest non-null entry at or below it.
	 * Example: with two entries, version 5 gives entry 1. A negative version gives null. The HVCC
	 * and ESDS lookups follow the same rule.
	 */
	public AVCCData getAVCCData(int version)
	{
		AVCCData avccData = null;
		
		for(int i = version; i >= 0; i--)
		{
			if(i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				
				if(avccData != null)
					break;
			}
		}
		return avccData;
	}

	public IQTCodecData getCodecSpecificData(int version)
	{
		// When both lists hold entries, the avcC record wins and hvcC is never consulted.
		if(avccDataList.size() > 0)
		{
			return getAVCCData(version);
		}
		
		if(hvccDataList.size() > 0)
		{
			return getHVCCData(version);
		}
		
		return null;
	}

	public void addHVCCData(HVCCData hvccData)
	{
		hvccDataList.add(hvccData);
	}

	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}

	public HVCCData getHVCCData(int version)
	{
		HVCCData hvccData = null;
		
		for(int i = version; i >= 0; i--)
		{
			if(i < hvccDataList.size())
			{
				hvccData = hvccDataList.get(i);
				
				if(hvccData != null)
					break;
			}
		}
		return hvccData;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{	
		return getESDSData(0);
	}

	public ESDSData getESDSData(int version)
	{	
		ESDSData esdsData = null;
		
		for(int i = version; i >= 0; i--)
		{
			if(i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				
				if(esdsData != null)
					break;
			}
		}
		return esdsData;
	}
	
	public void addDOPSData(DOPSData dopsData)
	{
		dopsDataList.add(dopsData);
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<HVCCData> getHVCCDataList()
	{
		return hvccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	public long getSampleDescriptionCount()
	{
		return Math.max(Math.max(avccDataList.size(), esdsDataList.size()), hvccDataList.size());
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if(sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		// True only when a sinf atom carrying PlayReady track info is attached.
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * For an encrypted entry, the PlayReady data type decides the media kind, with audio tested
	 * before video. A recognised type replaces every earlier data type; an unrecognised one leaves
	 * the list as it was. Flags already set by addDataType stay set, and the data track kind is
	 * never changed here.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if(sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if(playReadyTrackInfo != null)
			{
				boolean supportedType = false;
				String dataType = playReadyTrackInfo.getDataType();
				if(isAudioDataType(dataType))
				{
					supportedType = true;
					validAudioFormat = true;
				}
				else if(isVideoDataType(dataType))
				{
					supportedType = true;
					validVideoFormat = true;
				}
				
				if(supportedType)
				{
					// After this, getDataTypes and containsDataType report only the PlayReady data
					// type.
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}
	
	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}
	
 	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data)
	{
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data)
	{
		this.dec3Data = dec3Data;
	}
}
