/*
 * Declares the Java-side entry points into the native engine, grouped by part: library setup,
 * capture manager and devices, VOD transcoding and thumbnails, scaler, video and audio decoders
 * and encoders, and log retrieval. Every method returns a long. Richer results come back through
 * out-parameter objects such as TranscoderLongByReference and TranscoderStringByReference, or
 * through a caller-supplied List filled with TranscoderPacket or TranscoderLogStatement entries.
 * Most calls address a native object by a long id passed as the first argument. The video and
 * audio decoder create and encoder add calls each come in two forms: one taking data ids and a
 * TranscoderNativeStreamContext, and a shorter one keyed by codec and implementation.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioChannelMap;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelData;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelDataAll;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelDataSingle;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioLevelParams;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceAudioVolume;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureInputVideo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureParamsAudio;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceCaptureParamsVideo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureDeviceStateInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureTargetVideo;
import com.lanteza.wms.transcoder.capture.TranscoderVideoDecoderCaptureInfo;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerRequest;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerResponse;

import java.util.List;

/**
 * Calls into the native transcoder engine (implemented by TranscoderSessionNative).
 */
public interface ITranscoderSessionNative
{
	// Main
	public long setNativeLibPath(long type, String path);
	/**
	 * Per-instance form of the call above: the same library type and path, scoped to one
	 * transcoderId.
	 */
	public long setNativeLibPath(long transcoderId, long type, String path);
	/**
	 * The native side writes the hardware details as JSON text into jsonInfoPtr; that text is
	 * separate from the long result.
	 */
	public long getHardwareInfoJSON(TranscoderStringByReference jsonInfoPtr);
	/**
	 * nativeInitialize and nativeShutdown take no ids, so they act on the engine as a whole rather
	 * than on one instance.
	 */
	public long nativeInitialize();
	public long nativeShutdown();

	// Capture Manager
	public long captureManagerInit();
	/**
	 * Takes the same library type and path pair as setNativeLibPath, but for the capture manager.
	 */
	public long captureManagerSetPath(long libType, String path);
	public long captureManagerInspectHardware();
	/**
	 * Capture manager counterpart of getHardwareInfoJSON, handing its JSON back through
	 * jsonInfoPtr.
	 */
	public long captureManagerGetHardwareInfoJSON(TranscoderStringByReference jsonInfoPtr);
	/**
	 * The native side fills pDeviceIds with the capture device ids, the values the captureDevice
	 * calls take as their first argument.
	 */
	public long captureManagerGetDeviceIds(TranscoderNativeArrayLong pDeviceIds);
	public long captureManagerShutdown();

