/*
 * Collects RTP and RTSP stream settings on top of the media caster settings held by
 * MediaCasterStreamContext, and fills them from either a WMSProperties object or a JSON object.
 * Each setting lives in an Unitialized wrapper that gets a value only when its key is found, so a
 * caller can tell an absent setting from one that was given. Both loadSettings overloads run in
 * the same order: return on null input, let the superclass load, read this class's keys one by
 * one, then pass the same input to the MPEG-TS depacketizer context. Keys come from calls to
 * JSON.concat and Base64.indexOf, and the key tested with containsKey is computed by a separate
 * call from the key that is then read.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

/**
 * Fields are public and mutable, so any code holding the context can read or overwrite a setting
 * after loading.
 */
public class RTPStreamContext extends MediaCasterStreamContext {
	
	/**
	 * The address and address-type strings are stored as returned by getPropertyStr or getString,
	 * with no parsing or checking here.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	
	/**
	 * Integer settings are set from getInt on the raw value in the WMSProperties overload and from
	 * JSON.getInt in the JSON overload; a read that throws leaves the field as it was.
	 */
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
		
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
		
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	
	/**
	 * Delay and count are loaded in separate try blocks in both overloads, so a bad delay value
	 * does not stop the count from loading.
	 */
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	
	public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();
	
