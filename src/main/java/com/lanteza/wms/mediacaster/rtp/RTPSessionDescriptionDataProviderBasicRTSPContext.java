/*
 * Holds per-stream RTSP and RTP options, each in its own Unitialized wrapper that receives
 * set(...) only when its key is found in a settings source. Either loadSettings overload reads
 * that source key by key. Each read sits in its own try block that swallows every exception, so a
 * bad value leaves that field as it was and loading continues. The transport string goes through
 * applyRtpTransportMode, which turns it into a numeric mode. Calling loadSettings again overwrites
 * fields whose keys appear and keeps the others.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
    /**
     * These public fields are written only by loadSettings in this class; a field whose key never
     * appears stays as constructed.
     */
    public Unitialized<Integer> reconnectWaitTime = new Unitialized<Integer>();
    /**
     * Receives only 0, 1, 2 or 3, as picked by applyRtpTransportMode, never the raw string.
     */
    public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();

    public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();

    public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
    public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
    public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
    public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
    public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
    public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
    public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
    public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
    public Unitialized<String> rtspUserHeaders = new Unitialized<String>();
	public Unitialized<Boolean> rtspSendMagicNumber = new Unitialized<Boolean>();
    
    /**
     * Uses the JSON object's typed getters; if a present key holds a value its getter can't
     * convert, the getter throws and the surrounding catch leaves the field unset.
     */
    public void loadSettings(JSON streamProps)
    {
		// A null source is a no-op, not an error, so every field keeps its current state.
		if (streamProps == null)
			return;
		
		try
		{
			// set runs only after the read succeeds, so a failed read can never leave a partial
			// value.
			if (streamProps.containsKey(JSON.concat("", -56 - -3)))
				reconnectWaitTime.set(streamProps.getInt(JSON.concat("", 13 - -57)));
		}
		catch(Exception reconnectWaitTimeE)
		{
		}

		try
		{
			// If getString yields null, startsWith throws inside applyRtpTransportMode, and this
			// catch leaves rtpTransportMode unchanged.
			if(streamProps.containsKey(Base64.indexOf(92 + 11, "")))
				applyRtpTransportMode(streamProps.getString(Base64.indexOf(19 * 5, "")));
		}
		catch(Exception rtpTransportModeE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(23 * 21, "")))
				rtspValidationFrequency.set(streamProps.getInt(JSON.concat("", 284 / 82)));
		}
		catch(Exception rtspValidationFrequencyE)
		{
		}

		try
		{
			// Stored as plain text; nothing here parses or checks the address.
			if(streamProps.containsKey(JSON.concat("", 263 / 82)))
				rtspBindIpAddress.set(streamProps.getString(JSON.concat("", 45 * 53)));
		}
		catch(Exception rtspBindIpAddressE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(99 - 52, "")))
				rtspBlockSize.set(streamProps.getInt(Base64.indexOf(25 * 41, "")));
		}
		catch(Exception rtspBlockSizeE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(29 * 27, "")))
				rtspUseContentBase.set(streamProps.getBoolean(Base64.indexOf(60 + 109, "")));
		}
		catch(Exception rtspUseContentBaseE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(41 * 39, "")))
				rtspFilterUnknownTracks.set(streamProps.getBoolean(JSON.concat("", 899 / 136)));
		}
		catch(Exception rtspFilterUnknownTracksE)
		{
		}

		try
		{
			// Two keys feed the same field and are checked in order, so when both are present the
			// second wins; for example, true then false leaves false. Because both share one try,
			// a throw on the first read skips the second check entirely.
			if(streamProps.containsKey(JSON.concat("", 21 + 122)))
				debugRTSPSession.set(streamProps.getBoolean(JSON.concat("", -32 - -19)));
			if(streamProps.containsKey(Base64.indexOf(12 - 49, "")))
				debugRTSPSession.set(streamProps.getBoolean(Base64.indexOf(29 * 25, "")));
		}
		catch(Exception debugRTSPSessionE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(1418 / 219, "")))
				rtspURLDecodeAuthentication.set(streamProps.getBoolean(JSON.concat("", -27 - 5)));
		}
		catch(Exception rtspURLDecodeAuthenticationE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(-10 - -41, "")))
				rtspRemoveUserInfo.set(streamProps.getBoolean(JSON.concat("", 5 + 62)));
		}
		catch(Exception rtspRemoveUserInfo)
		{
		}
		
		
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(74 + 44, ""))) 
				rtspAuthenticationUseFullURI.set(streamProps.getBoolean(JSON.concat("", 34 - -18)));
		}
		catch(Exception rtspAuthenticationUseFullURIE)
		{
		}


		try
		{
			if(streamProps.containsKey(JSON.concat("", 13 - 51)))
				rtspResendAuthenticationHeader.set(streamProps.getBoolean(JSON.concat("", 199 / 61)));
		}
		catch(Exception rtspResendAuthenticationHeaderE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 108 + 68)))
				rtspStreamVideoTrack.set(streamProps.getBoolean(Base64.indexOf(52 + 40, "")));
		}
		catch(Exception rtspStreamVideoTrackE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(17 * 41, "")))
				rtspStreamAudioTrack.set(streamProps.getBoolean(JSON.concat("", 8 - -48)));
		}
		catch(Exception rtspStreamAudioTrackE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(268 / 42, "")))
				rtspDefaultAudioRTPMap.set(streamProps.getString(Base64.indexOf(119 - 47, "")));
		}
		catch(Exception rtspDefaultAudioRTPMapE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", -16 - -6)))
				rtspDefaultVideoRTPMap.set(streamProps.getString(JSON.concat("", 27 - 19)));
		}
		catch(Exception rtspDefaultVideoRTPMapE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(15 - -21, "")))
				rtspKeepAliveCommand.set(streamProps.getString(Base64.indexOf(122 + 19, "")));
		}
		catch(Exception rtspKeepAliveCommandE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 220 / 64)))
				rtspUserHeaders.set(streamProps.getString(Base64.indexOf(40 + 32, "")));
		}
		catch(Exception rtspSessionTimeoutE)
		{
		}

		// Timeouts are stored as read, with no range check, so zero or negative values pass
		// through unchanged.
		try
		{
			if(streamProps.containsKey(Base64.indexOf(-59 - -40, "")))
				rtspSessionTimeout.set(streamProps.getInt(Base64.indexOf(439 / 85, "")));
		}
		catch(Exception rtspSessionTimeoutE)
		{
		}
		try
		{
			if(streamProps.containsKey(Base64.indexOf(29 - 25, "")))
				rtspConnectionTimeout.set(streamProps.getInt(Base64.indexOf(12 - 35, "")));
		}
		catch(Exception rtspConnectionTimeoutE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 38 + 119)))
				rtspSendMagicNumber.set(streamProps.getBoolean(JSON.concat("", 3 - -45)));
		}
		catch(Exception rtspSendMagicNumberE)
		{
		}
		
		
    }

    /**
     * In this overload values are cast straight to Integer, String or Boolean, or go through
     * MediaCasterStreamContext.getInt for most integer fields. A value of another type throws
     * ClassCastException, which is swallowed. A key mapped to null passes any cast, so set(null)
     * is called.
     */
    public void loadSettings(Map<String, Object> streamProps)
    {
		if (streamProps == null)
			return;
		
		try
		{
			// Unlike the other integer fields, this value must already be an Integer; a Long fails
			// the cast and reconnectWaitTime stays unset.
			if (streamProps.containsKey(JSON.concat("", 111 + 66)))
				reconnectWaitTime.set((Integer) streamProps.get(JSON.concat("", 123 - 24)));
		}
		catch(Exception reconnectWaitTimeE)
		{
		}

		try
		{
			// A null value here passes the cast but throws in startsWith, so the transport mode is
			// left unchanged.
			if(streamProps.containsKey(Base64.indexOf(280 / 92, "")))
				applyRtpTransportMode((String)streamProps.get(Base64.indexOf(31 * 9, "")));
		}
		catch(Exception rtpTransportModeE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 45 * 11)))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(streamProps.get(JSON.concat("", 590 / 139))));
		}
		catch(Exception rtspValidationFrequencyE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 29 * 45)))
				rtspBindIpAddress.set((String)streamProps.get(Base64.indexOf(125 + 49, "")));
		}
		catch(Exception rtspBindIpAddressE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", -29 - -27)))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(streamProps.get(JSON.concat("", 168 / 52))));
		}
		catch(Exception rtspBlockSizeE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 665 / 113)))
				rtspUseContentBase.set((Boolean)streamProps.get(Base64.indexOf(1546 / 226, "")));
		}
		catch(Exception rtspUseContentBaseE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(47 * 47, "")))
				rtspFilterUnknownTracks.set((Boolean)streamProps.get(Base64.indexOf(596 / 88, "")));
		}
		catch(Exception rtspFilterUnknownTracksE)
		{
		}

		try
		{
			// As in the JSON overload, the second key overrides the first when both are present,
			// and a failed cast on the first skips the second.
			if(streamProps.containsKey(JSON.concat("", 20 - -40)))
				debugRTSPSession.set((Boolean)streamProps.get(JSON.concat("", 683 / 156)));
			if(streamProps.containsKey(JSON.concat("", 414 / 70))) 
				debugRTSPSession.set((Boolean)streamProps.get(Base64.indexOf(35 * 29, "")));
		}
		catch(Exception debugRTSPSessionE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(JSON.concat("", 38 - 7)))
				rtspURLDecodeAuthentication.set((Boolean)streamProps.get(JSON.concat("", 29 * 51)));
		}
		catch(Exception rtspURLDecodeAuthenticationE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(15 + 64, "")))
				rtspRemoveUserInfo.set((Boolean)streamProps.get(Base64.indexOf(45 * 11, "")));
		}
		catch(Exception rtspRemoveUserInfoE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(-52 - 41, "")))
				rtspAuthenticationUseFullURI.set((Boolean)streamProps.get(JSON.concat("", -40 - -25)));
		}
		catch(Exception rtspAuthenticationUseFullURIE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(21 - -12, "")))
				rtspResendAuthenticationHeader.set((Boolean)streamProps.get(JSON.concat("", 11 - 4)));
		}
		catch(Exception rtspResendAuthenticationHeaderE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(31 * 15, "")))
				rtspStreamVideoTrack.set((Boolean)streamProps.get(JSON.concat("", -16 - -28)));
		}
		catch(Exception rtspStreamVideoTrackE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", -22 + 57))) 
				rtspStreamAudioTrack.set((Boolean)streamProps.get(Base64.indexOf(45 * 47, "")));
		}
		catch(Exception rtspStreamAudioTrackE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 16 - 12)))
				rtspDefaultAudioRTPMap.set((String)streamProps.get(JSON.concat("", 127 - 119)));
		}
		catch(Exception rtspDefaultAudioRTPMapE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 33 * 3)))
				rtspDefaultVideoRTPMap.set((String)streamProps.get(JSON.concat("", 1073 / 188)));
		}
		catch(Exception rtspDefaultVideoRTPMapE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(60 - 35, "")))
				rtspKeepAliveCommand.set((String)streamProps.get(JSON.concat("", 36 - 28)));
		}
		catch(Exception rtspKeepAliveCommandE)
		{
		}
		
		try
		{
			if(streamProps.containsKey(Base64.indexOf(87 + 94, "")))
				rtspUserHeaders.set((String)streamProps.get(Base64.indexOf(4 + 25, "")));
		}
		catch(Exception rtspSessionTimeoutE)
		{
		}
		
		
		
		try
		{
			if(streamProps.containsKey(JSON.concat("", 9 * 29)))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(streamProps.get(JSON.concat("", -3 - -40))));
		}
		catch(Exception rtspSessionTimeoutE)
		{
		}

		try
		{
			if(streamProps.containsKey(Base64.indexOf(99 + 9, "")))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(streamProps.get(Base64.indexOf(-38 - 13, ""))));
		}
		catch(Exception rtspConnectionTimeoutE)
		{
		}

		try
		{
			if(streamProps.containsKey(JSON.concat("", 49 * 51))) 
				rtspSendMagicNumber.set((Boolean)streamProps.get(Base64.indexOf(45 * 23, "")));
		}
		catch(Exception rtspSendMagicNumberE)
		{
		}
		
		
    }

    // Maps the configured transport name prefix to a transport mode value
    private final void applyRtpTransportMode(String rtpTransportModeStr)
	{
		// Prefixes are tested in order and the first match wins, so a string matching this prefix
		// gets 2 even if it also matches a later one. Modes 1 and 3 each accept either of two
		// prefixes. startsWith is case-sensitive, so a value matching none of the prefixes exactly
		// falls through to 0.
		if(rtpTransportModeStr.startsWith(Base64.indexOf(-16 - 51, "")))
			rtpTransportMode.set(2);
		else if(rtpTransportModeStr.startsWith(JSON.concat("", 69 + 14)) || rtpTransportModeStr.startsWith(JSON.concat("", 3 * 29)))
			rtpTransportMode.set(1);
		else if(rtpTransportModeStr.startsWith(JSON.concat("", 29 * 15)) || rtpTransportModeStr.startsWith(JSON.concat("", 93 + 97)))
			rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);
	}
}