	// Capture Device
	public long captureDeviceGetInfo(long captureDeviceId, long captureDeviceAPI, TranscoderCaptureDeviceInfo pCaptureDeviceInfo);
	public long captureDeviceGetSessionInfo(long captureDeviceId, TranscoderCaptureSessionInfo pCaptureDeviceSessionInfo);
	public long captureDeviceSetActiveState(long captureDeviceId, TranscoderCaptureDeviceStateInfo pCaptureStateInfo);
	public long captureDeviceResetTimecodeSyncToWallClock(long captureDeviceId);
	/**
	 * The start and end line numbers bound the ancillary data range; useField and noneOption
	 * travel as plain longs, so their meaning is left to the native side.
	 */
	public long captureDeviceSetAncillaryDataLineNumberRange(long captureDeviceId, long startLineNumber, long endLineNumber, long useField, long noneOption);
	public long captureDeviceAddAncillaryDataFilter(long captureDeviceId, TranscoderNativeCaptureAncillaryDataFilter ancillaryDataFilter);
	/**
	 * Opens a parameter session. The id written into parameterSessionIdPtr is the
	 * parameterSessionId that the set, get, save and end calls take, and
	 * captureDeviceEndSessionParameterValues closes it.
	 */
	public long captureDeviceStartSessionParameterValues(long captureDeviceId, TranscoderLongByReference parameterSessionIdPtr);
	public long captureDeviceEndSessionParameterValues(long captureDeviceId, long parameterSessionId);
	public long captureDeviceSetParameterValues(long captureDeviceId, long parameterSessionId, TranscoderNativeParameterValue[] pParameterValues);
	/**
	 * Takes the same array type as the setter; since the long result holds only one number, the
	 * values read come back through the array entries.
	 */
	public long captureDeviceGetParameterValues(long captureDeviceId, long parameterSessionId, TranscoderNativeParameterValue[] pParameterValues);
	public long captureDeviceSaveParameterValues(long captureDeviceId, long parameterSessionId);
	public long captureDeviceSetVideoCaptureParams(long captureDeviceId, TranscoderCaptureDeviceCaptureParamsVideo pVideoCaptureParams);
	/**
	 * Writes the frame into pNativeVideoFrame, the same type that frame grab result listeners
	 * receive.
	 */
	public long captureDeviceGetVideoFrame(long captureDeviceId, TranscoderNativeVideoFrame pNativeVideoFrame);
	public long captureDeviceSetVideoCaptureInput(long captureDeviceId, TranscoderCaptureDeviceCaptureInputVideo pCaptureInputVideo);
	public long captureDeviceGetVideoCaptureInput(long captureDeviceId, TranscoderCaptureDeviceCaptureInputVideo pCaptureInputVideo);
	public long captureDeviceSetVideoCaptureTarget(long captureDeviceId, TranscoderCaptureTargetVideo pCaptureTargetVideo);
	public long captureDeviceGetVideoCaptureTarget(long captureDeviceId, TranscoderCaptureTargetVideo pCaptureTargetVideo);
	public long captureDeviceSetAudioCaptureParams(long captureDeviceId, TranscoderCaptureDeviceCaptureParamsAudio pAudioCaptureParams);
	public long captureDeviceSetAudioLevelParams(long captureDeviceId, TranscoderCaptureDeviceAudioLevelParams pAudioLevelParams);
	/**
	 * Fills the whole level data object, while the Last variant below fills a single reading.
	 */
	public long captureDeviceGetAudioLevelData(long captureDeviceId, TranscoderCaptureDeviceAudioLevelData pAudioLevelData);
	/**
	 * Fills a single reading; captureDeviceGetAudioAllLevelDataLast fills the ...All type instead.
	 */
	public long captureDeviceGetAudioLevelDataLast(long captureDeviceId, TranscoderCaptureDeviceAudioLevelDataSingle pAudioLevelDataSingle);
	public long captureDeviceSetAudioVolume(long captureDeviceId, TranscoderCaptureDeviceAudioVolume pAudioVolume);
	public long captureDeviceSetAudioChannelMap(long captureDeviceId, TranscoderCaptureDeviceAudioChannelMap pAudioChannelMap);
	public long captureDeviceGetAudioChannelMap(long captureDeviceId, TranscoderCaptureDeviceAudioChannelMap pAudioChannelMap);
	public long captureDeviceGetAudioAllLevelDataLast(long captureDeviceId, TranscoderCaptureDeviceAudioLevelDataAll pAudioAllLevelDataLast);
	public long captureDeviceSetOverlayInfo(long captureDeviceId, TranscoderCaptureDeviceOverlayInfo pCaptureDeviceOverlayInfo);

	// VOD Transcoder
	public long createInstance();
	/**
	 * Overload that hands the new instance a TranscoderNativeStreamContext, which the no-argument
	 * form does not.
	 */
	public long createInstance(TranscoderNativeStreamContext streamId);
	public long destroyInstance(long transcoderId);
	/**
	 * Writes the challenge into licenseChallenge; setLicenseResponse passes the answer back as a
	 * plain long.
	 */
	public long getLicenseChallenge(long transcoderId, TranscoderLongByReference licenseChallenge);
	public long setLicenseResponse(long transcoderId, long licenseResponse);
	public long initInstance(long transcoderId);
	/**
	 * Takes the input frames as an array and fills the caller's encodedFrames list with the
	 * output. The settings object carries codec, size, bitrate and frame rate, and for H.264 the
	 * SPS/PPS header.
	 */
	public long vodTranscoderTranscodeFrames(long transcoderId, TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket[] frames, List<TranscoderPacket> encodedFrames);
	/**
	 * Writes the codec config for these settings into the single codecConfig packet rather than
	 * into a list.
	 */
	public long vodTranscoderGetCodecConfig(long transcoderId, TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket codecConfig);

	// Thumbnailer
	public long thumbnailerGetVideoFrame(long transcoderId, ThumbnailerRequest thumbRequest, ThumbnailerResponse thumbResponse);

	// VOD Encoder
	public long vodEncoderRun(long transcoderId);

	// Pipeline
	public long resetPipeline(long pipelineId);

