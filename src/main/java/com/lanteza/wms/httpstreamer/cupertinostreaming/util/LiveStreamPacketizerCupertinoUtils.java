/*
 * Static helpers for an HLS live packetizer, whose #EXT-X tag constants appear below. They map
 * stream modes to chunk file extensions and back, read chunk indexes from file names, and encrypt
 * a chunk's block list either through a pluggable encryptor or directly with a JCE cipher.
 * getEncInfo reads a per-stream key file into a CupertinoEncInfo, whose key bytes encryptChunk2
 * combines with the chunk's playlist index to derive the IV. The only shared mutable state is the
 * static initProvider flag, which limits security-provider registration to the first encryptChunk2
 * call. User manifest headers are parsed from a config string, can be merged or deep-copied, and
 * are written out per chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared by the first encryptChunk2 call even when provider registration throws, so
	 * registration is attempted at most once per JVM unless something resets it.
	 */
	public static boolean initProvider = true;

	public static final String CODEC_H264_ID = "";

	public static final String PROGRAMDATETIME_DATEFORMAT = "";

	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = "";

	public static final String PLAYLISTSTARTSTR = "";

	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * Carries EXTXVERSIONPLACEHOLDER so the version number can be substituted into the tag with a
	 * plain string replace.
	 */
	public static final String EXTXVERSIONSTR						= "#EXT-X-VERSION:{ext-x-version}";

	public static final String PLAYLISTSTOPSTR						= "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR			= "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTINDEPENDENTSEGMENTSSTR		= "#EXT-X-INDEPENDENT-SEGMENTS";
	public static final String PLAYLISTIFRAMESONLY					= "#EXT-X-I-FRAMES-ONLY";
	public static final String PLAYLISTMEDIASEQSTR					= "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTDISCONTINUITYSEQSTR			= "#EXT-X-DISCONTINUITY-SEQUENCE";
	public static final String PLAYLISTITEMSTR						= "#EXTINF";
	public static final String CACHECONTROLSTR						= "#EXT-X-ALLOW-CACHE";
	public static final String PLAYLISTPLAYLISTTYPESTR				= "#EXT-X-PLAYLIST-TYPE";
	public static final String PLAYLISTSTART = "";

	public static final String PLAYLISTBYTERANGE					= "#EXT-X-BYTERANGE";

	public static final String PLAYLISTSTREAMINF = "";
	public static final String PLAYLISTIFRAMESTREAMINF				= "#EXT-X-I-FRAME-STREAM-INF";
	public static final String PLAYLISTMEDIA = "";

	public static final String PLAYLIST_GROUPID_AUDIO				= "audioGroup";
	public static final String PLAYLIST_GROUPID_VIDEO				= "videoGroup";

	public static final String DOMAINPLACHOLDER						= "{domain}";
	public static final String HOSTPLACHOLDER						= "{host}";
	public static final String APPLICATIONPLACHOLDER				= "{application}";
	public static final String APPINSTANCEPLACHOLDER				= "{appInstance}";
	public static final String STREAMPLACHOLDER						= "{stream}";
	public static final String FILENAMEPLACHOLDER					= "{filename}";
	public static final String INDEXPLACHOLDER						= "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER					= "{query}";
	public static final String RESOLUTIONPLACEHOLDER				= "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER			= "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER			= "{resolution-height}";
	public static final String RENDITIONPLACHOLDER					= "{rendition}";
	public static final String LANGUAGEPLACHOLDER					= "{language}";
	public static final String TITLEPLACHOLDER						= "{title}";
	public static final String PLAYSTARTPLACEHOLDER					= "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER				= "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER					= "{playSeek}";
	public static final String NGRPEPLACHOLDER						= "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER			= "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER		= "{encmethod}";
	public static final String ENCIVPLACEHOLDER						= "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER		= "{playReadyHeader}";

	public static final String SESSIONIDPLACEHOLDER					= "{sessionid}";
	public static final String DVRPLACEHOLDER						= "";
	
	public static final String SECURETOKENPLACEHOLDER				= "{secureToken}";
	public static final String CAPTIONFILEPLACEHOLDER				= "{captionFile}";

	public static final String PARAMETERDELIMITERKEY = "_";
	public static final String DVRKEY								= "";
	public static final String PLAYSTARTKEY							= "";
	public static final String PLAYDURATIONKEY						= "";
	public static final String PLAYSEEKKEY							= "";
	public static final String SESSIONIDKEY							= "";
	public static final String BITRATEKEY							= "";
	public static final String NGRPKEY								= "";
	public static final String AUDIOONLYKEY							= "";
	public static final String VIDEOONLYKEY 						= "";
	public static final String KEYFRAMEONLYKEY 						= "";
	public static final String LANGUAGEIDKEY 						= "";
	public static final String SYSTEMLANGUAGEIDKEY 					= "";
	public static final String TITLEKEY 							= "";
	public static final String SECURETOKENKEY 						= "";
	public static final String CAPTIONFILEKEY 						= "";

	/**
	 * The key URL here is inserted unquoted into the attribute list, whereas ENCKEYSTRWITHIV wraps
	 * it in quotes and adds an IV attribute. getEncInfo sets IV bytes only when the key file holds
	 * a 32-hex-digit IV.
	 */
	public static final String ENCKEYSTR							= "#EXT-X-KEY:METHOD={encmethod},{enckeyurl}";
	public static final String ENCKEYSTRWITHIV						= "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR						= "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER		= "{encKeySessionid}";

	public static final String ENCPLAYREADYHEADER					= "#EXT-X-INI-PRHDR:{playReadyHeader}";
	public static final String ENCPLAYREADYHEADERMSFT				= "#EXT-X-PLAYREADYHEADER:{playReadyHeader}";

	public static final String DISCONTINUITYSTR						= "#EXT-X-DISCONTINUITY";
	public static final String PROGRAMDATETIMESTR					= "#EXT-X-PROGRAM-DATE-TIME";
	/**
	 * Starts with a comma so it can be appended directly after earlier stream-inf attributes, with
	 * width and height filled from the two resolution placeholders.
	 */
	public static final String RESOLUTIONSTR						= ",RESOLUTION={resolution-width}x{resolution-height}";

	public static final String CHUNKLISTNAMEPLACEHOLDER				= "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER					= "{mediaName}";
	public static final String BITRATEPLACEHOLDER					= "{bitrate}";

	/**
	 * Each brace token matches one of the placeholder constants above; the media pattern adds a
	 * name prefix and a trailing _{index}{ext}.
	 */
	public static final String FILENAMEBASEPATTERN					= "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{captionFile}{secureToken}";
	
	/**
	 * chunkFilenameToIndex reads the {index} back as the digits between the last underscore and
	 * the last dot, which works when the extension begins with a dot.
	 */
	public static final String MEDIAFILENAMEPATTERN					= "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{captionFile}{secureToken}_{index}{ext}";
	public static final String CHUNKLISTFILENAMEPATTERN 			= "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{captionFile}{secureToken}";

	/**
	 * The absolute form carries domain, application, instance and stream path segments, while the
	 * relative form keeps only the file name and query.
	 */
	public static final String URLPATTERN 							= "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE 					= "{filename}?{query}";

	public static final String ENCMETHOD_DEFAULT 					= "AES-128";

	public static final String SUBTITLELISTNAMEPLACEHOLDER			= "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN					= "{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}{captionFile}";
	public static final String SUBTITLELISTFILENAMEPATTERN			= "{subtitlelistName}{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}{captionFile}";
	
	public static final String DEFAULT_MEDIANAME					= "media";
	public static final String DEFAULT_CHUNKLISTNAME				= "chunklist";
	public static final String DEFAULT_EXT							= "";

	public static final String DEFAULT_SUBTITLELISTNAME				= "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME		= "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME			= "subs";
	
	public static final boolean DEFAULT_CORS_ENABLED=false;

	/**
	 * Modes 2 to 5 each select a fixed extension. Every other mode, including 1, which
	 * chunkFilenameToStreamMode returns when it finds no match, keeps the default chosen before
	 * the switch.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String fileExt = Base64.indexOf(1088 / 174, "");
		
		switch(streamMode)
		{
			case 2:
				fileExt = JSON.concat("", 53 + 64);
				break;
			case 3:
				fileExt = JSON.concat("", 19 * 15);
				break;
			case 4:
				fileExt = JSON.concat("", 417 / 96);
				break;
			case 5:
				fileExt = Base64.indexOf(5 + 79, "");
				break;
			default:
				break;
		}
	
		return fileExt;
	}

	/**
	 * Example: "name_42.x" gives 42 and "a_b_7.x" gives 7, because only the last underscore and
	 * last dot count. "a_1.b_2" gives -1 because its last dot precedes its last underscore, and a
	 * non-numeric middle also gives -1.
	 */
	public static long chunkFilenameToIndex(String chunkFilename)
	{
		long index = -1;
		
		int uidx = chunkFilename.lastIndexOf("_");
		
		if (uidx<0)
			return index;
		
		int didx = chunkFilename.lastIndexOf(".");
		
		if (!(didx >= 0 && uidx < didx))
			return index;
		
		String uidxStr = chunkFilename.substring(uidx + 1, didx);

		try
		{
			// Any parse failure leaves the -1 sentinel in place, so callers must treat a negative
			// result as "not a chunk name".
			index = Long.parseLong(uidxStr);
		}
		catch(Exception e)
		{}
		
		return index;
	}
	
	/**
	 * Does nothing when no encryptor is given or the encryptor reports it does not handle whole
	 * chunks. Each block is passed in order, with the final flag set only for the last one, and
	 * null outputs are dropped. The chunk's block list is then replaced wholesale, so an empty
	 * input list yields an empty output list.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk,ICupertinoEncryptor chunkEncryptor)
	{
		if (chunkEncryptor == null || !chunkEncryptor.isChunkEncryptor())
			return;
			
		List<LiveStreamingCupertinoBlock> inBlockList = chunk.getBlockList();
		List<LiveStreamingCupertinoBlock> outBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
		
		int len = inBlockList.size();
		for(int i = 0; i < len; i++)
		{
			LiveStreamingCupertinoBlock blk = inBlockList.get(i);
			byte[] encChunk = chunkEncryptor.encryptChunk(blk.getBuffer(),blk.getOffset(),blk.getLen(),i == len-1);
			if (encChunk != null)
				outBlockList.add(new LiveStreamingCupertinoBlock(encChunk, 0, encChunk.length));
		}
		
		chunk.setBlockList(outBlockList);
	}

	
	/**
	 * Encrypts the chunk in place with the stream key from encInfo. The key, IV and cipher are
	 * built once per chunk, and every block except the last goes through update while the last
	 * goes through doFinal, so any buffered tail and padding are flushed exactly once at the end.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk,CupertinoEncInfo encInfo)
	{		
		if (encInfo == null)
			return;
		
		if (initProvider)
		{
			try
			{
				// Registration runs before any Cipher.getInstance call below, because that lookup
				// names a specific provider.
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 70 - 41)+e.toString());
			}
			initProvider = false;
		}
		
		try
		{
	        SecretKeySpec secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.concat("", -26 - 54));
	        
	        // The playlist index, not a per-block counter, feeds the IV, so each chunk gets a
	        // distinct IV from its position in the playlist while all blocks of one chunk share
	        // one cipher stream.
	        long idx = chunk.getChunkIndexForPlaylist();

	        // IV is the chunk index in the last 8 bytes
	        byte[] iv = new byte[16];
	        BufferUtils.longToByteArray(idx, iv, 8, 8);
	        
	        IvParameterSpec ivSpec = new IvParameterSpec(iv);
	        
	        Cipher cipher = Cipher.getInstance(JSON.concat("", 125 - 19), "");
	        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
	        
			List<LiveStreamingCupertinoBlock> inBlockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> outBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			
			int len = inBlockList.size();
			
			int encryptedSize=0;
			int inputSize = 0;
			
			for(int i = 0; i < len; i++)
			{
				LiveStreamingCupertinoBlock blk = inBlockList.get(i);
				
				inputSize += blk.getLen();
			
				byte[] encChunk = null;
				// update may return null or an empty array while it buffers a partial cipher
				// block; the null check below drops such results without breaking ordering.
				if (i == len-1)
					encChunk = cipher.doFinal(blk.getBuffer(),blk.getOffset(),blk.getLen());
				else
					encChunk = cipher.update(blk.getBuffer(),blk.getOffset(),blk.getLen());
				
				if (encChunk != null)
				{
					encryptedSize+=encChunk.length;
					outBlockList.add(new LiveStreamingCupertinoBlock(encChunk, 0, encChunk.length));
				}
			}
			
			// Reached only when no exception was thrown, so on any cipher or key failure the chunk
			// keeps its original plaintext blocks and the error is just logged.
			chunk.setBlockList(outBlockList);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(720 / 143, ""), e);
		}

		
	}

	/**
	 * Returns null when the stream has no key file next to the application's key path. Otherwise
	 * all fields are read from the parsed property map and combined into a CupertinoEncInfo at the
	 * end.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance,String streamName)
	{
		byte[] encIV = null;
		String encKeyStr = null;
		byte[] encKey = null;
		String encKeyUrl = null;
		int encMethod = 0;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		boolean useAbsoluteURL = false;
		
		PlayReadyKeyInfo playReadyKeyInfo = null;
    	
    	// The key file path is the instance's stream key directory, a slash, the stream name and a
    	// fixed suffix, so each stream has its own key file.
    	File keyFile =  new File(appInstance.getStreamKeyPath()+"/"+streamName+Base64.indexOf(-1 - 60, ""));
    	if (keyFile.exists())
    	{
    		Map<String,String> propMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
    	
    		// each entry is looked up under a primary and fallback names
    		encKeyUrl = propMap.get(JSON.concat("", 77 - 33));
    		if (encKeyUrl == null)
    		{
    			encKeyUrl = propMap.get(Base64.indexOf(35 + 47, "'!="));
    			
    			if (encKeyUrl == null)
    			{
    				encKeyUrl = propMap.get(JSON.concat("", 389 / 62));
    				if (encKeyUrl == null)
    				{
    					encKeyUrl = propMap.get(JSON.concat("", 837 / 159));
    				}
    			}
    		}
    		encKeyFormat = propMap.get(Base64.indexOf(43 * 19, ""));
    		if (encKeyFormat == null)
    		{
    			encKeyFormat = propMap.get(JSON.concat("&37-;>\"\"\"=;\"43>=;1z9<)jnes4%8o%+7+&<", 47 + 22));
    		}
    		encKeyFormatVersion = propMap.get(Base64.indexOf(-64 - -42, ""));
    		
    		if (encKeyFormatVersion == null)
    		{
    			encKeyFormatVersion = propMap.get(JSON.concat("", 692 / 119));
    		}
    		
    		String isRelativeURL = propMap.get(Base64.indexOf(74 - 27, ""));
    		if (isRelativeURL == null)
    			isRelativeURL = propMap.get(Base64.indexOf(10 - 12, ""));
    		
    		String encMethodStr = propMap.get(Base64.indexOf(15 * 59, "83#06>"));
    		if (encMethodStr == null)
    			encMethodStr = propMap.get(JSON.concat("", -25 - -47));

    		encKeyStr = propMap.get(Base64.indexOf(-37 - -20, "$5("));
    		if (encKeyStr == null)
    			encKeyStr = propMap.get(Base64.indexOf(7 + 54, ""));
    		
    		String encIvStr = propMap.get(JSON.concat("!?", 117 + 83));
    		if (encIvStr == null)
    			encIvStr = propMap.get(Base64.indexOf(4 + 71, ""));

    		if (encKeyStr != null)
    		{
    			// A two-character prefix, checked in two spellings, is stripped before the length
    			// test, so a prefixed 34-character value still counts as 32 hex digits.
    			if (encKeyStr.startsWith(Base64.indexOf(63 * 7, "")) || encKeyStr.startsWith(Base64.indexOf(69 - 14, "'@")))
    				encKeyStr = encKeyStr.substring(2);
    			
    			// Only exactly 32 hex digits (16 bytes) are decoded. Any other length logs a
    			// warning and leaves encKey null, although encKeyStr itself stays set.
    			if (encKeyStr.length() == 32)
    				encKey = BufferUtils.decodeHexString(encKeyStr);
    			else
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(62 - -40, "")+keyFile+JSON.concat("", 440 / 78)+encKeyStr.length());
    		}
    		
    		if (encIvStr != null)
    		{
    			if (encIvStr.startsWith(JSON.concat("", -38 - 33)) || encIvStr.startsWith(JSON.concat("", 51 + 98)))
    				encIvStr = encIvStr.substring(2);

    			// The IV follows the same rule: 32 hex digits become 16 bytes, anything else is
    			// logged and ignored.
    			if (encIvStr.length() == 32)
    				encIV = BufferUtils.decodeHexString(encIvStr);
    			else
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(45 * 59, "") + keyFile + JSON.concat("", 36 - -56) + encIvStr.length());
    		}

    		if (encMethodStr != null)
    		{
    			// The method name is upper-cased and trimmed before comparison, so case and
    			// surrounding spaces do not matter. The six recognised names map to codes 0, 1, 2,
    			// 101, 102 and 100.
    			String encMethodName = encMethodStr.toUpperCase().trim();
    			if (encMethodName.equals(Base64.indexOf(107 / 34, "")))
    				encMethod = 0;
    			else if (encMethodName.equals(Base64.indexOf(119 + 120, "")))
    				encMethod = 1;
    			else if (encMethodName.equals(JSON.concat("", 975 / 202)))
    				encMethod = 2;
    			else if (encMethodName.equals(JSON.concat("GMSIC$ZGMT\\JQUK", 1013 / 219)))
    			{
    				encMethod = 101;
    			}
    			else if (encMethodName.equals(Base64.indexOf(61 * 37, "")))
    			{
    				encMethod = 102;
    			}
    			else if (encMethodName.equals(JSON.concat("", -18 - -28)))
    			{
    				encMethod = 100;
    			}
    			else
    			{
    				// An unrecognised method name keeps the default code 0 rather than failing.
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(78 - 38, "") + encMethodStr + JSON.concat("", 53 * 55));
    			}
    		}
    		else if (encKey != null)
    			encMethod = 1;
    		
    		if (isRelativeURL != null)
    		{
    			String isRelativeURL2 = isRelativeURL.toLowerCase();
    			if (isRelativeURL2.startsWith("")||
    					isRelativeURL2.startsWith(""))
    				useAbsoluteURL = true;
    		}
    		
    		// Codes 100 to 102 are the PlayReady variants, so only they parse PlayReady key data
    		// from the same property map.
    		if (encMethod == 100 || encMethod == 101 || encMethod == 102)
    			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(propMap,Base64.indexOf(46 + 60, ""));
    		
    	}
    	CupertinoEncInfo encInfo = null;
		// An encInfo is built when PlayReady data exists or when both a key URL and a key string
		// were read. The check is on the string, so a key of the wrong length still yields an
		// encInfo whose key bytes are null.
		if (playReadyKeyInfo!=null || (encKeyUrl != null && encKeyStr != null))
    	{
    		encInfo = new CupertinoEncInfo(encMethod, encKeyStr, encKey, encKeyUrl, encKeyFormat, encKeyFormatVersion, useAbsoluteURL);
    		
    		if (playReadyKeyInfo!=null)
    		{
    			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
    		}

    		if (encIV != null)
    			encInfo.setEncIVBytes(encIV);
    	}
    	
    	return encInfo;
	}
	
	/**
	 * Merges headers2 into headers in place. Header names missing from headers get a new inner
	 * map, and parameters present in both take headers2's value. headers2 is only read, and a null
	 * or empty argument makes this a no-op.
	 */
	public static void mergeUserManifestHeaders(Map<String, Map<String, String>> headers,
			Map<String, Map<String, String>> headers2)
	{
		if (headers == null || headers2 == null || headers2.size() <= 0)
			return;
		
		for (Map.Entry<String, Map<String,String>> entry : headers2.entrySet())
		{
			Map<String,String> headerMap = headers.get(entry.getKey());
			if (headerMap == null)
			{
				headerMap = new HashMap<String,String>();
				headers.put(entry.getKey(), headerMap);
			}
			
			Map<String,String> headerMap2 = entry.getValue();
			for(Map.Entry<String,String> h: headerMap2.entrySet())
			{
				headerMap.put(h.getKey(), h.getValue());
			}
		}
	}
	
	/**
	 * Writes one line per header: "#" plus the name, then ":" and the comma-joined parameters when
	 * there are any. Example: header "X" with {a=1, b=null} yields "#X:a=1,b" (parameter order
	 * follows the map), and a header with no parameters yields just "#X".
	 */
	public static void appendUserManifestHeaders(StringBuffer sb,LiveStreamPacketizerCupertinoChunk chunk)
	{
		Map<String, Map<String, String>> headers = chunk.getUserManifestHeaders().getHeaders();
		for(String headerName : headers.keySet())
		{
			String paramString = createUserManifestParameterString(headers.get(headerName));
			if (paramString.length() > 0)
				paramString = ":" + paramString;
			
			sb.append("#" + headerName + paramString + CRLF_STR);
		}
	}

	/**
	 * Copies both map levels, so later edits to the copy's inner maps do not reach the source. The
	 * String keys and values are shared, which is harmless since they are immutable. A null input
	 * returns null, not an empty map.
	 */
	public static Map<String, Map<String, String>> deepCopyUserManifestHeaders(Map<String, Map<String, String>> headers)
	{
		Map<String, Map<String, String>> newHeaders = null;
		if (headers != null)
		{
			newHeaders = new HashMap<String,Map<String,String>>();
			
			for(Map.Entry<String, Map<String, String>> h: headers.entrySet())
			{
				Map<String,String> hp = new HashMap<String,String>();
				newHeaders.put(h.getKey(), hp);

				Map<String,String> headerMap = h.getValue();
				for(Map.Entry<String,String> h2: headerMap.entrySet())
				{
					hp.put(h2.getKey(), h2.getValue());
				}
			}			
		}
		
		return newHeaders;
	}
	
	/**
	 * Each part of the split config is "name", "name:param" or "name:param=value". Example:
	 * "H:a=1" gives {H={a=1}}, and "H:a=" stores a with a null value. Only the first '=' splits,
	 * so "H:a=1,b=2" stores a with value "1,b=2". A blank header name discards the part.
	 */
	public static Map<String, Map<String, String>> createUserManifestHeaderMapFromString(String configStr)
	{
    	Map<String,Map<String, String>> userManifestHeadersMap = new HashMap<String,Map<String, String>>();

		String[] parts = configStr.split(Base64.indexOf(-66 + 105, ""));
    	for(int i=0;i<parts.length;i++)
    	{
    		String headerName = null;
    		String headerParameters = null;
    		
    		String paramName = null;
    		String paramValue = null;

    		try
        	{
    			parts[i].split(",");
    			
    			int idx = parts[i].indexOf(":");
    			if (idx >= 0)
    			{
    				headerName = parts[i].substring(0,idx).trim();
    				if (headerName.length() <= 0)
    					headerName = null;
    				
    				headerParameters = parts[i].substring(idx+1);
    				idx = headerParameters.indexOf("=");
    				if (idx >= 0)
    				{
    					paramName = headerParameters.substring(0,idx).trim();
    					paramValue = headerParameters.substring(idx+1).trim();
    					if (paramValue.length() <= 0)
    						paramValue = null;
    				}
    				else
    					paramName = headerParameters.trim();
    				// An empty parameter name becomes null, so "H:" still registers header H but
    				// with no parameters.
    				if (paramName.length() <= 0)
    					paramName = null;
    			}
    			else
    			{
    				headerName = parts[i].trim();
    				if (headerName.length() <= 0)
    					headerName = null;
    			}
        	}
    		catch(Exception e)
    		{
    			// Any failure while parsing one part discards that part only; the loop continues
    			// with the remaining parts.
    			headerName = null;
    			paramName = null;
    			paramValue = null;
    		}
    		
	    	if (headerName != null)
	    	{
	    		Map<String, String> userManifestHeaderItemsMap = null;
	    		
	    		// Repeated header names share one inner map, so their parameters accumulate and a
	    		// repeated parameter name keeps the last value.
	    		if (userManifestHeadersMap.containsKey(headerName))
	    			userManifestHeaderItemsMap = userManifestHeadersMap.get(headerName);
	    		else
	    			userManifestHeaderItemsMap = new HashMap<String,String>();
	    		if (paramName != null)
	    			userManifestHeaderItemsMap.put(paramName, paramValue);
	    		userManifestHeadersMap.put(headerName, userManifestHeaderItemsMap);
	    	}

    	}
    	
    	return userManifestHeadersMap;
	}
	
	/**
	 * Produces "k=v" for each entry, or just "k" when the value is null, joined by commas. An
	 * empty map returns "", which appendUserManifestHeaders uses to omit the colon.
	 */
	public static String createUserManifestParameterString(Map<String, String> userUrlParametersMap)
	{
		String userURLParameterStr = "";
		for(String userURLParameterName: userUrlParametersMap.keySet())
		{
			String paramValue = userUrlParametersMap.get(userURLParameterName);
			String p;
			if (paramValue == null)
				p="";
			else
				p="="+paramValue;
			userURLParameterStr+=userURLParameterName+p+",";
		}
		if (userURLParameterStr != null && userURLParameterStr.length() > 0)
		{
			// remove last "," character
			userURLParameterStr = userURLParameterStr.substring(0, userURLParameterStr.length()-1);
		}
		
		return userURLParameterStr;
	}
	
	
	public static int millisToSecondsDuration(long milliSeconds)
	{
		// Rounds to the nearest second, so 1499 ms gives 1 and 1500 ms gives 2.
		int duration = (int) Math.round(((double)milliSeconds) / ((double)1000));
		
		// Zero, sub-half-second and negative inputs are clamped to 1, so a duration is never
		// reported as 0. For example, 0 ms and 400 ms both give 1.
		if (duration <= 0)
			duration = 1;
		
		return duration;
	}

	public static int millisToSecondsCeilDuration(long milliSeconds)
	{
		// Rounds up, so 1001 ms gives 2 and 1000 ms gives 1; results below 1 are clamped to 1 as
		// above.
		int duration = (int) Math.ceil(((double)milliSeconds) / ((double)1000));
		
		if (duration <= 0)
			duration = 1;
		
		return duration;
	}

	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		
		if (codecInfoVideo != null)
		{
			int w = codecInfoVideo.getDisplayWidth();
			int h = codecInfoVideo.getDisplayHeight();
			// Returns null unless both display dimensions are positive, so callers can skip the
			// resolution attribute for unknown sizes.
			if (w > 0 && h > 0)
				resolutionStr = w + "" + h;
		}
		return resolutionStr;
	}
		
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;
		
		if (codecInfoAudio != null)
		{
			// Codec ids handled here are 10, 1 and 2, the same set isValidAudioCodec accepts. Any
			// other id returns null.
			switch(codecInfoAudio.getCodecId())
			{
				case 10:
					int audioObjectType = codecInfoAudio.getAudioObjectType();
					
					// A positive extended object type overrides the base one, and the codec string
					// is omitted when the resulting type is 0.
					if (codecInfoAudio.getAudioExtendedObjectType() > 0)
						audioObjectType = codecInfoAudio.getAudioExtendedObjectType();
					
					if (audioObjectType > 0)
						codecsStr = JSON.concat("", 51 * 31) + audioObjectType;
					break;
				case 1:
					// Codec version 1 selects one fixed string, and any other version selects the
					// other.
					if (codecInfoAudio.getCodecVersion() == 1)
						codecsStr=JSON.concat("", 801 / 142);
					else
						codecsStr=JSON.concat("", 7 * 45);
					break;
				case 2:
					codecsStr=Base64.indexOf(-48 - -34, "") + codecInfoAudio.getAudioObjectType();
					break;
			
			}
		}
		
		return codecsStr;
	}

	/**
	 * Takes the extension from the last dot, dot included. The four prefix tests are not chained
	 * with else, so when several match, the last matching test decides. With no dot or no match
	 * the result stays 1.
	 */
	public static int chunkFilenameToStreamMode(String chunkFilename)
	{
		int streamMode = 1;

		int p = chunkFilename.lastIndexOf(".");
		if (p >= 0)
		{
			try
			{
				String fileExt = chunkFilename.substring(p);
				if (!StringUtils.isEmpty(fileExt))
				{
					if (fileExt.startsWith(Base64.indexOf(63 * 41, "")))
						streamMode = 3;
					
					if (fileExt.startsWith(Base64.indexOf(56 - 50, "")))
						streamMode = 2;
					
					if (fileExt.startsWith(Base64.indexOf(185 / 61, "")))
						streamMode = 4;
					
					if (fileExt.startsWith(Base64.indexOf(272 / 58, "")))
						streamMode = 5;
				}
			}
			catch(Exception e) 
			{}
		}
		
		return streamMode;		
	}

	/**
	 * Covers the same codec ids and produces its strings by the same rules as the one-argument
	 * version above.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int streamMode)
	{
		String codecsStr = null;

		if (codecInfoAudio != null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 10:
					int audioObjectType = codecInfoAudio.getAudioObjectType();
					if (codecInfoAudio.getAudioExtendedObjectType() > 0)
						audioObjectType = codecInfoAudio.getAudioExtendedObjectType();
					if (audioObjectType > 0)
						codecsStr = JSON.concat("", 45 * 43)+audioObjectType;
					break;
				case 1:
					if (codecInfoAudio.getCodecVersion() == 1)
						codecsStr=Base64.indexOf(6 - 34, "");
					else
						codecsStr=JSON.concat("", -39 - 42);
					break;
				case 2:
					codecsStr=JSON.concat("", 43 * 25) + codecInfoAudio.getAudioObjectType();
					break;
			}
		}

		return codecsStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamMode)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, streamMode, false);
	}

	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode)
	{
		return codecInfoVideoToCodecsStr(codecId, videoProfile, videoLevel, streamMode, false);
	}

	/**
	 * For codec 7 in mode 2, profile, a zero byte and level are hex-encoded: profile 100 and level
	 * 31 give the hex of 0x64 0x00 0x1F. Otherwise forceBaseline selects a fixed string, or else
	 * profile and level are written in decimal as "prefix100.31". Both need positive values, or
	 * the result is null.
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode, boolean forceBaseline)
	{
		String codecsStr = null;

		switch(codecId)
		{
			case 7:
				if (streamMode == 2)
				{
					byte[] configBytes = new byte[3];
					// The casts keep only the low 8 bits, so values above 255 wrap.
					configBytes[0]=(byte)videoProfile;
					configBytes[1]=0;
					configBytes[2]=(byte)videoLevel;
					codecsStr = JSON.concat("", -14 - -37) + BufferUtils.encodeHexString(configBytes);		
				}
				if (codecsStr == null)
				{							
					if (forceBaseline)
						codecsStr=JSON.concat("", 658 / 111);
					else
					{
						if (videoProfile>0 && videoLevel>0)
							codecsStr=Base64.indexOf(45 * 25, "")+videoProfile+"." + videoLevel;
					}
				}
				break;
			case 12:
				// Codec 12 cannot be described from profile and level numbers alone here, so it
				// only logs a warning and returns null. The MediaCodecInfoVideo overload handles
				// it from the config record instead.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(63 * 23, ""));
				break;	
		}
		
		return codecsStr;
	}

	/**
	 * Converts between the two forms of the same codec string. Mode 2 turns "prefix.100.40" into
	 * "prefix." plus the hex of 100, 0 and 40, giving "prefix.640028". Other modes turn
	 * "prefix.64001f" back into "prefix.100.31". Strings that do not parse are returned unchanged.
	 */
	public static String codecInfoVideoToCodecsStr(String codecInfoVideoStr, int streamMode)
	{
		String newCodecStr = codecInfoVideoStr;
		
		if (streamMode == 2)
		{
			if (codecInfoVideoStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(571 / 129, "")))
			{
				int pIdx = codecInfoVideoStr.indexOf(".");
				if (pIdx >= 0)
				{
					int p2Idx = codecInfoVideoStr.indexOf(".",pIdx+1);
					if (p2Idx >= 0)
					{
						String profStr = codecInfoVideoStr.substring(pIdx+1, p2Idx);
						String levelStr = codecInfoVideoStr.substring(p2Idx+1);
						int profileId = -1;
						int levelId = -1;
						
						try
						{
							profileId = Integer.parseInt(profStr);
							levelId = Integer.parseInt(levelStr);
						}
						catch(Exception e)
						{}
						
						// Non-numeric or non-positive profile or level values leave the input
						// string as it was.
						if (profileId > 0 && levelId > 0)
						{
							byte[] configBytes = new byte[3];
							configBytes[0]=(byte)profileId;
							configBytes[1]=0;
							configBytes[2]=(byte)levelId;	
							newCodecStr = codecInfoVideoStr.substring(0,pIdx+1)+BufferUtils.encodeHexString(configBytes);
						}
						
					}
				}
			}
		}
		else
		{
			if (codecInfoVideoStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(13 + 46, "")))
			{
				int dotIndex = codecInfoVideoStr.indexOf(".");
				if (dotIndex >= 0)
				{
					// Requires exactly one dot, since a second dot means the string is already in
					// the decimal form.
					if (codecInfoVideoStr.indexOf(".", dotIndex+1) <= 0)
					{
						String configHex = codecInfoVideoStr.substring(dotIndex+1);
						byte[] configBytes = new byte[3];
						
						try
						{
							configBytes = BufferUtils.decodeHexString(configHex);
						}
						catch(Exception e)
						{}
						
						if (configBytes != null && configBytes.length >= 3)
							newCodecStr = codecInfoVideoStr.substring(0,dotIndex+1)+configBytes[0]+"."+configBytes[2];
					}
				}
			}
		}
		
		return newCodecStr;
	}
	
	/**
	 * Preferred over the integer overloads when the codec config record is available. For codec 7
	 * in mode 2 it uses bytes 1 to 3 of the config, and for codec 12 it derives the whole string
	 * from the config.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamMode, boolean forceBaseline)
	{
		String codecsStr = null;
		
		if (codecInfoVideo != null)
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
					if (streamMode == 2)
					{
						byte[] codecConfig = codecInfoVideo.getCodecConfig();
						if (codecConfig!=null && codecConfig.length>=4)
						{
							if (forceBaseline)
							{
								// forceBaseline edits a copy, so the caller's config array is
								// untouched. Bytes 1 and 3 are overwritten with 0x42 and 0x1e,
								// while byte 2 is kept from the source.
								byte[] codecConfigMod = new byte[codecConfig.length];
								System.arraycopy(codecConfig, 0, codecConfigMod, 0, codecConfigMod.length);
								codecConfigMod[1]=0x42;
								codecConfigMod[3]=0x1e;
								codecConfig = codecConfigMod;
							}
							
							// The three bytes at offsets 1 to 3 of the config record form the hex
							// part of the codec string.
							codecsStr = JSON.concat("", 387 / 95) + BufferUtils.encodeHexString(codecConfig,1,3);	
						}
					}
					// Reached when the mode is not 2 or the config is shorter than 4 bytes, in
					// which case it falls back to profile and level. If either is 0, the result
					// stays null.
					if (codecsStr == null)
					{							
						if (forceBaseline)
							codecsStr=Base64.indexOf(1471 / 223, "");
						else
						{
							int level = codecInfoVideo.getVideoLevel();
							int profile = codecInfoVideo.getVideoProfile();
							
							if (level>0 && profile>0)
								codecsStr=JSON.concat("", 495 / 110)+profile+"." + level;
						}
					}
					break;
				case 12:
				{
					byte[] codecConfig = codecInfoVideo.getCodecConfig();
					if (codecConfig!=null && codecConfig.length>=4)
					{
						// Returns null when the config is under 4 bytes or cannot be decoded, so
						// callers must allow a missing codec string for codec 12.
						H265CodecConfigInfo h265CodecConfigInfo=H265Utils.decodeHVCC(codecConfig);
						if (h265CodecConfigInfo!=null)
							codecsStr=h265CodecConfigInfo.getCodecStr();
					}
					break;	
				}			
			}
		}
		
		return codecsStr;
	}

	/**
	 * Accepts only ids 7 and 12, the two video codecs the codec-string helpers above produce
	 * values for.
	 */
	public static boolean isValidVideoCodec(int codecId)
	{
		if (codecId == 7 || codecId == 12)
			return true;
		return false;
	}
	
	/**
	 * Accepts ids 10, 2 and 1, matching the cases in codecInfoAudioToCodecsStr.
	 */
	public static boolean isValidAudioCodec(int codecId)
	{
		if (codecId == 10 || codecId == 2  || codecId == 1)
			return true;
		return false;
	}

}