	/**
	 * Created with the context and never reassigned, so the instance the getter returns is the one
	 * both loadSettings overloads fill at their end.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	
	/**
	 * Returns the MPEGTS depacketizer settings.
	 */	
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		// Returns the field itself, so changes made through the returned object change this
		// context's depacketizer settings.
		return dePacketizerMPEGTSContext;
	}
	
	/**
	 * OMIT FROM DOCS
	 * @param config Media caster settings object.
	 */
	@Override
	public void loadSettings(WMSProperties config)
	{
		// A null config returns before the superclass is called, so neither the inherited settings
		// nor the depacketizer settings are touched.
		if (config == null)
			return;

		// Superclass settings load before this class's, so if the superclass throws, nothing below
		// is set.
		super.loadSettings(config);

		// String settings in this overload are read outside any try block; each field is set only
		// when its key is present and otherwise stays unset.
		if (config.containsKey(JSON.concat("", 48 - -26)))
			this.rtspBindIpAddress.set(config.getPropertyStr(JSON.concat("", 61 * 21)));
		if (config.containsKey(JSON.concat("", -56 - 30)))
			this.rtspConnectionIpAddress.set(config.getPropertyStr(JSON.concat("", 1367 / 240)));
		if (config.containsKey(JSON.concat("", 686 / 162)))
			this.rtspConnectionAddressType.set(config.getPropertyStr(Base64.indexOf(63 + 23, "")));
				
		if (config.containsKey(Base64.indexOf(771 / 176, "")))
			this.rtspOriginIpAddress.set(config.getPropertyStr(JSON.concat("", 9 - -53)));
		if (config.containsKey(JSON.concat("", 61 * 53)))
			this.rtspOriginAddressType.set(config.getPropertyStr(JSON.concat("", -44 - 32)));
		
		// Both checks in this block can set streamReadyTimeout; when both keys are present and
		// valid the second wins. If getInt throws on the first, the catch also skips the second
		// check, and the failure is dropped without a log.
		try
		{
			if (config.containsKey(JSON.concat("", 764 / 141)))
				this.streamReadyTimeout.set(getInt(config.get(JSON.concat("", -27 - 43))));
			if (config.containsKey(Base64.indexOf(38 - -50, "")))
				this.streamReadyTimeout.set(getInt(config.get(Base64.indexOf(114 - 55, ""))));
		}
		catch (Exception e)
		{
		}
	
		if (config.containsKey(JSON.concat("", -25 - -10)))
			this.rtpMetadataProviderPath.set(config.getPropertyStr(JSON.concat("", -32 - -25)));
		
		// Boolean values are cast straight from config.get outside any try block, so a value
		// stored as another type, such as a String, throws ClassCastException out of loadSettings
		// and every setting after it, the depacketizer settings included, stays unloaded.
		if (config.containsKey(JSON.concat("", -51 - -9)))
			this.isForceMPEGTSOut.set((Boolean)config.get(Base64.indexOf(754 / 195, "")));
		// When both keys are present, this second read replaces the value stored by the first; the
		// same holds for the other paired reads below.
		if (config.containsKey(JSON.concat("", 3 * 51)))
			this.isForceMPEGTSOut.set((Boolean)config.get(Base64.indexOf(826 / 150, "")));
		
		if (config.containsKey(JSON.concat("", 475 / 134)))
			this.refuseIncomingUDPConnections.set((Boolean)config.get(Base64.indexOf(111 / 31, "")));
		if (config.containsKey(Base64.indexOf(-56 - -32, "")))
			this.refuseOutgoingUDPConnections.set((Boolean)config.get(Base64.indexOf(799 / 222, "")));
		
		if (config.containsKey(Base64.indexOf(22 - 15, "")))
			this.isForceRTSPInterleaved.set((Boolean)config.get(JSON.concat("", 433 / 74)));
		if (config.containsKey(Base64.indexOf(22 - -23, "")))
			this.isForceRTSPInterleaved.set((Boolean)config.get(JSON.concat("", 102 - 4)));
		
		try
		{
			if (config.containsKey(Base64.indexOf(-42 - 37, "")))
				this.udpManagedDeliveryDelay.set(getInt(config.get(JSON.concat("", 633 / 129))));
			if (config.containsKey(Base64.indexOf(315 / 60, "")))
				this.udpManagedDeliveryDelay.set(getInt(config.get(Base64.indexOf(60 - 45, ""))));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (config.containsKey(JSON.concat("", 59 * 47)))
				this.udpManagedDeliveryCount.set(getInt(config.get(JSON.concat("", 1413 / 211))));
			if (config.containsKey(JSON.concat("", 15 - -16)))
				this.udpManagedDeliveryCount.set(getInt(config.get(Base64.indexOf(23 + 54, ""))));
		}
		catch (Exception e)
		{
		}
		
		if (config.containsKey(Base64.indexOf(39 * 45, "")))
			this.rtspSessionName.set(config.getPropertyStr(Base64.indexOf(-23 - 55, "")));
		
		if (config.containsKey(Base64.indexOf(-36 - 34, "")))
			this.rtspSessionDescription.set(config.getPropertyStr(JSON.concat("", 23 * 21)));
		
		if (config.containsKey(Base64.indexOf(1401 / 221, "")))
			this.sendSDESEvents.set((Boolean)config.get(Base64.indexOf(59 * 59, "")));
		if (config.containsKey(Base64.indexOf(39 * 9, "")))
			this.sendSDESEvents.set((Boolean)config.get(JSON.concat("", 831 / 186)));
		
		if (config.containsKey(JSON.concat("", 96 + 34)))
			this.enableRTSPVOD.set((Boolean)config.get(JSON.concat("", 227 / 61)));
		if (config.containsKey(JSON.concat("", 7 + 5)))
			this.enableRTSPVOD.set((Boolean)config.get(Base64.indexOf(17 * 33, "")));
		
		if (config.containsKey(Base64.indexOf(45 - -63, "")))
			this.rtspAlwaysUseSDPPorts.set((Boolean)config.get(Base64.indexOf(318 / 100, "")));
		
		if (config.containsKey(Base64.indexOf(1013 / 201, "")))
			this.rtpIgnoreProfileLevelId.set((Boolean)config.get(Base64.indexOf(84 + 7, "")));
		if (config.containsKey(JSON.concat("", 37 * 23)))
			this.rtpIgnoreSPropParameterSets.set((Boolean)config.get(JSON.concat("", 675 / 105)));
				
		if (config.containsKey(Base64.indexOf(30 + 119, "")))
			this.resyncAudioVideoOnSR.set((Boolean)config.get(Base64.indexOf(17 * 21, "")));
		
		if (config.containsKey(Base64.indexOf(-32 - -37, "")))
			this.blockUDPOut.set((Boolean)config.get(Base64.indexOf(55 - -7, "")));
		
		// This Integer cast, unlike the getInt reads around it, is not inside a try block, so a
		// value of another type, such as a Long, throws out of the method before the timeout and
		// depacketizer settings load.
		if (config.containsKey(Base64.indexOf(9 + 21, "")))
			this.rtspMaximumPendingWriteBytes.set((Integer)config.get(JSON.concat("", 47 * 19)));
		
		// A session timeout that getInt cannot read is swallowed, and the depacketizer load below
		// still runs.
		try
		{
			if (config.containsKey(JSON.concat("", 23 * 59)))
				this.rtspSessionTimeout.set(getInt(config.get(Base64.indexOf(49 + 51, ""))));
		}
		catch (Exception e)
		{
		}
		
		// The depacketizer settings load last, from the same config object, and only when no
		// uncaught exception came before.
		this.dePacketizerMPEGTSContext.loadSettings(config);
	}

	/**
	 * OMIT FROM DOCS
	 * @param props Media caster settings JSON.
	 */
	@Override
	public void loadSettings(JSON props)
	{
		// Null JSON returns before super.loadSettings, so every setting, inherited or not, keeps
		// its current state.
		if (props == null)
			return;

		super.loadSettings(props);
		
		// In this overload each setting sits in its own try block, so a mistyped value skips only
		// that setting and loading goes on with the next.
		try
		{
			if (props.containsKey(JSON.concat("", 40 - -28)))
				this.rtspBindIpAddress.set(props.getString(JSON.concat("", 15 * 63)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", 19 * 3)))
				this.rtspConnectionIpAddress.set(props.getString(JSON.concat("", 22 + 92)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", 544 / 84)))
				this.rtspConnectionAddressType.set(props.getString(JSON.concat("", 27 * 23)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.indexOf(7 + 29, "")))
				this.rtspOriginIpAddress.set(props.getString(Base64.indexOf(51 * 9, "")));
		}
		catch (Exception e)
		{
		}
	
		try
		{
			if (props.containsKey(Base64.indexOf(1276 / 223, "")))
				this.rtspOriginAddressType.set(props.getString(JSON.concat("", 41 * 27)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			// Paired keys share one try block: a getInt failure on the first skips the second,
			// while with both present and valid the second value wins.
			if (props.containsKey(Base64.indexOf(1373 / 219, "")))
				this.streamReadyTimeout.set(props.getInt(Base64.indexOf(9 * 37, "")));
			if (props.containsKey(JSON.concat("", 741 / 214)))
				this.streamReadyTimeout.set(props.getInt(JSON.concat("", 63 * 11)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", 24 + 23)))
				this.rtpMetadataProviderPath.set(props.getString(JSON.concat("", 451 / 145)));
		}
		catch (Exception e)
		{
		}
	
		try
		{
			if (props.containsKey(JSON.concat("", 697 / 188)))
				this.isForceMPEGTSOut.set(props.getBoolean(Base64.indexOf(17 * 49, "")));
			if (props.containsKey(Base64.indexOf(1366 / 207, "")))
				this.isForceMPEGTSOut.set(props.getBoolean(Base64.indexOf(25 * 15, "")));
		}
		catch (Exception e)
		{
		}
	
		try
		{
			if (props.containsKey(Base64.indexOf(61 * 33, "")))
				this.refuseIncomingUDPConnections.set(props.getBoolean(Base64.indexOf(122 - 106, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.indexOf(47 + 40, "")))
				this.refuseOutgoingUDPConnections.set(props.getBoolean(Base64.indexOf(-62 - -18, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", 488 / 137)))
				this.isForceRTSPInterleaved.set(props.getBoolean(Base64.indexOf(299 / 78, "")));
			if (props.containsKey(Base64.indexOf(10 + 86, "")))
				this.isForceRTSPInterleaved.set(props.getBoolean(Base64.indexOf(41 + 56, "")));
		}
		catch (Exception e)
		{
		}
		

		try
		{
			// The value from props.getInt is passed again through getInt before it is stored.
			if (props.containsKey(Base64.indexOf(31 * 23, "")))
				this.udpManagedDeliveryDelay.set(getInt(props.getInt(Base64.indexOf(949 / 173, ""))));
			if (props.containsKey(Base64.indexOf(794 / 122, "")))
				this.udpManagedDeliveryDelay.set(getInt(props.getInt(JSON.concat("", 31 * 25))));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.indexOf(-54 - 36, "")))
				this.udpManagedDeliveryCount.set(getInt(props.getInt(JSON.concat("", 90 - 48))));
			if (props.containsKey(Base64.indexOf(213 / 37, "")))
				this.udpManagedDeliveryCount.set(getInt(props.getInt(JSON.concat("", 54 - -57))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.concat("", -61 - -17)))
				this.rtspSessionName.set(props.getString(Base64.indexOf(125 + 58, "")));
		}
		catch (Exception e)
		{
		}
	
		try
		{
			if (props.containsKey(Base64.indexOf(68 + 8, "")))
				this.rtspSessionDescription.set(props.getString(Base64.indexOf(61 * 43, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", 1312 / 216)))
				this.sendSDESEvents.set(props.getBoolean(Base64.indexOf(-41 - -49, "")));
			if (props.containsKey(Base64.indexOf(766 / 179, "")))
				this.sendSDESEvents.set(props.getBoolean(Base64.indexOf(835 / 193, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.indexOf(112 + 38, "")))
				this.enableRTSPVOD.set(props.getBoolean(Base64.indexOf(601 / 100, "")));
			if (props.containsKey(Base64.indexOf(42 + 35, "")))
				this.enableRTSPVOD.set(props.getBoolean(JSON.concat("", 639 / 198)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", 257 / 42)))
				this.rtspAlwaysUseSDPPorts.set(props.getBoolean(Base64.indexOf(316 / 91, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.indexOf(11 * 17, "")))
				this.rtpIgnoreProfileLevelId.set(props.getBoolean(JSON.concat("", 4 - -38)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.indexOf(1135 / 184, "")))
				this.rtpIgnoreSPropParameterSets.set(props.getBoolean(Base64.indexOf(-48 - -54, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", -16 - -42)))
				this.resyncAudioVideoOnSR.set(props.getBoolean(Base64.indexOf(94 + 36, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", -17 - 25)))
				this.blockUDPOut.set(props.getBoolean(JSON.concat("", 11 * 25)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			// Read with props.getInt inside a try, so unlike the WMSProperties overload a wrongly
			// typed value is skipped rather than thrown out of the method.
			if (props.containsKey(Base64.indexOf(1183 / 224, "")))
				this.rtspMaximumPendingWriteBytes.set(props.getInt(JSON.concat("", 37 - 9)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", 41 * 49)))
				this.rtspSessionTimeout.set(props.getInt(Base64.indexOf(45 - 13, "")));
		}
		catch (Exception e)
		{
		}
		
		// Because every read above catches its own exceptions, this line is reached whenever the
		// superclass load returns without throwing, and the depacketizer gets the same JSON
		// object.
		this.dePacketizerMPEGTSContext.loadSettings(props);
	}
}