	// Video Scaler
	public long videoScalerCreate(long scalerId, long scalerDataId, long streamId);
	public long videoScalerSetImplementation(long scalerId, long decoderId, long encoderId);
	public long videoScalerSetFlags(long scalerId, long scalerFlags);
	public long videoScalerInitialize(long scalerId);
	/**
	 * The frame rate is a double, so fractional rates such as 29.97 pass without rounding to a
	 * whole number.
	 */
	public long videoScalerSetSource(long scalerId, long srcFrameWidth, long srcFrameHeight, double srcFrameRate);
	/**
	 * Adds one destination per call: size, frame rate, pixel format and whether to deinterlace.
	 */
	public long videoScalerAddScaling(long scalerId, long destFrameWidth, long destFrameHeight, double destFrameRate, long pixelFormat, boolean deinterlace);
	public long videoScalerSetParameterValues(long scalerId, TranscoderNativeParameterValue[] paramValues);
	public long videoScalerGetParameterValues(long scalerId, TranscoderNativeParameterValue[] paramValues);
	public long videoScalerApplyParameters(long scalerId);
	/**
	 * Scales source frame srcId into the frames named in destIds. destIdsLength passes the count
	 * beside the array, and errorStringPtr is an out parameter the native side can set.
	 */
	public long videoScalerScaleFrame(long scalerId, long srcId, long[] destIds, long destIdsLength, TranscoderLongByReference errorStringPtr);
	public long videoScalerFreeFrame(long scalerId, long frameId);

	// Video Decoder
	public long videoDecoderCreate(long decoderId, long decoderDataId, long decoderType, long streamId, long width, long height, long videoFormat, TranscoderNativeStreamContext streamContext);
	/**
	 * Codec-keyed create form, using codec id, codec version, implementation and fourcc, with no
	 * data id, stream id, size or stream context.
	 */
	public long videoDecoderCreate(long decoderId, long codecId, long codecVersion, long implementation, long fourcc);
	public long videoDecoderBuffersCreate(long decoderId, long buffersGroupId);
	public long videoDecoderBufferAllocate(long decoderId);
	/**
	 * Acquire and release take the same videoBufferId and act as a pair on one decoder buffer.
	 */
	public long videoDecoderBufferAcquire(long decoderId, long videoBufferId);
	public long videoDecoderBufferRelease(long decoderId, long videoBufferId);
	/**
	 * Reads the buffer's frame into pFrame; the SetOverlay call below passes a frame the other
	 * way, as the overlay for that buffer.
	 */
	public long videoDecoderBufferGetVideoFrame(long decoderId, long videoBufferId, TranscoderNativeVideoFrame pFrame);
	public long videoDecoderBufferSetOverlayVideoFrame(long decoderId, long videoBufferId, TranscoderNativeVideoFrame pFrame);
	public long videoDecoderSetGPUID(long decoderId, long gpuID);
	public long videoDecoderApplyParameters(long decoderId);
	public long videoDecoderSetParameterValues(long decoderId, TranscoderNativeParameterValue[] paramValues);
	public long videoDecoderGetParameterValues(long decoderId, TranscoderNativeParameterValue[] paramValues);
	public long videoDecoderInitialize(long decoderId);
	/**
	 * The byte count is passed separately from the array, and userDefinedParam goes through as a
	 * plain long.
	 */
	public long videoDecoderDecodeCodecConfig(long decoderId, byte[] ptrData, long ptrLen, long userDefinedParam);
	/**
	 * Queues one compressed frame with its frame index, pts and timecode; as with the config call,
	 * its length travels beside the array.
	 */
	public long videoDecoderAddFrame(long decoderId, byte[] ptrData, long ptrLen, long frameIndex, long pts, long timeCode);
	/**
	 * Timeout form: writes the decoded buffer id and the expected pts through the two references
	 * and fills the frame info object with per-frame details.
	 */
	public long videoDecoderDecode(long decoderId, long timeout, TranscoderLongByReference videoBufferIdPtr, TranscoderLongByReference expectedPtsPtr, TranscoderNativeVideoDecodeFrameInfo transcoderNativeVideoDecodeFrameInfo);
	/**
	 * Frame-id form: writes decode flags and the timecode through the two references instead of a
	 * buffer id and pts.
	 */
	public long videoDecoderDecode(long decoderId, long frameId, TranscoderLongByReference decodeFlagsPtr, TranscoderLongByReference timecodePtr);
	/**
	 * The frame id comes back through videoFrameIdPtr, not through the long result.
	 */
	public long videoDecoderGetFrame(long decoderId, long timeout, TranscoderLongByReference videoFrameIdPtr);
	/**
	 * Array form: starts the transfer of one decoded buffer to every encoder listed in
	 * attachedEncoders; the array is passed with no separate count.
	 */
	public long videoDecoderTransferFrameStart(long decoderId, long videoBufferId, long[] attachedEncoders);
	/**
	 * Pair form: one decoder frame to one encoder frame. videoDecoderTransferFrameDone takes the
	 * same two ids.
	 */
	public long videoDecoderTransferFrameStart(long decoderId, long decoderFrameId, long encoderFrameId);
	public long videoDecoderTransferFrameDone(long decoderId, long decoderFrameId, long encoderFrameId);
	public long videoDecoderTransferFrame(long decoderId, long decoderFrameId, long encoderFrameId);
	/**
	 * Transfers one buffer to a single encoder chosen by encoderIndex.
	 */
	public long videoDecoderTransferFrameSingle(long decoderId, long videoBufferId, long encoderIndex, long forceSWTransfer);
	public long videoDecoderSetFrameSizeLimits(long decoderId, long input_width, long input_height, long min_outputSize, long max_outputSize);
	/**
	 * Links the decoder to a captureDeviceId, the same kind of id the captureDevice calls take.
	 */
	public long videoDecoderSetCaptureDevice(long decoderId, long captureDeviceId);
	public long videoDecoderGetCaptureInfo(long decoderId, TranscoderVideoDecoderCaptureInfo pCaptureInfo);

