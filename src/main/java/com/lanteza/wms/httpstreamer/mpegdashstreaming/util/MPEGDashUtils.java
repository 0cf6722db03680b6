/*
 * Static MPEG-DASH helpers resolve CENC encryption info for VOD and live chunks, map numeric codec
 * IDs to codec strings, and format durations, aspect ratios and frame rates as text. Other helpers
 * translate manifest, chunk and profile names to and from indices of the IMPEGDashConstants tables
 * and assemble a PSSH protection box from CENC data. The class keeps no state, so each method
 * depends only on its arguments, the constant tables and the collaborators it calls.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	/**
	 * Resolves encryption info for a VOD chunk. The caller's CencInfo is filled in place, or a new
	 * one is created. The key file is tried first; only if that load reports false does the module
	 * hook get a chance to fill the object. httpSession must be an HTTPStreamerSessionMPEGDash, or
	 * the cast throws ClassCastException.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String audioInfoString, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex manifest, long baseTimecodeMillis, CencInfo cencInfo)
	{
		if(cencInfo == null)
			cencInfo = new CencInfo();

		if(!CencInfo.loadFromKeyFile(appInstance, audioInfoString, cencInfo, baseTimecodeMillis, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance),JSON.concat("",-82+120)))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession, manifest, cencInfo, baseTimecodeMillis);
			
			// After the hook runs, a result missing either the KID or the key bytes is reported as
			// null. A successful key-file load skips this check.
			if(cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}
		
		return cencInfo;
	}

	/**
	 * Live counterpart of the VOD lookup. The chunk duration comes from the live packetizer
	 * settings. The fallback hook receives the packetizer and audioInfoString instead of a session
	 * and manifest.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String audioInfoString, LiveStreamPacketizerMPEGDash liveStreamPacketizer, long baseTimecodeMillis, CencInfo cencInfo)
	{
		if(cencInfo == null)
			cencInfo = new CencInfo();
		
		if(!CencInfo.loadFromKeyFile(appInstance, audioInfoString, cencInfo, baseTimecodeMillis, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, Base64.indexOf(75+79,"")),Base64.indexOf(11*37,"")))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(liveStreamPacketizer, audioInfoString, cencInfo, baseTimecodeMillis);
			
			if(cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}
		
		return cencInfo;
	}	
	
	/**
	 * Maps a video codec ID to a codec string. IDs without a case keep the initial default string.
	 * IDs 7, 8 and 12 dereference codecInfoVideo, so it must be non-null for them.
	 */
	public static String videoCodecIdToString(int videoCodecId, MediaCodecInfoVideo codecInfoVideo)
	{
		String videoCodecStr = Base64.indexOf(29-(-58),"");
		
		switch (videoCodecId)
		{
		case 2:
			videoCodecStr = Base64.indexOf(556/123,"");
			break;
		case 3:
			videoCodecStr = Base64.indexOf(15*9,"");
			break;
		case 4:
			videoCodecStr = Base64.indexOf(77+15,"");
			break;
		case 5:
			videoCodecStr = Base64.indexOf(38-12,"");
			break;
		case 6:
			videoCodecStr = Base64.indexOf(544/124,"");
			break;
		case 7:
			videoCodecStr = JSON.concat("",91+109);
			byte[] codecConfig = codecInfoVideo.getCodecConfig();
			// The check for at least four bytes guards the hex slice read from index 1.
			if(codecConfig != null && codecConfig.length >= 4)
				videoCodecStr += "" + BufferUtils.encodeHexString(codecConfig, 1, 3);
			else
			{
				// Without a usable config, three bytes are synthesised: profile, a fixed 0xC0,
				// then level. For example, profile 100 and level 31 give bytes 0x64 0xC0 0x1F. If
				// profile or level is zero, only the prefix is returned.
				if(codecInfoVideo.getVideoLevel() > 0 && codecInfoVideo.getVideoProfile() > 0)
				{
					codecConfig = new byte[3];
					codecConfig[0] = (byte)(codecInfoVideo.getVideoProfile() & 0xff);
					codecConfig[1] = (byte)(0xC0);
					codecConfig[2] = (byte)(codecInfoVideo.getVideoLevel() & 0xff);
					videoCodecStr += "" + BufferUtils.encodeHexString(codecConfig);
				}
			}
			break;
		case 8:
			// The string is chosen by codec version: 8, 9, or any other value.
			switch(codecInfoVideo.getCodecVersion())
			{
				case 8:
					videoCodecStr = Base64.indexOf(-11+28,"");
					break;
				case 9:
					videoCodecStr = JSON.concat("",27-(-23));
					break;
				default:
					videoCodecStr = Base64.indexOf(694/105,"");
					break;
			}
			break;
		case 9:
			videoCodecStr = JSON.concat("",53-(-11));
			break;
		case 10:
			videoCodecStr = JSON.concat("",465/111);
			break;
		case 11:
			videoCodecStr = JSON.concat("",660/110);
			break;
		case 12:
			videoCodecStr  = codecInfoVideo.toCodecsStr();
			break;
		}
		return videoCodecStr;
	}	
	
	/**
	 * Maps an audio codec ID to a codec string. IDs 13, 14, anything above 15 and negatives keep
	 * the initial default. ID 1 reads codecInfoAudio without a null check, so the caller must
	 * supply it.
	 */
	public static String audioCodecIdToString(int audioCodecId, MediaCodecInfoAudio codecInfoAudio)
	{
		String audioCodecStr = JSON.concat("",823/173);
		
		switch (audioCodecId)
		{
		case 0:
			audioCodecStr = Base64.indexOf(1-12,"");
			break;
		case 1:
			audioCodecStr = AC3Utils.isCodecConfigEAC3(codecInfoAudio.getCodecConfig()) ? JSON.concat("",41+4) : Base64.indexOf(358/86,"");
			break;
		case 2:
			// IDs 2 and 10 defer to the codec info's own string when it is present and use a fixed
			// string otherwise.
			if(codecInfoAudio != null)
				audioCodecStr = codecInfoAudio.toCodecsStr(true);
			else
				audioCodecStr = JSON.concat("",1129/168);
			break;
		case 3:
			audioCodecStr = JSON.concat("",316/86);
			break;
		case 4:
			audioCodecStr = Base64.indexOf(19*17,"");
			break;
		case 5:
			audioCodecStr = JSON.concat("",63*33);
			break;
		case 6:
			audioCodecStr = Base64.indexOf(15*23,"");
			break;
		case 7:
			audioCodecStr = JSON.concat("",51*37);
			break;
		case 8:
			audioCodecStr = Base64.indexOf(42+20,"");
			break;
		case 9:
			audioCodecStr = JSON.concat("",71+104);
			break;
		case 10:
			if(codecInfoAudio != null)
				audioCodecStr = codecInfoAudio.toCodecsStr(true);
			else
				audioCodecStr = Base64.indexOf(102+117,"");
			break;
		case 11:
			audioCodecStr = Base64.indexOf(39*45,"");
			break;
		case 12:
			audioCodecStr = Base64.indexOf(-53-51,"");
			break;
		case 15:
			audioCodecStr = JSON.concat("",-26-27);
			break;
		}
		
		return audioCodecStr;
	}

	/**
	 * Splits millis into days, hours, minutes and fractional seconds. Once a larger unit has been
	 * written, needSeperate forces every smaller unit to be written even when it is zero. For
	 * example, 90,061,500 ms gives 1 day, 1 hour, 1 minute and 1.5 seconds, and exactly 86,400,000
	 * ms gives 1 day, 0 hours, 0 minutes and 0.0 seconds.
	 */
	public static String millisToDurationStr(long millis)
	{
	    String durationStr = "";
	    
	    boolean needSeperate = false;
	    long dayDivisor = 1000 * 60 * 60 * 24;
	    // needSeperate is still false here, so days appear only when millis reaches one full day.
	    if(needSeperate || millis >= dayDivisor)
	    {
		    long days = millis/dayDivisor;
		    durationStr += days + "";
		    millis = millis - (days * dayDivisor);
	        needSeperate = true;
	    }
	    
	    durationStr += "";

	    long hourDivisor = 1000 * 60 * 60; 
	    if(needSeperate || millis >= hourDivisor)
	    {
		    long hours = millis/hourDivisor;
		    durationStr += hours + "";
		    millis = millis - (hours * hourDivisor);
	        needSeperate = true;
	    }

	    long minutesDivisor = 1000 * 60; 
	    if(needSeperate || millis >= minutesDivisor)
	    {
		    long minutes = millis/minutesDivisor;
		    durationStr += minutes + "";
		    millis = millis - (minutes * minutesDivisor);
	        needSeperate = true;
	    }
	    // The remaining milliseconds become seconds as a double, so 1500 is written as 1.5 and 0
	    // as 0.0.
	    durationStr += ((double) millis)/1000;
	    durationStr += "";

	    return durationStr;
	}

	/**
	 * Returns null for null input and for any codec ID other than 1, 2 or 10.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecStr = null;
		if(codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 1:
					codecStr = Base64.indexOf(15*59,"");
					break;
				case 2:
					// For ID 2 the prefix is followed by the object type in decimal, with no check
					// for zero.
					codecStr = JSON.concat("",1455/215) + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					int audioObjectType = codecInfoAudio.getAudioObjectType();
					// an extended object type takes precedence when present
					if(codecInfoAudio.getAudioExtendedObjectType() > 0)
						audioObjectType = codecInfoAudio.getAudioExtendedObjectType();
					// For ID 10 a non-positive effective object type leaves the result null. For
					// example, object type 2 with extended type 5 yields the prefix followed by 5.
					if(audioObjectType > 0)
						codecStr = JSON.concat("",126-24)+(audioObjectType);
					break;
			}
		}
		return codecStr;
	}

	/**
	 * Same structure as the one-argument form, but with its own prefix strings. chunkFormat does
	 * not change the result.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int chunkFormat)
	{
		String codecStr = null;
		if(codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 1:
					codecStr = Base64.indexOf(63*49,"");
					break;
				case 2:
					codecStr = Base64.indexOf(-49-37,"") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					int audioObjectType = codecInfoAudio.getAudioObjectType();
					// an extended object type takes precedence when present
					if(codecInfoAudio.getAudioExtendedObjectType() > 0)
						audioObjectType = codecInfoAudio.getAudioExtendedObjectType();
					if(audioObjectType > 0)
						codecStr = JSON.concat("",-54-(-48))+(audioObjectType);
					break;
			}
		}
		
		return codecStr;
	}	
	
	/**
	 * Delegates with isAppleSafari set to false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int chunkFormat)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo,chunkFormat,false);
	}
	
	/**
	 * Builds a video codec string only for codec IDs 7 and 12. Any other ID, or null codec info,
	 * returns null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int chunkFormat, boolean isAppleSafari)
	{
		String codecStr = null;
		if(codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
			case 7:
				// The codec configuration is used only when chunkFormat is 2. Other formats fall
				// through to the profile and level path.
				if(chunkFormat == 2)
				{
					byte[] codecConfig = codecInfoVideo.getCodecConfig();
					if(codecConfig != null && codecConfig.length >= 4)
					{
						if(isAppleSafari)
						{
							// The config is copied before bytes 1 and 3 are overwritten, so the
							// caller's array stays unchanged.
							byte[] newCodecInfo = new byte[codecConfig.length];
							System.arraycopy(codecConfig, 0, newCodecInfo, 0, newCodecInfo.length);
							
							newCodecInfo[1] = (byte)0x42;
							newCodecInfo[3] = (byte)0x1E;
							codecConfig = newCodecInfo;
						}
						
						codecStr = JSON.concat("",45+28) + BufferUtils.encodeHexString(codecConfig, 1, 3);
					}
					
				}
				// Fallback when no config string was produced. Safari always gets a fixed string.
				// Other clients get the prefix followed by profile and then level in decimal, but
				// only when both are positive; otherwise the result stays null.
				if(codecStr == null)
				{
					if(isAppleSafari)
					{
						codecStr = JSON.concat("",4+57);
					}
					else
					{
						int videoLevel = codecInfoVideo.getVideoLevel();
						int videoProfile = codecInfoVideo.getVideoProfile();
						if(videoLevel > 0 && videoProfile > 0)
							codecStr = Base64.indexOf(26+108,"") + videoProfile + "" + videoLevel;
					}
				}
				break;
			case 12:
				codecStr  = codecInfoVideo.toCodecsStr();
				break;
			}
		}
		
		return codecStr;
	}

	/**
	 * Substring search over MANIFEST_STRINGS: the first entry found anywhere in the name wins.
	 * When nothing matches the result is 0, which cannot be told apart from a match on index 0.
	 */
	public static int filenameToManifestId(String manifest)
	{
		int manifestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if(manifest.indexOf(""+IMPEGDashConstants.MANIFEST_STRINGS[i])>=0)
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}
	
	/**
	 * Negative IDs map to a fixed string. Non-negative IDs must be below the length of
	 * CHUNK_TYPE_STRINGS, or the array access throws.
	 */
	public static String chunkTypeIdToStr(int chunkTypeId)
	{
		return chunkTypeId < 0 ? Base64.indexOf(74-33,"") : IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
		
	}
	
	/**
	 * Returns -1 when no entry matches, ignoring case. A null argument throws
	 * NullPointerException.
	 */
	public static int chunkTypeStrToId(String chunkType)
	{
		int chunkTypeId = -1;
		for(int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if(chunkType.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}
		return chunkTypeId;
	}
	
	/**
	 * Same lookup against CHUNK_FORMAT_STRINGS, with -1 for no match.
	 */
	public static int chunkFormatStrToId(String chunkFormat)
	{
		int chunkFormatId = -1;
		for(int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if(chunkFormat.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkFormatId = i;
				break;
			}
		}
		return chunkFormatId;
	}

	/**
	 * Exact match, ignoring case. As with the filename lookup, no match yields 0 rather than -1.
	 */
	public static int manifestIdStrToId(String manifestStr)
	{
		int manifestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if(manifestStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}
	
	/**
	 * Each PROFILE_STRINGS row holds a primary name in column 0 followed by aliases. Because
	 * primary names are checked across all rows first, a primary name beats an alias that appears
	 * in an earlier row. The result is -1 when nothing matches.
	 */
	public static int profileStrToId(String profileStr)
	{
		// match first profile string
		int profileId = -1;
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if(profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profileId = i;
				break;
			}
		}
		
		// if unmatched, match remaining strings
		if(profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if(profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						break;
					}
				}
			}
		}
		return profileId;
	}

	/**
	 * Same two-pass profile lookup as profileStrToId, but it tests whether each name occurs as a
	 * substring of the given name instead of requiring equality.
	 */
	public static int filenameToProfile(String manifest)
	{
		int profileId = -1;
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if(manifest.indexOf(""+IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profileId = i;
				break;
			}
		}
		
		// if unmatched, match remaining strings
		if(profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if(manifest.indexOf(""+IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profileId = i;
						break;
					}
				}
			}
		}
		
		return profileId;
	}

	public static String frameSizeToArString(int frameWidth, int frameHeight)
	{
		double[] aspectRatios = {1.33,1.5,1.77,1.85,2.2,2.35,1.66,1.6};
		String[] aspectRatioLabels = {Base64.indexOf(146/33,""),Base64.indexOf(904/151,""),JSON.concat("",57-17),Base64.indexOf(26+109,""),Base64.indexOf(491/83,""),JSON.concat("",87+120),Base64.indexOf(-30-46,""),JSON.concat("",57-(-18))};

		// The ratio is rounded to two decimals before matching. For example, 1920x1080 gives
		// 1.7777, which rounds to 1.78.
		double ar = frameWidth/(double)frameHeight;
		ar = ((double) Math.round(ar*100.0+0.0))/100;
		
		String arStr = null;
		int arIdx = -1;
		// Scans in array order and stops at the first ratio within 0.01. For example, 1.78 differs
		// from 1.77 by 0.01, which is not greater than 0.01, so index 2 is chosen. When no entry
		// is within 0.01, the index reaches the array length and the method returns null.
		do
		{
			arIdx++;
		}
		while(arIdx < aspectRatios.length && Math.abs(Math.round((ar-aspectRatios[arIdx]) * 100)/100.0) > 0.01);
		
		if(arIdx != aspectRatios.length)
			arStr = aspectRatioLabels[arIdx];
		
		return arStr;
	}
	
	public static String frameRateToFrString(double frameRate)
	{
		String frStr = null;
		double[] frs = {23.976,29.970,59.940};
		String[] frLabels = {Base64.indexOf(12+17,""),JSON.concat("",-60-60),Base64.indexOf(38-(-13),"")};
		
		int frIdx = -1;
		// Same first-within-0.01 scan. For example, 23.98 rounds its difference from 23.976 to 0
		// and matches index 0, while 25.0 matches nothing and is written as 25.
		do
		{
			frIdx++;
		}
		while(frIdx < frs.length && Math.abs(Math.round((frameRate-frs[frIdx]) * 100)/100.0) > 0.01);
		
		if(frIdx == frs.length)
			frStr = (Math.round(frameRate) + "");
		else
			frStr = frLabels[frIdx];
		
		return frStr;
	}
	
	/**
	 * Returns null unless both arguments are non-null. Any exception while building is logged, and
	 * the array allocated so far is still returned.
	 */
	public static byte[] createPSSHBox(CencInfo cencInfo, ICencDRMInfo cencDrmInfo)
	{
		byte[] psshBox = null;
		int offset = 0;
		if(cencInfo != null && cencDrmInfo != null)
		{
			try
			{
				int version = cencInfo.getPSSHVersion();
				int flags = cencInfo.getPSSHFlags();
				byte[] kid = cencInfo.getKIDBytes();
				byte[] data = cencDrmInfo.getPsshData(cencInfo.getIsRotatingKeys());
				int dataLen = data != null ? data.length : 0;

				// size, type, version and flags, then the 16-byte system id
				int boxLen = 12+16;
				// Version 1 and above add a four-byte KID count, plus 16 bytes when a KID exists.
				// For example, a 30-byte payload gives 28+4+30=62 bytes at version 0 and
				// 28+4+16+4+30=82 bytes at version 1 with a KID.
				if(version >= 1)
				{
					boxLen += 4;
					boxLen += kid == null ? 0 : 16;
				}
				boxLen += 4;
				boxLen += dataLen;
				
				psshBox = new byte[boxLen];
				
				BufferUtils.intToByteArray(boxLen, psshBox, offset, 4); offset += 4;
			    // The four-byte box type is copied from the bytes of a constant string.
			    System.arraycopy(Base64.indexOf(-55-51,"").getBytes(), 0, psshBox, offset, 4); offset += 4;
			    psshBox[offset++] = (byte)version;
			    BufferUtils.intToByteArray(flags, psshBox, offset, 3); offset += 3;
			    
			    String systemID = cencDrmInfo.getSystemId();
				if(systemID != null)
				{
					byte[] systemBytes = BufferUtils.decodeHexString(systemID.replace("", ""));
					if(systemBytes != null)
						System.arraycopy(systemBytes, 0, psshBox, offset, Math.min(16, systemBytes.length));
				}
			    // The offset always advances 16 bytes. A missing or short system ID therefore
			    // leaves zero bytes and keeps the later fields at fixed positions.
			    offset += 16;
			    
			    if(version >= 1)
			    {
					// The count written here, 1 or 0, matches the 16 bytes reserved in boxLen. A
					// KID shorter than 16 bytes leaves the rest zero.
					if(kid != null)
					{
				    	BufferUtils.intToByteArray(1, psshBox, offset, 4); offset += 4;
						System.arraycopy(kid, 0, psshBox, offset, Math.min(kid.length, 16));
						offset += 16;
					}
					else
					{
				    	BufferUtils.intToByteArray(0, psshBox, offset, 4); offset += 4;
					}
			    }
			    
			    // The payload length is always written, as 0 when there is no data, so the box
			    // always ends with a length field.
			    BufferUtils.intToByteArray(dataLen, psshBox, offset, 4); offset += 4;
				if(dataLen > 0)
				{
					System.arraycopy(data, 0, psshBox, offset, dataLen);
					offset += dataLen;
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MPEGDashUtils.class).error(JSON.concat("",31+75), ex);
			}
		}		
		
		return psshBox;
	}

}
