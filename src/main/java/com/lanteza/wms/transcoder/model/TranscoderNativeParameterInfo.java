/*
 * Describes the native tuning parameters each encoder, decoder and capture backend accepts, and
 * turns them into lookup maps when the class loads. The static initializer converts every table
 * row into a TranscoderNativeParameterHolder with a numeric type code, an optional array length
 * and a setting index equal to a group base plus the row position. Five outer maps, keyed by
 * backend prefix, hold inner maps keyed by lowercase parameter name. Callers pass integer codec
 * and implementation codes: the *ImplementationToPrefix methods choose the prefix, the lookup
 * methods find one holder by name, and the resolve methods turn a whole name/value map into
 * TranscoderNativeParameterValue objects through each holder's toParamValue.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every field and method is static, so the class works as a process-wide registry. The static
 * initializer reads the String[][] tables once, and after that the lookup, list and resolve
 * methods only read the maps it built. Row order inside a table matters, because a row's position
 * becomes part of its holder's settingIndex.
 */
public class TranscoderNativeParameterInfo
{
	private static final String CLASSNAME = "TranscoderNativeParameterInfo";
	/**
	 * Passed to WMSLoggerFactory.getLogger by the four resolve methods, so the warning written for
	 * each unknown parameter name is logged under this class.
	 */
	private static final Class<TranscoderNativeParameterInfo> CLASS = TranscoderNativeParameterInfo.class;

	// NATIVE PARAMETER PREFIXES
	/**
	 * This constant defines the prefix for MainConcept native parameters.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "mainconcept";
	/**
	 * This constant defines the prefix for nVidia native parameters.
	 */
	public static final String PARAM_PREFIX_NVCUVID = "nvcuvid";

	/**
	 * Outer key of paramaterMapVideoDecode for the map that holds the U30 decoder rows plus the
	 * two shared decode rows; videoDecodeImplementationToPrefix returns this same string for
	 * implementations 5 and 6, and the static block uses it as the group name of the U30 decoder
	 * holders.
	 */
	public static final String PARAM_PREFIX_U30 = "u30";
	/**
	 * Outer key of paramaterMapVideoEncode for the map filled from
	 * XILINX_U30_VIDEOENCODING_H26X_PARAMETERS. videoEncodeImplementationToPrefix returns it for
	 * implementation 18 when the codec is 12, and for implementation 17 when the codec is not 8, 9
	 * or 12. The holders stored under this key carry the groupName "xilinx-h26x", which case 18 of
	 * the static loop sets, not this string.
	 */
	public static final String PARAM_PREFIX_U30_H26X = "u30-h26x";

	/**
	 * This constant defines the prefix for default native parameters.
	 */
	public static final String PARAM_PREFIX_DEFAULT = "default";
	/**
	 * This constant defines the prefix for nVidia CUDA native parameters.
	 */
	public static final String PARAM_PREFIX_CUDA = "cuda";
	/**
	 * This constant defines the prefix for Intel Quicksync native parameters.
	 */
	public static final String PARAM_PREFIX_QUICKSYNC = "quicksync";

	/**
	 * Outer key of paramaterMapVideoEncode for the QuickSync H.265 map, returned by
	 * videoEncodeImplementationToPrefix for codec 12 with implementation 8. The static loop labels
	 * that group "quicksync-h265", but its table has no rows, so the map under this key stays
	 * empty and the list method returns an empty list for it.
	 */
	public static final String PARAM_PREFIX_QUICKSYNC_H265 = "quicksync-265";
	/**
	 * This constant defines the prefix for VA-API H.264 encoder native parameters.
	 */
	public static final String PARAM_PREFIX_VAAPI_H264 = "vaapi-h264";
	/**
	 * This constant defines the prefix for VA-API VP9 encoder native parameters.
	 */
	public static final String PARAM_PREFIX_VAAPI_VP9 = "vaapi-vp9";
	/**
	 * This constant defines the prefix for VA-API H.265 encoder native parameters.
	 */
	public static final String PARAM_PREFIX_VAAPI_H265 = "vaapi-265";
	/**
	 * This constant defines the prefix for H.263 (ipph263) native parameters.
	 */
	public static final String PARAM_PREFIX_IIPH263 = "ipph263";
	/**
	 * This constant defines the prefix for nVidia NVENC native parameters.
	 */
	public static final String PARAM_PREFIX_NVENC = "nvenc";
	/**
	 * This constant defines the prefix for CPU H.264 (x264) native parameters.
	 */
	public static final String PARAM_PREFIX_X264 = "x264";
	/**
	 * This constant defines the prefix for CPU H.265 (x265) native parameters.
	 */
	public static final String PARAM_PREFIX_X265 = "x265";
	/**
	 * This constant defines the prefix for CPU VPX (VP8/VP9) native parameters.
	 */
	public static final String PARAM_PREFIX_VPX = "vpx";
	/**
	 * This constant defines the prefix for MainConcept H.265 native parameters.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "mainconcept-h265";
	/**
	 * This constant defines the prefix for Blackmagic Capture native parameters.
	 */
	public static final String PARAM_PREFIX_BLACKMAGIC_CAPTURE = "blackmagic-capture";

	/**
	 * This constant defines the prefix for Advantech Vega H.264 native parameters.
	 */
	public static final String PARAM_ADVANTECH_VEGA_H264 = "advantech-vega-h264";
	/**
	 * This constant defines the prefix for Advantech Vega H.265 native parameters.
	 */
	public static final String PARAM_ADVANTECH_VEGA_H265 = "advantech-vega-h265";
	/**
	 * This constant defines the prefix for OPUS native parameters.
	 */
	public static final String PARAM_PREFIX_OPUS = "opus";

	/**
	 * Name of the first row in ALL_VIDEODECODING_PARAMETERS. Because that row is put into every
	 * video decoder map, a caller can pass this name for the mainconcept, nvcuvid or u30 decoder,
	 * in any letter case, and the lookup will find the same holder.
	 */
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "deinterlace";
	/**
	 * Name of the second shared video decode row. Its lowercase key "deinterlacedoublerate" does
	 * not clash with nvcuvid's "deinterlacemode" or with "deinterlace", so all three entries sit
	 * side by side in the nvcuvid decoder map.
	 */
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = "deinterlaceDoubleRate";

	/**
	 * Shared video decode rows. The static initializer builds one holder per row with group
	 * "default" and settingIndex 0 or 1, and puts that same holder object into the mainconcept,
	 * nvcuvid and u30 decoder maps. The rows have no access column and use only "LONG", which
	 * dataTypeStrToType maps to 1.
	 */
	public static final String[][] ALL_VIDEODECODING_PARAMETERS = new String[][]
	{
		{DECODE_VIDEO_PARAMETER_DEINTERLACE, "LONG", "int32_t", DECODE_VIDEO_PARAMETER_DEINTERLACE+": 0:disabled, 1:enabled"},
		{DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE, "LONG", "int32_t", DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE+": 0:single rate (default), 1:double rate"},
	};