	// Video Encoder
	public long videoEncoderBufferSetsCreate(long encoderId, long bufferSetsId);
	/**
	 * Writes the new buffer set id into bufferSetIdRef; the set-based add, allocate, acquire,
	 * release and frame calls take that bufferSetId.
	 */
	public long videoEncoderBufferSetAlloc(long encoderId, TranscoderLongByReference bufferSetIdRef);
	/**
	 * Set-based form: adds a buffer fed by scalerId to a buffer set, with a render width and a
	 * crop size.
	 */
	public long videoEncoderBufferAdd(long encoderId, long bufferSetId, long scalerId, long qReserved, long renderWidth, long cropWidth, long cropHeight);
	/**
	 * Size-based form: width, height, fit mode, fourcc and scale mode, returning a frame size
	 * index through frameSizeIndexPtr; the handle form of videoEncoderAddFrame also takes a
	 * frameSizeIndex.
	 */
	public long videoEncoderBufferAdd(long encoderId, long width, long height, long fitMode, long fourcc, long scaleMode, TranscoderLongByReference frameSizeIndexPtr);
	public long videoEncoderBufferAllocate(long encoderId, long bufferSetId);
	public long videoEncoderBufferAcquire(long encoderId, long bufferSetId, long videoBufferId);
	public long videoEncoderBufferRelease(long encoderId, long bufferSetId, long videoBufferId);
	public long videoEncoderBufferGetVideoFrame(long encoderId, long bufferSetId, long videoBufferId, TranscoderNativeVideoFrame pFrame);
	public long videoEncoderBufferSetOverlayVideoFrame(long encoderId, long bufferSetId, long videoBufferId, TranscoderNativeVideoFrame pFrame);
	/**
	 * Crop, source rect, padding and destination rect each take a long array with no count, keyed
	 * by encoder and buffer id but not by buffer set.
	 */
	public long videoEncoderBufferSetCrop(long encoderId, long videoBufferId, long[] cropParams);
	public long videoEncoderBufferSetSourceRect(long encoderId, long videoBufferId, long[] sourceRectParams);
	public long videoEncoderBufferSetPadding(long encoderId, long videoBufferId, long[] paddingParams);
	public long videoEncoderBufferSetDestinationRect(long encoderId, long videoBufferId, long[] destinationRectParams);
	/**
	 * Data-id form of adding an encoder; the encoder id comes back through encoderIdRef, as it
	 * does in the codec-keyed form below.
	 */
	public long videoEncoderAdd(long encoderId, long encoderDataId, long streamId, long outputType, long codec, long qReserved, TranscoderNativeStreamContext streamContext, TranscoderLongByReference encoderIdRef);
	public long videoEncoderAdd(long encoderId, long codec, long codecVersion, long implementation, TranscoderLongByReference encoderIdRef);
	public long videoEncoderSetDefaults(long encoderId, long quality, long speed, long h264Profile);
	/**
	 * SetBitrate takes a mode next to the bitrate, while UpdateBitrate takes a frameIndex in its
	 * place.
	 */
	public long videoEncoderSetBitrate(long encoderId, long bitrate, long mode);
	public long videoEncoderUpdateBitrate(long encoderId, long frameIndex, long bitrate);
	public long videoEncoderSetFrameSize(long encoderId, long qReserved, long width, long height);
	public long videoEncoderSetFrameIndex(long encoderId, long qReserved, long frameIndex);
	public long videoEncoderSetKeyFrameFollow(long encoderId, long qReserved, long keyFrameType);
	/**
	 * The frame rate is a double here too, so non-integer rates pass without rounding.
	 */
	public long videoEncoderSetFrameRate(long encoderId, long qReserved, double frameRate);
	public long videoEncoderSetGPUID(long encoderId, long qReserved, long gpuID);
	public long videoEncoderApplyParameters(long encoderId, long bufferSetId);
	public long videoEncoderGetParameterValues(long encoderId, long bufferSetId, TranscoderNativeParameterValue[] paramValues);
	public long videoEncoderSetParameterValues(long encoderId, long bufferSetId, TranscoderNativeParameterValue[] paramValues);
	public long videoEncoderInitialize(long encoderId, long streamId);
	public long videoEncoderPreprocessFrame(long encoderId, long frameId, long encodingOutputSizes, long numEncodingOutputSizes);
	/**
	 * Skipping takes the same pts, dts and duration as adding a frame, plus a frameIndex.
	 */
	public long videoEncoderSkipFrame(long encoderId, long frameId, long frameIndex, long pts, long dts, long duration);
	/**
	 * One addFrame form works by frame id with pts, dts, duration and output sizes; the other
	 * works by encoder handle, frame id, frame size index and flags.
	 */
	public long videoEncoderAddFrame(long encoderId, long frameId, long pts, long dts, long duration, long encodingOutputSizes);
	public long videoEncoderAddFrame(long encoderId, long encoderHandle, long frameId, long frameSizeIndex, long frameFlags);
	/**
	 * Fills the caller's list with the encoded packets for frameId; the output is in that list,
	 * not in the long result.
	 */
	public long videoEncoderGetEncodedFrames(long encoderId, long frameId, List<TranscoderPacket> encodedFrames);

