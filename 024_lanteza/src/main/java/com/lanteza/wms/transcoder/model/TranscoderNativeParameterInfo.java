package com.lanteza.wms.transcoder.model;

/**
 * Holds only constants: the prefix strings that tag native parameters for each encoder, decoder or
 * capture backend, and string tables that describe single parameters. A table row reads name,
 * value type, native type, description, and in the Blackmagic table mostly a fifth access entry of
 * "READ" for device attributes or "READWRITE" for settings. The five Blackmagic rows whose names
 * start with "custom" end after the description, so reading the access entry at index 4 needs a
 * row length check first, or it throws ArrayIndexOutOfBoundsException. Those custom rows also
 * carry their defaults only in the description text, e.g. 0 meaning no channel limit and -1 for
 * the GPU id.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Holds the simple class name as a literal; unlike CLASS it does not follow a rename of the
	 * class and must be edited by hand to stay equal to CLASS.getSimpleName().
	 */
	private static final String CLASSNAME = "TranscoderNativeParameterInfo";
	/**
	 * Class literal checked by the compiler, so it always refers to this class, even after a
	 * rename.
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
	 * "u30" is the leading text of "u30-h26x", as "quicksync" is of "quicksync-265" and
	 * "mainconcept" of "mainconcept-h265". Where a parameter name is matched to a prefix by its
	 * leading characters, the longer prefix has to be tested first, or names meant for it are
	 * taken by the shorter one.
	 */
	public static final String PARAM_PREFIX_U30 = "u30";
	/**
	 * Differs from PARAM_PREFIX_U30 only by the trailing "-h26x", so any comparison against both
	 * must treat them as whole strings or check this one first.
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
	 * The value ends in "-265", like PARAM_PREFIX_VAAPI_H265, while PARAM_PREFIX_MAINCONCEPT_H265
	 * ends in "-h265"; one pattern built from a codec name will not produce both, so use the
	 * constants rather than assembling the text.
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
	 * Used twice in ALL_VIDEODECODING_PARAMETERS, as the row name and as the start of its
	 * description, so changing the value changes both the parameter key and the help text.
	 * Accepted values are 0 for disabled and 1 for enabled.
	 */
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "deinterlace";
	/**
	 * Same dual use in ALL_VIDEODECODING_PARAMETERS as DECODE_VIDEO_PARAMETER_DEINTERLACE.
	 * Accepted values are 0 for single rate, which is the default, and 1 for double rate.
	 */
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = "deinterlaceDoubleRate";

	/**
	 * Every row has exactly four entries: the parameter name, the value type "LONG", the native
	 * type "int32_t", and a description that starts with the same name plus ": " and then lists
	 * the accepted values, here 0 or 1 for both. final fixes only the array reference; the rows
	 * and their entries stay writable and are shared by every user of the class, so a change made
	 * through this field is seen everywhere.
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
	
}