	// BLACKMAGIC PARAMETERS
	public static final String[][] BLACKMAGIC_CAPTURE_PARAMETERS = new String[][]
	{
		// device attributes
		{"BMDDeckLinkSupportsInternalKeying", "Flag", "NA", "BMDDeckLinkSupportsInternalKeying: True if internal keying is supported on this device", "READ"},
		{"BMDDeckLinkSupportsExternalKeying", "Flag", "NA", "BMDDeckLinkSupportsExternalKeying: True if external keying is supported on this device", "READ"},
		{"BMDDeckLinkSupportsHDKeying", "Flag", "NA", "BMDDeckLinkSupportsHDKeying: True if HD keying is supported on this device", "READ"},
		{"BMDDeckLinkSerialPortDeviceName", "String", "NA", "BMDDeckLinkSerialPortDeviceName: The operating system name of the RS422 serial port on this device", "READ"},
		{"BMDDeckLinkMaximumAudioChannels", "Int", "NA", "BMDDeckLinkMaximumAudioChannels: The maximum number of embedded audio channels on digital connections supported by this device", "READ"},
		{"BMDDeckLinkMaximumAnalogAudioChannels", "Int", "NA", "BMDDeckLinkMaximumAnalogAudioChannels: The maximum number of analog audio channels supported by this device", "READ"},
		{"BMDDeckLinkSupportsInputFormatDetection", "Flag", "NA", "BMDDeckLinkSupportsInputFormatDetection: True if input format detection is supported on this device", "READ"},
		{"BMDDeckLinkHasReferenceInput", "Flag", "NA", "BMDDeckLinkHasReferenceInput: True if the DeckLink device has a genlock reference source input connector", "READ"},
		{"BMDDeckLinkHasSerialPort", "Flag", "NA", "BMDDeckLinkHasSerialPort: True if device has a serial port", "READ"},
		{"BMDDeckLinkNumberOfSubDevices", "Int", "NA", "BMDDeckLinkNumberOfSubDevices: Some DeckLink hardware devices contain multiple independent sub-devices. This attribute will be equal to one for most devices, or two or more on a card with multiple sub-devices (eg DeckLink Duo)", "READ"},
		{"BMDDeckLinkSubDeviceIndex", "Int", "NA", "BMDDeckLinkSubDeviceIndex: Some DeckLink hardware devices contain multiple independent sub-devices. This attribute indicates the index of the sub-device, starting from zero", "READ"},
		{"BMDDeckLinkVideoOutputConnections", "Int", "NA", "BMDDeckLinkVideoOutputConnections: The video output connections supported by the hardware (see BMDVideoConnection for more details)", "READ"},
		{"BMDDeckLinkAudioOutputConnections", "Int", "NA", "BMDDeckLinkAudioOutputConnections: The audio output connections supported by the hardware (see BMDAudioConnection for more details)", "READ"},
		{"BMDDeckLinkVideoInputConnections", "Int", "NA", "BMDDeckLinkVideoInputConnections: The video input connections supported by the hardware (see BMDVideoConnection for more details)", "READ"},
		{"BMDDeckLinkAudioInputConnections", "Int", "NA", "BMDDeckLinkAudioInputConnections: The audio input connections supported by the hardware (see BMDAudioConnection for more details)", "READ"},
		{"BMDDeckLinkHasAnalogVideoOutputGain", "Flag", "NA", "BMDDeckLinkHasAnalogVideoOutputGain: True if analog video output gain adjustment is supported on this device", "READ"},
		{"BMDDeckLinkCanOnlyAdjustOverallVideoOutputGain", "Flag", "NA", "BMDDeckLinkCanOnlyAdjustOverallVideoOutputGain: True if only the overall video output gain can be adjusted", "READ"},
		{"BMDDeckLinkHasVideoInputAntiAliasingFilter", "Flag", "NA", "BMDDeckLinkHasVideoInputAntiAliasingFilter: True if there is an antialising filter on the analog video input of this device", "READ"},
		{"BMDDeckLinkHasBypass", "Flag", "NA", "BMDDeckLinkHasBypass: True if this device has loop-through bypass function", "READ"},
		{"BMDDeckLinkVideoInputGainMinimum", "Float", "NA", "BMDDeckLinkVideoInputGainMinimum: The minimum video input gain in dB for this device", "READ"},
		{"BMDDeckLinkVideoInputGainMaximum", "Float", "NA", "BMDDeckLinkVideoInputGainMaximum: The maximum video input gain in dB for this device", "READ"},
		{"BMDDeckLinkVideoOutputGainMinimum", "Float", "NA", "BMDDeckLinkVideoOutputGainMinimum: The minimum video output gain in dB for this device", "READ"},
		{"BMDDeckLinkVideoOutputGainMaximum", "Float", "NA", "BMDDeckLinkVideoOutputGainMaximum: The maximum video output gain in dB for this device", "READ"},
		{"BMDDeckLinkSupportsDesktopDisplay", "Flag", "NA", "BMDDeckLinkSupportsDesktopDisplay: True if the extended desktop feature is supported on this device and platform", "READ"},
		{"BMDDeckLinkVideoIOSupport", "Int", "NA", "BMDDeckLinkVideoIOSupport: The capture and/or playback capability of the device (See BMDVideoIOSupport for more information)", "READ"},
		{"BMDDeckLinkSupportsClockTimingAdjustment", "Flag", "NA", "BMDDeckLinkSupportsClockTimingAdjustment:  True if this device supports clock timing adjustment (see bmdDeckLinkConfigClockTimingAdjustment)", "READ"},
		{"BMDDeckLinkSupportsFullDuplex", "Flag", "NA", "BMDDeckLinkSupportsFullDuplex: True if the DeckLink device supports capture and playback simultaneously", "READ"},
		{"BMDDeckLinkPersistentID", "Int", "NA", "BMDDeckLinkPersistentID: A device specific 32 bit unique identifier", "READ"},
		{"BMDDeckLinkPairedDevicePersistentID", "Int", "NA", "BMDDeckLinkPairedDevicePersistentID: The device specific 32 bit unique identifier of the paired sub-device (If the DeckLink device has paired sub-devices - e.g. the DeckLink Quad 2)", "READ"},
		{"BMDDeckLinkDeviceGroupID", "Int", "NA", "BMDDeckLinkDeviceGroupID: A 32 bit identifier used to group sub-devices belonging to the same DeckLink hardware device. Supported if the sub-device supports BMDDeckLinkPersistentID", "READ"},
		{"BMDDeckLinkTopologicalID", "Int", "NA", "BMDDeckLinkTopologicalID: An identifier for DeckLink devices. This feature is supported on a given device if S_OK is returned. The ID will persist across reboots assuming that devices are not disconnected or moved to a different slot", "READ"},
		{"BMDDeckLinkSupportsFullFrameReferenceInputTimingOffset", "Flag", "NA", "BMDDeckLinkSupportsFullFrameReferenceInputTimingOffset: True if the DeckLink device supports genlock offset adjustment wider than +/- 511 pixels (see bmdDeckLinkConfigReferenceInputTimingOffset for more information)", "READ"},
		{"BMDDeckLinkSupportsSMPTELevelAOutput", "Flag", "NA", "BMDDeckLinkSupportsSMPTELevelAOutput: True if SMPTE Level A output is supported on this device", "READ"},
		{"BMDDeckLinkSupportsDualLinkSDI", "Flag", "NA", "BMDDeckLinkSupportsDualLinkSDI: True if SDI dual-link is supported on this device", "READ"},
		{"BMDDeckLinkSupportsQuadLinkSDI", "Flag", "NA", "BMDDeckLinkSupportsQuadLinkSDI: True if SDI quad-link is supported on this device", "READ"},
		{"BMDDeckLinkSupportsIdleOutput", "Flag", "NA", "BMDDeckLinkSupportsIdleOutput: True if this device supports idle output. (see BMDIdleVideoOutputOperation for idle output options)", "READ"},
		{"BMDDeckLinkDeckControlConnections", "Int", "NA", "BMDDeckLinkDeckControlConnections: The deck control connections supported by the hardware (see BMDDeckControlConnection for more information)", "READ"},
		{"BMDDeckLinkMicrophoneInputGainMinimum", "Float", "NA", "BMDDeckLinkMicrophoneInputGainMinimum: The minimum microphone input gain in dB for this device", "READ"},
		{"BMDDeckLinkMicrophoneInputGainMaximum", "Float", "NA", "BMDDeckLinkMicrophoneInputGainMaximum: The maximum microphone input gain in dB for this device", "READ"},
		{"BMDDeckLinkDeviceInterface", "Int", "NA", "BMDDeckLinkDeviceInterface: The active device interface (see BMDDeviceInterface for more information)", "READ"},
		{"BMDDeckLinkHasLTCTimecodeInput", "Flag", "NA", "BMDDeckLinkHasLTCTimecodeInput: True if this device has a dedicated LTC input", "READ"},
		{"BMDDeckLinkVendorName", "String", "NA", "BMDDeckLinkVendorName: Hardware vendor name", "READ"},
		{"BMDDeckLinkDisplayName", "String", "NA", "BMDDeckLinkDisplayName: The device's display name", "READ"},
		{"BMDDeckLinkModeName", "String", "NA", "BMDDeckLinkModeName: Hardware Model Name", "READ"},
		{"BMDDeckLinkSupportsDuplexModeConfiguration", "Flag", "NA", "BMDDeckLinkSupportsDuplexModeConfiguration: True if the DeckLink device supports duplex mode configuration. See bmdDeckLinkConfigDuplexMode and BMDDuplexMode for more information", "READ"},
		{"BMDDeckLinkSupportsHDRMetadata", "Flag", "NA", "BMDDeckLinkSupportsHDRMetadata: True if the device supports transport of HDR metadata", "READ"},
		{"bmdDeckLinkConfigUse1080pNotPsF", "Flag", "NA", "bmdDeckLinkConfigUse1080pNotPsF: In 1080 or 2K modes use P not PsF if this setting is enabled", "READWRITE"},
		{"bmdDeckLinkConfigHDMI3DPackingFormat", "LONG", "NA", "bmdDeckLinkConfigHDMI3DPackingFormat: The 3D packing format setting. See BMDVideo3DPackingFormat for more details", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioConsumerLevels", "Flag", "NA", "bmdDeckLinkConfigAnalogAudioConsumerLevels: If set true the analog audio levels are set to maximum gain on audio input and maximum attenuation on audio output. If set false the selected analog input and output gain levels are used", "READWRITE"},
		{"bmdDeckLinkConfigFieldFlickerRemoval", "Flag", "NA", "bmdDeckLinkConfigFieldFlickerRemoval: Sets field flicker removal when paused functionality", "READWRITE"},
		{"bmdDeckLinkConfigHD1080p24ToHD1080i5994Conversion", "Flag", "NA", "bmdDeckLinkConfigHD1080p24ToHD1080i5994Conversion:  True if HD 1080p24 to HD 1080i5994 conversion is enabled", "READWRITE"},
		{"bmdDeckLinkConfig444SDIVideoOutput", "Flag", "NA", "bmdDeckLinkConfig444SDIVideoOutput: True if 444 video output is enabled", "READWRITE"},
		{"bmdDeckLinkConfigBlackVideoOutputDuringCapture", "Flag", "NA", "bmdDeckLinkConfigBlackVideoOutputDuringCapture: True if black output during capture is enabled. This feature is only supported on legacy DeckLink devices", "READWRITE"},
		{"bmdDeckLinkConfigReferenceInputTimingOffset", "LONG", "NA", "bmdDeckLinkConfigReferenceInputTimingOffset: Adjust genlock timing pixel offset", "READWRITE"},
		{"bmdDeckLinkConfigCapturePassThroughMode", "LONG", "NA", "bmdDeckLinkConfigCapturePassThroughMode: The capture pass through mode specifies how the monitoring video output is generated while capture is in progress", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputConnection", "LONG", "NA", "bmdDeckLinkConfigVideoOutputConnection: The output video connection", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputConversionMode", "LONG", "NA", "bmdDeckLinkConfigVideoOutputConversionMode: Settings for video output conversion. The possible output modes are enumerated by BMDVideoOutputConversionMode", "READWRITE"},
		{"bmdDeckLinkConfigAnalogVideoOutputFlags", "LONG", "NA", "bmdDeckLinkConfigAnalogVideoOutputFlags: Settings for analog video output. BMDAnalogVideoFlags enumerates the available analog video \ufb02ags", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputConnection", "LONG", "NA", "bmdDeckLinkConfigVideoInputConnection: The input video connection. Only one video input connection can be active at a time. See BMDVideoConnection for more details", "READWRITE"},
		{"bmdDeckLinkConfigAnalogVideoInputFlags", "LONG", "NA", "bmdDeckLinkConfigAnalogVideoInputFlags: The analog video input flags. See BMDAnalogVideoFlags for more details", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputConversionMode", "LONG", "NA", "bmdDeckLinkConfigVideoInputConversionMode: The video input conversion mode. See BMDVideoInputConversionMode for more details", "READWRITE"},
		{"bmdDeckLinkConfig32PulldownSequenceInitialTimecodeFrame", "LONG", "NA", "bmdDeckLinkConfig32PulldownSequenceInitialTimecodeFrame: The A-frame setting for NTSC 23.98, which is used to appropriately adjust the timecode. The frame setting range is between 0 and 29", "READWRITE"},
		{"bmdDeckLinkConfigVANCSourceLine1Mapping", "LONG", "NA", "bmdDeckLinkConfigVANCSourceLine1Mapping: The configuration of up to three lines of VANC to be transferred to or from the active picture on capture or output. The acceptable range is between 0 and 30. A value of 0 will disable the capture of that line", "READWRITE"},
		{"bmdDeckLinkConfigVANCSourceLine2Mapping", "LONG", "NA", "bmdDeckLinkConfigVANCSourceLine2Mapping: The acceptable range is between 0 and 30. A value of 0 will disable the capture of the line", "READWRITE"},
		{"bmdDeckLinkConfigVANCSourceLine3Mapping", "LONG", "NA", "bmdDeckLinkConfigVANCSourceLine3Mapping: The acceptable range is between 0 and 30. A value of 0 will disable the capture of the line", "READWRITE"},
		{"bmdDeckLinkConfigAudioInputConnection", "LONG", "NA", "bmdDeckLinkConfigAudioInputConnection: The configuration of the audio input connection. See BMDAudioConnection for more details", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioInputScaleChannel1", "Float", "NA", "bmdDeckLinkConfigAnalogAudioInputScaleChannel1: The analog audio input scale in dB. The supported range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioInputScaleChannel2", "Float", "NA", "bmdDeckLinkConfigAnalogAudioInputScaleChannel2: The analog audio input scale in dB. The supported range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioInputScaleChannel3", "Float", "NA", "bmdDeckLinkConfigAnalogAudioInputScaleChannel3: The analog audio input scale in dB. The supported range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioInputScaleChannel4", "Float", "NA", "bmdDeckLinkConfigAnalogAudioInputScaleChannel4: The analog audio input scale in dB. The supported range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigDigitalAudioInputScale", "Float", "NA", "bmdDeckLinkConfigDigitalAudioInputScale: The digital audio input scale in dB. The acceptable range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigAudioOutputAESAnalogSwitch", "LONG", "NA", "bmdDeckLinkConfigAudioOutputAESAnalogSwitch: The AES / analog audio output selection switch. This is applicable only to cards that support switchable analog audio outputs", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioOutputScaleChannel1", "Float", "NA", "bmdDeckLinkConfigAnalogAudioOutputScaleChannel1: The analog audio output scale in dB. The acceptable range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioOutputScaleChannel2", "Float", "NA", "bmdDeckLinkConfigAnalogAudioOutputScaleChannel2: The analog audio output scale in dB. The acceptable range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioOutputScaleChannel3", "Float", "NA", "bmdDeckLinkConfigAnalogAudioOutputScaleChannel3: The analog audio output scale in dB. The acceptable range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigAnalogAudioOutputScaleChannel4", "Float", "NA", "bmdDeckLinkConfigAnalogAudioOutputScaleChannel4: The analog audio output scale in dB. The acceptable range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigDigitalAudioOutputScale", "Float", "NA", "bmdDeckLinkConfigDigitalAudioOutputScale: The digital audio output scale in dB. The acceptable range is between -12.00 and 12.00", "READWRITE"},
		{"bmdDeckLinkConfigDownConversionOnAllAnalogOutput", "Flag", "NA", "bmdDeckLinkConfigDownConversionOnAllAnalogOutput: Enable down conversion on all analog outputs", "READWRITE"},
		{"bmdDeckLinkConfigSMPTELevelAOutput", "Flag", "NA", "bmdDeckLinkConfigSMPTELevelAOutput: Enable SMPTE level A output", "READWRITE"},
		{"bmdDeckLinkConfigDeviceInformationLabel", "String", "NA", "bmdDeckLinkConfigDeviceInformationLabel: Set the label of the device. This can only be set if the device has a persistent ID", "READWRITE"},
		{"bmdDeckLinkConfigDeviceInformationSerialNumber", "String", "NA", "bmdDeckLinkConfigDeviceInformationSerialNumber: Set the serial number of the device. This can only be set if the device has a persistent ID", "READWRITE"},
		{"bmdDeckLinkConfigDeviceInformationCompany", "String", "NA", "bmdDeckLinkConfigDeviceInformationCompany: Set the device's seller name. This can only be set if the device has a persistent ID", "READWRITE"},
		{"bmdDeckLinkConfigDeviceInformationPhone", "String", "NA", "bmdDeckLinkConfigDeviceInformationPhone: Set the device's seller phone number. This can only be set if the device has a persistent ID", "READWRITE"},
		{"bmdDeckLinkConfigDeviceInformationEmail", "String", "NA", "bmdDeckLinkConfigDeviceInformationEmail: Set the device's seller email address. This can only be set if the device has a persistent ID", "READWRITE"},
		{"bmdDeckLinkConfigDeviceInformationDate", "String", "NA", "bmdDeckLinkConfigDeviceInformationDate: Set the device's purchase date. This can only be set if the device has a persistent ID", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputIdleOperation", "LONG", "NA", "bmdDeckLinkConfigVideoOutputIdleOperation: Video output idle control. See BMDIdleVideoOutputOperation for more details", "READWRITE"},
		{"bmdDeckLinkConfigSwapSerialRxTx", "Flag", "NA", "bmdDeckLinkConfigSwapSerialRxTx: If set to true, the Rx and Tx lines of the RS422 port on the DeckLink device will be swapped", "READWRITE"},
		{"bmdDeckLinkConfigBypass", "LONG", "NA", "bmdDeckLinkConfigBypass: The state of the bypass feature. This parameter can be set to a value of -1 for normal operation or zero to bypass the card. A timeout of up to 65 seconds may be specified in milliseconds", "READWRITE"},
		{"bmdDeckLinkConfigClockTimingAdjustment", "LONG", "NA", "bmdDeckLinkConfigClockTimingAdjustment: Clock frequency adjustment for fine output control. The acceptable range is from -127 to 127 PPM (Parts Per Million)", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputScanning", "Flag", "NA", "bmdDeckLinkConfigVideoInputScanning: The video input connector scanning on the H.264 Pro Recorder. True if enabled", "READWRITE"},
		{"bmdDeckLinkConfigUseDedicatedLTCInput", "Flag", "NA", "bmdDeckLinkConfigUseDedicatedLTCInput: Use the timecode from the LTC input rather than from the SDI stream", "READWRITE"},
		{"bmdDeckLinkConfigDefaultVideoOutputMode", "LONG", "NA", "bmdDeckLinkConfigDefaultVideoOutputMode: The default video output mode. The bmdDeckLinkConfigDefaultVideoOutputModeFlags must be set for 3D video modes before using this setting. See BMDDisplayMode for more details", "READWRITE"},
		{"bmdDeckLinkConfigDefaultVideoOutputModeFlags", "LONG", "NA", "bmdDeckLinkConfigDefaultVideoOutputModeFlags: The default video output mode 2D or 3D flag setting. See bmdVideoOutputFlagDefault and bmdVideoOutputDualStream3D for more details", "READWRITE"},
		{"bmdDeckLinkConfigSDIOutputLinkConfiguration", "LONG", "NA", "bmdDeckLinkConfigSDIOutputLinkConfiguration: The SDI link configuration for a single output video stream. See BMDLinkConfiguration for more information", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputComponentLumaGain", "Float", "NA", "bmdDeckLinkConfigVideoOutputComponentLumaGain: The component video output luma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoOutputGainMinimum and BMDDeckLinkVideoOutputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputComponentChromaBlueGain", "Float", "NA", "bmdDeckLinkConfigVideoOutputComponentChromaBlueGain: The component video output chroma blue gain in dB.The accepted range can be determined by using the BMDDeckLinkVideoOutputGainMinimum and BMDDeckLinkVideoOutputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputComponentChromaRedGain", "Float", "NA", "bmdDeckLinkConfigVideoOutputComponentChromaRedGain: The component video output chroma red gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoOutputGainMinimum and BMDDeckLinkVideoOutputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputCompositeLumaGain", "Float", "NA", "bmdDeckLinkConfigVideoOutputCompositeLumaGain: The composite video output luma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoOutputGainMinimum and BMDDeckLinkVideoOutputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputCompositeChromaGain", "Float", "NA", "bmdDeckLinkConfigVideoOutputCompositeChromaGain: The composite video output chroma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoOutputGainMinimum and BMDDeckLinkVideoOutputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputSVideoLumaGain", "Float", "NA", "bmdDeckLinkConfigVideoOutputSVideoLumaGain: The s-video output luma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoOutputGainMinimum and BMDDeckLinkVideoOutputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoOutputSVideoChromaGain", "Float", "NA", "bmdDeckLinkConfigVideoOutputSVideoChromaGain: The s-video output chroma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoOutputGainMinimum and BMDDeckLinkVideoOutputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputComponentLumaGain", "Float", "NA", "bmdDeckLinkConfigVideoInputComponentLumaGain: The component video input luma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoInputGainMinimum and BMDDeckLinkVideoInputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputComponentChromaBlueGain", "Float", "NA", "bmdDeckLinkConfigVideoInputComponentChromaBlueGain: The component video input chroma blue gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoInputGainMinimum and BMDDeckLinkVideoInputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputComponentChromaRedGain", "Float", "NA", "bmdDeckLinkConfigVideoInputComponentChromaRedGain: The component video input chroma red gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoInputGainMinimum and BMDDeckLinkVideoInputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputCompositeLumaGain", "Float", "NA", "bmdDeckLinkConfigVideoInputCompositeLumaGain: The composite video input luma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoInputGainMinimum and BMDDeckLinkVideoInputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputCompositeChromaGain", "Float", "NA", "bmdDeckLinkConfigVideoInputCompositeChromaGain: The composite video input chroma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoInputGainMinimum and BMDDeckLinkVideoInputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputSVideoLumaGain", "Float", "NA", "bmdDeckLinkConfigVideoInputSVideoLumaGain: The s-video input luma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoInputGainMinimum and BMDDeckLinkVideoInputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigVideoInputSVideoChromaGain", "Float", "NA", "bmdDeckLinkConfigVideoInputSVideoChromaGain: The s-video input chroma gain in dB. The accepted range can be determined by using the BMDDeckLinkVideoInputGainMinimum and BMDDeckLinkVideoInputGainMaximum attributes", "READWRITE"},
		{"bmdDeckLinkConfigMicrophonePhantomPower", "Flag", "NA", "bmdDeckLinkConfigMicrophonePhantomPower: If set to true, the Microphone input will provide +48V Phantom Power", "READWRITE"},
		{"bmdDeckLinkConfigMicrophoneInputGain", "Float", "NA", "bmdDeckLinkConfigMicrophoneInputGain: The microphone input gain in dB. The acceptable range can be determined via BMDDeckLinkMicrophoneInputGainMinimum and BMDDeckLinkMicrophoneInputGainMaximum", "READWRITE"},
		{"bmdDeckLinkConfigHeadphoneVolume", "Float", "NA", "bmdDeckLinkConfigHeadphoneVolume: Set the headphone volume, acceptable range is between 0.0 (mute), to 1.0 (full volume)", "READWRITE"},
		{"bmdDeckLinkConfigDeckControlConnection", "LONG", "NA", "bmdDeckLinkConfigDeckControlConnection: The active RS422 deck control connection. See BMDDeckControlConnection for more information", "READWRITE"},
		{"bmdDeckLinkConfigSDIInput3DPayloadOverride", "Flag", "NA", "bmdDeckLinkConfigSDIInput3DPayloadOverride: If set to true, the device will capture two genlocked SDI streams with matching video modes as a 3D stream", "READWRITE"},
		{"bmdDeckLinkConfigDuplexMode", "LONG", "NA", "bmdDeckLinkConfigDuplexMode: The active duplex mode on sub-devices which support duplex mode configuration. See BMDDeckLinkSupportsDuplexModeConfiguration and BMDDuplexMode for more information", "READWRITE"},
		{"customEmptyFrameWidth", "LONG", "NA", "customEmptyFrameWidth: The width of an empty frame"},
		{"customEmptyFrameHeight", "LONG", "NA", "customEmptyFrameHeight: The height of an empty frame"},
		{"customAudioCaptureChannelCount", "LONG", "NA", "customAudioCaptureChannelCount: Maximum number of audio channel to capture: 0: no limit (default)"},
		{"customDeinterlaceMode", "LONG", "NA", "customDeinterlaceMode: Deinterlace implementation: 0: default, 1: YADIF"},
		{"customGPUID", "LONG", "NA", "customGPUID: GPUID: default is -1"},
	};
	

	/**
	 * Loaded by case 9 of the static loop under group "vpx" with base 100000, so settingIndex is
	 * 100000 plus the row position: cpu_used, row 33, becomes 100033 and deadline, row 34, becomes
	 * 100034. Every row is "LONG", giving data type 1. The map is reached when the video codec is
	 * 8 and the implementation is anything other than 12.
	 */
	public static final String[][] VPX_VIDEOENCODING_PARAMETERS =
		{
					{ "g_usage", "LONG", "unsigned int", "g_usage: Algorithm specific usage value" },
					{ "g_threads", "LONG", "unsigned int", "g_threads: Maximum number of threads to use" },
					{ "g_profile", "LONG", "unsigned int", "g_profile: Bitstream profile to use" },
					{ "g_w", "LONG", "unsigned int", "g_w: Width of the frame" },
					{ "g_h", "LONG", "unsigned int", "g_h: Height of the frame" },
					{ "g_bit_depth", "LONG", "unsigned int","g_bit_depth: Bit-depth of the codec: 8, 10, 12" },
					{ "g_input_bit_depth", "LONG", "unsigned int", "g_input_bit_depth: Bit-depth of the input frames" },
					{ "g_timebase_num", "LONG", "unsigned int", "g_timebase_num: Stream timebase units" },
					{ "g_timebase_den", "LONG", "unsigned int", "g_timebase_den: Stream timebase units" },
					{ "g_error_resilient", "LONG", "unsigned int", "g_error_resilient: Enable error resilient modes: 1:default, 2:partitions" },
					{ "g_pass", "LONG", "unsigned int", "g_pass: Multi-pass Encoding Mode" },
					{ "g_lag_in_frames", "LONG", "unsigned int", "g_lag_in_frames: Allow lagged encoding" },
					{ "rc_dropframe_thresh", "LONG", "unsigned int", "rc_dropframe_thresh: Temporal resampling configuration, if supported by the codec" },
					{ "rc_resize_allowed", "LONG", "unsigned int", "rc_resize_allowed: Enable/disable spatial resampling, if supported by the codec." },
					{ "rc_scaled_width", "LONG", "unsigned int", "rc_scaled_width: Internal coded frame width." },
					{ "rc_scaled_height", "LONG", "unsigned int", "rc_scaled_height: Internal coded frame height." },
					{ "rc_resize_up_thresh", "LONG", "unsigned int", "rc_resize_up_thresh: Spatial resampling up watermark." },
					{ "rc_resize_down_thresh", "LONG", "unsigned int", "rc_resize_down_thresh: Spatial resampling down watermark." },
					{ "rc_end_usage", "LONG", "unsigned int", "rc_end_usage: Rate control algorithm to use: 0:VBR, 1:CBR, 2:CQ, 3:Q" },
					{ "rc_target_bitrate", "LONG", "unsigned int", "rc_target_bitrate: Target data rate in kilobits per second" },
					{ "rc_min_quantizer", "LONG", "unsigned int", "rc_min_quantizer: Minimum (Best Quality) Quantizer" },
					{ "rc_max_quantizer", "LONG", "unsigned int", "rc_max_quantizer: Maximum (Worst Quality) Quantizer" },
					{ "rc_undershoot_pct", "LONG", "unsigned int", "rc_undershoot_pct: Rate control adaptation undershoot control" },
					{ "rc_overshoot_pct", "LONG", "unsigned int", "rc_overshoot_pct: Rate control adaptation overshoot control" },
					{ "rc_buf_sz", "LONG", "unsigned int", "rc_buf_sz: Decoder Buffer Size (milliseconds)" },
					{ "rc_buf_initial_sz", "LONG", "unsigned int", "rc_buf_initial_sz: Decoder Buffer Initial Size (milliseconds)" },
					{ "rc_buf_optimal_sz", "LONG", "unsigned int", "rc_buf_optimal_sz: Decoder Buffer Optimal Size (milliseconds)" },
					{ "rc_2pass_vbr_bias_pct", "LONG", "unsigned int", "rc_2pass_vbr_bias_pct: Two-pass mode CBR/VBR bias" },
					{ "rc_2pass_vbr_minsection_pct", "LONG", "unsigned int", "rc_2pass_vbr_minsection_pct: Two-pass mode per-GOP minimum bitrate" },
					{ "rc_2pass_vbr_maxsection_pct", "LONG", "unsigned int", "rc_2pass_vbr_maxsection_pct: Two-pass mode per-GOP maximum bitrate" },
					{ "kf_mode", "LONG", "unsigned int", "kf_mode: Keyframe placement mode: 1:FIXED, 2:AUTO, 0:DISABLED" },
					{ "kf_min_dist", "LONG", "unsigned int", "kf_min_dist: Keyframe minimum interval" },
					{ "kf_max_dist", "LONG", "unsigned int", "kf_max_dist: Keyframe maximum interval" },
					{ "cpu_used", "LONG", "int", "cpu_used: Codec control function to set encoder internal speed settings: VP8: -16..16, VP9: -8..8 (default is max setting)" },
					{ "deadline", "LONG", "unsigned long", "deadline: Time to spend encoding, in microseconds. 0:infinite, 1:realtime" }
			};

	/**
	 * Loaded by its own block in the static initializer, not by the numbered loop, through
	 * newTranscoderNativeParameterHolder with group "mainconcept" and base 10000; optSMPMode, row
	 * 1, gets settingIndex 10001. These holders share one map with the two default decode rows,
	 * and since no lowercase name repeats between the two tables, none replaces another.
	 */
	public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS =
		{
					{ "optCPUNum", "LONG", "int32_t", "optCPUNum: Sets number of logical CPUs, which can be used in specified SMP mode by the optSMPMode command" },
					{ "optSMPMode", "LONG", "int32_t", "optSMPMode: Sets symmetric multiprocessing (SMP) mode of decoding: 0:SMP_NONE, 1:SMP_BY_PICTURES, 2:SMP_BY_SLICES" },
					{ "optACCMode", "LONG", "int32_t", "optACCMode: Hardware acceleration mode: 0:ACC_MODE_NONE, 1:ACC_MODE_DXVA1, 2:ACC_MODE_DXVA2, 3:ACC_MODE_NVCUVID" },
					{ "maxTemporalLayer", "LONG", "int32_t", "maxTemporalLayer: Set maximum layer to be decode (default is 8)" },
					{ "loop_filter", "LONG", "int32_t", "loop_filter: Set loop filter mode option: 0:off, 1:on" },
					{ "output_8bit", "LONG", "int32_t", "output_8bit: Allow only 8bit output image option: 0:off, 1:on" },
					{ "mv_precision", "LONG", "int32_t", "mv_precision: Limits precision of motion vectors option: 0:PRECISION_QUARTER, 1:H264VD_MV_PRECISION_HALF, 2:H264VD_MV_PRECISION_FULL" },
					{ "dpb_size", "LONG", "int32_t", "dpb_size: Set DPB size option" },
					{ "ec", "LONG", "int32_t", "ec: Set Error concealemnt modes (bitmask): 0:NONE, 1:SHOW_BASE_LAYER (SVC only), 2:CONCEAL_ERROR_FRAMES, 4:TEMPORAL_FOR_INTRA, 8:ERRORLESS_REF_ONLY" }
			};

	/**
	 * Loaded into the nvcuvid decoder map with base 20000, so deinterlaceMode, row 4, gets
	 * settingIndex 20004. That map is chosen by videoDecodeImplementationToPrefix for
	 * implementations 3 and 4, and it also holds the two shared default rows.
	 */
	public static final String[][] NVCUVID_VIDEODECODING_PARAMETERS =
		{
					{ "numDecodeSurfaces", "LONG", "int32_t", "numDecodeSurfaces: Number of decode surfaces (default 16)" },
					{ "maxNumDecodeSurfaces", "LONG", "int32_t", "maxNumDecodeSurfaces: Max number of decode surfaces (default 16)" },
					{ "maxDisplayDelay", "LONG", "int32_t", "maxDisplayDelay: Display display (default 1)" },
					{ "numOutputSurfaces", "LONG", "int32_t", "numOutputSurfaces: Number of output surfaces (default 4)" },
					{ "deinterlaceMode", "LONG", "int32_t", "deinterlaceMode: Deinterlace mode: 0:Weave, 1:Bob, 2:Adaptive (default 2)" }
			};

	/**
	 * Name of the first audio decode row. Lookups lowercase names with Locale.ENGLISH, so
	 * "SCALECHANNELS" and "scaleChannels" both reach the holder stored under "scalechannels".
	 */
	public static final String DECODE_AUDIO_PARAMETER_SCALECHANNELS = "scaleChannels";
	/**
	 * Name of the second audio decode row, stored with settingIndex 1 in the one audio decode map.
	 */
	public static final String DECODE_AUDIO_PARAMETER_SCALESAMPLERATE = "scaleSampleRate";

	/**
	 * The only audio decode rows. The static initializer gives them group "default" and
	 * settingIndex 0 and 1, and stores them in the map registered under "mainconcept", which is
	 * the single key both audio decode methods use whatever implementation is passed.
	 */
	public static final String[][] ALL_AUDIODECODING_PARAMETERS =
		{
					{ DECODE_AUDIO_PARAMETER_SCALECHANNELS, "LONG", "int32_t", "scaleChannels: Fold or expand audio channels: 0:off, 1:mono (not implemented), 2:stereo" },
					{ DECODE_AUDIO_PARAMETER_SCALESAMPLERATE, "LONG", "int32_t", "scaleSampleRate: Scale the audio sample rate: 0:off, x:sample rate (future)" }
			};

	/**
	 * Loaded by case 13 under group "advantech-vega-h264" with base 140000, so eInputMode becomes
	 * 140000 and eProfile, row 3, becomes 140003. videoEncodeImplementationToPrefix picks this map
	 * for implementation 14 when the codec is not 8, 9 or 12. The whitespace between "eMode" and
	 * its comma lies outside the string literal and does not change the name.
	 */
	public static final String[][] ADVANTECH_VEGA_H264_VIDEOENCODING_PARAMETERS =
		{
					{ "eInputMode", "LONG", "uint32_t", "eInputMode: Sets input mode from host or video interface: 0=data, 1=vif square, 2=vif 2 sample interleave" },
					{ "eInputPort", "LONG", "uint32_t", "eInputPort: Sets the SDI input port for VIF mode: 0=default, 1=A, 2=B, 4=C, 8=D" },
					{ "eRobustMode", "LONG", "uint32_t", "eRobustMode: Sets the robustness method for VIF mode: 0=stop encoding, 1=blue screen" },
					{ "eProfile", "LONG", "uint32_t", "eProfile: Sets profile of encoder: 1=main, 2=high, 3=high10, 4=high422, 5=baseline" },
					{ "eLevel", "LONG", "uint32_t", "eLevel: Sets level of encoder" },
					{ "eEntropyCoding", "LONG", "uint32_t", "eEntropyCoding: Sets entropy coding mode of encoder: 0=CABAC, 1=CAVLC" },
					{ "eResolution", "LONG", "uint32_t", "eResolution: Sets output resolution generated by encoder: 0=352x288, 1=416x240, 2=720x480, 3=720x576, 4=1280x720, 5=1920x1080, 6=2048x1080, 7=2560x1440, 8=2880x2160, 9=3840x2160, 10=4096x2160, 11=INVALID" },
					{ "bAspectRatioInfoPresent", "LONG", "uint32_t", "bAspectRatioInfoPresent" },
					{ "eAspectRatioIdc", "LONG", "uint32_t", "eAspectRatioIdc: Sets aspect ratio idc: 0=unspecified, 1-16=see AVC spec, 255=extended SAR" },
					{ "u32SarWidth", "LONG", "uint32_t", "u32SarWidth: Sets customed sample aspect width" },
					{ "u32SarHeight", "LONG", "uint32_t", "u32SarHeight: Sets customed sample aspect height" },
					{ "bDisableTimingInfoPresent", "LONG", "uint32_t", "bDisableTimingInfoPresent: Sets presentation of vps timing info" },
					{ "eFormat", "LONG", "uint32_t", "eFormat: Sets input image format: 0=NV12, 1=NV16, 2=YUV420, 3=YUV420P010, 4=YUV422P010, 5=YUV420P10LE, 6=YUV422P10LE" },
					{ "eChromaFmt", "LONG", "uint32_t", "eChromaFmt: Sets chroma format: 0=mono, 1=420, 2=422, 3=422_TO_420" },
					{ "eOverScan", "LONG", "uint32_t", "eOverScan: Sets VUI overscan information: 0=NOT_PRESENT, 1=INAPPROPRIATE, 2=APPROPRIATE" },
					{ "tVideoSignalType_bPresentFlag", "LONG", "uint32_t", "tVideoSignalType_bPresentFlag: Sets pensence of vui_parameters_present_flag" },
					{ "tVideoSignalType_eVideoFormat", "LONG", "uint32_t", "tVideoSignalType_eVideoFormat: Sets the representation of the pictures; described in Table E.2 Meaning of video_format" },
					{ "tVideoSignalType_bVideoFullRange", "LONG", "uint32_t", "tVideoSignalType_bVideoFullRange: Sets the black level and range of the luma and chroma signals as derived from EY, EPB, and EPR or ER, EG, and EB real-valued component signals" },
					{ "tVideoSignalType_tColorDesc_bPresentFlag", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_bPresentFlag: Sets VUI video signal information: " },
					{ "tVideoSignalType_tColorDesc_eColorPrimaries", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eColorPrimaries: Sets VUI video signal information: " },
					{ "tVideoSignalType_tColorDesc_eTransferCharacteristics", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eTransferCharacteristics: Sets VUI video signal information: " },
					{ "tVideoSignalType_tColorDesc_eMatrixCoeff", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eMatrixCoeff: Sets VUI video signal information: " },
					{ "tChromaLocation_bChromaLoc", "LONG", "uint32_t", "tChromaLocation_bChromaLoc: Sets presence of chroma_loc_info_present_flag in VUI" },
					{ "tChromaLocation_eTopFieldLoc", "LONG", "uint32_t", "tChromaLocation_eTopFieldLoc: Sets chroma sampling location value of top field" },
					{ "tChromaLocation_eBotFieldLoc", "LONG", "uint32_t", "tChromaLocation_eBotFieldLoc: Sets chroma sampling location value of bottom field" },
					{ "eBitDepth", "LONG", "uint32_t", "eBitDepth: Sets output bit depth: 0=8, 1=10" },
					{ "bInterlace", "LONG", "uint32_t", "bInterlace: Sets interlace / progressive mode" },
					{ "bDisableSceneChangeDetect", "LONG", "uint32_t", "bDisableSceneChangeDetect: Disable scene change detection" },
					{ "tCrop_u32CropLeft", "LONG", "uint32_t", "tCrop_u32CropLeft: Sets crop info of output frame" },
					{ "tCrop_u32CropRight", "LONG", "uint32_t", "tCrop_u32CropRight: Sets crop info of output frame" },
					{ "tCrop_u32CropTop", "LONG", "uint32_t", "tCrop_u32CropTop: Sets crop info of output frame" },
					{ "tCrop_u32CropBottom", "LONG", "uint32_t", "tCrop_u32CropBottom: Sets crop info of output frame" },
					{ "eTargetFrameRate", "LONG", "uint32_t", "eTargetFrameRate: Sets the frame rate of encoder: 15=15, 23=23_98, 24=24, 25=25, 29=29_97, 30=30, 50=50, 59=59_94, 60=60, 255=CUSTOMED" },
					{ "tCustomedFrameRateInfo_u32TimeScale", "LONG", "uint32_t", "tCustomedFrameRateInfo_u32TimeScale: Set customized frame rate" },
					{ "tCustomedFrameRateInfo_u32NumUnitsInTicks", "LONG", "uint32_t", "tCustomedFrameRateInfo_u32NumUnitsInTicks: Set customized frame rate" },
					{ "ePtsMode", "LONG", "uint32_t", "ePtsMode: Sets if encoder accepts user PTS: 0=auto, 1=user, 2=vanc" },
					{ "eIDRFrameNum", "LONG", "uint32_t", "eIDRFrameNum: Sets number of I frame as IDR frames" },
					{ "eGopType", "LONG", "uint32_t", "eGopType: Sets GOP structure: 0=I, 1=IP, 2=IPB, 3=IB" },
					{ "eGopHierarchy", "LONG", "uint32_t", "eGopHierarchy: Sets hierarchy method: 0=HIERARCHY, 1=HIERARCHY_NONE, 2=HIERARCHY_NO_LEADING_PICTURE" },
					{ "eGopSize", "LONG", "uint32_t", "eGopSize: GOP size. Unit: number of frames, GOP size must be divisible by reference frame number" },
					{ "eBFrameNum", "LONG", "uint32_t", "eBFrameNum: Sets number of inserted B frames b/t two referenced frames: 0=none, 1-7=[value], 8=max" },
					{ "bDisableTemporalId", "LONG", "uint32_t", "bDisableTemporalId: Switch off temporal ID. Default: use temporal ID" },
					{ "eRateCtrlAlgo", "LONG", "uint32_t", "eRateCtrlAlgo: Sets encoder rate control algorithm: 0=CBR, 1=CAPPED_VBR" },
					{ "u32FillerTriggerLevel", "LONG", "uint32_t", "u32FillerTriggerLevel: Fill up bitrate to u32FillerTriggerLevel(in percentage) to prevent underflow" },
					{ "u32Bitrate", "LONG", "uint32_t", "u32Bitrate: Sets encoder bitrate. Unit: kbps, Limitation: u32Bitrate <= API_MAX_BITRATE" },
					{ "u32MaxVBR", "LONG", "uint32_t", "u32MaxVBR: Sets encoder bitrate upper bound. unit: kbps, Limitation: u32AveVBR <= u32MaxVBR <= u32Bitrate" },
					{ "u32AveVBR", "LONG", "uint32_t", "u32AveVBR: Sets encoder average bitrate. unit: kbps, Limitation: u32AveVBR <= u32MaxVBR" },
					{ "u32MinVBR", "LONG", "uint32_t", "u32MinVBR: Sets encoder bitrate lower bound. unit: kbps, Limitation: u32MinVBR <= u32AveVBR" },
					{ "u32CpbDelay", "LONG", "uint32_t", "u32CpbDelay: Specify the cpb delay time, 0 = 270,000 (default 3sec)" },
					{ "tCoding_bDisableDeblocking", "LONG", "uint32_t", "tCoding_bDisableDeblocking: Disable deblocking" },
					{ "tCoding_eWeightedPrediction", "LONG", "uint32_t", "tCoding_eWeightedPrediction: Weighted prediction mode: 0=off, 1=PB" },
					{ "eDebugLevel", "LONG", "uint32_t", "eDebugLevel: Debug print level 0-4" },
					{ "bResetDevice", "LONG", "uint32_t", "bResetDevice: Reset device on encode" },
					{ "eMode"	, "LONG", "uint32_t", "eMode: Set encode mode for device on encode" }
			};

	// Advantech Vega H.265 video encoding parameters: each entry holds name, type, native type and description.
	public static final String[][] ADVANTECH_VEGA_H265_VIDEOENCODING_PARAMETERS = new String[][] {
		{"eInputMode", "LONG", "uint32_t", "eInputMode: Sets input mode from host or video interface: 0=data, 1=vif square, 2=vif 2 sample interleave"},
		{"eInputPort", "LONG", "uint32_t", "eInputPort: Sets the SDI input port for VIF mode: 0=default, 1=A, 2=B, 4=C, 8=D"},
		{"eRobustMode", "LONG", "uint32_t", "eRobustMode: Sets the robustness method for VIF mode: 0=stop encoding, 1=blue screen"},
		{"eProfile", "LONG", "uint32_t", "eProfile: Sets profile of encoder: 1=main, 2=high10, 3=main-still-picture, 4=main422-10"},
		{"eLevel", "LONG", "uint32_t", "eLevel: Sets level of encoder"},
		{"eTier", "LONG", "uint32_t", "eTier: Sets tier of encoder: 0=main, 1=high"},
		{"eResolution", "LONG", "uint32_t", "eResolution: Sets output resolution generated by encoder: 0=352x288, 1=416x240, 2=720x480, 3=720x576, 4=1280x720, 5=1920x1080, 6=2048x1080, 7=2560x1440, 8=2880x2160, 9=3840x2160, 10=4096x2160, 11=INVALID"},
		{"eAspectRatioIdc", "LONG", "uint32_t", "eAspectRatioIdc: Sets aspect ratio idc: 0=unspecified, 1-16=see AVC spec, 255=extended SAR"},
		{"u32SarWidth", "LONG", "uint32_t", "u32SarWidth: Sets customed sample aspect width"},
		{"u32SarHeight", "LONG", "uint32_t", "u32SarHeight: Sets customed sample aspect height"},
		{"bDisableVpsTimingInfoPresent", "LONG", "uint32_t", "bDisableVpsTimingInfoPresent: Sets presentation of vps timing info. Default: use VPS timing infoformation"},
		{"eFormat", "LONG", "uint32_t", "eFormat: Sets input image format: 0=NV12, 1=NV16, 2=YUV420, 3=YUV420P010, 4=YUV422P010, 5=YUV420P10LE, 6=YUV422P10LE"},
		{"eChromaFmt", "LONG", "uint32_t", "eChromaFmt: Sets chroma format: 0=mono, 1=420, 2=422, 3=422_TO_420"},
		{"eOverScan", "LONG", "uint32_t", "eOverScan: Sets VUI overscan information: 0=NOT_PRESENT, 1=INAPPROPRIATE, 2=APPROPRIATE"},
		{"tVideoSignalType_bPresentFlag", "LONG", "uint32_t", "tVideoSignalType_bPresentFlag: Sets pensence of vui_parameters_present_flag"},
		{"tVideoSignalType_eVideoFormat", "LONG", "uint32_t", "tVideoSignalType_eVideoFormat: Sets the representation of the pictures; described in Table E.2 Meaning of video_format"},
		{"tVideoSignalType_bVideoFullRange", "LONG", "uint32_t", "tVideoSignalType_bVideoFullRange: Sets the black level and range of the luma and chroma signals as derived from EY, EPB, and EPR or ER, EG, and EB real-valued component signals"},
		{"tVideoSignalType_tColorDesc_bPresentFlag", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_bPresentFlag: Sets VUI video signal information: "},
		{"tVideoSignalType_tColorDesc_eColorPrimaries", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eColorPrimaries: Sets VUI video signal information: "},
		{"tVideoSignalType_tColorDesc_eTransferCharacteristics", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eTransferCharacteristics: Sets VUI video signal information: "},
		{"tVideoSignalType_tColorDesc_eMatrixCoeff", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eMatrixCoeff: Sets VUI video signal information: "},
		{"tChromaLocation_bChromaLoc", "LONG", "uint32_t", "tChromaLocation_bChromaLoc: Sets presence of chroma_loc_info_present_flag in VUI"},
		{"tChromaLocation_eTopFieldLoc", "LONG", "uint32_t", "tChromaLocation_eTopFieldLoc: Sets chroma sampling location value of top field"},
		{"tChromaLocation_eBotFieldLoc", "LONG", "uint32_t", "tChromaLocation_eBotFieldLoc: Sets chroma sampling location value of bottom field"},
		{"eBitDepth", "LONG", "uint32_t", "eBitDepth: Sets output bit depth: 0=8, 1=10"},
		{"bInterlace", "LONG", "uint32_t", "bInterlace: Sets interlace / progressive mode"},
		{"bDisableSceneChangeDetect", "LONG", "uint32_t", "bDisableSceneChangeDetect: Disable scene change detection"},
		{"tCrop_u32CropLeft", "LONG", "uint32_t", "tCrop_u32CropLeft: Sets crop info of output frame"},
		{"tCrop_u32CropRight", "LONG", "uint32_t", "tCrop_u32CropRight: Sets crop info of output frame"},
		{"tCrop_u32CropTop", "LONG", "uint32_t", "tCrop_u32CropTop: Sets crop info of output frame"},
		{"tCrop_u32CropBottom", "LONG", "uint32_t", "tCrop_u32CropBottom: Sets crop info of output frame"},
		{"eTargetFrameRate", "LONG", "uint32_t", "eTargetFrameRate: Sets the frame rate of encoder: 15=15, 23=23_98, 24=24, 25=25, 29=29_97, 30=30, 50=50, 59=59_94, 60=60, 255=CUSTOMED"},
		{"tCustomedFrameRateInfo_u32TimeScale", "LONG", "uint32_t", "tCustomedFrameRateInfo_u32TimeScale: Set customized frame rate"},
		{"tCustomedFrameRateInfo_u32NumUnitsInTicks", "LONG", "uint32_t", "tCustomedFrameRateInfo_u32NumUnitsInTicks: Set customized frame rate"},
		{"ePtsMode", "LONG", "uint32_t", "ePtsMode: Sets if encoder accepts user PTS: 0=auto, 1=user, 2=vanc"},
		{"eIDRFrameNum", "LONG", "uint32_t", "eIDRFrameNum: Sets number of I frame as IDR frames"},
		{"eIDRType", "LONG", "uint32_t", "eIDRType: Sets IDR NAL type: 0=W_RADL, 1=N_LP"},
		{"eGopType", "LONG", "uint32_t", "eGopType: Sets GOP structure: 0=I, 1=IP, 2=IPB, 3=IB"},
		{"eGopHierarchy", "LONG", "uint32_t", "eGopHierarchy: Sets hierarchy method: 0=HIERARCHY, 1=HIERARCHY_NONE, 2=HIERARCHY_NO_LEADING_PICTURE"},
		{"eGopSize", "LONG", "uint32_t", "eGopSize: GOP size. Unit: number of frames, GOP size must be divisible by reference frame number"},
		{"eBFrameNum", "LONG", "uint32_t", "eBFrameNum: Sets number of inserted B frames b/t two referenced frames: 0=none, 1-7=[value], 8=max"},
		{"bDisableTemporalId", "LONG", "uint32_t", "bDisableTemporalId: Switch off temporal ID. Default: use temporal ID"},
		{"eRateCtrlAlgo", "LONG", "uint32_t", "eRateCtrlAlgo: Sets encoder rate control algorithm: 0=CBR, 1=CAPPED_VBR"},
		{"u32FillerTriggerLevel", "LONG", "uint32_t", "u32FillerTriggerLevel: Fill up bitrate to u32FillerTriggerLevel(in percentage) to prevent underflow"},
		{"u32Bitrate", "LONG", "uint32_t", "u32Bitrate: Sets encoder bitrate. Unit: kbps, Limitation: u32Bitrate <= API_MAX_BITRATE"},
		{"u32MaxVBR", "LONG", "uint32_t", "u32MaxVBR: Sets encoder bitrate upper bound. unit: kbps, Limitation: u32AveVBR <= u32MaxVBR <= u32Bitrate"},
		{"u32AveVBR", "LONG", "uint32_t", "u32AveVBR: Sets encoder average bitrate. unit: kbps, Limitation: u32AveVBR <= u32MaxVBR"},
		{"u32MinVBR", "LONG", "uint32_t", "u32MinVBR: Sets encoder bitrate lower bound. unit: kbps, Limitation: u32MinVBR <= u32AveVBR"},
		{"u32CpbDelay", "LONG", "uint32_t", "u32CpbDelay: Specify the cpb delay time, 0 = 270,000 (default 3sec)"},
		{"tCoding_bEnableAdaptiveQuantization", "LONG", "uint32_t", "tCoding_bEnableAdaptiveQuantization: Enable / disable adaptive quantization"},
		{"tCoding_u32Qmin", "LONG", "uint32_t", "tCoding_u32Qmin: Sets minimal q value"},
		{"tCoding_u32Qmax", "LONG", "uint32_t", "tCoding_u32Qmax: Sets maximal q value"},
		{"tCoding_u32CtuSize", "LONG", "uint32_t", "tCoding_u32CtuSize: Sets Max CTU size"},
		{"tCoding_u32MinCuSize", "LONG", "uint32_t", "tCoding_u32MinCuSize: Sets Min CU size"},
		{"tCoding_u32MaxTuSize", "LONG", "uint32_t", "tCoding_u32MaxTuSize: Sets Max TU size"},
		{"tCoding_u32MinTuSize", "LONG", "uint32_t", "tCoding_u32MinTuSize: Sets Min TU size"},
		{"tCoding_u32MaxTuDepthIntra", "LONG", "uint32_t", "tCoding_u32MaxTuDepthIntra: Sets Max TU depth for intra frame"},
		{"tCoding_u32MaxTuDepthInter", "LONG", "uint32_t", "tCoding_u32MaxTuDepthInter: Sets Max TU depth for inter frame"},
		{"tCoding_bDisableDeblocking", "LONG", "uint32_t", "tCoding_bDisableDeblocking: Disable deblocking"},
		{"tCoding_bDisableAMP", "LONG", "uint32_t", "tCoding_bDisableAMP: Disable AMP"},
		{"tCoding_eWeightedPrediction", "LONG", "uint32_t", "tCoding_eWeightedPrediction: Sets weighted prediction"},
		{"tCoding_bDisableSAO", "LONG", "uint32_t", "tCoding_bDisableSAO: Disable SAO"},
		{"tCoding_bWPP", "LONG", "uint32_t", "tCoding_bWPP: Enable Wavefront Parallel Processing"},
		{"tCoding_u32NumSliceSegInSlice", "LONG", "uint32_t", "tCoding_u32NumSliceSegInSlice: Sets number of slice segment in slice"},
		{"tHdrConfig_bEnable", "LONG", "uint32_t", "tHdrConfig_bEnable: Enable HDR SEI"},
		{"tHdrConfig_u8LightContentLocation", "LONG", "uint32_t", "tHdrConfig_u8LightContentLocation: The index location of light content info for user SEI; this will occpuy one of user SEI"},
		{"tHdrConfig_u16MaxContentLightLevel", "LONG", "uint32_t", "tHdrConfig_u16MaxContentLightLevel: The maximum nit value (in units of 0.00001 nit) used anywhere in the content"},
		{"tHdrConfig_u16MaxPictureAvgLightLevel", "LONG", "uint32_t", "tHdrConfig_u16MaxPictureAvgLightLevel: The per-frame average of the maximum nit values (in units of 0.00001 nit)"},
		{"tHdrConfig_u8AlternativeTransferCharacteristicsLocation", "LONG", "uint32_t", "tHdrConfig_u8AlternativeTransferCharacteristicsLocation: The index location of alternative transfer characteristics for user SEI; this will occpuy another user SEI"},
		{"tHdrConfig_eAlternativeTransferCharacteristics", "LONG", "uint32_t", "tHdrConfig_eAlternativeTransferCharacteristics: The alternative transfer characteristics for HDR TV, to display the content correctly"},
		{"tHdrConfig_u8MasteringDisplayColourVolumeLocation", "LONG", "uint32_t", "tHdrConfig_u8MasteringDisplayColourVolumeLocation: The index location of mastering display colour volume for user SEI; this will occpuy another user SEI"},
		{"tHdrConfig_u16DisplayPrimariesX0", "LONG", "uint32_t", "tHdrConfig_u16DisplayPrimariesX0: The chromaticity coordinates of the 1.0 green value in x coordinate"},
		{"tHdrConfig_u16DisplayPrimariesY0", "LONG", "uint32_t", "tHdrConfig_u16DisplayPrimariesY0: The chromaticity coordinates of the 1.0 green value in x coordinate"},
		{"tHdrConfig_u16DisplayPrimariesX1", "LONG", "uint32_t", "tHdrConfig_u16DisplayPrimariesX1: The chromaticity coordinates of the 1.0 green value in x coordinate"},
		{"tHdrConfig_u16DisplayPrimariesY1", "LONG", "uint32_t", "tHdrConfig_u16DisplayPrimariesY1: The chromaticity coordinates of the 1.0 green value in x coordinate"},
		{"tHdrConfig_u16DisplayPrimariesX2", "LONG", "uint32_t", "tHdrConfig_u16DisplayPrimariesX2: The chromaticity coordinates of the 1.0 green value in x coordinate"},
		{"tHdrConfig_u16DisplayPrimariesY2", "LONG", "uint32_t", "tHdrConfig_u16DisplayPrimariesY2: The chromaticity coordinates of the 1.0 green value in x coordinate"},
		{"tHdrConfig_u16WhitePointX", "LONG", "uint32_t", "tHdrConfig_u16WhitePointX: The chromaticity coordinates of the 1.0 green value in x coordinate"},
		{"tHdrConfig_u16WhitePointY", "LONG", "uint32_t", "tHdrConfig_u16WhitePointY: The chromaticity coordinates of the white point in y coordinate"},
		{"tHdrConfig_u32MaxDisplayMasteringLuminance", "LONG", "uint32_t", "tHdrConfig_u32MaxDisplayMasteringLuminance: The maximum number of nits of the display used to master the content. Units are 0.0001 nit, so if the value is 1 nit, the value should be 10,000"},
		{"tHdrConfig_u32MinDisplayMasteringLuminance", "LONG", "uint32_t", "tHdrConfig_u32MinDisplayMasteringLuminance: The minimum number of nits (in units of 0.00001 nit) of the display used to master the content"},
		{"bEnableUltraLowLatency", "LONG", "uint32_t", "bEnableUltraLowLatency:  Turn on ultra low latency mode"},
		{"eDebugLevel", "LONG", "uint32_t", "eDebugLevel: Debug print level 0-4"},
		{"bResetDevice", "LONG", "uint32_t", "bResetDevice: Reset device on encode"},
		{"eMode", "LONG", "uint32_t", "eMode: Set encode mode for device on encode"},
	};

	/**
	 * MainConcept H.265 video encoding parameters, each row giving a name,
	 * a type, a C type and a description.
	 */
	public static final String MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS[][] = {
		{"main_preset","LONG","int32_t","main_preset: Predefined set of special settings for SABET default initialisation"},
		{"performance_mode","LONG","int32_t","performance_mode: performance mode (irrelevant for now)"},
		{"performance_level","LONG","int32_t","performance_level: performance level, from HEVC_PERF_FASTEST to HEVC_PERF_BEST_Q"},
		{"performance_reserved","LONG","int32_t","performance_reserved: (irrelevant for now)"},
		{"chroma_format","LONG","int32_t","chroma_format: Chroma format of encoded picture"},
		{"max_layers","LONG","int32_t","max_layers: Number of different coding layers"},
		{"snr_infer_split","LONG","int32_t","snr_infer_split: Accelerates multi-layer encoding by re-using CTU structure data from previous layer. (Only used when max_layers > 1)"},
		{"max_dec_pic_buffering","LONG","int32_t","max_dec_pic_buffering: Maximum number of frames in decoded picture buffer"},
		{"max_src_pic_buffering","LONG","int32_t","max_src_pic_buffering: Input queue size for analysis and source buffering max"},
		{"min_src_pic_buffering","LONG","int32_t","min_src_pic_buffering: Input queue size for analysis and source buffering min"},
		{"bit_depth_luma","LONG","int32_t","bit_depth_luma: Bit depth of encoded luminance samples."},
		{"bit_depth_chroma","LONG","int32_t","bit_depth_chroma: Bit depth of encoded chrominance samples."},
		{"time_scale","LONG","int32_t","time_scale: Timing info use together with @ref num_units_in_tick (frame rate in fps = time_scale/num_units_in_tick)"},
		{"num_units_in_tick","LONG","int32_t","num_units_in_tick: Timing info use together with @ref time_scale"},
		{"log2_max_poc_lsb","LONG","int32_t","log2_max_poc_lsb: Allows to specify custom log2_max_pic_order_cnt_lsb_minus4 value"},
		{"intra_analysis","LONG","int32_t","intra_analysis: "},
		{"statistics_level","LONG","int32_t","statistics_level: Calculating of detailed mode encoding statistic and bits distribution"},
		{"pic_hash","LONG","int32_t","pic_hash: Calculating MD5"},
		{"quality_metric","LONG","int32_t","quality_metric: Calculating quality metric mode"},
		{"cpu_opt","LONG","int32_t","cpu_opt: CPU optimization"},
		{"num_threads","LONG","int32_t","num_threads: Number of threads"},
		{"max_intra_period","LONG","int32_t","max_intra_period: Max GOP length"},
		{"min_intra_period","LONG","int32_t","min_intra_period: Min GOP length"},
		{"irap_period","LONG","int32_t","irap_period: IDR period in GOP units"},
		{"fixed_intra_position","LONG","int32_t","fixed_intra_position: Fixed position of IDR"},
		{"vscd_mode","LONG","int32_t","vscd_mode: Enable Scene Change Detection"},
		{"adaptive_num_b_pics","LONG","int32_t","adaptive_num_b_pics: Enable adaptive b frames"},
		{"max_num_b_pics","LONG","int32_t","max_num_b_pics: Maximum number of B pictures"},
		{"max_num_ref_pics_p","LONG","int32_t","max_num_ref_pics_p: Number of reference frames used on P frames from list0. [0, 16]"},
		{"max_num_ref_pics_b_l0","LONG","int32_t","max_num_ref_pics_b_l0: Number of reference frames used on B frames from list0. [0, 16]"},
		{"max_num_ref_pics_b_l1","LONG","int32_t","max_num_ref_pics_b_l1: Number of reference frames used on B frames from list1. [0, 16]"},
		{"preset","LONG","int32_t","preset: Predefined set of special settings"},
		{"profile","LONG","int32_t","profile: Profile used to encode layer, it should be one of the preset defines"},
		{"level","LONG","int32_t","level: Level (multiplied by 30) used to maintain conformance of encoded file"},
		{"width","LONG","int32_t","width: Width of the encoded video layer"},
		{"height","LONG","int32_t","height: Height of the encoded video layer"},
		{"wavefront_processing","LONG","int32_t","wavefront_processing: Enable Wavefront Parallel Processing (WPP)"},
		{"log2_min_cu_size","LONG","int32_t","log2_min_cu_size: Minimum size of a coding block"},
		{"log2_max_cu_size","LONG","int32_t","log2_max_cu_size: Maximum size of a coding block"},
		{"log2_min_tu_size","LONG","int32_t","log2_min_tu_size: Minimum size of a transfrom block"},
		{"log2_max_tu_size","LONG","int32_t","log2_max_tu_size: Maximum size of a transfrom block"},
		{"max_tu_depth_inter","LONG","int32_t","max_tu_depth_inter: Maximum hierarchy depth for transform units of coding units coded in inter prediction mode"},
		{"max_tu_depth_intra","LONG","int32_t","max_tu_depth_intra: Maximum hierarchy depth for transform units of coding units coded in intra prediction mode"},
		{"intra_partitioning","LONG","int32_t","intra_partitioning: Enable intra partitioning on the last CU depth"},
		{"strong_intra_smoothing","LONG","int32_t","strong_intra_smoothing: Enable strong intra smoothing for CU size >= 32"},
		{"motion_search_range","LONG","int32_t","motion_search_range: Search range in quarter pel units"},
		{"motion_search_precision","LONG","int32_t","motion_search_precision: Sub-pel motion accuracy: HEVC_FULL_PEL, HEVC_HALF_PEL, HEVC_QUARTER_PEL"},
		{"out_of_pic_mvs","LONG","int32_t","out_of_pic_mvs: Enable out of picture MVs"},
		{"max_num_merge_cand","LONG","int32_t","max_num_merge_cand: Maximum number of merge candidates"},
		{"inter_partitioning","LONG","int32_t","inter_partitioning: Enable inter partitioning: 0 - off, 1 - symmetric only, 2 - both symmetric and asymmetric"},
		{"temporal_mv_prediction","LONG","int32_t","temporal_mv_prediction: Use vector predictor from collocated picture"},
		{"deblocking_filter","LONG","int32_t","deblocking_filter: Enable Deblocking filter"},
		{"beta_offset","LONG","int32_t","beta_offset: Beta offset [-6, 6]"},
		{"tc_offset","LONG","int32_t","tc_offset: tc offset [-6, 6]"},
		{"sao_filter_luma","LONG","int32_t","sao_filter_luma: Enable SAO filter for luma"},
		{"sao_filter_chroma","LONG","int32_t","sao_filter_chroma: Enable SAO filter for chroma"},
		{"bit_rate_mode","LONG","int32_t","bit_rate_mode: Rate control mode: HEVC_CBR, HEVC_CQT or HEVC_VBR"},
		{"qp_i","LONG","int32_t","qp_i: Qp for I-slice (ConstQ mode)"},
		{"qp_p","LONG","int32_t","qp_p: Qp for P-slice (ConstQ mode)"},
		{"qp_b","LONG","int32_t","qp_b: Qp for B-slice (ConstQ mode)"},
		{"min_qp","LONG","int32_t","min_qp: Minimum QP (VBR & CBR only)"},
		{"max_qp","LONG","int32_t","max_qp: Maximum QP (VBR & CBR only)"},
		{"bit_rate","LONG","int32_t","bit_rate: Average bitrate (VBR and CBR), bits/sec"},
		{"hss_rate","LONG","int32_t","hss_rate: HSS rate (VBR mode, for CBR this value should match @ref bit_rate), bits/sec"},
		{"cpb_size","LONG","int32_t","cpb_size: Coded Picture Buffer (CPB) size (see @ref cpb_fullness_units)"},
		{"hrd_conformance","LONG","int32_t","hrd_conformance: Maintain Hypothetical Reference Decoder (HRD): 0 - off; 1 - NAL"},
		{"cpb_fullness","LONG","int32_t","cpb_fullness: Initial CPB fullness (see @ref cpb_fullness_units)"},
		{"cpb_fullness_trg","LONG","int32_t","cpb_fullness_trg: Target CPB fullness (see @ref cpb_fullness_units)"},
		{"cpb_fullness_units","LONG","int32_t","cpb_fullness_units: CPB fullness units: 0 - CPB fullness in %, 1 - all parameters are in bits, 2 - CPB fullness in 90 kHz clocks"},
		{"bit_rate_scale","LONG","int32_t","bit_rate_scale: Scale factor for bit_rate, hss_rate"},
		{"cpb_size_scale","LONG","int32_t","cpb_size_scale: Scale factor for cpb_size"},
		{"sign_data_hiding","LONG","int32_t","sign_data_hiding: Enable sign hide quantization"},
		{"transform_skip","LONG","int32_t","transform_skip: Enable transform skip"},
		{"cb_qp_offset","LONG","int32_t","cb_qp_offset: Chroma qp offset (-X -> increase quality, +X -> decrease quality)"},
		{"cr_qp_offset","LONG","int32_t","cr_qp_offset: Chroma qp offset (-X -> increase quality, +X -> decrease quality)"},
		{"coeff_quantization","LONG","int32_t","coeff_quantization: Finding optimal quantized coefficients"},
		{"vui_presentation","LONG","int32_t","vui_presentation: VUI option flags"},
		{"sar_idc","LONG","int32_t","sar_idc: Sample aspect ratio"},
		{"par_width","LONG","int32_t","par_width: Picture aspect ratio: horizontal size"},
		{"par_height","LONG","int32_t","par_height: Picture aspect ratio: vertical size"},
		{"sar_width","LONG","int32_t","sar_width: Sample aspect ratio width use only for sar_idc = 255"},
		{"sar_height","LONG","int32_t","sar_height: Sample aspect ratio height use only for sar_idc = 255"},
		{"annexb","LONG","int32_t","annexb: Use Annex B or NALUs"},
		{"stream_type","LONG","int32_t","stream_type: Output stream type"},
		{"au_delimiter","LONG","int32_t","au_delimiter: Write Access Unit Delimeters (AUD)"},
		{"seq_end_code","LONG","int32_t","seq_end_code: Write End Of Sequence code (EOS)"},
		{"single_sei_per_nalu","LONG","int32_t","single_sei_per_nalu: Write single SEI per NALU"},
		{"parsets_on_every_intra_pic","LONG","int32_t","parsets_on_every_intra_pic: Write VPS, SPS and PPS header before each I frame"},
		{"id_stamp","LONG","int32_t","id_stamp: Write ID stamp"},
	};

	/**
	 * Loaded by case 10 under group "x265" with base 110000; profile is 110000 and preset 110001.
	 * Rows typed "DOUBLE", such as psyRd, get data type 3, and the "LONG" rows get 1. Names such
	 * as bEnableWavefront are stored lowercase, so a lookup of "benablewavefront" or
	 * "BENABLEWAVEFRONT" finds the same holder. The map is reached for codec 12 with
	 * implementation 11.
	 */
	public static final String X265_VIDEOENCODING_PARAMETERS[][] =
		{
		/* Name Type C Type[native] Description */

		// video encoder param [x265] profile
		{"profile", "LONG", "uint32_t", "profile: -1=[profile-in-template], 0=main"},

		// video encoder param [x265] preset
		{"preset", "LONG", "uint32_t", "preset: -1=[no-preset], 0=ultrafast, 1=superfast, 2=veryfast, 3=faster, 4=fast, 5=medium, 6=slow, 7=slower, 8=veryslow, 9=placebo"},

		// video encoder param [x265] tune
		{"tune", "LONG", "int32_t", "tune: -1=[no-tuning], 0=psnr, 1=ssim, 2=grain, 3=zerolatency, 4=fastdecode"},

		// video encoder param [x265] tuneZerolatency
		{"tune_zerolatency", "LONG", "int32_t", "tune-zerolatency: Tune for zero latency (required for live): 0=off, 1=on"},

		// video encoder param [x265] cpuid
		{"cpuid", "LONG", "int", "cpuid: Default will auto-detect this cpu capability bitmap, best to leave along"},

		// video encoder param [x265] threads
		{"frameNumThreads", "LONG", "int", "frameNumThreads: Number of concurrently encoded frames: 0=auto-detect, 1-16 (X265_MAX_FRAME_THREADS)"},

		// video encoder param [x265] wavefront
		{"bEnableWavefront", "LONG", "int", "bEnableWavefront: Wavefront parallel processing, greatly increases parallelism for less than 1% compression efficiency loss: 0=off, 1=on"},

		// video encoder param [x265] distributeMode
		{"bDistributeModeAnalysis", "LONG", "int", "bDistributeModeAnalysis: Use multiple threads to measure CU mode costs: 0=off, 1=on"},
		{"bDistributeMotionEstimation", "LONG", "int", "bDistributeMotionEstimation: Use multiple threads to perform motion estimation: 0=off, 1=on"},

		// video encoder param [x265] psnr
		{"bEnablePsnr", "LONG", "int", "bEnablePsnr: Enable the measurement and reporting of PSNR: 0=off, 1=on"},

		// video encoder param [x265] ssim
		{"bEnableSsim", "LONG", "int", "bEnableSsim: Enable the measurement and reporting of SSIM: 0=off, 1=on"},

		// video encoder param [x265] logLevel
		{"logLevel", "LONG", "int", "logLevel: The level of logging detail emitted by the encoder: -1=none, 0=error - 4=full"},

		// video encoder param [x265] internalBitDepth
		{"internalBitDepth", "LONG", "int", "internalBitDepth: Internal encoder bit depth"},

		// video encoder param [x265] internalCsp
		{"internalCsp", "LONG", "int", "internalCsp: Color space of internal pictures"},

		// video encoder param [x265] fpsNum
		{"fpsNum", "LONG", "int", "fpsNum: Numerator of frame rate"},

		// video encoder param [x265] fpsDenom
		{"fpsDenom", "LONG", "int", "fpsDenom: Denominator of frame rate"},

		// video encoder param [x265] sourceWidth
		{"sourceWidth", "LONG", "int", "sourceWidth: Width (in pixels) of the source pictures"},

		// video encoder param [x265] sourceHeight
		{"sourceHeight", "LONG", "int", "sourceHeight: Height (in pixels) of the source pictures"},

		// video encoder param [x265] interlaceMode
		{"interlaceMode", "LONG", "int", "interlaceMode: Interlace type of source pictures: 0=progressive, 1=top-first, 2=bottom-first"},

		// video encoder param [x265] frameNum
		{"totalFrames", "LONG", "int", "totalFrames: Total Number of frames to be encoded: 0=unlimited"},

		// video encoder param [x265] levelIdc
		{"levelIdc", "LONG", "int", "levelIdc: Minimum decoder requirement level: 0=auto-detect"},

		// video encoder param [x265] high tier flag
		{"bHighTier", "LONG", "int", "bHighTier: If levelIdc is specified (non-zero) this flag will differentiate between Main (0) and High (1) tier"},

		// video encoder param [x265] num ref frames
		{"maxNumReferences", "LONG", "int", "maxNumReferences: Maximum number of L0 references a P or B slice may use"},

		// video encoder param [x265] allow non conform
		{"bAllowNonConformance", "LONG", "int", "bAllowNonConformance: Allow libx265 to emit HEVC bitstreams which do not meet strict level requirements: 0=off, 1=on"},

		// video encoder param [x265] repeat headers
		{"bRepeatHeaders", "LONG", "int", "bRepeatHeaders: Flag indicating whether VPS, SPS and PPS headers should be output with each keyframe: 0=off, 1=on"},

		// video encoder param [x265] AnnexB
		{"bAnnexB", "LONG", "int", "bAnnexB: Flag indicating whether the encoder should generate start codes: 0=off, 1=on"},

		// video encoder param [x265] AUD
		{"bEnableAccessUnitDelimiters", "LONG", "int", "bEnableAccessUnitDelimiters: Flag indicating whether the encoder should emit an Access Unit Delimiter NAL at the start of every access unit: 0=off, 1=on"},

		// video encoder param [x265] HRD
		{"bEmitHRDSEI", "LONG", "int", "bEmitHRDSEI: Enables the buffering period SEI and picture timing SEI to signal the HRD parameters: 0=off, 1=on"},

		// video encoder param [x265] info
		{"bEmitInfoSEI", "LONG", "int", "bEmitInfoSEI: Enables the emission of a user data SEI with the stream headers which describes the encoder version, build info, and parameters: 0=off, 1=on"},

		// video encoder param [x265] hashType
		{"decodedPictureHashSEI", "LONG", "int", "decodedPictureHashSEI: Enable the generation of SEI messages for each encoded frame containing the hashes of the three reconstructed picture planes: 0=off, 1=MD5, 2=CRC, 3=Checksum"},

		// video encoder param [x265] temporalLayers
		{"bEnableTemporalSubLayers", "LONG", "int", "bEnableTemporalSubLayers: Enable Temporal Sub Layers while encoding: 0=off, 1=on"},

		// video encoder param [x265] open GOP
		{"bOpenGOP", "LONG", "int", "bOpenGOP: Enable open GOP: 0=off, 1=on"},

		// video encoder param [x265] min keyframe interval
		{"keyframeMin", "LONG", "int", "keyframeMin: Scene cuts closer together than this are coded as I, not IDR"},

		// video encoder param [x265] max keyframe interval
		{"keyframeMax", "LONG", "int", "keyframeMax: Maximum keyframe distance or intra period in number of frames"},

		// video encoder param [x265] max consecutive B-frames
		{"bframes", "LONG", "int", "bframes: Maximum consecutive B frames that can be emitted by the lookahead"},

		// video encoder param [x265] adaptive-bframe
		{"bFrameAdaptive", "LONG", "int", "bFrameAdaptive: Sets the operating mode of the lookahead: 0=off, 1=on"},

		// video encoder param [x265] b-pyramid
		{"bBPyramid", "LONG", "int", "bBPyramid: When enabled, the encoder will use the B frame in the middle of each mini-GOP larger than 2 B frames as a motion reference for the surrounding B frames: 0=off, 1=on"},

		// video encoder param [x265] bFrameBias
		{"bFrameBias", "LONG", "int", "bFrameBias: A value which is added to the cost estimate of B frames in the lookahead: 0=off, 1=on"},

		// video encoder param [x265] rc-lookahead
		{"lookaheadDepth", "LONG", "int", "lookaheadDepth: The number of frames that must be queued in the lookahead before it may make slice decisions"},

		// video encoder param [x265] lookaheadSlices
		{"lookaheadSlices", "LONG", "int", "lookaheadSlices: Use multiple worker threads to measure the estimated cost of each frame within the lookahead"},

		// video encoder param [x265] scenecutThreshold
		{"scenecutThreshold", "LONG", "int", "scenecutThreshold: An arbitrary threshold which determines how aggressively the lookahead should detect scene cuts"},

		// video encoder param [x265] ctu
		{"maxCUSize", "LONG", "int", "maxCUSize: Maximum CU width and height in pixels"},

		// video encoder param [x265] min-cu-size
		{"minCUSize", "LONG", "int", "minCUSize: Minimum CU width and height in pixels"},

		// video encoder param [x265] rect
		{"bEnableRectInter", "LONG", "int", "bEnableRectInter: Enable rectangular motion prediction partitions (vertical and horizontal), available at all CU depths from 64x64 to 8x8: 0=off, 1=on"},

		// video encoder param [x265] amp
		{"bEnableAMP", "LONG", "int", "bEnableAMP: Enable asymmetrical motion predictions: 0=off, 1=on"},

		// video encoder param [x265] max-tu-size
		{"maxTUSize", "LONG", "int", "maxTUSize: Maximum TU width and height in pixels"},

		// video encoder param [x265] tu-inter-depth
		{"tuQTMaxInterDepth", "LONG", "int", "tuQTMaxInterDepth: The additional depth the residual quad-tree is allowed to recurse beyond the coding quad-tree, for inter coded blocks"},

		// video encoder param [x265] tu-intra-depth
		{"tuQTMaxIntraDepth", "LONG", "int", "tuQTMaxIntraDepth: The additional depth the residual quad-tree is allowed to recurse beyond the coding quad-tree, for intra coded blocks"},

		// video encoder param [x265 ] rdoqlevel
		{"rdoqLevel", "LONG", "int", "rdoqLevel: Set the amount of rate-distortion analysis to use within quant"},

		// video encoder param [x265] signhide
		{"bEnableSignHiding", "LONG", "int", "bEnableSignHiding: Enable the implicit signaling of the sign bit of the last coefficient of each transform unit: 0=off, 1=on"},

		// video encoder param [x265] tskip
		{"bEnableTransformSkip", "LONG", "int", "bEnableTransformSkip: Allow intra coded blocks to be encoded directly as residual without the DCT transform, when this improves efficiency: 0=off, 1=on"},

		// video encoder param [x265] nr-intra, nr-inter
		{"noiseReductionIntra", "LONG", "int", "noiseReductionIntra: An integer value in range of 0 to 2000, which denotes strength of noise reduction in intra CUs"},
		{"noiseReductionInter", "LONG", "int", "noiseReductionInter: An integer value in range of 0 to 2000, which denotes strength of noise reduction in inter CUs"},

		// video encoder param [x265] constrained intra frame
		{"bEnableConstrainedIntra", "LONG", "int", "bEnableConstrainedIntra: Enable constrained intra prediction: 0=off, 1=on"},

		// video encoder param [x265] strong intra smoothing
		{"bEnableStrongIntraSmoothing", "LONG", "int", "bEnableStrongIntraSmoothing: Enable strong intra smoothing for 32x32 blocks where the reference samples are flat: 0=off, 1=on"},

		/// video encoder param [x265] Merge
		{"maxNumMergeCand", "LONG", "int", "maxNumMergeCand: The maximum number of merge candidates that are considered during inter analysis: 1-5"},

		// video encoder param [x265] limit-refs
		{"limitReferences", "LONG", "int", "limitReferences: Limit the motion references used for each search based on the results of previous motion searches already performed for the same CU: If 0 all references are always searched"},

		// video encoder param [x265] me
		{"searchMethod", "LONG", "int", "searchMethod: ME search method: 0=DIA, 1=HEX, 2=UMH, 3=STAR, 4=FULL"},

		// video encoder param [x265] subme
		{"subpelRefine", "LONG", "int", "subpelRefine: A value between 0 and X265_MAX_SUBPEL_LEVEL which adjusts the amount of effort performed during sub-pel refine: 1-7 (X265_MAX_SUBPEL_LEVEL)"},

		// video encoder param [x265] merange
		{"searchRange", "LONG", "int", "searchRange: The maximum distance from the motion prediction that the full pel motion search is allowed to progress before terminating"},

		// video encoder param [x265] Temporal MVP
		{"bEnableTemporalMvp", "LONG", "int", "bEnableTemporalMvp: Enable availability of temporal motion vector for AMVP: 0=off, 1=on"},

		// video encoder param [x265] wpp
		{"bEnableWeightedPred", "LONG", "int", "bEnableWeightedPred: Enable weighted prediction in P slices: 0=off, 1=on"},

		// video encoder param [x265] wpb
		{"bEnableWeightedBiPred", "LONG", "int", "bEnableWeightedBiPred: Enable weighted prediction in B slices: 0=off, 1=on"},

		// video encoder param [x265] lft
		{"bEnableLoopFilter", "LONG", "int", "bEnableLoopFilter: Enable the deblocking loop filter, which improves visual quality by reducing blocking effects at block edges, particularly at lower bitrates or higher QP: 0=off, 1=on"},

		// video encoder param [x265] deblocking offsets
		{"deblockingFilterTCOffset", "LONG", "int", "deblockingFilterTCOffset: Deblocking filter tC offset [-6, 6] -6 light filter, 6 strong: -6-6"},
		{"deblockingFilterBetaOffset", "LONG", "int", "deblockingFilterBetaOffset: deblocking filter Beta offset [-6, 6] -6 light filter, 6 strong: -6-6"},

		// video encoder param [x265] sao
		{"bEnableSAO", "LONG", "int", "bEnableSAO: Enable the Sample Adaptive Offset loop filter, which reduces distortion effects by adjusting reconstructed sample values based on histogram analysis to better approximate the original samples: 0=off, 1=on"},

		{"bSaoNonDeblocked", "LONG", "int", "param: "},

		// video encoder param [x265] RDoptimisation
		{"rdLevel", "LONG", "int", "rdLevel: A value between X265_NO_RDO_NO_RDOQ and X265_RDO_LEVEL which determines the level of rate distortion optimizations to perform during mode decisions and quantization"},

		// video encoder param [x265] Early-Skip
		{"bEnableEarlySkip", "LONG", "int", "bEnableEarlySkip: Enable early skip decisions to avoid intra and inter analysis in likely skip blocks: 0=off, 1=on"},

		// video encoder param [x265] Fast-Intra
		{"bEnableFastIntra", "LONG", "int", "bEnableFastIntra: Use a faster search method to find the best intra mode: 0=off, 1=on"},

		// video encoder param [x265] tskip-fast
		{"bEnableTSkipFast", "LONG", "int", "bEnableTSkipFast: Enable a faster determination of whether skipping the DCT transform will be beneficial: 0=off, 1=on"},

		// video encoder param [x265] cu-lossless
		{"bCULossless", "LONG", "int", "bCULossless: The CU Lossless flag, when enabled, compares the rate-distortion costs for normal and lossless encoding, and chooses the best mode for each CU: 0=off, 1=on"},

		// video encoder param [x265] b-intra
		{"bIntraInBFrames", "LONG", "int", "bIntraInBFrames: Specify whether to attempt to encode intra modes in B frames: 0=off, 1=on"},

		// video encoder param [x265] rdpenalty
		{"rdPenalty", "LONG", "int", "rdPenalty: Apply an optional penalty to the estimated cost of 32x32 intra blocks in non-intra slices: 0=disabled, 1=small penalty, 2=full penalty"},

		// video encoder param [x265] psy-rd, psy-rdoq
		{"psyRd", "DOUBLE", "double", "psyRd: Psycho-visual rate-distortion strength: 0-2.0"},
		{"psyRdoq", "DOUBLE", "double", "psyRdoq: Strength of psycho-visual optimizations in quantization: 0-50.0"},

		// video encoder param [x265] analysis-file
		{"analysisMode", "LONG", "int", "analysisMode: If X265_ANALYSIS_SAVE, write per-frame analysis information into analysis buffers"},

		// video encoder param [x265] lossless
		{"bLossless", "LONG", "int", "bLossless: The lossless flag enables true lossless coding, bypassing scaling, transform, quantization and in-loop filter processes: o=off, 1=on"},

		// video encoder param [x265] cu - chroma - offset
		{"cbQpOffset", "LONG", "int", "cbQpOffset: Generally a small signed integer which offsets the QP used to quantize the Cb chroma residual (delta from luma QP specified by rate-control)"},
		{"crQpOffset", "LONG", "int", "crQpOffset: Generally a small signed integer which offsets the QP used to quantize the Cr chroma residual (delta from luma QP specified by rate-control)"},

		// video encoder param [x265] rateControlMode
		{"rateControlMode", "LONG", "int", "rateControlMode: Explicit mode of rate-control, necessary for API users: 0=ABR, 1=CQP, 2=CRF"},

		// video encoder param [x265] qp
		{"qp", "LONG", "int", "qp: Base QP to use for Constant QP rate control"},

		// video encoder param [x265] bitrate
		{"bitrate", "LONG", "int", "bitrate: Target bitrate for Average BitRate (ABR) rate control"},

		// video encoder param [x265] qcomp, ipratio, pbratio
		{"qCompress", "DOUBLE", "double", "qCompress: Sets the quantizer curve compression factor: 0.0-1.0"},
		{"ipFactor", "DOUBLE", "double", "ipFactor: QP offset between I/P and P/B frames"},
		{"pbFactor", "DOUBLE", "double", "pbFactor: QP offset between I/P and P/B frames"},

		// video encoder param [x265] crf
		{"rfConstant", "DOUBLE", "double", "rfConstant: Ratefactor constant: targets a certain constant quality: 0.0-51.0"},

		// video encoder param [x265] qpstep, aq-mode, aq-strength, vbv-*
		{"qpStep", "LONG", "int", "qpStep: Max QP difference between frames"},

		{"aqMode", "LONG", "int", "aqMode: Enable adaptive quantization: 0=none, 1=variance, 2=auto-variance, 3=auto-variance-biased"},
		{"aqStrength", "DOUBLE", "double", "aqStrength: Sets the strength of AQ bias towards low detail CTUs: 0.0-3.0"},

		{"vbvMaxBitrate", "LONG", "int", "vbvMaxBitrate: Maximum rate the VBV buffer should be assumed to refill at"},
		{"vbvBufferSize", "LONG", "int", "vbvBufferSize: Size of the VBV buffer in kilobits"},
		{"vbvBufferInit", "DOUBLE", "double", "vbvBufferInit: How full the VBV buffer must be before playback starts: 0.0-1.0"},

		// video encoder param [x265] cu - tree
		{"cuTree", "LONG", "int", "cuTree: Enable CUTree rate-control"},

		// video encoder param [x265] crf max/min
		{"rfConstantMax", "DOUBLE", "double", "rfConstantMax: In CRF mode, maximum CRF as caused by VBV"},
		{"rfConstantMin", "DOUBLE", "double", "rfConstantMin: In CRF mode, minimum CRF as caused by VBV"},

		// video encoder param [x265] qblur, cplxblur
		{"qblur", "DOUBLE", "double", "qblur: Temporally blur quants"},
		{"complexityBlur", "DOUBLE", "double", "complexityBlur: Temporally blur complexity"},

		// video encoder param [x265] slow-firstpass
		{"bEnableSlowFirstPass", "LONG", "int", "bEnableSlowFirstPass: Enable slow and a more detailed first pass encode in multi pass rate control: 0=off, 1=on"},

		// video encoder param [x265] rc-strict CBR
		{"bStrictCbr", "LONG", "int", "bStrictCbr: Enable stricter conditions to check bitrate deviations in CBR mode: 0=off, 1=on"},

		// video encoder param [x265] aq-size
		{"qgSize", "LONG", "int", "qgSize: Enable adaptive quantization at CU granularity: 64, 32, 16"},

		// Aspect Ratio
		{"aspectRatioIdc", "LONG", "int", "aspectRatioIdc: Aspect ratio idc to be added to the VUI"},
		{"sarWidth", "LONG", "int", "sarWidth: Sample Aspect Ratio width in arbitrary units to be added to the VUI only if aspectRatioIdc is set to 255"},
		{"sarHeight", "LONG", "int", "sarHeight: Sample Aspect Ratio height in arbitrary units to be added to the VUI only if aspectRatioIdc is set to 255"},

		// OverScan
		{"bEnableOverscanInfoPresentFlag", "LONG", "int", "bEnableOverscanInfoPresentFlag: Enable overscan info present flag in the VUI: 0=off, 1=on"},
		{"bEnableOverscanAppropriateFlag", "LONG", "int", "bEnableOverscanAppropriateFlag: Enable overscan appropriate flag: 0=off, 1=on"},

		// Video Signal
		{"bEnableVideoSignalTypePresentFlag", "LONG", "int", "bEnableVideoSignalTypePresentFlag: Video signal type present flag of the VUI: 0=off, 1=on"},
		{"videoFormat", "LONG", "int", "videoFormat: Video format of the source video: 0=component, 1=PAL, 2=TSC, 3=SECAM, 4=MAC, 5=unspecified"},
		{"bEnableVideoFullRangeFlag", "LONG", "int", "bEnableVideoFullRangeFlag: Video full range flag indicates the black level and range of the luma and chroma signals as derived from E'Y, E'PB, and E'PR or E'R, E'G, and E'B real-valued component signals: 0=off, 1=on"},
		{"bEnableColorDescriptionPresentFlag", "LONG", "int", "bEnableColorDescriptionPresentFlag: Color description present flag in the VUI."},
		{"colorPrimaries", "LONG", "int", "colorPrimaries: Color primaries holds the chromacity coordinates of the source primaries"},
		{"transferCharacteristics", "LONG", "int", "transferCharacteristics: Transfer characteristics indicates the opto-electronic transfer characteristic of the source picture"},
		{"matrixCoeffs", "LONG", "int", "matrixCoeffs: Matrix coefficients used to derive the luma and chroma signals from the red, blue and green primaries"},
		{"bEnableChromaLocInfoPresentFlag", "LONG", "int", "bEnableChromaLocInfoPresentFlag: Chroma location info present flag adds chroma_sample_loc_type_top_field and chroma_sample_loc_type_bottom_field to the VUI: 0=off, 1=on"},
		{"chromaSampleLocTypeTopField", "LONG", "int", "chromaSampleLocTypeTopField: Chroma sample location type top field holds the chroma location in the top field"},
		{"chromaSampleLocTypeBottomField", "LONG", "int", "chromaSampleLocTypeBottomField: Chroma sample location type bottom field holds the chroma location in the bottom field"},

		// Default Display Window
		{"bEnableDefaultDisplayWindowFlag", "LONG", "int", "bEnableDefaultDisplayWindowFlag: Default display window flag adds def_disp_win_left_offset, def_disp_win_right_offset, def_disp_win_top_offset and def_disp_win_bottom_offset to the VUI: 0=off, 1=on"},
		{"defDispWinLeftOffset", "LONG", "int", "defDispWinLeftOffset: Default display window left offset holds the left offset with the conformance cropping window to further crop the displayed window"},
		{"defDispWinRightOffset", "LONG", "int", "defDispWinRightOffset: Default display window right offset holds the right offset with the conformance cropping window to further crop the displayed window"},
		{"defDispWinTopOffset", "LONG", "int", "defDispWinTopOffset: Default display window top offset holds the top offset with the conformance cropping window to further crop the displayed window"},
		{"defDispWinBottomOffset", "LONG", "int", "defDispWinBottomOffset: Default display window bottom offset holds the bottom offset with the conformance cropping window to further crop the displayed window"},

		//HDR SEI
		{"maxCLL", "LONG", "int", "maxCLL: Maximum Content light level(MaxCLL), specified as integer that indicates the maximum pixel intensity level in units of 1 candela per square metre of the bitstream"},
		{"maxFALL", "LONG", "int", "maxFALL:  Maximum Frame Average Light Level(MaxFALL), specified as integer that indicates the maximum frame average intensity level in units of 1 candela per square metre of the bitstream"},

		// min-luma and max-luma
		{"minLuma", "LONG", "int", "minLuma: Minimum luma level of input source picture, specified as a integer which would automatically increase any luma values below the specified --min-luma value to that value"},
		{"maxLuma", "LONG", "int", "maxLuma: Maximum luma level of input source picture, specified as a integer which would automatically decrease any luma values above the specified --max-luma value to that value"},
	};

	/**
	 * Loaded by case 7 under group "x264" with base 80000, so qp, row 20, gets settingIndex 80020.
	 * The crop-rect type "LONGARRAY:4" is split at the colon into data type 2 with dataArrLength
	 * 4, while "DOUBLE" rows such as crf get type 3. The map is chosen for implementation 7
	 * whenever the codec is not 8, 9 or 12.
	 */
	public static final String[][] X264_VIDEOENCODING_PARAMETERS = {
		// Parameter name, value type, native data type, description
		{"profile", "LONG", "uint32_t", "profile: -1=[profile-in-template], 0=baseline, 1=main, 2=high"},
		{"preset", "LONG", "uint32_t", "preset: -1=[no-preset], 0=ultrafast, 1=superfast, 2=veryfast, 3=faster, 4=fast, 5=medium, 6=slow, 7=slower, 8=veryslow, 9=placebo"},
		{"tune", "LONG", "int32_t", "tune: -1=[no-tuning], 0=film, 1=animation, 2=grain, 3=stillimage, 4=psnr, 5=ssim, 6=fastdecode, 7=zerolatency"},
		{"tune-zerolatency", "LONG", "int32_t", "tune-zerolatency: Tune for zero latency (required for live): 1=enable, 0=disable"},
		{"keyint", "LONG", "uint32_t", "keyint: Maximum GOP size: 1073741824=X264_KEYINT_MAX_INFINITE, n=GOP size"},
		{"min-keyint", "LONG", "uint32_t", "min-keyint: Minimum GOP size: 0=auto"},
		{"scenecut", "LONG", "uint32_t", "scenecut: How aggressively to insert extra I-frames: 0=off"},
		{"intra-refresh", "LONG", "uint32_t", "intra-refresh: Use Periodic Intra Refresh instead of IDR frames: 0=off, 1=on"},
		{"bframes", "LONG", "uint32_t", "bframes: Number of B-frames between I and P: 0=off"},
		{"b-adapt", "LONG", "uint32_t", "b-adapt: Adaptive B-frame decision method: 0=disable, 1=fast, 2=optimal (slow with high bframes)"},
		{"b-bias", "LONG", "uint32_t", "b-bias: Influences how often B-frames are used"},
		{"b-pyramid", "LONG", "uint32_t", "b-pyramid: Keep some B-frames as references: 0=off, 1=strict hierarchical, 2=normal"},
		{"open-gop", "LONG", "uint32_t", "open-gop: Use recovery points to close GOPs (Only available with b-frames): 0=false, 1=true"},
		{"cabac", "LONG", "uint32_t", "cabac: Enable CABAC: 1=enable CABAC, 0=disable CABAC"},
		{"ref", "LONG", "uint32_t", "ref: Number of reference frames"},
		{"deblock", "LONG", "uint32_t", "deblock: Enable loop filter: 1=enable loop filter, 0=disable loop filter"},
		{"deblock-alpha", "LONG", "uint32_t", "deblock-alpha: Loop filter parameters: alpha"},
		{"deblock-beta", "LONG", "uint32_t", "deblock-beta: Loop filter parameters: beta"},
		{"slices", "LONG", "uint32_t", "slices: Number of slices per frame"},
		{"constrained-intra", "LONG", "uint32_t", "constrained-intra: Enable constrained intra prediction"},
		{"qp", "LONG", "uint32_t", "qp: Force constant QP: 0-69, 0=lossless"},
		{"bitrate", "LONG", "uint32_t", "bitrate: Set bitrate (kbit/s)"},
		{"crf", "DOUBLE", "double", "crf: Quality-based VBR (0-51)"},
		{"crf-max", "DOUBLE", "double", "crf-max: With CRF+VBV, limit RF to this value (May cause VBV underflows!)"},
		{"rc-lookahead", "LONG", "uint32_t", "rc-lookahead: Number of frames for frametype lookahead"},
		{"vbv-maxrate", "LONG", "uint32_t", "vbv-maxrate: Max local bitrate (kbit/s)"},
		{"vbv-bufsize", "LONG", "uint32_t", "vbv-bufsize: Set size of the VBV buffer (kbit)"},
		{"vbv-init", "DOUBLE", "double", "vbv-init: Initial VBV buffer occupancy"},
		{"qpmin", "LONG", "uint32_t", "qpmin: Set min QP"},
		{"qpmax", "LONG", "uint32_t", "qpmax: Set max QP"},
		{"qpstep", "LONG", "uint32_t", "qpstep: Set max QP step"},
		{"ratetol", "DOUBLE", "double", "ratetol: Tolerance of ABR ratecontrol and VBV"},
		{"ipratio", "DOUBLE", "double", "ipratio: QP factor between I and P"},
		{"pbratio", "DOUBLE", "double", "pbratio: QP factor between P and B"},
		{"chroma-qp-offset", "LONG", "uint32_t", "chroma-qp-offset: QP difference between chroma and luma"},
		{"aq-mode", "LONG", "uint32_t", "aq-mode: AQ method: 0=disable, 1=variance AQ, 2=auto-variable AQ (experimental)"},
		{"aq-strength", "DOUBLE", "double", "aq-strength: Reduces blocking and blurring in flat and textured areas"},
		{"mbtree", "LONG", "uint32_t", "mbtree: Enable mb-tree ratecontrol: 0=enable, 1=disable"},
		{"qcomp", "DOUBLE", "double", "qcomp: QP curve compression"},
		{"cplxblur", "DOUBLE", "double", "cplxblur: Reduce fluctuations in QP (before curve compression)"},
		{"qblur", "DOUBLE", "double", "qblur: Reduce fluctuations in QP (after curve compression)"},
		{"partitions", "LONG", "uint32_t", "partitions: Partitions to consider (mask): 0x00=none, 0x133=all, 0x01=i4x4, 0x02=i8x8, 0x10=p8x8, 0x20=p4x4, 0x100=b8x8"},
		{"direct", "LONG", "uint32_t", "direct: Direct MV prediction mode: 0=none, 1=spatial, 2=temporal, 3=auto"},
		{"weightb", "LONG", "uint32_t", "weightb: Enable weighted prediction for B-frames: 1=enable, 0=disable"},
		{"weightp", "LONG", "uint32_t", "weightp: Weighted prediction for P-frames: 0=disable, 1=weighted refs, 2=weighted refs + dubplicates"},
		{"me", "LONG", "uint32_t", "me: Integer pixel motion estimation method: 0=dia, 1=hex, 2=umh, 3=esa, 4=tesa"},
		{"merange", "LONG", "uint32_t", "merange: Maximum motion vector search range"},
		{"mvrange", "LONG", "uint32_t", "mvrange: Maximum motion vector length"},
		{"mvrange-thread", "LONG", "uint32_t", "mvrange-thread: Minimum buffer between threads"},
		{"subme", "LONG", "uint32_t", "subme: Subpixel motion estimation and mode decision: 0=fullpel only (not recommended), 1=SAD mode decision, one qpel iteration, 2=SATD mode decision, 3-5=Progressively more qpel, 6=RD mode decision for I/P-frames, 7=RD mode decision for all frames, 8=RD refinement for I/P-frames, 9=RD refinement for all frames, 10=QP-RD - requires trellis=2, aq-mode>0, 11=Full RD: disable all early terminations"},
		{"psy-rd-rd", "DOUBLE", "double", "psy-rd-rd: Strength of psychovisual optimization (requires subme>=6)"},
		{"psy-rd-trellis", "DOUBLE", "double", "psy-rd-trellis: Strength of psychovisual optimization (requires trellis, experimental)"},
		{"psy", "LONG", "uint32_t", "psy: Enable all visual optimizations that worsen both PSNR and SSIM"},
		{"mixed-refs", "LONG", "uint32_t", "mixed-refs: Decide references on a per partition basis"},
		{"chroma-me", "LONG", "uint32_t", "chroma-me: Enable chroma in motion estimation"},
		{"8x8dct", "LONG", "uint32_t", "8x8dct: Enable adaptive spatial transform size"},
		{"trellis", "LONG", "uint32_t", "trellis: Trellis RD quantization: 0=disable, 1=enable only on final encode of a MB, 2=enable on all mode decisions"},
		{"fast-pskip", "LONG", "uint32_t", "fast-pskip: Enable early SKIP detection on P-frames"},
		{"dct-decimate", "LONG", "uint32_t", "dct-decimate: Enable coefficient thresholding on P-frames"},
		{"nr", "LONG", "uint32_t", "nr: Noise reduction"},
		{"deadzone-inter", "LONG", "uint32_t", "deadzone-inter: Set the size of the inter luma quantization deadzone (deadzones should be in the range 0 - 32)"},
		{"deadzone-intra", "LONG", "uint32_t", "deadzone-intra: Set the size of the intra luma quantization deadzone (deadzones should be in the range 0 - 32)"},
		{"cqm", "LONG", "uint32_t", "cqm: Preset quant matrices: 0=flat, 1=jvt"},
		{"overscan", "LONG", "uint32_t", "overscan: VUI: Specify crop overscan setting: 0=undef, 1=show, 2=crop"},
		{"videoformat", "LONG", "uint32_t", "videoformat: VUI: Specify video format: 0=component, 1=pal, 2=ntsc, 3=secam, 4=mac, 5=undef"},
		{"range", "LONG", "uint32_t", "range: VUI: Specify color range: -1=auto, 0=tv, 1=pc"},
		{"colorprim", "LONG", "uint32_t", "colorprim: VUI: Specify color primaries: 1=bt709, 2=undef, 4=bt470m, 5=bt470bg, 6=smpte170m, 7=smpte240m, 8=film"},
		{"transfer", "LONG", "uint32_t", "transfer: VUI: Specify transfer characteristics: 1=bt709, 2=undef, 4=bt470m, 5=bt470bg, 6=smpte170m, 7=smpte240m, 8=linear, 9=log100, 10=log316"},
		{"colormatrix", "LONG", "uint32_t", "colormatrix: VUI: Specify color matrix setting: 09=GBR, 1=bt709, 2=undef, 4=fcc, 5=bt470bg, 6=smpte170m, 7=smpte240m, 8=YCgCo"},
		{"chromaloc", "LONG", "uint32_t", "chromaloc: VUI: Specify chroma sample location (0 to 5)"},
		{"nal-hrd", "LONG", "uint32_t", "nal-hrd: Signal HRD information (requires vbv-bufsize): 0=none, 1=vbr, 2=cbr"},
		{"pic-struct", "LONG", "uint32_t", "pic-struct: VUI: Force pic_struct in Picture Timing SEI"},
		{"crop-rect", "LONGARRAY:4", "uint32_t", "pic-struct: VUI: Add 'left,top,right,bottom' to the bitstream-level cropping rectangle"},

		{"threads", "LONG", "uint32_t", "threads: Force a specific number of threads"},
		{"lookahead-threads", "LONG", "uint32_t", "lookahead-threads: Force a specific number of lookahead threads"},
		{"sliced-threads", "LONG", "uint32_t", "sliced-threads: Low-latency but lower-efficiency threading"},
		{"sync-lookahead", "LONG", "uint32_t", "sync-lookahead: Number of buffer frames for threaded lookahead"},
		{"non-deterministic", "LONG", "uint32_t", "non-deterministic: Slightly improve quality of SMP, at the cost of repeatability"},
		{"cpu-independent", "LONG", "uint32_t", "cpu-independent: Ensure exact reproducibility across different cpus, as opposed to letting them select different algorithms"},
		{"asm", "LONG", "uint32_t", "asm: Override CPU detection"},
		{"no-asm", "LONG", "uint32_t", "no-asm: Disable all CPU optimizations"},
		{"visualize", "LONG", "uint32_t", "visualize: Show MB types overlayed on the encoded video (currently not enabled)"},
		{"sps-id", "LONG", "uint32_t", "sps-id: Set SPS and PPS id numbers"},
		{"aud", "LONG", "uint32_t", "aud: Use access unit delimiters"},
		{"force-cfr", "LONG", "uint32_t", "force-cfr: Force constant framerate timestamp generation"},
		{"log-level", "LONG", "uint32_t", "log-level: 0=none, 1=error, 2=warning, 3=info, 4=debug"},
		{"repeat-headers", "LONG", "uint32_t", "repeat-headers: Repeat SPS/PPS for I frames"},
		{"annexb", "LONG", "uint32_t", "annexb: if set, place start codes (4 bytes) before NAL units, otherwise place size (4 bytes) before NAL units"},
		{"opencl", "LONG", "uint32_t", "open: Enabled OpenCL accelerated encoding"},
		{"level-idc", "LONG", "uint32_t", "level-idc: Set encoding level"}
	};

	/**
	 * Row name in MAINCONCEPT_AUDIOAACENCODING_PARAMETERS, kept as a constant so callers can build
	 * the exact key. It is already lowercase, so the stored key is "he" and its holder gets
	 * settingIndex 40004 as row 4 of that table.
	 */
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "he";
	/**
	 * Loaded by case 3 of the static loop with group "mainconcept" and base 40000, into the map
	 * registered under "mainconcept" in paramaterMapAudioEncode. The group name equals the video
	 * encoder's, so only the index range, 40000 upward against 10000 upward, tells the two apart.
	 * audioEncodeImplementationToPrefix chooses this map for every audio codec other than 12; it
	 * holds 18 rows.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = {
		// Parameter name, value type, native data type, description
		{"mpeg_version", "LONG", "uint32_t", "mpeg version: 6=MPEG2_AAC_AUDIO, 7=MPEG4_AAC_AUDIO, 16=MPEG4_AAC_AUDIO_PSP"},
		{"aac_object_type", "LONG", "uint32_t", "aac object type"},
		{"hf_cutoff", "LONG", "uint32_t", "high frequency cut-off"},
		{"vbr", "LONG", "uint32_t", "variable bitrate mode: 0 = off"},
		{MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE, "LONG", "uint32_t", "high efficiency: 0=off, 1=HE-v1, 2=HE-v"},
		{"protect_adts_stream", "LONG", "uint32_t", "crc protection: 0=off, 1=on"},
		{"tns", "LONG", "uint32_t", "temporal noise shaping (tns) algorithm: 0=off, 1=on"},
		{"channel_copy", "LONG", "uint32_t", "channel copy: 0=donothing, 1=copy-left-over-right, 2=copy-right-over-left"},
		{"input_channels", "LONG", "uint32_t", "input channels : Number of audio channels at the input"},
		{"audio_bitrate_index", "LONG", "uint32_t", "audio bitrate index : Range between 0 to 31"},
		{"header_type", "LONG", "uint32_t", "header type: 0=AAC_HEADER_RAW, 1=AAC_HEADER_ADTS, 2=AAC_HEADER_LATMLOAS"},
		{"bits_per_sample", "LONG", "uint32_t", "bits per sample: 8=AAC_BITS_PER_SAMPLE_08, 16=AAC_BITS_PER_SAMPLE_16, 24=AAC_BITS_PER_SAMPLE_24, 32=AAC_BITS_PER_SAMPLE_FLOAT"},
		{"pts_offset", "LONG", "int64_t", "pts offset: This field specifies the time stamp offset (starting value). Default value is 0"},
		{"pts_units", "LONG", "int32_t", "pts units: Units for the time stamp offset. Default value is 27.000.000 MHz"},
		{"ch_mode", "LONG", "uint32_t", "ch mode: 0=AAC_CH_MODE_AUTO, 7=AAC_CH_MODE_7_1_FRONT_CHANNEL, 12=AAC_CH_MODE_7_1_BACK_CHANNEL"},
		{"LFE_filtering", "LONG", "uint32_t", "LFE filtering: Enable/Disable LFE filtering flag"},
		{"restart_interval", "LONG", "int64_t", "restart interval: Time stamp restart interval (measured in pts)"},
		{"audio_bitrate_custom", "LONG", "uint16_t", "Custom audio bit rate, in kbits/s. Has effect only when audio_bitrate_index is set to AAC_AUDIOBITRATE_CUSTOM(0)"}
	};
	
	/**
	 * Loaded by case 17 under group "opus" with base 190000; the single gain row gets settingIndex
	 * 190000. Its type is written in lowercase, "double", but the loop compares with
	 * equalsIgnoreCase, so it still becomes data type 3. The map is reached for audio codec 12.
	 */
	public static final String[][] OPUS_AUDIOENCODING_PARAMETERS = {
		// Parameter name, value type, native data type, description
		{"gain", "double", "double", "gain: audio gain in decibels (default 0.0)"}
	};

	/**
	 * Loaded by case 11 under group "vaapi-vp9" with base 120000, so profile is 120000 and
	 * keyFrameFollow, the last of 28 rows, is 120027. The map is chosen when the video codec is 8
	 * and the implementation is 12.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_VP9_PARAMETERS = {
		// Parameter name, value type, native data type, description
		{"profile", "LONG", "unsigned int", "profile: (only profile0 supported at this time) 19:profile0, 20:profile1, 21:profile2, 22:profile3"},
		{"level", "LONG", "unsigned int","level: NA"},
		{"width", "LONG", "unsigned int","width: Frame width rounded up to 8-bits"},
		{"height", "LONG", "unsigned int","height: Frame height rounded up to 8-bits"},
		{"frameRateNum", "LONG", "unsigned int","frameRateNum: Frame rate enumerator"},
		{"frameRateDenom", "LONG", "unsigned int","frameRateDenom: Frame rate denominator"},
		{"intraPeriod", "LONG", "unsigned int","intraPeriod: Key frame interval"},
		{"ipPeriod", "LONG", "unsigned int","ipPeriod: IDR period"},
		{"numRefFrames", "LONG", "unsigned int","numRefFrames: Number of reference frames"},
		{"rcMode", "LONG", "unsigned int","rcMode: Rate control mode (only CBR and CQP support at this time): 1:RC_NONE, 2:RC_CBR, 4:RC_VBR, 8:RC_VC (video conference), 16:RC_CQP, 32:RC_VBR_CONSTRAINED"},
		{"rc_bitRate", "LONG", "unsigned int","rc_bitRate: Bitrate bits per second"},
		{"rc_initQP", "LONG", "unsigned int","rc_initQP: Initial QP"},
		{"rc_minQP", "LONG", "unsigned int","rc_minQP: Minimum QP"},
		{"rc_maxQP", "LONG", "unsigned int","rc_maxQP: Maximum QP"},
		{"rc_windowSize", "LONG", "unsigned int","rc_windowSize: Rate control window size (milliseconds)"},
		{"rc_targetPercentage", "LONG", "unsigned int","rc_targetPercentage: VBR target percentage"},
		{"rc_disableFrameSkip", "LONG", "unsigned int","rc_disableFrameSkip: Disable frame skip"},
		{"rc_disableBitsStuffing", "LONG", "unsigned int","rc_disableBitsStuffing: Disable bits stuffing"},
		{"rc_diffQPIP", "LONG", "unsigned int","rc_diffQPIP: P frame qp minus initQP"},
		{"rc_diffQPIB", "LONG", "unsigned int","rc_diffQPIB: B frame qp minus initQP"},
		{"leastInputCount", "LONG", "unsigned int","leastInputCount: Number of frames in encoder"},
		{"enableLowPower", "LONG", "unsigned int","enableLowPower: Enable low power"},
		{"bitDepth", "LONG", "unsigned int","bitDepth: Bit depth"},
		{"referenceMode", "LONG", "unsigned int","referenceMode: Reference mode"},
		{"rc_bufferSize", "LONG", "unsigned int","rc_bufferSize: Rate control buffer size (bits)"},
		{"rc_initBufferFullness", "LONG", "unsigned int","rc_initBufferFullness: Rate control initial buffer size (bits)"},
		{"qualityLevel", "LONG", "unsigned int","qualityLevel: 0:default, 1:min - 7:max"},
		{"keyFrameFollow", "LONG", "unsigned int","keyFrameFollow: 0:off, 1:on"}
	};

	/**
	 * Intel QuickSync H.264 video encoding parameters, rows {name, type, C type, description} like
	 * the tables around it (group index 20000, map key "quicksync"). No source names these
	 * parameters, so the table has no rows and the "quicksync" map stays empty.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][]
			{
			};

	/**
	 * Intel QuickSync H.265 video encoding parameters (group index 170000, map key
	 * "quicksync-265"). No source names these parameters either, so the table has no rows.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_H265_PARAMETERS = new String[][]
			{
			};

	/*
	 * Static tables that describe native encoder parameters, such as the VA-API H.264
	 * and H.265 video encoding settings and the IPP H.263 video encoding settings.
	 * Each table row gives a parameter name, its type, its C type and a description.
	 */
	public static final String[][]	VAAPI_VIDEOENCODING_H264_PARAMETERS			= new String[][]
			{
				{"profile", "LONG", "unsigned int", "profile: 5:baseline, 13:baseline-constrained, 6:main, 7:high"},
				{"level", "LONG", "unsigned int", "level: AVC level"},
				{"width", "LONG", "unsigned int", "width: Frame width rounded up to 8-bits"},
				{"height", "LONG", "unsigned int", "height: Frame height rounded up to 8-bits"},
				{"frameRateNum", "LONG", "unsigned int", "frameRateNum: Frame rate enumerator"},
				{"frameRateDenom", "LONG", "unsigned int", "frameRateDenom: Frame rate denominator"},
				{"intraPeriod", "LONG", "unsigned int", "intraPeriod: Key frame interval"},
				{"ipPeriod", "LONG", "unsigned int", "ipPeriod: IDR period"},
				{"numRefFrames", "LONG", "unsigned int", "numRefFrames: Number of reference frames"},
				{"rcMode", "LONG", "unsigned int", "rcMode: Rate control mode (only CBR, CQP and VBR support at this time): 1:RC_NONE, 2:RC_CBR, 4:RC_VBR, 8:RC_VC (video conference), 16:RC_CQP, 32:RC_VBR_CONSTRAINED"},
				{"rc_bitRate", "LONG", "unsigned int", "rc_bitRate: Bitrate bits per second" },
				{"rc_initQP", "LONG", "unsigned int", "rc_initQP: Initial QP" },
				{"rc_minQP", "LONG", "unsigned int", "rc_minQP: Minimum QP" },
				{"rc_maxQP", "LONG", "unsigned int", "rc_maxQP: Maximum QP" },
				{"rc_disableFrameSkip", "LONG", "unsigned int", "rc_disableFrameSkip: Disable frame skip" },
				{"rc_disableBitsStuffing", "LONG", "unsigned int", "rc_disableBitsStuffing: Disable bits stuffing" },
				{"rc_diffQPIP", "LONG", "unsigned int", "rc_diffQPIP: P frame qp minus initQP" },
				{"rc_diffQPIB", "LONG", "unsigned int", "rc_diffQPIB: B frame qp minus initQP" },
				{"rc_windowSize", "LONG", "unsigned int", "rc_windowSize: Rate control window size (milliseconds)" },
				{"rc_targetPercentage", "LONG", "unsigned int", "rc_targetPercentage: VBR target percentage" },
				{"rc_bufferSize", "LONG", "unsigned int", "rc_bufferSize: Rate control buffer size (bits)" },
				{"rc_initBufferFullness", "LONG", "unsigned int", "rc_initBufferFullness: Rate control initial buffer size (bits)" },
				{"leastInputCount", "LONG", "unsigned int", "leastInputCount: Number of frames in encoder" },
				{"enableLowPower", "LONG", "unsigned int", "enableLowPower: Enable low power" },
				{"bitDepth", "LONG", "unsigned int", "bitDepth: Bit depth" },
				{"basicUnitSize", "LONG", "unsigned int", "basicUnitSize: FUTURE" },
				{"maxSliceSize", "LONG", "unsigned int", "maxSliceSize: FUTURE" },
				{"idrInterval", "LONG", "unsigned int", "idrInterval: How many Intra frames will have an IDR frame" },
				{"sar_width", "LONG", "unsigned int", "sar_width: FUTURE" },
				{"sar_height", "LONG", "unsigned int", "sar_height: FUTURE" },
				{"deblockAlphaOffsetDiv2", "LONG", "unsigned int", "deblockAlphaOffsetDiv2: same as slice_alpha_c0_offset_div2 defined in h264 spec 7.4.3" },
				{"deblockBetaOffsetDiv2", "LONG", "unsigned int", "deblockBetaOffsetDiv2: same as slice_beta_offset_div2 defined in h264 spec 7.4.3" },
				{"temporalLayerNum", "LONG", "unsigned int", "temporalLayerNum: FUTURE" },
				{"priorityId", "LONG", "unsigned int", "priorityId: FUTURE" },
				{"enableCabac", "LONG", "unsigned int", "enableCabac: Enable CABAC entropy encoding" },
				{"enableDct8x8", "LONG", "unsigned int", "enableDct8x8: Enable 8x8 for high profile" },
				{"enableDeblockFilter", "LONG", "unsigned int", "enableDeblockFilter: Enable deblocking filter" },
				{"enablePrefixNalUnit", "LONG", "unsigned int", "enablePrefixNalUnit: NA" },
				{"enableVUI", "LONG", "unsigned int", "enableVUI: FUTURE" },
				{"qualityLevel", "LONG", "unsigned int", "qualityLevel: 0:default, 1:min - 7:max" },
				{"keyFrameFollow", "LONG", "unsigned int", "keyFrameFollow: 0:off, 1:on" },
			};	

	/**
	 * Loaded by case 15 with base 160000, but the holders get groupName "vaapi-h265" while the map
	 * holding them is registered under "vaapi-265", the string videoEncodeImplementationToPrefix
	 * returns for codec 12 with implementation 16. Lookups go by the registered key, so a dotted
	 * name reaches this map as a fallback only with the qualifier "vaapi-265.", not "vaapi-h265.".
	 */
	public static final String[][]	VAAPI_VIDEOENCODING_H265_PARAMETERS			= new String[][]
			{
				{"profile", "LONG", "unsigned int", "profile: 5:baseline, 13:baseline-constrained, 6:main, 7:high"},
				{"level", "LONG", "unsigned int", "level: AVC level"},
				{"width", "LONG", "unsigned int", "width: Frame width rounded up to 8-bits"},
				{"height", "LONG", "unsigned int", "height: Frame height rounded up to 8-bits"},
				{"frameRateNum", "LONG", "unsigned int", "frameRateNum: Frame rate enumerator"},
				{"frameRateDenom", "LONG", "unsigned int", "frameRateDenom: Frame rate denominator"},
				{"intraPeriod", "LONG", "unsigned int", "intraPeriod: Key frame interval"},
				{"ipPeriod", "LONG", "unsigned int", "ipPeriod: IDR period"},
				{"numRefFrames", "LONG", "unsigned int", "numRefFrames: Number of reference frames"},
				{"rcMode", "LONG", "unsigned int", "rcMode: Rate control mode (only CBR, CQP and VBR support at this time): 1:RC_NONE, 2:RC_CBR, 4:RC_VBR, 8:RC_VC (video conference), 16:RC_CQP, 32:RC_VBR_CONSTRAINED"},
				{"rc_bitRate", "LONG", "unsigned int", "rc_bitRate: Bitrate bits per second" },
				{"rc_initQP", "LONG", "unsigned int", "rc_initQP: Initial QP" },
				{"rc_minQP", "LONG", "unsigned int", "rc_minQP: Minimum QP" },
				{"rc_maxQP", "LONG", "unsigned int", "rc_maxQP: Maximum QP" },
				{"rc_disableFrameSkip", "LONG", "unsigned int", "rc_disableFrameSkip: Disable frame skip" },
				{"rc_disableBitsStuffing", "LONG", "unsigned int", "rc_disableBitsStuffing: Disable bits stuffing" },
				{"rc_diffQPIP", "LONG", "unsigned int", "rc_diffQPIP: P frame qp minus initQP" },
				{"rc_diffQPIB", "LONG", "unsigned int", "rc_diffQPIB: B frame qp minus initQP" },
				{"rc_windowSize", "LONG", "unsigned int", "rc_windowSize: Rate control window size (milliseconds)" },
				{"rc_targetPercentage", "LONG", "unsigned int", "rc_targetPercentage: VBR target percentage" },
				{"rc_bufferSize", "LONG", "unsigned int", "rc_bufferSize: Rate control buffer size (bits)" },
				{"rc_initBufferFullness", "LONG", "unsigned int", "rc_initBufferFullness: Rate control initial buffer size (bits)" },
				{"leastInputCount", "LONG", "unsigned int", "leastInputCount: Number of frames in encoder" },
				{"enableLowPower", "LONG", "unsigned int", "enableLowPower: Enable low power" },
				{"bitDepth", "LONG", "unsigned int", "bitDepth: Bit depth" },
				{"basicUnitSize", "LONG", "unsigned int", "basicUnitSize: FUTURE" },
				{"maxSliceSize", "LONG", "unsigned int", "maxSliceSize: FUTURE" },
				{"idrInterval", "LONG", "unsigned int", "idrInterval: How many Intra frames will have an IDR frame" },
				{"sar_width", "LONG", "unsigned int", "sar_width: FUTURE" },
				{"sar_height", "LONG", "unsigned int", "sar_height: FUTURE" },
				{"deblockAlphaOffsetDiv2", "LONG", "unsigned int", "deblockAlphaOffsetDiv2: same as slice_alpha_c0_offset_div2 defined in h264 spec 7.4.3" },
				{"deblockBetaOffsetDiv2", "LONG", "unsigned int", "deblockBetaOffsetDiv2: same as slice_beta_offset_div2 defined in h264 spec 7.4.3" },
				{"temporalLayerNum", "LONG", "unsigned int", "temporalLayerNum: FUTURE" },
				{"priorityId", "LONG", "unsigned int", "priorityId: FUTURE" },
				{"enableCabac", "LONG", "unsigned int", "enableCabac: Enable CABAC entropy encoding" },
				{"enableDct8x8", "LONG", "unsigned int", "enableDct8x8: Enable 8x8 for high profile" },
				{"enableDeblockFilter", "LONG", "unsigned int", "enableDeblockFilter: Enable deblocking filter" },
				{"enablePrefixNalUnit", "LONG", "unsigned int", "enablePrefixNalUnit: NA" },
				{"enableVUI", "LONG", "unsigned int", "enableVUI: FUTURE" },
				{"qualityLevel", "LONG", "unsigned int", "qualityLevel: 0:default, 1:min - 7:max" },
				{"keyFrameFollow", "LONG", "unsigned int", "keyFrameFollow: 0:off, 1:on" },
			};	
	
	/**
	 * Loaded by case 5 under group "ipph263" with base 60000, so PAR_height, row 21, is 60021.
	 * videoEncodeImplementationToPrefix returns "ipph263" for codec 9 before it looks at the
	 * implementation, so any implementation code reaches this map for that codec.
	 */
	public static final String[][]	IPPH263_VIDEOENCODING_PARAMETERS			= new String[][]
			{
				{"quantIPic", "LONG", "int32_t", "quantIPic"},
				{"quantPPic", "LONG", "int32_t", "quantPPic"},
				{"quantBPic", "LONG", "int32_t", "quantBPic"},
				{"IPicdist", "LONG", "int32_t", "IPicdist"},
				{"PPicdist", "LONG", "int32_t", "PPicdist"},
				{"PPicsearchWidth", "LONG", "int32_t", "PPicsearchWidth"},
				{"PPicsearchHeight", "LONG", "int32_t", "PPicsearchHeight"},
				{"MEalgorithm", "LONG", "int32_t", "MEalgorithm"},
				{"MEaccuracy", "LONG", "int32_t", "MEaccuracy"},
				{"advPred", "LONG", "int32_t", "advPred"},
				{"deblockFilt", "LONG", "int32_t", "deblockFilt"},
				{"calcPSNR", "LONG", "int32_t", "calcPSNR"},				
				{"advIntra", "LONG", "int32_t", "advIntra"},
				{"UMV", "LONG", "int32_t", "UMV"},
				{"modQuant", "LONG", "int32_t", "modQuant"},
				{"RateControl", "LONG", "int32_t", "RateControl"},
				{"BitRate", "LONG", "int32_t", "BitRate"},
				{"SceneChangeThreshold", "LONG", "int32_t", "SceneChangeThreshold"},
				{"FrameSkip", "LONG", "int32_t", "FrameSkip"},
				{"GOBheaders", "LONG", "int32_t", "GOBheaders"},
				{"PAR_width", "LONG", "int32_t", "PAR_width"},
				{"PAR_height", "LONG", "int32_t", "PAR_height"},
			};	

	/**
	 * Loaded by case 0 under group "mainconcept" with base 10000; frame_rate, row 7, gets
	 * settingIndex 10007 and data type 3. Java allows the trailing comma inside each row, so every
	 * row still has exactly four strings. The "LONGARRAY:16" and "LONGARRAY:64" rows become data
	 * type 2 with those lengths. This map is the fallback for codecs other than 8, 9 and 12 when
	 * the implementation matches no listed case.
	 */
	public final static String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS =
			//{"param name", "type", "c-style type", "description"}
		{
		  {"profile_id","LONG","int32_t","profile_id: 0=H264PROFILE_BASELINE, 1=H264PROFILE_MAIN, 3=H264PROFILE_HIGH",}
		, {"level_id","LONG","int32_t","level_id: = 10 -> 1.0, .. 51 -> 5.1",}
		, {"idr_interval","LONG","int32_t","idr_interval: gop length",}
		, {"reordering_delay","LONG","int32_t","reordering_delay: max distance between two P frames",}
		, {"interlace_mode","LONG","int32_t","interlace_mode: 0=H264_PROGRESSIVE, 1=H264_INTERLACED, 2=H264_MBAFF",}
		, {"def_horizontal_size","LONG","int32_t","def_horizontal_size",}
		, {"def_vertical_size","LONG","int32_t","def_vertical_size",}
		, {"frame_rate","DOUBLE","double","frame_rate",}
	    , {"num_reference_frames","LONG","int32_t","num_reference_frames",}
		, {"search_range","LONG","int32_t","search_range: motion search: spatial search range",}
		, {"max_l0_active","LONG","int32_t","max_l0_active: motion search: max index of reference frames in list0",}
		, {"max_l1_active","LONG","int32_t","max_l1_active: motion search: max index of reference frames in list1",}
		, {"quant_pI","LONG","int32_t","quant_pI: macro blocks: quantization parameter",}
		, {"quant_pP","LONG","int32_t","quant_pP: macro blocks: quantization parameter",}
		, {"quant_pB","LONG","int32_t","quant_pB: macro blocks: quantization parameter",}
		, {"bit_rate_mode","LONG","int32_t","bit_rate_mode: bit rate stuff: 0=H264_CBR, 1=H264_CQT, 2=H264_VBR",}
		, {"bit_rate_buffer_size","LONG","int32_t","bit_rate_buffer_size: bit rate stuff: vbv buffer size",}
		, {"bit_rate","LONG","int32_t","bit_rate: bit rate stuff: avg bitrate; if 0, use above quantization parameters",}
		, {"max_bit_rate","LONG","int32_t","max_bit_rate: bit rate stuff: max bitrate, used in VBR mode",}
		, {"inter_search_shape","LONG","int32_t","inter_search_shape: prediction: 0=H264_INTERSEARCH_16x16 (use only 16x16 block size) or 1=H264_INTERSEARCH_8x8 (use block size down to 8x8)",}
		, {"entropy_coding_mode","LONG","int32_t","entropy_coding_mode: coding mode: 0=H264_CAVLC or 1=H264_CABAC",}
		, {"use_hadamard_transform","LONG","int32_t","use_hadamard_transform: coding mode: 0=SAD is used, 1=SATD is used",}
		, {"sar_width","LONG","int32_t","sar_width: vui parameters: sample aspect ratio: horizontal size in arbitrary units",}
		, {"sar_height","LONG","int32_t","sar_height: vui parameters: sample aspect ratio: vertical size in arbitrary units",}
		, {"video_format","LONG","int32_t","video_format: vui parameters: 1=PAL, 2=NTSC",}
		, {"num_units_in_tick","LONG","int32_t","num_units_in_tick: vui parameters: timing info use together with time_scale",}
		, {"time_scale","LONG","int32_t","time_scale: vui parameters: timing info use together with num_units_in_tick (fps = time_scale/num_units_in_tick)",}
		, {"vbv_buffer_fullness","LONG","int32_t","vbv_buffer_fullness: advanced settings: initial vbv-fullness",}
		, {"vbv_buffer_fullness_trg","LONG","int32_t","vbv_buffer_fullness_trg: advanced settings: final vbv-fullness",}
		, {"vbv_buffer_units","LONG","int32_t","vbv_buffer_units: advanced settings: units of vbv-fullness and buffer size",}
		, {"cpb_removal_delay","LONG","int32_t","cpb_removal_delay: advanced settings: CPB removal delay for the first picture (needed for segment merging)",}
		, {"bit_rate_scale","LONG","int32_t","bit_rate_scale: external setting of bit_rate_scale (avoids recalculation of bitrate)",}
		, {"cpb_size_scale","LONG","int32_t","cpb_size_scale: external setting of cpb_size_scale (avoids recalculation of bitrate)",}
		, {"max_frame_size","LONGARRAY:4","int32_t","max_frame_size: max frames size for I, P, Bref, B frames",}
		, {"hrd_maintain","LONG","int32_t","hrd_maintain: 0=hrd model disabled, 1=hrd model enabled",}
		, {"min_frame_size","LONGARRAY:4","int32_t","min_frame_size: min frames size for I, P, Bref, B frames",}
		, {"hrd_low_delay","LONG","int32_t","hrd_low_delay: 0=low delay hrd disabled, 1=low delay hrd enabled",}
		, {"smooth_factor","LONG","int32_t","smooth_factor: Quantizer curve compression smooth factor, 0 = disabled",}
		, {"use_deblocking_filter","LONG","int32_t","use_deblocking_filter: in-loop filter:",}
		, {"deblocking_alphaC0_offset","LONG","int32_t","deblocking_alphaC0_offset: in-loop filter:",}
		, {"deblocking_beta_offset","LONG","int32_t","deblocking_beta_offset: in-loop filter:",}
		, {"adaptive_deblocking","LONG","int32_t","adaptive_deblocking: in-loop filter: adaptive deblocking filter",}
		, {"video_type","LONG","int32_t","video_type: type issues: one of above defines",}
		, {"video_pulldown_flag","LONG","int32_t","video_pulldown_flag: type issues: one of above flags",}
		, {"overscan_appropriate_flag","LONG","int32_t","overscan_appropriate_flag: additional vui parameters: controls overscan_appropriate_flag of VUI",}
		, {"stream_type","LONG","int32_t","stream_type: file/stream issues: 0=H264_STREAM_TYPE_I, 1=H264_STREAM_TYPE_I_SEI, 2=H264_STREAM_TYPE_II, 3=H264_STREAM_TYPE_II_NO_SEI",}
		, {"bit_depth_luma","LONG","int32_t","bit_depth_luma: bit_depth_luma",}
		, {"bit_depth_chroma","LONG","int32_t","bit_depth_chroma: bit_depth_chroma",}
		, {"chroma_format","LONG","int32_t","chroma_format: 1=H264_CHROMA_400, 2=H264_CHROMA_420 or 3=H264_CHROMA_422, 4=H264_CHROMA_444",}
		, {"write_au_delimiters","LONG","int32_t","write_au_delimiters: write access unit delimiters",}
		, {"write_seq_end_code","LONG","int32_t","write_seq_end_code: write seq end code",}
		, {"write_timestamps","LONG","int32_t","write_timestamps: write picture timecode in PT SEI",}
		, {"timestamp_offset","LONG","int32_t","timestamp_offset: frame offset (in #frames) for timestamps (default = 0)",}
		, {"drop_frame_timecode","LONG","int32_t","drop_frame_timecode: use NTSC drop frame timecode notation for 29.97 and 59.94 target frame rates",}
		, {"write_single_sei_per_nalu","LONG","int32_t","write_single_sei_per_nalu: writes single sei message per nal unit",}
		, {"write_seq_par_set","LONG","int32_t","write_seq_par_set: behaviour of writing sequence parameter set (default = 0): 0 - old school (SPS once per IDR), 1 - SPS once per I-frame",}
		, {"write_pic_par_set","LONG","int32_t","write_pic_par_set: behaviour of writing picture parameter set (default = 0): 0 - old school (PPS once per IDR), 1 - PPS once per I picture, 2 - PPS once per picture",}
		, {"log2_max_poc","LONG","int32_t","log2_max_poc: allows to specify custom log2_max_pic_order_cnt_lsb_minus4 value: valid range is 4..16, default - 8",}
		, {"log2_max_frame_num","LONG","int32_t","log2_max_frame_num: allows to specify custom log2_max_frame_num_minus4 value: valid range is 4..16, default - 8",}
		, {"pic_order_cnt_type","LONG","int32_t","pic_order_cnt_type: allows to specify custom pic_order_cnt_type value: valid values are 0 (default) and 2",}
		, {"pic_order_present_flag","LONG","int32_t","pic_order_present_flag: controls pic_order_present_flag value in PPS (e.g. for SBTVD-T)",}
		, {"fixed_frame_rate","LONG","int32_t","fixed_frame_rate: controls fixed_frame_rate_flag in VUI",}
		, {"frame_based_timing","LONG","int32_t","frame_based_timing: controls time_scale / num_units_in_tick ration in VUI (field or frame rate)",}
		, {"vcsd_mode","LONG","int32_t","vcsd_mode: scene detection: visual content scene detection, 0: OFF, 1: IDR (see vcsd_mode_flags)",}
		, {"slice_arg","LONG","int32_t","slice_arg: advanced settings: number of slices per picture",}
		, {"b_slice_reference","LONG","int32_t","b_slice_reference: advanced settings: use b slices as reference too (b -> B)",}
		, {"b_slice_pyramid","LONG","int32_t","b_slice_pyramid: advanced settings: pyramidal gop structure  (...bBb...)",}
		, {"cb_offset","LONG","int32_t","cb_offset: advanced settings: chroma quality offset (-X -> increase quality, +X -> decrease quality)",}
		, {"cr_offset","LONG","int32_t","cr_offset: advanced settings: chroma quality offset (-X -> increase quality, +X -> decrease quality)",}
		, {"me_subpel_mode","LONG","int32_t","me_subpel_mode: advanced settings: 0=H264_FULL_PEL, 1=H264_HALF_PEL, 2=H264_QUARTER_PEL",}
		, {"me_weighted_p_mode","LONG","int32_t","me_weighted_p_mode: advanced settings: whether to use explicit WP for P-frames or not",}
		, {"me_weighted_b_mode","LONG","int32_t","me_weighted_b_mode: advanced settings: (currently) not used",}
		, {"enable_fast_intra_decisions","LONG","int32_t","enable_fast_intra_decisions: advanced settings: enables fast intra decisions",}
		, {"enable_fast_inter_decisions","LONG","int32_t","enable_fast_inter_decisions: advanced settings: enables fast inter decisions",}
		, {"pic_ar_x","LONG","int32_t","pic_ar_x: advanced settings: picture aspect ratio: horizontal size",}
		, {"pic_ar_y","LONG","int32_t","pic_ar_y: advanced settings: picture aspect ratio: vertical size",}
		, {"calc_quality","LONG","int32_t","calc_quality: advanced settings: calculate PSNR or not",}
		, {"cpu_opt","LONG","int32_t","cpu_opt: advanced settings: cpu optimization",}
		, {"num_threads","LONG","int32_t","num_threads: advanced settings: number of threads",}
		, {"live_mode","LONG","int32_t","live_mode: advanced settings: online or offline mode",}
		, {"buffering","LONG","int32_t","buffering: advanced settings: defines the encoder input queue length in frames.",}
		, {"min_quant","LONG","int32_t","min_quant: advanced settings: minimum quantization parameter",}
		, {"max_quant","LONG","int32_t","max_quant: advanced settings: maximum quantization parameter",}
		, {"max_slice_size","LONG","int32_t","max_slice_size: advanced settings: maximum slice size in bits, set to 0 if you do not need it",}
		, {"constrained_slices","LONG","int32_t","constrained_slices: advanced settings: controls using pixels beyond the slice boundaries for motion compensation",}
		, {"encoding_buffering","LONG","int32_t","encoding_buffering: advanced settings: maximum number of frames to buffer encoding queue.",}
		, {"low_delay","LONG","int32_t","low_delay: advanced settings: low delay mode",}
		, {"air_mode","LONG","int32_t","air_mode: advanced settings: adaptive intra refresh mode",}
		, {"detach_thread","LONG","int32_t","detach_thread: advanced settings: run core in a new thread or not",}
		, {"constrained_intra_pred","LONG","int32_t","constrained_intra_pred: advanced settings: constrained intra prediction for improving error resilience",}
		, {"air_split_frequency","LONG","int32_t","air_split_frequency: advanced settings: frequency of intra lines for adaptive air mode split",}
		, {"air_qp_offset","LONG","int32_t","air_qp_offset: advanced settings: qp offset for adaptive intra mode lines",}
		, {"min_idr_interval","LONG","int32_t","min_idr_interval: advanced gop settings: min gop length",}
		, {"adaptive_b_frames","LONG","int32_t","adaptive_b_frames: advanced gop settings: use adaptive B-frames placement or not",}
		, {"idr_frequency","LONG","int32_t","idr_frequency: advanced gop settings: 0 means only first frame is IDR, 1 means every I-frame is IDR, etc",}
		, {"field_order","LONG","int32_t","field_order: advanced gop settings: 0=TFF, 1=BFF",}
		, {"fixed_i_position","LONG","int32_t","fixed_i_position: advanced gop settings: constant I frame position",}
		, {"isolated_gops","LONG","int32_t","isolated_gops: advanced gop settings: allows to limit referencing to frames from the previous GOP, may be useful when idr_frequency != 1",}
		, {"hierar_p_frames","LONG","int32_t","hierar_p_frames: advanced gop settings: GOP structure with hierarchically coded P frames (for temporal scalability with out using B frames) (not yet supported in enc_avc/trunk)",}
		, {"fast_multi_ref_me","LONG","int32_t","fast_multi_ref_me: advanced me settings: enables fast decisions for multi-ref ME",}
		, {"fast_sub_block_me","LONG","int32_t","fast_sub_block_me: advanced me settings: enables fast decisions for sub-block ME",}
		, {"allow_out_of_pic_mvs","LONG","int32_t","allow_out_of_pic_mvs: advanced me settings: enables mvs out of picture boundaries",}
		, {"constrained_ref_list","LONG","int32_t","constrained_ref_list: advanced me settings: use constrained reference picture list",}
		, {"chroma_me","LONG","int32_t","chroma_me: advanced me settings: chroma evaluation for inter-macroblocks.",}
		, {"enable_intra_big","LONG","int32_t","enable_intra_big: advanced intra settings: allows to use 16x16 intra mode in intra slices",}
		, {"enable_intra_8x8","LONG","int32_t","enable_intra_8x8: advanced intra settings: same for 8x8",}
		, {"enable_intra_4x4","LONG","int32_t","enable_intra_4x4: advanced intra settings: same for 4x4",}
		, {"enable_intra_pcm","LONG","int32_t","enable_intra_pcm: advanced intra settings: same for PCM",}
		, {"enable_inter_big","LONG","int32_t","enable_inter_big: advanced intra settings: allows to use 16x16 intra mode in inter slices",}
		, {"enable_inter_8x8","LONG","int32_t","enable_inter_8x8: advanced intra settings: same for 8x8",}
		, {"enable_inter_4x4","LONG","int32_t","enable_inter_4x4: advanced intra settings: same for 4x4",}
		, {"enable_inter_pcm","LONG","int32_t","enable_inter_pcm: advanced intra settings: same for PCM",}
		, {"fast_rd_optimization","LONG","int32_t","fast_rd_optimization: advanced rdo settings: allows fast RDO",}
		, {"quant_mode","LONG","int32_t","quant_mode: advanced rdo settings: quantization optimization mode",}
		, {"grain_mode","LONG","int32_t","grain_mode: advanced rdo settings: granular noise optimization mode, not used any more",}
		, {"grain_opt_strength","LONG","int32_t","grain_opt_strength: advanced rdo settings: scalable film grain optimization [0..100], use 0 to turn it off",}
		, {"adaptive_quant_strength","LONGARRAY:8","int32_t","adaptive_quant_strength: advanced rdo settings: adaptive quantization strength [-100..100] or every mode (from H264_AQUANT_MODE_BRIGHTNESS to COMPLEXITY), last 5 strengths are not used at the moment",}
		, {"denoise_strength_y","LONG","int32_t","denoise_strength_y: Psycho-visual enhancement: denoise strength for luma [0..100]",}
		, {"denoise_strength_c","LONG","int32_t","denoise_strength_c: Psycho-visual enhancement: denoise strength for chroma [0..100]",}
		, {"black_norm_level","LONG","int32_t","black_norm_level: Psycho-visual enhancement: black normalization level, any luma less than or equal to black_norm_level will be set to 16",}
		, {"pulse_reduction","LONG","int32_t","pulse_reduction: Psycho-visual enhancement: key frame pulsing reduction",}
		, {"intra_y_4x4_scaling_list","LONGARRAY:16","uint8_t","intra_y_4x4_scaling_list: scaling lists: intra_y_4x4_scaling_list",}
		, {"intra_cb_4x4_scaling_list","LONGARRAY:16","uint8_t","intra_cb_4x4_scaling_list: scaling lists: intra_cb_4x4_scaling_list",}
		, {"intra_cr_4x4_scaling_list","LONGARRAY:16","uint8_t","intra_cr_4x4_scaling_list: scaling lists: intra_cr_4x4_scaling_list",}
		, {"inter_y_4x4_scaling_list","LONGARRAY:16","uint8_t","inter_y_4x4_scaling_list: scaling lists: inter_y_4x4_scaling_list",}
		, {"inter_cb_4x4_scaling_list","LONGARRAY:16","uint8_t","inter_cb_4x4_scaling_list: scaling lists: inter_cb_4x4_scaling_list",}
		, {"inter_cr_4x4_scaling_list","LONGARRAY:16","uint8_t","inter_cr_4x4_scaling_list: scaling lists: inter_cr_4x4_scaling_list",}
		, {"intra_y_8x8_scaling_list","LONGARRAY:64","uint8_t","intra_y_8x8_scaling_list: scaling lists: intra_y_8x8_scaling_list",}
		, {"inter_y_8x8_scaling_list","LONGARRAY:64","uint8_t","inter_y_8x8_scaling_list: scaling lists: inter_y_8x8_scaling_list",}
		, {"performance_level","LONG","uint32_t","performance_level: (0-15) 0:H264_PERF_FASTEST, 9:H264_PERF_BALANCED, 15:H264_PERF_BEST_Q",}
		, {"keyframe_follow","LONG","uint32_t","keyframe_follow: 0:off, 1:on (default)",}
		, {"maintain_original_pts","LONG","uint32_t","maintain_original_pts: 0:off, 1:on (default)",}
		, {"extended_sar","LONG","uint32_t","extended_sar: Enable extended sample aspect ratio",}
		, {"vui_presentation","LONG","uint32_t","vui_presentation: configuration of VUI header: 0 - old school / auto mode, 1 - customized configuration, depending on following flags/bits, 0x002 - aspect_ratio_info_present_flag, 0x004 - overscan_info_present_flag (not supported), 0x008 - video_signal_type_present_flag, 0x010 - colour_description_present_flag, 0x020 - chroma_loc_info_present_flag (not supported), 0x040 - timing_info_present_flag, 0x080 - nal_hrd_parameters_present_flag, 0x100 - vcl_hrd_parameters_present_flag, 0x200 - pic_struct_present_flag, 0x400 - bitstream_restriction_flag",}
		, {"input_colorimetry","LONG","uint32_t","input_colorimetry: configures input color_primaries, transfer_characteristics and matrix_coefficients according to color description: -1=COLOR_DESCRIPTION_AUTO, 0=COLOR_DESCRIPTION_DEFAULT, 1=COLOR_DESCRIPTION_UNSPECIFIED, 2=COLOR_DESCRIPTION_BT601_625, 3=COLOR_DESCRIPTION_BT601_525, 4=COLOR_DESCRIPTION_BT709, 5=COLOR_DESCRIPTION_SMPTE240, 6=COLOR_DESCRIPTION_BT2020_10BIT, 7=COLOR_DESCRIPTION_BT2020_12BIT, 8=COLOR_DESCRIPTION_BT2100_PQ, 9=COLOR_DESCRIPTION_BT2100_HLG",}
		, {"output_colorimetry","LONG","uint32_t","output_colorimetry: configures output color_primaries, transfer_characteristics and matrix_coefficients according to color description: -1=COLOR_DESCRIPTION_AUTO, 0=COLOR_DESCRIPTION_DEFAULT, 1=COLOR_DESCRIPTION_UNSPECIFIED, 2=COLOR_DESCRIPTION_BT601_625, 3=COLOR_DESCRIPTION_BT601_525, 4=COLOR_DESCRIPTION_BT709, 5=COLOR_DESCRIPTION_SMPTE240, 6=COLOR_DESCRIPTION_BT2020_10BIT, 7=COLOR_DESCRIPTION_BT2020_12BIT, 8=COLOR_DESCRIPTION_BT2100_PQ, 9=COLOR_DESCRIPTION_BT2100_HLG",}
		, {"constraint_set3_flag","LONG","uint32_t","@brief Enables additional profile constraints. Please refer to 7.4.2.1.1 and A.2 sections of Rec. ITU-T H.264 for detailed information.",}
		, {"constraint_set4_flag","LONG","uint32_t","@brief Enables additional profile constraints. Please refer to 7.4.2.1.1 and A.2 sections of Rec. ITU-T H.264 for detailed information.",}
		, {"constraint_set5_flag","LONG","uint32_t","@brief Enables additional profile constraints. Please refer to 7.4.2.1.1 and A.2 sections of Rec. ITU-T H.264 for detailed information.",}
		};

	// Each row: parameter name, value type, native type, description.
	public static final String[][] NVENC12_VIDEOENCODING_PARAMETERS = new String[][] {
			{ "preset", "LONG", "unsigned int",
					"preset: 1,...7. Performance degrades and quality improves "
							+ "as we move from P1 to P7. Presets P3 to P7 for H264 "
							+ "and Presets P2 to P7 for HEVC have B frames enabled by "
							+ "default for HIGH_QUALITY and LOSSLESS tuning info, and "
							+ "will not work with Weighted Prediction enabled. In case "
							+ "Weighted Prediction is required, disable B frames by setting frameIntervalP = 1." },
			{ "profile", "LONG", "unsigned int", "profile: 66=baseline, 77=main, 100=high" },
			{ "level", "LONG", "unsigned int", "level: Specifies the level of the encoded bitstream" },
			{ "rateControl", "LONG", "unsigned int",
					"rateControl: 0=Constant QP mode, 1=Variable bitrate mode, 2=Constant bitrate mode" },
			{ "avgBitRate", "LONG", "unsigned int",
					"avgBitRate: Specifies the average bitrate(in bits/sec) used for encoding." },
			{ "peakBitRate", "LONG", "unsigned int",
					"peakBitRate: Specifies the maximum bitrate for the encoded output. This is used for VBR and ignored for CBR mode." },
			{ "vbvBufferSize", "LONG", "unsigned int",
					"vbvBufferSize: Specifies the VBV(HRD) buffer size. in bits. Set 0 to use the default VBV  buffer size." },
			{ "vbvInitialDelay", "LONG", "unsigned int",
					"vbvInitialDelay: Specifies the VBV(HRD) initial delay in bits. Set 0 to use the default VBV  initial delay." },
			{ "enableInitialRCQP", "LONG", "unsigned int",
					"enableInitialRCQP: Set this to 1 if user suppplied initial QP is used for rate control." },
			{ "qpIntra", "LONG", "unsigned int",
					"qpIntra: Specifies QP value for Intra Frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "qpInterP", "LONG", "unsigned int",
					"qpInterP: Specifies QP value for P-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "qpInterB", "LONG", "unsigned int",
					"qpInterB: Specifies QP value for B-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "gopLength", "LONG", "unsigned int",
					"gopLength: Group-of-pictures length in frames: # or infinite: 4294967295 (0xffffffff)" },
			{ "mvPrecision", "LONG", "unsigned int", "mvPrecision: 0=default, 1=full, 2=half, 3=quarter" },
			{ "numSlices", "LONG", "unsigned int",
					"numSlices: Number of slices per-frame. See sliceMode and sliceModeData for nvenc12." },
			{ "fieldEncoding", "LONG", "unsigned int", "FieldEncoding: 1=frame, 2=field, 3=mbaff" },
			{ "bottomFieldFirst", "LONG", "unsigned int", "bottomFieldFirst: Not used." },
			{ "numBFrames", "LONG", "unsigned int", "numBFrames: Number of b-frames." },
			{ "enablePTD", "LONG", "unsigned int",
					"enablePTD: Set this to 1 to enable the Picture Type Decision is be taken by the NvEncodeAPI interface." },
			{ "syncMode", "LONG", "unsigned int",
					"syncMode: Set this to 1 to enable asynchronous mode and is expected to use events to get picture completion notification." },
			{ "useMappedResources", "LONG", "unsigned int",
					"useMappedResources: Not used (switching between host and device frames is automatic)." },
			{ "enforceKeyFrameAlignment", "LONG", "unsigned int",
					"enforceKeyFrameAlignment: Only used for B-frame processing "
							+ "when the timecode of the first frame is zero, "
							+ "If 1 frame alignment will be maintained but ctts values could be negative. "
							+ "If 0, frame alignment will be sacrificed so that ctts values are >= 0: "
							+ "0=do not enforce, 1=enforce (default is 1)" },
			{ "enableMinQP", "LONG", "unsigned int", "enableMinQP: Set this to 1 if minimum QP used for rate control." },
			{ "minQPIntra", "LONG", "unsigned int",
					"minQPIntra: Specifies QP value for Intra Frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "minQPInterP", "LONG", "unsigned int",
					"minQPInterP: Specifies QP value for P-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "minQPInterB", "LONG", "unsigned int",
					"minQPInterB: Specifies QP value for B-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "enableMaxQP", "LONG", "unsigned int", "enableMaxQP: Set this to 1 if maximum QP used for rate control." },
			{ "maxQPIntra", "LONG", "unsigned int",
					"maxQPIntra: Specifies QP value for Intra Frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "maxQPInterP", "LONG", "unsigned int",
					"maxQPInterP: Specifies QP value for P-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "maxQPInterB", "LONG", "unsigned int",
					"maxQPInterB: Specifies QP value for B-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "enableConstQP", "LONG", "unsigned int",
					"enableConstQP: Specifies the initial QP to be used for encoding. "
							+ "Set to 1 to enable. (this is ignored by nvenc12, use "
							+ "rateControl 0=constqp to enable)." },
			{ "constQPIntra", "LONG", "unsigned int",
					"constQPIntra: Specifies QP value for Intra Frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "constQPInterP", "LONG", "unsigned int",
					"constQPIntra: Specifies QP value for P-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "constQPInterB", "LONG", "unsigned int",
					"constQPIntra: Specifies QP value for B-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "enableAQ", "LONG", "unsigned int", "enableAQ: Set this to 1 to enable adaptive quantization (Spatial)." },
			{ "enableLookahead", "LONG", "unsigned int",
					"enableLookahead: Set this to 1 to enable lookahead "
							+ "with depth <lookaheadDepth> (if lookahead is enabled, "
							+ "input frames must remain available to the encoder until encode completion)." },
			{ "disableIadapt", "LONG", "unsigned int",
					"disableIadapt: Set this to 1 to disable adaptive I-frame insertion at scene cuts "
							+ "(only has an effect when lookahead is enabled)." },
			{ "disableBadapt", "LONG", "unsigned int",
					"disableBadapt: Set this to 1 to disable adaptive B-frame decision "
							+ "(only has an effect when lookahead is enabled)." },
			{ "enableTemporalAQ", "LONG", "unsigned int", "enableTemporalAQ: Set this to 1 to enable temporal AQ." },
			{ "zeroReorderDelay", "LONG", "unsigned int",
					"zeroReorderDelay: Set this to 1 to indicate zero latency "
							+ "operation (no reordering delay, num_reorder_frames=0)." },
			{ "enableNonRefP", "LONG", "unsigned int",
					"enableNonRefP: Set this to 1 to enable automatic insertion "
							+ "of non-reference P-frames (no effect if enablePTD=0)." },
			{ "strictGOPTarget", "LONG", "unsigned int",
					"strictGOPTarget: Set this to 1 to minimize GOP-to-GOP rate fluctuations." },
			{ "aqStrength", "LONG", "unsigned int",
					"aqStrength: When AQ (Spatial) is enabled (i.e. NV_ENC_RC_PARAMS::enableAQ is set), "
							+ "this field is used to specify AQ strength. AQ strength scale is from "
							+ "1 (low) - 15 (aggressive). If not set, strength is autoselected by driver." },
			{ "targetQuality", "LONG", "unsigned int",
					"targetQuality: Target CQ (Constant Quality) level for VBR mode (range 0-51 with 0-automatic)." },
			{ "targetQualityLSB", "LONG", "unsigned int",
					"targetQualityLSB: TFractional part of target quality (as 8.8 fixed point format)." },
			{ "lookaheadDepth", "LONG", "unsigned int",
					"lookaheadDepth: Maximum depth of lookahead with range 0-32 (only used if enableLookahead=1)." },
			{ "maxNumRefFrames", "LONG", "unsigned int",
					"maxNumRefFrames: Specifies the DPB size used for encoding. "
							+ "Setting it to 0 will let driver use the default dpb size." },
			{ "sliceMode", "LONG", "unsigned int",
					"sliceMode: This parameter in conjunction with sliceModeData "
							+ "specifies the way in which the picture is divided into slices "
							+ "sliceMode = 0 MB based slices, "
							+ "sliceMode = 1 Byte based slices, "
							+ "sliceMode = 2 MB row based slices, "
							+ "sliceMode = 3 numSlices in Picture." },
			{ "sliceModeData", "LONG", "unsigned int",
					"sliceModeData: Specifies the parameter needed for sliceMode. "
							+ "sliceMode = 0 # of MBs in each slice (except last slice), "
							+ "sliceMode = 1, maximum # of bytes in each slice (except last slice), "
							+ "sliceMode = 2, sliceModeData # of MB rows in each slice (except last slice), "
							+ "sliceMode = 3, sliceModeData specifies number of slices in the picture. "
							+ "Driver will divide picture into slices optimally. [overrides numSlices]" },
			{ "tuningInfo", "LONG", "unsigned int",
					"tuningInfo: Tuning information of NVENC encoding (TuningInfo "
							+ "is not applicable to H264 and HEVC MEOnly mode). "
							+ "1=latency tolerant encoding, "
							+ "2=low latency streaming, "
							+ "3=ultra low latency streaming, "
							+ "4=lossless encoding." },
			{ "multiPass", "LONG", "unsigned int",
					"multipass: Multi Pass encoding. "
							+ "0=Single Pass, "
							+ "1=Two Pass encoding is enabled where first Pass is quarter resolution, "
							+ "2=Two Pass encoding is enabled where first Pass is full resolution." },
			{ "frameIntervalP", "LONG", "unsigned int",
					"frameIntervalP: Specifies the GOP pattern as follows: 0=I, 1=IPP, 2=IBP, 3=IBBP. "
							+ "If goplength is set to NVENC_INFINITE_GOPLENGTH frameIntervalP should be set to 1." },
			{ "idrPeriod", "LONG", "unsigned int",
					"idrPeriod: Specifies the IDR interval. If not set, this is made equal to gopLength in NV_ENC_CONFIG. "
							+ "Low latency application client can set IDR interval to NVENC_INFINITE_GOPLENGTH "
							+ "so that IDR frames are not inserted automatically." },
			{ "outputBufferingPeriodSEI", "LONG", "unsigned int",
					"outputBufferingPeriodSEI: "
							+ "Set to 1 to write SEI buffering period syntax in the bitstream" },
			{ "outputPictureTimingSEI", "LONG", "unsigned int",
					"outputPictureTimingSEI: "
							+ "Set to 1 to write SEI picture timing syntax in the bitstream." },
			{ "outputAUD", "LONG", "unsigned int",
					"outputAUD: Set to 1 to write access unit delimiter syntax in bitstream." },
			{ "useBFramesAsRef", "LONG", "unsigned int",
					"useBFramesAsRef: Specifies the B-Frame as reference mode. "
							+ "0=B as reference is not supported ,"
							+ "1=each B-Frame as reference is supported." } };

	/**
	 * Loaded by case 2 under group "cuda" with base 30000, so iSurfaceFormat, row 3, is 30003.
	 * fAspectRatio is typed "DOUBLE" and becomes type 3; iOutputSize, iInputSize and iFrameRate
	 * become type 2 with length 2, and iAspectRatio type 2 with length 3. The map is chosen for
	 * implementations 2 and 5 when the codec is not 8, 9 or 12.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] {
			{ "measure_psnr", "LONG", "int", "measure_psnr" },
			{ "measure_fps", "LONG", "int", "measure_fps" },
			{ "force_device", "LONG", "int", "force_device" },
			{ "iSurfaceFormat", "LONG", "int", "iSurfaceFormat: 0=UYVY, 1=YUY2, 2=YV12, 3=NV12, 4=IYUV" },
			{ "iPictureType", "LONG", "int",
					"iPictureType: 1=NV_TOP_FIELD, 2=NV_BOTTOM_FIELD, 3=NV_FRAME_PICTURE" },
			{ "nDeviceMemPitch", "LONG", "int", "nDeviceMemPitch" },
			{ "iCodecType", "LONG", "int",
					"iCodecType: 1=NV_CODEC_TYPE_MPEG1, 2=NV_CODEC_TYPE_MPEG2, 3=NV_CODEC_TYPE_MPEG4, "
							+ "4=NV_CODEC_TYPE_H264, 5=NV_CODEC_TYPE_VC1" },
			{ "GPU_count", "LONG", "int", "GPU_count: Choose the specific GPU count" },
			{ "GPU_devID", "LONG", "int", "GPU_devID:Choose the specific GPU device ID" },
			{ "iUseDeviceMem", "LONG", "int", "iUseDeviceMem: CUDA with DEVICE_MEMORY_INPUT (for encoding)" },
			{ "iForcedGPU", "LONG", "int", "iForcedGPU" },
			{ "iOutputSize", "LONGARRAY:2", "int", "iOutputSize" },
			{ "iInputSize", "LONGARRAY:2", "int", "iInputSize" },
			{ "fAspectRatio", "DOUBLE", "float", "fAspectRatio: set as -1.0f for custom aspect ratio" },
			{ "iAspectRatio", "LONGARRAY:3", "int", "iAspectRatio" },
			{ "Fieldmode", "LONG", "int",
					"Fieldmode: 0=MODE_FRAME, 1=MODE_FIELD_TOP_FIRST, 2=MODE_FIELD_BOTTOM_FIRST, 3=MODE_FIELD_PICAFF" },
			{ "iP_Interval", "LONG", "int", "iP_Interval" },
			{ "iIDR_Period", "LONG", "int", "iIDR_Period" },
			{ "iDynamicGOP", "LONG", "int", "iDynamicGOP" },
			{ "RCType", "LONG", "int", "RCType: 0=RC_CQP, 1=RC_VBR, 2=RC_CBR, 3=RC_VBR_MINQP" },
			{ "iAvgBitrate", "LONG", "int", "iAvgBitrate" },
			{ "iPeakBitrate", "LONG", "int", "iPeakBitrate" },
			{ "iQP_Level_Intra", "LONG", "int", "iQP_Level_Intra" },
			{ "iQP_Level_InterP", "LONG", "int", "iQP_Level_InterP" },
			{ "iQP_Level_InterB", "LONG", "int", "iQP_Level_InterB" },
			{ "iFrameRate", "LONGARRAY:2", "int", "iFrameRate" },
			{ "iDeblockMode", "LONG", "int", "iDeblockMode" },
			{ "iProfileLevel", "LONG", "int", "iProfileLevel: 65346=baseline, 65357=main, 65380=high" },
			{ "iForceIntra", "LONG", "int", "iForceIntra" },
			{ "iForceIDR", "LONG", "int", "iForceIDR" },
			{ "iClearStat", "LONG", "int", "iClearStat" },
			{ "DIMode", "LONG", "int", "DIMode: 0=DI_OFF, 1=DI_MEDIAN" },
			{ "Presets", "LONG", "int",
					"Presets: -1=ignore, 0=ENC_PRESET_PSP (width 320  height 240), "
							+ "1=ENC_PRESET_IPOD (width 320  height 240), "
							+ "2=ENC_PRESET_AVCHD (width 1920 height 1080), "
							+ "3=ENC_PRESET_BD (width 1920 height 1080), "
							+ "4=ENC_PRESET_HDV_1440 (width 1440 height 1080), "
							+ "5=ENC_PRESET_ZUNEHD (width 720  height 480), "
							+ "6=ENC_PRESET_FLIP_CAM" },
			{ "iDisableCabac", "LONG", "int", "iDisableCabac: 0=enabled 1=disabled" },
			{ "iNaluFramingType", "LONG", "int", "iNaluFramingType: 0:start codes 1,2,4:length prefixed NAL units" },
			{ "iDisableSPSPPS", "LONG", "int", "iDisableSPSPPS: (0:enabled 1:disable)" },
			{ "GPUOffloadLevel", "LONG", "int",
					"GPUOffloadLevel: NVVE_GPU_OFFLOAD_DEFAULT=-1 (default setting for pel processing ), "
							+ "NVVE_GPU_OFFLOAD_ESTIMATORS=8 (pel processing on CPU, Motion Estimation on GPU), "
							+ "NVVE_GPU_OFFLOAD_ALL=16 (pel processing on GPU)" },
			{ "MaxOffloadLevel", "LONG", "int",
					"MaxOffloadLevel: NVVE_GPU_OFFLOAD_DEFAULT=-1 (default setting for pel processing ), "
							+ "NVVE_GPU_OFFLOAD_ESTIMATORS=8 (pel processing on CPU, Motion Estimation on GPU), "
							+ "NVVE_GPU_OFFLOAD_ALL=16 (pel processing on GPU)" },
			{ "iSliceCnt", "LONG", "int", "iSliceCnt" },
			{ "iMultiGPU", "LONG", "int", "iMultiGPU" },
			{ "iDeviceMemInput", "LONG", "int", "iDeviceMemInput" } };

	/**
	 * Loaded by case 18 with base 210000 and groupName "xilinx-h26x", into the map registered as
	 * "u30-h26x". The level row, position 12, gets settingIndex 210012;
	 * resolveVideoEncodeParameters rewrites a value passed as "xilinx-h26x.level" through
	 * mapU30LevelToEnum before the lookup, so a caller can give 41 and the holder receives 13.
	 * cpb_size and initial_delay are the two "DOUBLE" rows, type 3.
	 */
	public static final String[][] XILINX_U30_VIDEOENCODING_H26X_PARAMETERS = {
		{"control_rate", "LONG", "unsigned int", "control_rate: Rate control mode: 0: constant QP, 1: constant bitrate, 2: variable bitrate, 3: low latency, 4: capped variable bitrate, 5: bypass"},
		{"max_bitrate", "LONG", "unsigned int", "max_bitrate: Maximum bitrate in bits/sec for the rate control: 5000: lowest bitrate, 35000000: highest bitrate"},
		{"slice_qp", "LONG", "int", "slice_qp: It is not supported."},
		{"min_qp", "LONG", "unsigned int", "min_qp: Minimum QP value allowed for the rate control: 0: lowest qp, 51: highest qp"},
		{"max_qp", "LONG", "unsigned int", "max_qp: Maximum QP value allowed for the rate control: 0: lowest_qp, 51: highest_qp"},
		{"cpb_size", "DOUBLE", "double", "cpb_size: Coded Picture Buffer as specified in the HRD model in sec: lowest cpb size, 0.0: highest cpb size, 100.0. It is not supported."},
		{"initial_delay", "DOUBLE", "double", "Initial Removal Delay as specified in the HRD model in sec: lowest delay, 0.0: highest delay, infinite.  It is not supported."},
		{"gop_mode", "LONG", "unsigned int", "gop_mode: GOP Configuration: 0: default, 1: Pyramidal GOP (Advanced GOP pattern with hierachical B-frames), 2: Adaptive GOP (Advanced GOP pattern with adaptive B-frames), 3: bypass, 4: Single I-frame followed by P-frames only, 5: Single I-frame followed by B-frames only"},
		{"gdr_mode", "LONG", "unsigned int", "gdr_mode: Gradual Decoder Refresh scheme mode: 0: disabled (no GDR), 1: Vertical (Gradual refresh using a vertical bar moving from left to right), 2: Horizontal (Gradual refresh using a horizontal bar moving from top to bottom)"},
		{"b_frames", "LONG", "unsigned int", "b_frames: Number of B frames, more B frames helps compression but hurts high motion scenes: 0: lowest, 4: highest"},
		{"periodicity_idr", "LONG", "unsigned int", "periodicity_idr: IDR Picture Frequency: 0: lowest, infinite (highest)"},
		{"profile", "LONG", "unsigned int", "profile: H264 Profile: 66: Baseline profile, 77: Main profile, 100: High profile"},
		{"level", "LONG", "unsigned int", "level: Level of encoder multiplied per ten: 10: Level 1, 11: Level 1.1, ..., 52: Level 5.2"},
		{"tier", "LONG", "unsigned int", "tier: Set the encoding tier: 0: main tier, 1: high tier.  It is not supported."},
		{"num_slices", "LONG", "unsigned int", "num_slices: Number of Slices: 1: lowest, 68: highest"},
		{"qp_mode", "LONG", "unsigned int", "qp_mode: QP control mode: 0: Use the same QP for all coding units of the frame, 1: Let the VCU encoder change the QP for each coding unit according to its content, 2: Use the values in the lambda file, 3: Use the information gathered in the lookahead to calculate the best QP"},
		{"filler_data", "LONG", "unsigned int", "filler_data: Specifies if filler data can be added to the stream or not: 1: enable, 0: disable.  It is not supported."},
		{"aspect_ratio", "LONG", "unsigned int", "aspect_ratio: Aspect ratio of video: 0: Automatic selection, 1: 4:3 Aspect ratio, 2: 16:9 Aspect ratio, 3: Aspect ratio information is not present in the stream.  It is not supported."},
		{"dependent_slice", "LONG", "unsigned int", "dependent_slice: Additional slices are dependent slice segments: 1: enable dependent, 0: disable dependent.  It is not supported."},
		{"slice_size", "LONG", "unsigned int", "slice_size: 0: Defined by the NumSlices parameter, value: Specifies the target slice size, in bytes, that the encoder uses to automatically split the bitstream into approximately equally sized slices with a granularity of one LCU, 65535: highest.  It is not supported."},
		{"scaling_list", "LONG", "unsigned int", "scaling_list: Scaling list mode: 0: Flat scaling list mode, 1: Default scaling list mode"},
		{"entropy_mode", "LONG", "unsigned int", "entropy_mode: Entropy encoding mode: 0: CAVLC entropy mode, 1: CABAC entropy mode.  It is not supported."},
		{"loop_filter", "LONG", "unsigned int", "loop_filter: Specifies if deblocking filter must be used: 1: enable, 0: disable.  It is not supported."},
		{"constrained_intra_pred", "LONG", "unsigned int", "onstrained_intra_pred: Specifies if constrained intra prediction must be used: 1: enable, 0: disable"},
		{"prefetch_buffer", "LONG", "unsigned int", "prefetch_buffer: Specifies if L2 cache must be used in encoding process: 1: enable, 0: disable.  It is not supported."},
		{"cores", "LONG", "unsigned int", "cores: Number of cores to use: 0: lowest, 4: highest"},
		{"lookahead_depth", "LONG", "unsigned int", "lookahead_depth: Number of frames to lookahead for qp maps generation or custom rate control: 0: lowest, 20: highest"},
		{"spatial_aq", "LONG", "unsigned int", "spatial_aq: 1: enable, 0: disable"},
		{"temporal_aq", "LONG", "unsigned int", "temporal_aq: 1: enable, 0: disable"},
		{"rate_control_mode", "LONG", "unsigned int", "rate_control_mode: Custom rate control mode. Not Yet Implemented: 1: enable, 0: disable"},
		{"spatial_aq_gain", "LONG", "unsigned int", "spatial_aq_gain: Percentage of spatial AQ gain: 0: lowest precentage gain: 0: highest precentage gain: 100"},
		{"latency_logging", "LONG", "unsigned int", "latency_logging: Log latency information to syslog: 1: enable, 0: disable.  It is not supported."},
		{"tune_metrics", "LONG", "unsigned int", "tune_metrics: Tunes MPSoC H.264 Encoder's video quality for objective metrics: 1: enable, 0: disable"},
		{"gop_size", "LONG", "unsigned int", "gop_sizes: Group of pictures length in frames: 1: lowest, 30: default, ..., infinite"},
		{"dynamic_gop", "LONG", "unsigned int", "dynamic_gop: Ability to change the composition of a GOP in response to the lookahead, not compatible with b-frames flag and needs a lookahead depth of minimum 5: 1: enable, 0: disable"}
	};

	/**
	 * This table is not read by the encoder loop. It goes through
	 * newTranscoderNativeParameterHolder under group index 30000 instead.
	 */
	public static final String[][] XILINX_U30_VIDEODECODING_H26X_PARAMETERS = {
		{"low_latency", "LONG", "unsigned int", "low_latency: Should low latency decoding be used: 1: enable, 0: disable"},
		{"entropy_buffers_count", "LONG", "unsigned int", "entropy_buffers_count: Specify number of internal entropy buffers: 2: lowest entropy buffers, 10: highest entropy buffers"},
		{"latency_logging", "LONG", "unsigned int", "latency_logging: Log latency information to syslog: 1: enable, 0: disable"},
		{"splitbuff_mode", "LONG", "unsigned int", "splitbuff_mode: Configure decoder in split/unsplit input buffer mode: 1: enable, 0: disable"},
		{"max_height_webrtc_input", "LONG", "unsigned int", "max_height_webrtc_input: WebRTC maximum height input received, must be less than 1080. Default 1080"},
		{"max_width_webrtc_input", "LONG", "unsigned int", "max_width_webrtc_input: WebRTC maximum width input received, must be less than 1920. Default 1920"},
		{"max_webrtc_framerate", "LONG", "unsigned int", "max_webrtc_framerate: WebRTC maximum framerate received. Default 30"},
		{"enable_cpu_fallback", "LONG", "unsigned int", "Enable CPU fallback when U30 decoder is not able to process frame."}
	};

	/**
	 * Outer map from video encoder prefix to an inner map from lowercase parameter name to holder.
	 * The static initializer registers sixteen prefixes, each with the inner map the numbered loop
	 * later fills; none of the methods shown adds or removes keys after class loading.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Video decoder registry with three keys, "u30", "nvcuvid" and "mainconcept". Each inner map
	 * holds the two shared default rows plus that decoder's own rows, all built through
	 * newTranscoderNativeParameterHolder, so none of them has an array length.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Audio encoder registry with the keys "mainconcept" and "opus", filled by cases 3 and 17 of
	 * the numbered loop.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Audio decoder registry with the single key "mainconcept"; the audio decode lookup and list
	 * methods always read that key.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Capture registry with the single key "blackmagic-capture", filled by case 12; it is the only
	 * registry whose rows carry a fifth access column.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapCapture = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	/**
	 * Runs once when the class loads. Decoder maps are filled first by direct loops; then the
	 * encoder, audio encoder and capture inner maps are created empty, put into their outer maps,
	 * and filled afterwards by the numbered loop. Registering before filling works because the
	 * outer map keeps a reference to the same HashMap object, so later puts show through the
	 * registry. Any exception thrown here fails class initialization with
	 * ExceptionInInitializerError.
	 */
	static 
	{
		// video decoder
		Map<String,TranscoderNativeParameterHolder> mainconceptDecoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// nvcuvid decoder map; receives the shared default rows first and then the nvcuvid rows at
		// base 20000.
		Map<String,TranscoderNativeParameterHolder> nvcuvidDecoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// U30 decoder map; receives the shared default rows first and then the U30 decoder rows at
		// base 30000.
		Map<String,TranscoderNativeParameterHolder> u30DecoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// One scratch reference reused by every loop below. Each put stores the object it points
		// to at that moment, so reassigning it to the next new holder leaves the entries already
		// stored untouched.
		TranscoderNativeParameterHolder tmpHolder = null;
		{ // "default" decoder parameters
			// Base 0, so the shared rows get settingIndex 0 and 1; the per-decoder tables start at
			// 10000 or higher, so their indexes do not overlap these inside one decoder map.
			int groupIndex = 0;
		    // One pass per shared row; each pass makes a single holder that goes into all three
		    // decoder maps.
		    for(int i=0;i<ALL_VIDEODECODING_PARAMETERS.length;i++)
		    {
		    	// The group is "default" even though the holder is stored under three decoder
		    	// keys, so groupName here names the shared table rather than the decoder map the
		    	// holder sits in.
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "default", ALL_VIDEODECODING_PARAMETERS[i] );
		    	// Locale.ENGLISH makes the lowercasing independent of the JVM default locale,
		    	// under which letters such as 'I' can lowercase to a different character; the
		    	// lookup methods lowercase with the same locale, so both sides produce the same
		    	// key.
		    	mainconceptDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
		    	// The same holder object as in the mainconcept map, not a copy: a field changed on
		    	// it through one map is seen through the other two.
		    	nvcuvidDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
		    	// Third map for the same holder; exactly these three decoder maps share the
		    	// default rows.
		    	u30DecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}
		
		{ // mainconcept decoder parameters
			// Base 10000: the nine mainconcept decoder rows get settingIndex 10000 through 10008.
			int groupIndex = 10000;
		    for(int i=0;i<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;i++)
		    {
		    	// Holders made this way get their data type from dataTypeStrToType and an array
		    	// length of 0; every row in this table is "LONG", so each becomes type 1.
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "mainconcept", MAINCONCEPT_VIDEODECODING_PARAMETERS[i] );
		    	// Only the mainconcept decoder map gets these rows; a key equal to an existing
		    	// default row name would replace that holder in this map alone.
		    	mainconceptDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}

		{ // nvcuvid decoder parameters
		    // Base 20000 for the five nvcuvid rows, giving settingIndex 20000 to 20004.
		    int groupIndex = 20000;
		    for(int i=0;i<NVCUVID_VIDEODECODING_PARAMETERS.length;i++)
		    {
		    	// Group name "nvcuvid" matches the outer key this map is registered under, unlike
		    	// the shared rows above.
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "nvcuvid", NVCUVID_VIDEODECODING_PARAMETERS[i] );
		    	nvcuvidDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}
		
		{ // xilinx u30 decoder parameters
			// Base 30000; the eight U30 decoder rows get 30000 through 30007. The numbered encoder
			// loop also uses 30000 for cuda, but the two sets live in different registries.
			int groupIndex = 30000;
		    for(int i=0;i<XILINX_U30_VIDEODECODING_H26X_PARAMETERS.length;i++)
		    {
		    	// Group name "u30" matches both the decode registry key and PARAM_PREFIX_U30.
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "u30", XILINX_U30_VIDEODECODING_H26X_PARAMETERS[i] );
		    	u30DecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}
		
		// The three decoder maps are registered after they are filled, the reverse of the encoder
		// maps below; either order ends the same because the registry holds references to the
		// inner maps.
		paramaterMapVideoDecode.put("u30", u30DecoderParameters);
		paramaterMapVideoDecode.put("nvcuvid", nvcuvidDecoderParameters);
		paramaterMapVideoDecode.put("mainconcept", mainconceptDecoderParameters);
		
		// audio decoder
		Map<String,TranscoderNativeParameterHolder> mainconceptAudioDecoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		{ // mainconcept audio decoder parameters
			// Base 0, so scaleChannels is settingIndex 0 and scaleSampleRate is 1.
			int groupIndex = 0;
		    for(int i=0;i<ALL_AUDIODECODING_PARAMETERS.length;i++)
		    {
		    	// Group "default", like the shared video decode rows; the audio rows are not put
		    	// into any video map.
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "default", ALL_AUDIODECODING_PARAMETERS[i] );
		    	mainconceptAudioDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}
		// The single audio decode entry; lookupAudioDecodeParameter and
		// getAudioDecodeParameterListByImplementation always read this key.
		paramaterMapAudioDecode.put("mainconcept", mainconceptAudioDecoderParameters);

		// video encoder
		Map<String,TranscoderNativeParameterHolder> mainconceptH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Filled by case 2 and registered under "cuda".
		Map<String,TranscoderNativeParameterHolder> cudaH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Filled by case 6 from the NVENC table and registered under "nvenc", which both codec 12
		// with implementation 9 and other codecs with implementation 6 select.
		Map<String,TranscoderNativeParameterHolder> nvencH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> x264H264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Stays empty, because QUICKSYNC_VIDEOENCODING_PARAMETERS has no rows.
		Map<String,TranscoderNativeParameterHolder> quicksyncH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Stays empty for the same reason; it is registered under "quicksync-265".
		Map<String,TranscoderNativeParameterHolder> quicksyncH265Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> vaapiH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Filled by case 15 and registered under "vaapi-265".
		Map<String,TranscoderNativeParameterHolder> vaapiH265Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> vaapiVp9Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> ipph263Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> mainconceptH265Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> vpxH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> x265H264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> advantechVegaH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> advantechVegaH265Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Created here with the video maps but registered in paramaterMapAudioEncode below and
		// filled by case 17.
		Map<String,TranscoderNativeParameterHolder> opusEncoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Filled by case 18 and registered under "u30-h26x".
		Map<String,TranscoderNativeParameterHolder> xilinxU30H26xParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		
		// Each inner map is put into the registry while still empty; the numbered loop below fills
		// the same objects, so the registry sees every row once class loading finishes.
		paramaterMapVideoEncode.put("mainconcept", mainconceptH264Parameters);
		paramaterMapVideoEncode.put("cuda", cudaH264Parameters);
		paramaterMapVideoEncode.put("nvenc", nvencH264Parameters);
		paramaterMapVideoEncode.put("x264", x264H264Parameters);
		// An empty map, so implementations 1 and 4 find no names here and resolve only through a
		// qualifier naming another map.
		paramaterMapVideoEncode.put("quicksync", quicksyncH264Parameters);
		paramaterMapVideoEncode.put("quicksync-265", quicksyncH265Parameters);
		paramaterMapVideoEncode.put("vaapi-h264", vaapiH264Parameters);
		// Registered as "vaapi-265", the string PARAM_PREFIX_VAAPI_H265 holds and
		// videoEncodeImplementationToPrefix returns, while case 15 labels the holders
		// "vaapi-h265".
		paramaterMapVideoEncode.put("vaapi-265", vaapiH265Parameters); 
		paramaterMapVideoEncode.put("vaapi-vp9", vaapiVp9Parameters);
		paramaterMapVideoEncode.put("ipph263", ipph263Parameters);
		paramaterMapVideoEncode.put("mainconcept-h265", mainconceptH265Parameters);
		paramaterMapVideoEncode.put("vpx", vpxH264Parameters);
		paramaterMapVideoEncode.put("x265", x265H264Parameters);
		paramaterMapVideoEncode.put("advantech-vega-h264", advantechVegaH264Parameters);
		paramaterMapVideoEncode.put("advantech-vega-h265", advantechVegaH265Parameters);
		// Key "u30-h26x" matches PARAM_PREFIX_U30_H26X; case 18 gives these holders the groupName
		// "xilinx-h26x".
		paramaterMapVideoEncode.put("u30-h26x", xilinxU30H26xParameters);

		// audio encoder 	
		Map<String,TranscoderNativeParameterHolder> mainconceptAudioAACParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Audio encoder map for the AAC rows, filled by case 3 after being registered.
		paramaterMapAudioEncode.put("mainconcept", mainconceptAudioAACParameters);
		// The opus map declared with the video maps above, registered here as an audio encoder.
		paramaterMapAudioEncode.put("opus", opusEncoderParameters);

		// DeckLink / BlackMagic Video Capture
		Map<String, TranscoderNativeParameterHolder> blackmagicCaptureIParameters = new HashMap<String, TranscoderNativeParameterHolder>();
		// Capture map registered under the same string PARAM_PREFIX_BLACKMAGIC_CAPTURE holds and
		// captureImplementationToPrefix returns.
		paramaterMapCapture.put("blackmagic-capture", blackmagicCaptureIParameters);

        // Bound 19 covers cases 0 through 18, one per table that goes through the full type
        // parsing below. A new table needs both a new case and a larger bound.
        for (int k = 0; k < 19; k++)
        {
			// Reset on every pass; each case from 0 to 18 assigns all four of these locals. A k
			// with no case would leave tmpGroupParameters null, and reading its length below would
			// throw during class initialization.
			String[][] tmpGroupParameters = null;
			Map<String,TranscoderNativeParameterHolder> tmpParameterMap = null;
			String groupName = null;
			int groupIndex = 0;

			// Each case pairs one table with its inner map, group name and base index. Bases grow
			// by 10000 per group, with 180000 and 200000 unassigned, so a table of more than 10000
			// rows would push its settingIndex values into the next group's range.
			switch(k)
			{
				// frame_rate, row 7, gets settingIndex 10007; the mainconcept video decoder uses
				// the same 10000 base, but in a different registry.
				case 0:  // mainconcept video encoding
					tmpGroupParameters = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = mainconceptH264Parameters;
					groupName = "mainconcept"; 
					groupIndex = 10000;
					break;

				// The QuickSync table is empty, so the inner loop runs zero times and the map
				// registered under "quicksync" stays empty.
				case 1:  // quicksync video encoding
					tmpGroupParameters = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = quicksyncH264Parameters;
					groupName = "quicksync"; 
					groupIndex = 20000;
					break;

				// CUDA rows start at 30000; iSurfaceFormat, row 3, is 30003.
				case 2:  // cuda video encoding
					tmpGroupParameters = CUDA_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = cudaH264Parameters;
					groupName = "cuda"; 
					groupIndex = 30000;
					break;
	
				// One of the two audio cases in the loop, with 17; its map lives in
				// paramaterMapAudioEncode, and the group name "mainconcept" is the one case 0 uses
				// for video, with 40000 marking the audio range.
				case 3:  // mainconcept audio aac encoding
					tmpGroupParameters = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					tmpParameterMap = mainconceptAudioAACParameters;
					groupName = "mainconcept"; 
					groupIndex = 40000;
					break;

				// VA-API H.264 rows: profile is 50000 and keyFrameFollow, row 40, is 50040.
				case 4:  // vaapi h264 video encoding
					tmpGroupParameters = VAAPI_VIDEOENCODING_H264_PARAMETERS;
					tmpParameterMap = vaapiH264Parameters;
					groupName = "vaapi-h264";
					groupIndex = 50000;
					break;
	
				// IPP H.263 rows start at 60000; quantIPic is 60000 and quantPPic 60001.
				case 5:  // ippH263 video encoding
					tmpGroupParameters = IPPH263_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = ipph263Parameters;
					groupName = "ipph263";
					groupIndex = 60000;
					break;

				// The NVENC descriptions are string literals joined with +, which Java folds into
				// one constant, so every row still has four elements; preset is 70000.
				case 6:  // nvenc 12 video encoding
					tmpGroupParameters = NVENC12_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = nvencH264Parameters;
					groupName = "nvenc"; 
					groupIndex = 70000;
					break;
	
				// x264 rows at 80000; crop-rect is the only array-typed row in that table.
				case 7:  // x264 video encoding
					tmpGroupParameters = X264_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = x264H264Parameters;
					groupName = "x264"; 
					groupIndex = 80000;
					break;
					
				// MainConcept H.265 rows at 90000; main_preset is 90000 and every row is "LONG",
				// so all get type 1. The map is chosen for codec 12 with an implementation outside
				// 8, 9, 11, 15, 16 and 18.
				case 8:  // mainconcept h265 video encoding
					tmpGroupParameters = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = mainconceptH265Parameters;
					groupName = "mainconcept-h265";
					groupIndex = 90000;
					break;

				// VPX rows at 100000, reached for codec 8 unless the implementation is 12.
				case 9:	 // vpx video encoding
					tmpGroupParameters = VPX_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = vpxH264Parameters;
					groupName = "vpx";
					groupIndex = 100000;
					break;

				// x265 rows at 110000; the DOUBLE rows here, such as rfConstant and qCompress, are
				// the ones that become type 3.
				case 10:  // x265 video encoding
					tmpGroupParameters = X265_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = x265H264Parameters;
					groupName = "x265"; 
					groupIndex = 110000;
					break;	

				// VA-API VP9 rows at 120000, reached only for codec 8 with implementation 12.
				case 11:  // vaapi vp9 video encoding
					tmpGroupParameters = VAAPI_VIDEOENCODING_VP9_PARAMETERS;
					tmpParameterMap = vaapiVp9Parameters;
					groupName = "vaapi-vp9";
					groupIndex = 120000;
					break;
					
				// The capture rows are the only ones with a fifth column; the check below turns
				// their "READ" entries into non-writable holders. Rows typed "String" match no
				// branch of the type mapping and end with data type 0.
				case 12:	// BlackMagic Video Capture
					tmpGroupParameters = BLACKMAGIC_CAPTURE_PARAMETERS;
					tmpParameterMap = blackmagicCaptureIParameters;
					groupName = "blackmagic-capture";
					groupIndex = 130000;
					break;

				// Advantech H.264 rows at 140000.
				case 13: // advantech vega h264 video encoding
					tmpGroupParameters = ADVANTECH_VEGA_H264_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = advantechVegaH264Parameters;
					groupName = "advantech-vega-h264";
					groupIndex = 140000;
					break;
					
				// Advantech H.265 rows at 150000; eTier, row 5, is 150005.
				case 14: // advantech vega h265 video encoding
					tmpGroupParameters = ADVANTECH_VEGA_H265_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = advantechVegaH265Parameters;
					groupName = "advantech-vega-h265";
					groupIndex = 150000;
					break;
					
				// Holders get groupName "vaapi-h265" here, while their map is stored under
				// "vaapi-265".
				case 15:  // vaapi h265 video encoding
					tmpGroupParameters = VAAPI_VIDEOENCODING_H265_PARAMETERS;
					tmpParameterMap = vaapiH265Parameters;
					groupName = "vaapi-h265";
					groupIndex = 160000;
					break;

				// The groupName "quicksync-h265" is never written to a holder, because the table
				// is empty and the inner loop does not run.
				case 16:  // quicksync h265 video encoding
					tmpGroupParameters = QUICKSYNC_VIDEOENCODING_H265_PARAMETERS;
					tmpParameterMap = quicksyncH265Parameters;
					groupName = "quicksync-h265";
					groupIndex = 170000;
					break;

				// The single opus row gets settingIndex 190000 and type 3.
				case 17: // opus audio encoding
					tmpGroupParameters = OPUS_AUDIOENCODING_PARAMETERS;
					tmpParameterMap = opusEncoderParameters;
					groupName = "opus";
					groupIndex = 190000;
					break;
					
				// U30 encoder rows at 210000, stored in the map registered under "u30-h26x".
				case 18:  // xilinx u30 h26x video encoding
					tmpGroupParameters = XILINX_U30_VIDEOENCODING_H26X_PARAMETERS;
					tmpParameterMap = xilinxU30H26xParameters;
					groupName = "xilinx-h26x"; 
					groupIndex = 210000;
					break;
					
				// Not reached while the bound is 19, since cases 0 to 18 are all listed.
				default:
					break;
			}

			// Row position i becomes the offset from the group base, so reordering or inserting
			// rows shifts the settingIndex of every later row in that table.
			for(int i=0;i<tmpGroupParameters.length;i++)
			{
				// A new holder per row, so unlike the shared decode rows, no two map entries built
				// by this loop share one object.
				tmpHolder = new TranscoderNativeParameterHolder();
				// The name keeps the table's letter case; only the map key below is lowercased.
				tmpHolder.variableName = tmpGroupParameters[i][0];
				tmpHolder.groupName = groupName;
				// Column 3 supplies the description; the type in column 1 is parsed further down.
				tmpHolder.description = tmpGroupParameters[i][3];
				tmpHolder.settingIndex = groupIndex + i;
				// The length check comes first so four-column rows, including the capture rows
				// that end with customGPUID, never index column 4. The comparison lowercases
				// first, so "READ" matches but "READWRITE", lowercased to "readwrite", does not;
				// those rows leave writable as the new holder had it.
				if (tmpGroupParameters[i].length >= 5 && tmpGroupParameters[i][4].toLowerCase(Locale.ENGLISH).equals("read"))
					tmpHolder.writable = false;
				
				// type may carry an array length as "TYPE:length"
				int arrayLen = 0;
				// An array type is written "TYPE:length". For "LONGARRAY:64" the colon is at
				// position 9, so arrayLen becomes 64 and dataType becomes "LONGARRAY"; only the
				// first colon is used.
				String dataType = tmpGroupParameters[i][1];
				int len_pos = dataType.indexOf(":");
				if (len_pos >= 0)
				{
					// Integer.parseInt throws NumberFormatException on a non-numeric suffix, which
					// here would abort class initialization.
					arrayLen = Integer.parseInt(dataType.substring(len_pos+1));
					dataType = dataType.substring(0, len_pos);
				}

				// 0: unknown, 1: long, 2: long array, 3: double, 4: double array
				int finalDataType = 0;
				// This mapping is wider than dataTypeStrToType: "Flag" and "Int" count as 1 and
				// "Float" as 3, which the capture table relies on. "String" matches nothing and
				// stays 0.
				if(dataType.equalsIgnoreCase("LONG") || dataType.equalsIgnoreCase("FLAG") || dataType.equalsIgnoreCase("INT"))
					finalDataType = 1;
				else if(dataType.equalsIgnoreCase("LONGARRAY"))
					finalDataType = 2;
				else if(dataType.equalsIgnoreCase("DOUBLE") || dataType.equalsIgnoreCase("FLOAT"))
					finalDataType = 3;
				else if(dataType.equalsIgnoreCase("DOUBLEARRAY"))
					finalDataType = 4;
				// Type code from the mapping above: 0 unknown, 1 long, 2 long array, 3 double, 4
				// double array.
				tmpHolder.dataType = finalDataType;
				// 0 for scalar types; for "LONGARRAY:4" it is 4.
				tmpHolder.dataArrLength = arrayLen;
				
				// Keyed by lowercase name; a later row with the same lowercase name in one table
				// would replace the earlier holder.
				tmpParameterMap.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);			
			}
         }
	}

	// 0 is returned for an unknown data type name
	static int dataTypeStrToType(String dataTypeStr)
	{
		// Used only by newTranscoderNativeParameterHolder for the decode tables. Unlike the static
		// loop it knows none of "Flag", "Int" or "Float", and it does not split off a ":length"
		// suffix, so "LONGARRAY:4" would map to 0; the decode tables use only "LONG", which maps
		// to 1.
		int dataType = 0;
		if(dataTypeStr.equalsIgnoreCase("LONG")) dataType = 1;
		else if(dataTypeStr.equalsIgnoreCase("LONGARRAY")) dataType = 2;
		else if(dataTypeStr.equalsIgnoreCase("DOUBLE")) dataType = 3;
		else if(dataTypeStr.equalsIgnoreCase("DOUBLEARRAY")) dataType = 4;
		return dataType;
	}
	
	// params holds the variable name at index 0, the data type at index 1 and the description at index 3
	static TranscoderNativeParameterHolder newTranscoderNativeParameterHolder(int type, String key, String[] params)
	{
		// Builds a holder for the decode tables: the type comes from dataTypeStrToType,
		// dataArrLength is always 0, and writable is not touched because decode rows carry no
		// access column.
		TranscoderNativeParameterHolder tnph = new TranscoderNativeParameterHolder();
		int dataType = dataTypeStrToType(params[1]);
		
		tnph.variableName = params[0];
		// key becomes groupName; the callers pass "default", "mainconcept", "nvcuvid" or "u30".
		tnph.groupName = key;
		tnph.description = params[3];
		tnph.dataType = dataType;
		tnph.dataArrLength = 0;
		// type is the already summed group base plus row position, for example 20004 for the fifth
		// nvcuvid row.
		tnph.settingIndex = type;
		
		return tnph;
	}
	
	/**
	 * Maps a decoder implementation code to a decode registry key: 3 and 4 give "nvcuvid", 5 and 6
	 * give "u30", and every other value, including negative ones, gives "mainconcept".
	 */
	public static String videoDecodeImplementationToPrefix(int videoImplementation)
	{
		// Overwritten by every branch of the switch below, including default.
		String prefix = "mainconcept";
		
		switch (videoImplementation)
		{
			case 3:
			case 4:
				prefix = "nvcuvid";
				break;
			case 5:
			case 6:
				prefix = "u30";
				break;
			default:
				prefix = "mainconcept";
				break;
		}
		
		return prefix;
	}
	
	/**
	 * Finds one encoder holder. The implementation's own map is searched first; if the name has a
	 * "prefix." qualifier, the map under that prefix is the fallback. Example: "X264.QP" with
	 * codec 0 and implementation 6 gives prefix "nvenc"; the qualifier selects the x264 map and
	 * leaves "QP"; the nvenc map has no "qp", so the x264 holder with settingIndex 80020 is
	 * returned. Returns null when neither map has the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int videoCodec, int videoImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;
		
		String prefix = videoEncodeImplementationToPrefix(videoCodec, videoImplementation);
		
		// The prefix is already lowercase as returned, so this lowercasing changes nothing for the
		// prefixes shown.
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapVideoEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		// Only the first dot splits: "a.b.c" gives qualifier "a" and name "b.c".
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			// A qualifier that is not a registry key, such as "xilinx-h26x", yields null here, but
			// it is still stripped, so the bare name is looked up in the implementation's map.
			innerMap2 = paramaterMapVideoEncode.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
					
		// tnph is still null here; the implementation's map has priority, so "x265.qp" under
		// implementation 7 returns the x264 qp holder, not the x265 one.
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		// Reached with a result only when the implementation's map lacks the name and a registered
		// qualifier was given.
		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));
		
		return tnph;
	}

	
	/**
	 * Same two-step search as the video encoder lookup, but the primary map is always
	 * "blackmagic-capture" whatever the implementation, so a qualifier can only add a hit if it
	 * names that same key. Example: "blackmagic-capture.customGPUID" strips to "customGPUID" and
	 * finds the holder under "customgpuid".
	 */
	public static TranscoderNativeParameterHolder lookupCaptureParameter(String name, int videoImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;
		
		String prefix = captureImplementationToPrefix(videoImplementation);
		
		// The fixed prefix is lowercase already; lowercasing it has no effect.
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapCapture.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapCapture.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
					
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));
		
		return tnph;
	}
	
	/**
	 * Same two-step search over the audio encoder registry. For audio codec 12 the primary map is
	 * "opus", otherwise "mainconcept"; so "mainconcept.he" under codec 12 misses in the opus map
	 * and falls back to the AAC holder with settingIndex 40004.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int audioCodec, int audioImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;
		
		String prefix = audioEncodeImplementationToPrefix(audioCodec, audioImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapAudioEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapAudioEncode.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
					
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));
		
		return tnph;
	}

	/**
	 * Same two-step search over the decode registry. The prefix is used as the key without
	 * lowercasing, which works because all three decode prefixes are lowercase literals. The
	 * shared rows are in every decoder map, so "deinterlace" is found for any implementation.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int videoImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;
		
		String prefix = videoDecodeImplementationToPrefix(videoImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapVideoDecode.get(prefix);
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapVideoDecode.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
					
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));
		
		return tnph;
	}

	/**
	 * Ignores its implementation argument and always searches the "mainconcept" audio decode map
	 * first. A qualifier "default." is not a registry key, so "default.scaleChannels" resolves
	 * only because the bare name exists in the "mainconcept" map.
	 */
	public static TranscoderNativeParameterHolder lookupAudioDecodeParameter(String name, int videoImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;

		String prefix = "mainconcept";
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapAudioDecode.get(prefix);
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapAudioDecode.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
		
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));

		return tnph;
	}
	
	/**
	 * Codec 9 is checked first and wins over any implementation. Codec 12 and codec 8 each have
	 * their own switch, and every other codec uses the third. Worked cases: (12, 11) gives "x265";
	 * (12, 7) falls to "mainconcept-h265"; (8, 3) gives "vpx"; (0, 17) gives "u30-h26x"; (0, 3)
	 * gives "mainconcept". Implementation 9 gives "nvenc" only under codec 12, and 6 gives it only
	 * outside codecs 8, 9 and 12.
	 */
	public static String videoEncodeImplementationToPrefix(int videoCodec, int videoImplementation)
	{
		// Every branch below assigns prefix, so this initial value is never the one returned.
		String prefix = "mainconcept";
		
		if(videoCodec == 9)
		{
			prefix = "ipph263";
		}
		else
		{
			if (videoCodec == 12)
			{
				switch (videoImplementation)
				{
				// Implementation 8 selects "quicksync-265", an empty map, so names resolve here
				// only through a qualifier naming another map.
				case 8:
					prefix = "quicksync-265";
					break;
				case 9:
					prefix = "nvenc";
					break;
				case 11:
					prefix = "x265";
					break;
				case 15:
					prefix = "advantech-vega-h265";
					break;
				case 16:
					prefix = "vaapi-265";
					break;
				// Under codec 12 the U30 map is reached with implementation 18; outside codecs 8,
				// 9 and 12 the same map needs 17.
				case 18:
					prefix = "u30-h26x";
					break;
				default:
					prefix = "mainconcept-h265";
					break;
				}
			}
			else if (videoCodec == 8)
			{
				switch (videoImplementation)
				{
				// Implementation 12 is the only value that moves codec 8 off "vpx".
				case 12:
					prefix = "vaapi-vp9";
					break;
				default:
					prefix = "vpx";
					break;
				}
			}

			else
			{
				switch (videoImplementation)
				{
				// Implementations 1 and 4 both select "quicksync", whose map is empty.
				case 1:
				case 4:
					prefix = "quicksync";
					break;
				// Implementations 2 and 5 both select the cuda rows.
				case 2:
				case 5:
					prefix = "cuda";
					break;
				case 6:
					prefix = "nvenc";
					break;
				case 7:
					prefix = "x264";
					break;
				case 10:
					prefix = "vaapi-h264";
					break;
				case 14:
					prefix = "advantech-vega-h264";
					break;
				case 17:
					prefix = "u30-h26x";
					break;
				default:
					prefix = "mainconcept";
					break;
				}
			}
		}
		
		return prefix;
	}

	/**
	 * Only the codec matters: 12 gives "opus" and anything else "mainconcept"; the implementation
	 * argument is not read.
	 */
	public static String audioEncodeImplementationToPrefix(int audioCodec, int audioImplementation)
	{
		String prefix = "mainconcept";
		
		if(audioCodec == 12)
			prefix = "opus";
		
		return prefix;
	}

	
	/**
	 * Returns "blackmagic-capture" for every implementation value; the argument is not read.
	 */
	public static String captureImplementationToPrefix(int videoImplementation)
	{
		String prefix = "blackmagic-capture";
		
		return prefix;
	}

    /**
     * Return the native parameters available for video encoding based on the spec codec and encoding
     * implementation.
     *
     * @param videoCodec video encoder codec
     * @param videoImplementation video encoder implementation
     * @param extended not used
     * @return a list of the native parameters available for video encoding for the spec codec and encoding implementation
     */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int videoCodec, int videoImplementation, boolean extended)
	{
		// A new list on each call: adding or removing entries leaves the registry unchanged,
		// though the holders in it are the same objects the inner map holds.
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String prefix = videoEncodeImplementationToPrefix(videoCodec, videoImplementation);
		
		// Every prefix videoEncodeImplementationToPrefix can return is a registered key, so the
		// map is found; the two quicksync keys give empty maps and so empty lists.
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapVideoEncode.get(prefix);
		
		if (innerMap != null)
		{
			// values() of a HashMap has no defined order, so the list does not follow the table's
			// row order; each holder's settingIndex still records its row position.
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}

    /**
     * Return the native parameters available for audio encoding based on the spec codec and encoding
     * implementation.
     *
     * @param audioCodec audio encoder codec
     * @param audioImplementation audio encoder implementation
     * @param extended not used
     * @return a list of the native parameters available for audio encoding for the spec codec and encoding implementation
     */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int audioCodec, int audioImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		// Codec 12 lists the single opus holder; any other codec lists the 18 AAC holders.
		String prefix = audioEncodeImplementationToPrefix(audioCodec, audioImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapAudioEncode.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}
	
	/**
	 * Lists every capture holder, writable or not, regardless of both arguments.
	 */
	public static List<TranscoderNativeParameterHolder> getCaptureParameterListByImplementation(int videoImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String prefix = captureImplementationToPrefix(videoImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapCapture.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}

	
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int videoImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		// The result includes the two shared default holders along with the decoder's own: 11 for
		// "mainconcept", 7 for "nvcuvid" and 10 for "u30".
		String prefix = videoDecodeImplementationToPrefix(videoImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapVideoDecode.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}

	/**
	 * Ignores both arguments; the result is always the two shared audio decode holders, in HashMap
	 * order.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int videoImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String prefix = "mainconcept";
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapAudioDecode.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}

	/**
	 * Mutable name/value pair used by resolveVideoEncodeParameters as a scratch slot that is
	 * refilled for each map entry. Both fields are package-private and start null.
	 */
	public static class ParameterValueInfo
	{
		String name = null;
		String value = null;
		
		/**
		 * Builds the copy by hand rather than through Object.clone, copying both String
		 * references, so the copy and the original refer to the same String objects, which cannot
		 * change.
		 */
		@Override
		public ParameterValueInfo clone()
		{
			// Nothing in the try body throws a checked exception, so the catch covers only
			// unchecked failures, and on any such failure the method returns null instead of
			// throwing.
			try
			{
				ParameterValueInfo instance = new ParameterValueInfo();
				instance.name = name;
				instance.value = value;
				return instance;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}
	
    /**
     * Resolve the name/value pairs into a list of parameter name/value pairs that will
     * be used when loading a video decoder.
     *
     * @param params video decoder parameters
     * @param videoDecodeImplementation video decoder implementation
     * @return a list of native parameter name/value pairs
     */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int videoDecodeImplementation)
	{
		// Stays null until the first value is accepted, so a map with no usable entries, including
		// an empty map, yields null rather than an empty list.
		List<TranscoderNativeParameterValue> tnpvList = null;

		// A size is never negative, so this test passes for every non-null map.
		if (params.size() >= 0)
		{
			// Entries are handled in the map's key order. Keys that differ only in letter case,
			// such as "Deinterlace" and "deinterlace", find the same holder, and both resulting
			// values are added.
			for (String name : params.keySet())
			{
				String value = params.get(name);

				// Each key may carry a "prefix." qualifier, which the lookup strips and uses to
				// pick a fallback map.
				TranscoderNativeParameterHolder tnph = lookupVideoDecodeParameter(name, videoDecodeImplementation);
				TranscoderNativeParameterValue tnpv = null;
				if (tnph == null)
				{
					// An unknown name is logged and skipped; the remaining entries are still
					// processed.
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderNativeParameterInfo.resolveVideoDecodeParameters["+name+"]: Video encoding parameter not found: " + name);		
				}
				else
				{
					// The holder turns the raw string into a typed value; its parsing rules belong
					// to TranscoderNativeParameterHolder.toParamValue.
					tnpv = tnph.toParamValue(value);
					// A value that comes back null or with data type 0 is dropped without any
					// warning, unlike an unknown name.
					if (tnpv != null && tnpv.dataType != 0)
					{
						if (tnpvList == null)
							tnpvList = new ArrayList<TranscoderNativeParameterValue>();
						tnpvList.add(tnpv);
					}
				}
			}
		}
		
		// Callers receive either null or a non-empty list.
		return tnpvList;
	}

    /**
     * Resolve the name/value pairs into a list of parameter name/value pairs that will
     * be used when loading an audio decoder.
     *
     * @param params audio decoder parameters
     * @param audioDecodeImplementation audio decoder implementation
     * @return a list of native parameter name/value pairs
     */
	public static List<TranscoderNativeParameterValue> resolveAudioDecodeParameters(Map<String, String> params, int audioDecodeImplementation)
	{
		// Same accumulation as the video decode variant: null until the first accepted value.
		List<TranscoderNativeParameterValue> tnpvList = null;

		if (params.size() >= 0)
		{
			for (String name : params.keySet())
			{
				String value = params.get(name);

				// The implementation is passed along, but the audio decode lookup ignores it, so
				// every name is looked up in the one "mainconcept" map.
				TranscoderNativeParameterHolder tnph = lookupAudioDecodeParameter(name, audioDecodeImplementation);
				TranscoderNativeParameterValue tnpv = null;
				if (tnph == null)
				{
					// Unknown names are logged and skipped without stopping the loop.
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderNativeParameterInfo.resolveAudioDecodeParameters["+name+"]: Audio encoding parameter not found: " + name);		
				}
				else
				{
					tnpv = tnph.toParamValue(value);
					// Null values and values of data type 0 are dropped silently.
					if (tnpv != null && tnpv.dataType != 0)
					{
						if (tnpvList == null)
							tnpvList = new ArrayList<TranscoderNativeParameterValue>();
						tnpvList.add(tnpv);
					}
				}
			}
		}
		
		// Null when no entry was accepted, otherwise the accepted values in map key order.
		return tnpvList;
	}
	
    /**
     * Resolve the name/value pairs into a list of parameter name/value pairs that will
     * be used when loading a video encoder.
     *
     * @param params video encoder parameters
     * @param videoCodec video encoder codec
     * @param videoImplementation video encoder implementation
     * @return a list of native parameter name/value pairs
     */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int videoCodec, int videoImplementation)
	{
		// Null until the first accepted value, so an empty map or one where every name is unknown
		// returns null.
		List<TranscoderNativeParameterValue> tnpvList = null;
		// One scratch pair reused for every entry; its fields are overwritten at the top of each
		// pass, and it is not kept after the method returns.
		ParameterValueInfo info = new ParameterValueInfo();
		
		if (params.size() >= 0)
		{
			// An explicit iterator over the key set; entries are read, never removed.
			Iterator<String> iter = params.keySet().iterator();
			while (iter.hasNext())
			{
				info.name= iter.next();
				info.value = params.get(info.name);

				// map xilinx-h26x.level param
				if ((videoImplementation == 18 || videoImplementation == 17) && info.name.equals("xilinx-h26x.level"))
				{
					// Runs only for implementations 17 and 18 and only for the exact,
					// case-sensitive name "xilinx-h26x.level"; "level" alone or
					// "XILINX-H26X.level" keeps its raw value. Example: "41" becomes "13", and an
					// unlisted value such as "60" becomes "0".
					info.value = mapU30LevelToEnum(info.value);
				}

				// The qualifier "xilinx-h26x" is not a registry key, so for implementation 18 with
				// codec 12, or 17 with a codec outside 8, 9 and 12, "xilinx-h26x.level" is found
				// in the "u30-h26x" map as "level", settingIndex 210012.
				TranscoderNativeParameterHolder tnph = lookupVideoEncodeParameter(info.name, videoCodec, videoImplementation);
				TranscoderNativeParameterValue tnpv = null;
				if (tnph == null)
				{
					// Unknown names are logged with the name as given, qualifier included.
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderNativeParameterInfo.resolveVideoEncodeParameters["+info.name+"]: Video encoding parameter not found: " + info.name);		
				}
				else
				{
					// The remapped value, not the caller's original, is what the holder converts.
					tnpv = tnph.toParamValue(info.value);
					if (tnpv != null && tnpv.dataType != 0)
					{
						if (tnpvList == null)
							tnpvList = new ArrayList<TranscoderNativeParameterValue>();
						tnpvList.add(tnpv);
					}
				}
			}
		}
		
		// Null or a non-empty list, as with the decode variants.
		return tnpvList;
	}


    /**
     * Resolve the name/value pairs into a list of parameter name/value pairs that will
     * be used when loading an audio encoder.
     *
     * @param params audio encoder parameters
     * @param audioCodec audio encoder codec
     * @param audioImplementation audio encoder implementation
     * @return a list of native parameter name/value pairs
     */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> params, int audioCodec, int audioImplementation)
	{
		// Null until the first accepted value.
		List<TranscoderNativeParameterValue> tnpvList = null;
		
		if (params.size() >= 0)
		{
			for (String name : params.keySet())
			{
				String value = params.get(name);

				// Codec 12 searches the opus map first and any other codec the AAC map; a
				// "prefix." qualifier gives the other registered map as fallback.
				TranscoderNativeParameterHolder tnph = lookupAudioEncodeParameter(name, audioCodec, audioImplementation);
				TranscoderNativeParameterValue tnpv = null;
				if (tnph == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderNativeParameterInfo.resolveAudioEncodeParameters["+name+"]: Audio encoding parameter not found: " + name);		
				}
				else
				{
					tnpv = tnph.toParamValue(value);
					// Null values and values of data type 0 are dropped without a warning.
					if (tnpv != null && tnpv.dataType != 0)
					{
						if (tnpvList == null)
							tnpvList = new ArrayList<TranscoderNativeParameterValue>();
						tnpvList.add(tnpv);
					}
				}
			}
		}
		
		// Null when nothing was accepted.
		return tnpvList;
	}

    /**
     * Turns a level written as ten times the level number into its position in the ordered list
     * 10, 11, 12, 13, 20, 21, 22, 23, 30, 31, 32, 33, 40, 41, 42, 50, 51, 52, counting from 0.
     * Example: "31" is the tenth entry, so it becomes "9", and "52" becomes "17". Matching is on
     * exact strings, so "4.1" or " 41" falls to the default.
     */
    private static String mapU30LevelToEnum(String level)
    {
        switch (level)
        {
            // The lowest listed level maps to "0", the same string the default case returns.
            case "10":
            {
                level = "0";
                break;
            }
            case "11":
            {
                level = "1";
                break;
            }
            case "12":
            {
                level = "2";
                break;
            }
            case "13":
            {
                level = "3";
                break;
            }
            case "20":
            {
                level = "4";
                break;
            }
            case "21":
            {
                level = "5";
                break;
            }
            case "22":
            {
                level = "6";
                break;
            }
            case "23":
            {
                level = "7";
                break;
            }
            case "30":
            {
                level = "8";
                break;
            }
            case "31":
            {
                level = "9";
                break;
            }
            case "32":
            {
                // From here on the result has two digits: "32" maps to "10".
                level = "10";
                break;
            }
            case "33":
            {
                level = "11";
                break;
            }
            case "40":
            {
                level = "12";
                break;
            }
            case "41":
            {
                level = "13";
                break;
            }
            case "42":
            {
                level = "14";
                break;
            }
            case "50":
            {
                level = "15";
                break;
            }
            case "51":
            {
                level = "16";
                break;
            }
            case "52":
            {
                level = "17";
                break;
            }
            // Any string not listed yields "0", so it cannot be told apart from a request for "10"
            // after mapping.
            default:
            {
                level = "0";
                break;
            }
        }

        // Only the local parameter is reassigned; the caller's String object is unchanged, and the
        // caller stores the returned value.
        return level;
    }
}