	// Audio Decoder
	public long audioDecoderCreate(long decoderId, long decoderDataId, long streamId, long timebase, TranscoderNativeStreamContext streamContext);
	/**
	 * Codec-keyed create form, taking only a codec id and an implementation besides the decoder
	 * id.
	 */
	public long audioDecoderCreate(long decoderId, long codecId, long implementation);
	public long audioDecoderApplyParameters(long decoderId);
	public long audioDecoderSetParameterValues(long decoderId, TranscoderNativeParameterValue[] paramValues);
	public long audioDecoderGetParameterValues(long decoderId, TranscoderNativeParameterValue[] paramValues);
	public long audioDecoderInitialize(long decoderId);
	/**
	 * Config bytes come with an explicit length and the codec id.
	 */
	public long audioDecoderDecodeCodecConfig(long decoderId, byte[] data, long dataLength, long codecId);
	/**
	 * Has no out parameter, so it answers through the long result alone.
	 */
	public long audioDecoderIsFirstFrameDecoded(long decoderId);
	/**
	 * The first-frame call takes data, length and pts; audioDecoderDecodeFrame adds a timeout and
	 * the ignorePtsDiscrepancies switch.
	 */
	public long audioDecoderDecodeFirstFrame(long decoderId, byte[] data, long dataLength, long pts);
	public long audioDecoderDecodeFrame(long decoderId, byte[] data, long dataLength, long timeout, long pts, long ignorePtsDiscrepancies);
	public long audioDecoderResampleFrame(long decoderId, long frameId, long destChannelLayoutParameterId);
	/**
	 * Reads the decoded frame into nativeAudioFrame. audioDecoderUpdateAudioFrame writes it back
	 * to the buffer named by its frameId, so the audio frame listeners can change it in between.
	 */
	public long audioDecoderGetAudioFrame(long decoderId, long frameId, TranscoderNativeAudioFrame nativeAudioFrame);
	public long audioDecoderUpdateAudioFrame(long decoderId, long frameId, TranscoderNativeAudioFrame nativeAudioFrame);
	/**
	 * Both the expected pts and the capture time come back through the references.
	 */
	public long audioDecoderCaptureFrame(long decoderId, long timeout, TranscoderLongByReference expectedPts, TranscoderLongByReference captureTime);
	public long audioDecoderResetDecodedFrameState(long decoderId);
	/**
	 * The sample rate, like the channel count below, comes back through the reference rather than
	 * the result.
	 */
	public long audioDecoderGetSampleRate(long decoderId, TranscoderLongByReference sampleRate);
	public long audioDecoderGetChannels(long decoderId, TranscoderLongByReference channels);
	public long audioDecoderSetCaptureDevice(long decoderId, long captureDeviceId);
	/**
	 * Resampler settings arrive as a TranscoderNativeAudioResamplerParameters object; the encoder
	 * counterpart also takes an encoderDataId.
	 */
	public long audioDecoderAddAudioResampler(long decoderId, TranscoderNativeAudioResamplerParameters parameters);
	/**
	 * Creates the buffer group; audioDecoderBuffersAllocate then sizes one buffer by id with a
	 * channel count and frame size.
	 */
	public long audioDecoderBuffersCreate(long decoderId, long buffersGroupSize);
	public long audioDecoderBuffersAllocate(long decoderId, long bufferId, long channelCount, long frameSize);

	// Audio Encoder
	public long audioEncoderAdd(long encoderId, long encoderDataId, long streamId, TranscoderNativeStreamContext streamContext, TranscoderLongByReference encoderIdRef);
	/**
	 * Codec-keyed add; like the data-id form, it returns the encoder id through encoderIdRef.
	 */
	public long audioEncoderAdd(long encoderId, long codec, long implementation, TranscoderLongByReference encoderIdRef);
	public long audioEncoderSetSampleRate(long encoderId, long frameId, long sampleRate);
	public long audioEncoderSetChannels(long encoderId, long frameId, long channels);
	/**
	 * Quality is set as a double while bitrate is a long.
	 */
	public long audioEncoderSetQuality(long encoderId, long frameId, double quality);
	public long audioEncoderSetBitrate(long encoderId, long frameId, long bitrate);
	public long audioEncoderApplyParameters(long encoderId, long streamId);
	public long audioEncoderSetParameterValues(long encoderId, long streamId, TranscoderNativeParameterValue[] paramValues);
	public long audioEncoderGetParameterValues(long encoderId, long streamId, TranscoderNativeParameterValue[] paramValues);
	public long audioEncoderInitialize(long encoderId, long streamId);
	/**
	 * Fills encodedFrames with the header packets, using the same List of TranscoderPacket output
	 * that audioEncoderAddSampleBuffer uses.
	 */
	public long audioEncoderGetHeaders(long encoderId, long streamId, List<TranscoderPacket> encodedFrames);
	/**
	 * Encodes the samples in frameId against ptsTimebase and places the resulting packets in
	 * encodedFrames.
	 */
	public long audioEncoderAddSampleBuffer(long encoderId, long frameId, long ptsTimebase, List<TranscoderPacket> encodedFrames);
	public long audioEncoderAddAudioResampler(long encoderId, long encoderDataId, TranscoderNativeAudioResamplerParameters parameters);
	/**
	 * Start and done bracket the encoding of one buffer and take the same encoder, data and buffer
	 * ids.
	 */
	public long audioEncoderEncodeBufferStart(long encoderId, long encoderDataId, long bufferId);
	public long audioEncoderEncodeBufferDone(long encoderId, long encoderDataId, long bufferId);
	/**
	 * Encoder-side read and write-back pair, mirroring the decoder calls but adding
	 * mainChannelsToInclude.
	 */
	public long audioEncoderGetAudioFrame(long encoderId, long frameId, long mainChannelsToInclude, TranscoderNativeAudioFrame nativeAudioFrame);
	public long audioEncoderUpdateAudioFrame(long encoderId, long frameId, long mainChannelsToInclude, TranscoderNativeAudioFrame nativeAudioFrame);
	public long audioEncoderResampleFrame(long encoderId, long decoderId, long outSampleCount);

	// Diagnostics
	public long getLogStatements(long unusedQualifier, List<TranscoderLogStatement> nativeLogStatements);
}
