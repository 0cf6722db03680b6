/*
 * Binds the Java transcoder session interface to a native engine and sets that engine up once,
 * when the class is initialized. The static block first reads library list files from the
 * directory returned by Bootstrap.getNativeLibPath and hands each one to loadNativeLibrary, which
 * loads the libraries it names with System.load. Only after that does it make native calls: it
 * creates a session through TranscoderSessionNativeFactory, gives it three library paths,
 * initializes the engine, stores the engine's hardware JSON on the TranscoderContextServer, and
 * starts the capture manager when Bootstrap.isClearCaster() is true. Every instance method is a
 * native declaration, so none of them works until those libraries are loaded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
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
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureTargetVideo;
import com.lanteza.wms.transcoder.capture.TranscoderVideoDecoderCaptureInfo;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerRequest;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

/**
 * The class declares only static fields. Each instance method is native, so the only state behind
 * it is the state the loaded libraries hold, and the static block set that up before any instance
 * could be used.
 */
public class TranscoderSessionNative
implements ITranscoderSessionNative
{
    /**
     * Shared by every log call in the static block and in loadNativeLibrary, so all their messages
     * come from the same logger.
     */
    private static final Class<TranscoderSessionNative> logClass = TranscoderSessionNative.class;

	/**
	 * Used as the joiner between nativeLibPath and a file name, and as the prefix tested on each
	 * line of a library list.
	 */
	private static final String EMPTY_0="";
	/**
	 * Starts true and is cleared at the start of the single setup pass. Any later entry into the
	 * guarded block sees false and skips the setup.
	 */
	private static boolean initialized = true;
	/**
	 * Guards the read and clear of initialized, so the check and the update happen as one step.
	 */
	private static Object lock = new Object();
	static
	{
		// A local that becomes true only when every native setup step has finished. It is read
		// after the lock is released, so the verbose hardware log runs outside the synchronized
		// block.
		boolean initPerformed = false;
		synchronized(lock)
		{
			if(initialized)
			{
				// The flag is cleared before any loading is attempted. A failure further down
				// therefore does not lead to a second attempt.
				initialized = false;
		
				// load the native libraries listed in the library list files
				String nativeLibPath = Bootstrap.getNativeLibPath();
				// Library loading sits in its own try so that a failure here is only logged. The
				// native session setup below still runs, and its missing-library case is caught as
				// UnsatisfiedLinkError.
				try
				{
					// message and file name strings are decoded at runtime
					int key = TranscoderEncodeFrameHolder$1.valueOf();
					// The main list file is looked up inside nativeLibPath. Its name is produced
					// at runtime by TranscoderEncodeFrameHolder$1.
					File transcoderLib = new File(nativeLibPath + EMPTY_0 + TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 93) : "", -34));
					// If the main list file is missing, a warning with the directory is logged and
					// the directory scan below still runs.
					if (!transcoderLib.exists())
					{
						key = TranscoderEncodeFrameHolder$1.valueOf();
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(60, "") : "", 1265) + nativeLibPath);
					}
					else
					{
						// Loads each library named in the main list file, before the other list
						// files found in the directory scan.
						loadNativeLibrary(nativeLibPath, transcoderLib);
					}
					
					// The remaining list files are found by scanning nativeLibPath. This step is
					// skipped if the directory does not exist.
					File libDir = new File(nativeLibPath);
					if (libDir.exists())
					{
						// listFiles applies the filter below to each entry in the directory. Any
						// exception thrown during the scan ends it and is logged by the catch that
						// follows.
						for (File file : libDir.listFiles(new FilenameFilter() {
							
							@Override
							public boolean accept(File dir, String name) {
								// Locale.ENGLISH makes the lowercasing independent of the default
								// locale, so suffix and name comparisons behave the same on every
								// host.
								String lcName = name.toLowerCase(Locale.ENGLISH);
								int suffixKey = TranscoderEncodeFrameHolder$1.valueOf();
								// Only names with the suffix built here are considered.
								if (lcName.endsWith(TranscoderEncodeFrameHolder$1.valueOf(suffixKey * 3 % suffixKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 77), 8)))
								{
									int nameKey = TranscoderEncodeFrameHolder$1.valueOf();
									// One specific name is excluded even when its suffix matches,
									// so the scan does not pick up that file.
									if (!lcName.equals(TranscoderEncodeFrameHolder$1.valueOf(nameKey * 3 % nameKey == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(86, ""), 441)))
										return true;
								}
								return false;
							}
						}))
						{
							// A directory whose name matches the filter is not read as a list
							// file.
							if (!file.isDirectory())
							{
								loadNativeLibrary(nativeLibPath, file);
							}
						}
					}
					
				}
				catch (Exception e)
				{
					// Any exception from either loading step is logged with nativeLibPath at error
					// level. Control then continues to the native session setup.
					int key = TranscoderEncodeFrameHolder$1.valueOf();
					WMSLoggerFactory.getLogger(logClass).error(TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(15, "") : "", 2) + nativeLibPath);
				}
				
				// without the native libraries the native calls fail: report it like a failed library load
				try
				{
					// From here on each call goes into the native libraries. If they were not
					// loaded, the first native call throws UnsatisfiedLinkError, which the catch
					// below logs as a warning.
					ITranscoderSessionNative nativeSession = TranscoderSessionNativeFactory.createTranscoderSessionNative(0);
				
					// tell the native session where the native libraries are located
					nativeLibPath = Bootstrap.getNativeLibPath();
					// The two-argument setNativeLibPath is called three times, with types 0, 1 and
					// 2. Type 0 gets the library directory itself.
					nativeSession.setNativeLibPath(0L, nativeLibPath);
					TranscoderContextServer transcoderCtxServer = Server.getInstance().getTranscoderContextServer();
					// Type 1 gets the path that TranscoderContextServer.resolveQuickSyncPluginPath
					// derives from the library directory. Type 2 gets the result of
					// resolveVAAPIPluginPath.
					String quickSyncPluginPath = transcoderCtxServer.resolveQuickSyncPluginPath(nativeLibPath);
					nativeSession.setNativeLibPath(1L, quickSyncPluginPath);
					nativeSession.setNativeLibPath(2L, transcoderCtxServer.resolveVAAPIPluginPath(nativeLibPath));
				
					// initialize the native transcoder engine
					nativeSession.nativeInitialize();
				
					// The native side fills the value field of this reference. The value stays
					// null if nothing is filled in.
					TranscoderStringByReference hardwareInfoJSONRef = new TranscoderStringByReference();
					nativeSession.getHardwareInfoJSON(hardwareInfoJSONRef);
					// The server's hardware JSON is overwritten only when the engine supplied a
					// value. A null result leaves any earlier value in place.
					if(hardwareInfoJSONRef.value != null)
						transcoderCtxServer.setHardwareInfoJSON(hardwareInfoJSONRef.value);

					// The session is passed to TranscoderSession.doNativeLogging after the engine
					// has been initialized.
					TranscoderSession.doNativeLogging(nativeSession);
				
					// The capture manager is started only when Bootstrap.isClearCaster() is true.
					// Otherwise these three calls are skipped.
					if(Bootstrap.isClearCaster())
					{
	        			TranscoderCaptureManager transcoderCapture = ((IServer) Server.getInstance()).getTranscoderCaptureManager();
	        			// startInit receives the native session first, so the capture manager has
	        			// it before inspectHardware and init run.
	        			transcoderCapture.startInit(nativeSession);

	        			transcoderCapture.inspectHardware();
        			
	        			// init is called after inspectHardware
	             		transcoderCapture.init();
					}
				
					// Called in both branches of the Bootstrap.isClearCaster() check, once the
					// hardware JSON has been stored.
					transcoderCtxServer.notifyTranscoderHardwareInspection();
					// Set only after every step above returned normally. An UnsatisfiedLinkError
					// leaves it false. Any other exception or error is not caught here and escapes
					// the static initializer, where the JVM wraps it in
					// ExceptionInInitializerError.
					initPerformed = true;
				}
				catch (UnsatisfiedLinkError e)
				{
					// Logs the library directory together with the error, so a missing or
					// mismatched native library shows up as a warning instead of stopping class
					// initialization.
					WMSLoggerFactory.getLogger(logClass).warn("TranscoderSessionNative: native transcoder library not available: " + nativeLibPath, e);
				}
			}
		}
		// Runs outside the lock. It does nothing unless the full native setup succeeded in this
		// pass.
		if(initPerformed)
		{
			IServer server = Server.getInstance();
			WMSProperties properties = server.getProperties();
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			// The property is read from the server's WMSProperties with a default of false, so the
			// hardware dump appears only when the property is set to true.
			boolean verbose = properties.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(37, "") : "", 31), false);
			if(verbose)
			{
				String hardwareInfoJSON = server.getTranscoderContextServer().getHardwareInfoJSON();
				// Logs at info the JSON stored on TranscoderContextServer, which may be null if
				// the engine supplied none.
				WMSLoggerFactory.getLogger(logClass).info(hardwareInfoJSON);
			}
		}
	}

	/**
	 * Reads libFile line by line and loads each library it lists with System.load. Each line is
	 * handled inside its own try, so a missing or failing library is logged or passed over and the
	 * remaining lines are still processed. Errors while opening or reading the list are caught and
	 * logged, and the reader is closed afterwards.
	 */
	private static void loadNativeLibrary(String nativeLibPath, File libFile) {
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		WMSLoggerFactory.getLogger(logClass).info(LiveStreamTranscoderActionNotifyBase$1.concat(4, key * 5 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(78, "")) + libFile.getAbsolutePath());

		// Declared outside the try so the close step after the try can reach it. It stays null if
		// the FileReader could not be opened.
		BufferedReader libListReader	= null;
		
		try
		{
			libListReader	= new BufferedReader(new FileReader(libFile));
			String libLine;
			
			// Reading stops when readLine returns null at end of file.
			while ((libLine = libListReader.readLine()) != null)
			{
				// Trimming removes surrounding whitespace before the checks below, so a line that
				// holds only spaces counts as empty.
				libLine = libLine.trim();
				// Lines with the EMPTY_0 prefix or with no text after trimming are passed over.
				if (libLine.startsWith(EMPTY_0) || libLine.length() == 0)
					continue;
				// The trimmed line is used unchanged as the library path unless the next check
				// resolves it against nativeLibPath.
				String libPath = libLine;
				// A line without the EMPTY_0 prefix is joined to nativeLibPath with EMPTY_0.
				if (!libLine.startsWith(EMPTY_0))
					libPath = nativeLibPath + EMPTY_0 + libLine;
				
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				WMSLoggerFactory.getLogger(logClass).debug(LiveStreamTranscoderActionNotifyBase$1.concat(75, key * 4 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 112)) + libPath);
				// Existence is checked before loading, so a missing file produces a clear warning
				// naming the path instead of a load error.
				File libFileCheck	= new File(libPath);
				try
				{
					if (!libFileCheck.exists())
					{
						key = LiveStreamTranscoderActionNotifyBase$1.concat();
						WMSLoggerFactory.getLogger(logClass).warn(LiveStreamTranscoderActionNotifyBase$1.concat(6, key * 3 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(9, "") : "") + libPath);
						continue;
					}
					// System.load needs an absolute path name and throws UnsatisfiedLinkError if
					// the file cannot be linked. That error is caught just below.
					System.load(libPath);
				}
				catch (Throwable e)
				{
					key = LiveStreamTranscoderActionNotifyBase$1.concat();
					// Failures on lines that contain the marker built here are passed over without
					// a log entry. Every other failure is logged as a warning with the joined path
					// and the cause.
					if (!libLine.contains(LiveStreamTranscoderActionNotifyBase$1.concat(119, key * 2 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 92) : "")))
					{
						key = LiveStreamTranscoderActionNotifyBase$1.concat();
						WMSLoggerFactory.getLogger(logClass).warn(LiveStreamTranscoderActionNotifyBase$1.concat(6, key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 63) : "") + nativeLibPath + EMPTY_0 + libLine, e);
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Catches failures from opening or reading the list file itself. Loading stops for
			// this file only, and the caller goes on to its next list file.
			key = LiveStreamTranscoderActionNotifyBase$1.concat();
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(-98, key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 42) : ""), e);
		}
		
		// Because the catch above takes every Throwable, this close is always reached. A failure
		// to close is logged and not rethrown.
		try
		{
			if (libListReader != null)
				libListReader.close();
		}
		catch (Exception e)
		{
			key = LiveStreamTranscoderActionNotifyBase$1.concat();
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(5, key * 3 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(1, "")), e);
		}		
	}

	// Main
	
	@Override
	public native long setNativeLibPath(long type, String path);
	/**
	 * The overload with a leading transcoderId sets a path for one transcoder. The static block
	 * uses only the two-argument form.
	 */
	@Override
	public native long setNativeLibPath(long transcoderId, long type, String path);
	@Override
	public native long getHardwareInfoJSON(TranscoderStringByReference jsonInfoPtr);
	/**
	 * The static block calls this once, after the three setNativeLibPath calls and before any
	 * hardware query.
	 */
	@Override
	public native long nativeInitialize();
	/**
	 * Each method in this class returns a long produced by the native side. The Java code here
	 * does not check the value.
	 */
	@Override
	public native long nativeShutdown();
    
    // Capture Manager
    
    @Override
    public native long captureManagerInit();
    /**
     * The capture manager methods are native counterparts for the TranscoderCaptureManager that
     * the static block starts through startInit, inspectHardware and init.
     */
    @Override
    public native long captureManagerSetPath(long libType, String path);
    @Override
    public native long captureManagerInspectHardware();
    @Override
    public native long captureManagerGetHardwareInfoJSON(TranscoderStringByReference jsonInfoPtr);
    /**
     * Takes a TranscoderNativeArrayLong holder in place of a plain Java array, so the native side
     * works through that holder object.
     */
    @Override
    public native long captureManagerGetDeviceIds(TranscoderNativeArrayLong pDeviceIds);
    @Override
    public native long captureManagerShutdown();
    
    // Capture Device
    
    @Override
    public native long captureDeviceGetInfo(long captureDeviceId, long captureDeviceAPI, TranscoderCaptureDeviceInfo pCaptureDeviceInfo);
    /**
     * Each capture device call names its device by the long captureDeviceId as its first argument.
     * Several also take a Java holder object as their last argument.
     */
    @Override
    public native long captureDeviceGetSessionInfo(long captureDeviceId, TranscoderCaptureSessionInfo pCaptureDeviceSessionInfo);
    @Override
    public native long captureDeviceSetActiveState(long captureDeviceId, TranscoderCaptureDeviceStateInfo pCaptureStateInfo);
    @Override
    public native long captureDeviceResetTimecodeSyncToWallClock(long captureDeviceId);
    @Override
    public native long captureDeviceSetAncillaryDataLineNumberRange(long captureDeviceId, long startLineNumber, long endLineNumber, long useField, long noneOption);
    @Override
    public native long captureDeviceAddAncillaryDataFilter(long captureDeviceId, TranscoderNativeCaptureAncillaryDataFilter ancillaryDataFilter); 
    /**
     * captureDeviceStartSessionParameterValues takes a TranscoderLongByReference. The set, get,
     * save and end calls below each take a parameterSessionId.
     */
    @Override
    public native long captureDeviceStartSessionParameterValues(long captureDeviceId, TranscoderLongByReference parameterSessionIdPtr);
    @Override
    public native long captureDeviceEndSessionParameterValues(long captureDeviceId, long parameterSessionId);
    /**
     * The set and get variants share one signature shape: the device, a parameter session id, and
     * an array of TranscoderNativeParameterValue objects.
     */
    @Override
    public native long captureDeviceSetParameterValues(long captureDeviceId, long parameterSessionId, TranscoderNativeParameterValue[] pParameterValues);
    @Override
    public native long captureDeviceGetParameterValues(long captureDeviceId, long parameterSessionId, TranscoderNativeParameterValue[] pParameterValues);
    @Override
    public native long captureDeviceSaveParameterValues(long captureDeviceId, long parameterSessionId);
    @Override
    public native long captureDeviceSetVideoCaptureParams(long captureDeviceId, TranscoderCaptureDeviceCaptureParamsVideo pVideoCaptureParams);
    /**
     * The video and audio capture calls take typed Java holder objects from the capture package.
     * Each native call works on the instance passed to it.
     */
    @Override
    public native long captureDeviceGetVideoFrame(long captureDeviceId, TranscoderNativeVideoFrame pNativeVideoFrame);
    @Override
    public native long captureDeviceSetVideoCaptureInput(long captureDeviceId, TranscoderCaptureDeviceCaptureInputVideo pCaptureInputVideo);
    @Override
    public native long captureDeviceGetVideoCaptureInput(long captureDeviceId, TranscoderCaptureDeviceCaptureInputVideo pCaptureInputVideo);
    @Override
    public native long captureDeviceSetVideoCaptureTarget(long captureDeviceId, TranscoderCaptureTargetVideo pCaptureTargetVideo);
    @Override
    public native long captureDeviceGetVideoCaptureTarget(long captureDeviceId, TranscoderCaptureTargetVideo pCaptureTargetVideo);
    @Override
    public native long captureDeviceSetAudioCaptureParams(long captureDeviceId, TranscoderCaptureDeviceCaptureParamsAudio pAudioCaptureParams);
    @Override
    public native long captureDeviceSetAudioLevelParams(long captureDeviceId, TranscoderCaptureDeviceAudioLevelParams pAudioLevelParams);
    @Override
    public native long captureDeviceGetAudioLevelData(long captureDeviceId, TranscoderCaptureDeviceAudioLevelData pAudioLevelData);
    @Override
    public native long captureDeviceGetAudioLevelDataLast(long captureDeviceId, TranscoderCaptureDeviceAudioLevelDataSingle pAudioLevelDataSingle);
    @Override
    public native long captureDeviceSetAudioVolume(long captureDeviceId, TranscoderCaptureDeviceAudioVolume pAudioVolume);
    @Override
    public native long captureDeviceSetAudioChannelMap(long captureDeviceId, TranscoderCaptureDeviceAudioChannelMap pAudioChannelMap);
    @Override
    public native long captureDeviceGetAudioChannelMap(long captureDeviceId, TranscoderCaptureDeviceAudioChannelMap pAudioChannelMap);
    @Override
    public native long captureDeviceGetAudioAllLevelDataLast(long captureDeviceId, TranscoderCaptureDeviceAudioLevelDataAll pAudioAllLevelDataLast);
    @Override
    public native long captureDeviceSetOverlayInfo(long captureDeviceId, TranscoderCaptureDeviceOverlayInfo pCaptureDeviceOverlayInfo);

    // VOD Transcoder
    
    @Override
    public native long createInstance();
    /**
     * Two overloads: one takes no arguments, the other takes a TranscoderNativeStreamContext. Java
     * picks between them by argument list at compile time.
     */
    @Override
    public native long createInstance(TranscoderNativeStreamContext streamId);
    @Override
    public native long destroyInstance(long transcoderId);
    @Override
    public native long getLicenseChallenge(long transcoderId, TranscoderLongByReference licenseChallenge);
    @Override
    public native long setLicenseResponse(long transcoderId, long licenseResponse);
    @Override
    public native long initInstance(long transcoderId);
    /**
     * Takes both a TranscoderPacket array and a List of TranscoderPacket objects, so the native
     * code handles Java array and java.util.List objects in the same call.
     */
    @Override
    public native long vodTranscoderTranscodeFrames(long transcoderId, TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket[] frames, List<TranscoderPacket> encodedFrames);
    @Override
    public native long vodTranscoderGetCodecConfig(long transcoderId, TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket codecConfig);
    
    // Thumbnailer
    
    @Override
    public native long thumbnailerGetVideoFrame(long transcoderId, ThumbnailerRequest thumbRequest, ThumbnailerResponse thumbResponse);
    
    // VOD Encoder
    
    @Override
    public native long vodEncoderRun(long transcoderId);
    
    // Pipeline
    
    @Override
    public native long resetPipeline(long pipelineId);
    
    // Video Scaler
    
    @Override
    public native long videoScalerCreate(long scalerId, long scalerDataId, long streamId);
    /**
     * The scaler calls below all take the scalerId as their first argument.
     */
    @Override
    public native long videoScalerSetImplementation(long scalerId, long decoderId, long encoderId);
    @Override
    public native long videoScalerSetFlags(long scalerId, long scalerFlags);
    @Override
    public native long videoScalerInitialize(long scalerId); 
    @Override
    public native long videoScalerSetSource(long scalerId, long srcFrameWidth, long srcFrameHeight, double srcFrameRate);
    @Override
    public native long videoScalerAddScaling(long scalerId, long destFrameWidth, long destFrameHeight, double destFrameRate, long pixelFormat, boolean deinterlace);
    @Override
    public native long videoScalerSetParameterValues(long scalerId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long videoScalerGetParameterValues(long scalerId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long videoScalerApplyParameters(long scalerId);
    /**
     * The number of destination ids is passed separately from the destIds array, so callers supply
     * both the array and its count.
     */
    @Override
    public native long videoScalerScaleFrame(long scalerId, long srcId, long[] destIds, long destIdsLength, TranscoderLongByReference errorStringPtr);
    @Override
    public native long videoScalerFreeFrame(long scalerId, long frameId);
    
    // Video Decoder
    
    @Override
    public native long videoDecoderCreate(long decoderId, long decoderDataId, long decoderType, long streamId, long width, long height, long videoFormat, TranscoderNativeStreamContext streamContext);
    /**
     * This overload and the one above differ in argument count (eight against five), so an added
     * or dropped argument can silently select the other one.
     */
    @Override
    public native long videoDecoderCreate(long decoderId, long codecId, long codecVersion, long implementation, long fourcc);
    @Override
    public native long videoDecoderBuffersCreate(long decoderId, long buffersGroupId);
    @Override
    public native long videoDecoderBufferAllocate(long decoderId);
    @Override
    public native long videoDecoderBufferAcquire(long decoderId, long videoBufferId); 
    @Override
    public native long videoDecoderBufferRelease(long decoderId, long videoBufferId); 
    @Override
    public native long videoDecoderBufferGetVideoFrame(long decoderId, long videoBufferId, TranscoderNativeVideoFrame pFrame);
    @Override
    public native long videoDecoderBufferSetOverlayVideoFrame(long decoderId, long videoBufferId, TranscoderNativeVideoFrame pFrame);
    @Override
    public native long videoDecoderSetGPUID(long decoderId, long gpuID);
    @Override
    public native long videoDecoderApplyParameters(long decoderId);
    @Override
    public native long videoDecoderSetParameterValues(long decoderId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long videoDecoderGetParameterValues(long decoderId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long videoDecoderInitialize(long decoderId);
    @Override
    public native long videoDecoderDecodeCodecConfig(long decoderId, byte[] ptrData, long ptrLen, long userDefinedParam);
    @Override
    public native long videoDecoderAddFrame(long decoderId, byte[] ptrData, long ptrLen, long frameIndex, long pts, long timeCode);
    @Override
    public native long videoDecoderDecode(long decoderId, long timeout, TranscoderLongByReference videoBufferIdPtr, TranscoderLongByReference expectedPtsPtr, TranscoderNativeVideoDecodeFrameInfo transcoderNativeVideoDecodeFrameInfo);
    /**
     * Both videoDecoderDecode overloads start with the decoderId. They differ in their second
     * argument and in how many by-reference holders follow.
     */
    @Override
    public native long videoDecoderDecode(long decoderId, long frameId, TranscoderLongByReference decodeFlagsPtr, TranscoderLongByReference timecodePtr);
    @Override
    public native long videoDecoderGetFrame(long decoderId, long timeout, TranscoderLongByReference videoFrameIdPtr);
    /**
     * The three-argument overloads of videoDecoderTransferFrameStart differ only in their last
     * parameter type, a long array against a long. That type decides which native entry is called.
     */
    @Override
    public native long videoDecoderTransferFrameStart(long decoderId, long videoBufferId, long[] attachedEncoders);
    @Override
    public native long videoDecoderTransferFrameStart(long decoderId, long decoderFrameId, long encoderFrameId);
    @Override
    public native long videoDecoderTransferFrameDone(long decoderId, long decoderFrameId, long encoderFrameId);
    @Override
    public native long videoDecoderTransferFrame(long decoderId, long decoderFrameId, long encoderFrameId);
    @Override
    public native long videoDecoderTransferFrameSingle(long decoderId, long videoBufferId, long encoderIndex, long forceSWTransfer);
    @Override
    public native long videoDecoderSetFrameSizeLimits(long decoderId, long input_width, long input_height, long min_outputSize, long max_outputSize);
    @Override
    public native long videoDecoderSetCaptureDevice(long decoderId, long captureDeviceId);
    @Override
    public native long videoDecoderGetCaptureInfo(long decoderId, TranscoderVideoDecoderCaptureInfo pCaptureInfo);
    
    // Video Encoder
    
    @Override
    public native long videoEncoderBufferSetsCreate(long encoderId, long bufferSetsId);
    @Override
    public native long videoEncoderBufferSetAlloc(long encoderId, TranscoderLongByReference bufferSetIdRef);
    @Override
    public native long videoEncoderBufferAdd(long encoderId, long bufferSetId, long scalerId, long qReserved, long renderWidth, long cropWidth, long cropHeight);
    /**
     * The two videoEncoderBufferAdd overloads take seven long parameters against six longs plus a
     * TranscoderLongByReference.
     */
    @Override
    public native long videoEncoderBufferAdd(long encoderId, long width, long height, long fitMode, long fourcc, long scaleMode, TranscoderLongByReference frameSizeIndexPtr);
    @Override
    public native long videoEncoderBufferAllocate(long encoderId, long bufferSetId);
    @Override
    public native long videoEncoderBufferAcquire(long encoderId, long bufferSetId, long videoBufferId); 
    @Override
    public native long videoEncoderBufferRelease(long encoderId, long bufferSetId, long videoBufferId); 
    @Override
    public native long videoEncoderBufferGetVideoFrame(long encoderId, long bufferSetId, long videoBufferId, TranscoderNativeVideoFrame pFrame);
    @Override
    public native long videoEncoderBufferSetOverlayVideoFrame(long encoderId, long bufferSetId, long videoBufferId, TranscoderNativeVideoFrame pFrame);
    @Override
    public native long videoEncoderBufferSetCrop(long encoderId, long videoBufferId, long[] cropParams);
    @Override
    public native long videoEncoderBufferSetSourceRect(long encoderId, long videoBufferId, long[] sourceRectParams);
    @Override
    public native long videoEncoderBufferSetPadding(long encoderId, long videoBufferId, long[] paddingParams);
    @Override
    public native long videoEncoderBufferSetDestinationRect(long encoderId, long videoBufferId, long[] destinationRectParams);
    /**
     * Both videoEncoderAdd overloads end with a TranscoderLongByReference encoderIdRef after their
     * other arguments.
     */
    @Override
    public native long videoEncoderAdd(long encoderId, long encoderDataId, long streamId, long outputType, long codec, long qReserved, TranscoderNativeStreamContext streamContext, TranscoderLongByReference encoderIdRef);
    @Override
    public native long videoEncoderAdd(long encoderId, long codec, long codecVersion, long implementation, TranscoderLongByReference encoderIdRef);
    @Override
    public native long videoEncoderSetDefaults(long encoderId, long quality, long speed, long h264Profile);
    @Override
    public native long videoEncoderSetBitrate(long encoderId, long bitrate, long mode);
    @Override
    public native long videoEncoderUpdateBitrate(long encoderId, long frameIndex, long bitrate);
    @Override
    public native long videoEncoderSetFrameSize(long encoderId, long qReserved, long width, long height);
    @Override
    public native long videoEncoderSetFrameIndex(long encoderId, long qReserved, long frameIndex);
    @Override
    public native long videoEncoderSetKeyFrameFollow(long encoderId, long qReserved, long keyFrameType);
    @Override
    public native long videoEncoderSetFrameRate(long encoderId, long qReserved, double frameRate);
    @Override
    public native long videoEncoderSetGPUID(long encoderId, long qReserved, long gpuID);
    @Override
    public native long videoEncoderApplyParameters(long encoderId, long bufferSetId);
    @Override
    public native long videoEncoderGetParameterValues(long encoderId, long bufferSetId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long videoEncoderSetParameterValues(long encoderId, long bufferSetId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long videoEncoderInitialize(long encoderId, long streamId);
    @Override
    public native long videoEncoderPreprocessFrame(long encoderId, long frameId, long encodingOutputSizes, long numEncodingOutputSizes);
    @Override
    public native long videoEncoderSkipFrame(long encoderId, long frameId, long frameIndex, long pts, long dts, long duration);
    @Override
    public native long videoEncoderAddFrame(long encoderId, long frameId, long pts, long dts, long duration, long encodingOutputSizes);
    @Override
    public native long videoEncoderAddFrame(long encoderId, long encoderHandle, long frameId, long frameSizeIndex, long frameFlags);
    /**
     * Takes a List of TranscoderPacket, the same list type used by vodTranscoderTranscodeFrames
     * and the audio encoder calls.
     */
    @Override
    public native long videoEncoderGetEncodedFrames(long encoderId, long frameId, List<TranscoderPacket> encodedFrames); 

    // Audio Decoder
    
    @Override
    public native long audioDecoderCreate(long decoderId, long decoderDataId, long streamId, long timebase, TranscoderNativeStreamContext streamContext);
    /**
     * The three-argument audioDecoderCreate takes only longs. The five-argument form adds a
     * TranscoderNativeStreamContext at the end.
     */
    @Override
    public native long audioDecoderCreate(long decoderId, long codecId, long implementation);
    @Override
    public native long audioDecoderApplyParameters(long decoderId);
    @Override
    public native long audioDecoderSetParameterValues(long decoderId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long audioDecoderGetParameterValues(long decoderId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long audioDecoderInitialize(long decoderId);
    @Override
    public native long audioDecoderDecodeCodecConfig(long decoderId, byte[] data, long dataLength, long codecId);
    @Override
    public native long audioDecoderIsFirstFrameDecoded(long decoderId);
    @Override
    public native long audioDecoderDecodeFirstFrame(long decoderId, byte[] data, long dataLength, long pts);
    /**
     * Takes the data array and a separate dataLength, so the length passed can differ from
     * data.length. The last long is named ignorePtsDiscrepancies.
     */
    @Override
    public native long audioDecoderDecodeFrame(long decoderId, byte[] data, long dataLength, long timeout, long pts, long ignorePtsDiscrepancies);
    @Override
    public native long audioDecoderResampleFrame(long decoderId, long frameId, long destChannelLayoutParameterId);
    @Override
    public native long audioDecoderGetAudioFrame(long decoderId, long frameId, TranscoderNativeAudioFrame nativeAudioFrame);
    @Override
    public native long audioDecoderUpdateAudioFrame(long decoderId, long frameId, TranscoderNativeAudioFrame nativeAudioFrame);
    @Override
    public native long audioDecoderCaptureFrame(long decoderId, long timeout, TranscoderLongByReference expectedPts, TranscoderLongByReference captureTime);
    @Override
    public native long audioDecoderResetDecodedFrameState(long decoderId);
    @Override
    public native long audioDecoderGetSampleRate(long decoderId, TranscoderLongByReference sampleRate);
    @Override
    public native long audioDecoderGetChannels(long decoderId, TranscoderLongByReference channels);
    @Override
    public native long audioDecoderSetCaptureDevice(long decoderId, long captureDeviceId);
    @Override
    public native long audioDecoderAddAudioResampler(long decoderId, TranscoderNativeAudioResamplerParameters parameters);
    @Override
    public native long audioDecoderBuffersCreate(long decoderId, long buffersGroupSize);
    @Override
    public native long audioDecoderBuffersAllocate(long decoderId, long bufferId, long channelCount, long frameSize);
    
    // Audio Encoder
   
    @Override
    public native long audioEncoderAdd(long encoderId, long encoderDataId, long streamId, TranscoderNativeStreamContext streamContext, TranscoderLongByReference encoderIdRef);
    /**
     * The four-argument audioEncoderAdd overload and the five-argument one above both end with a
     * TranscoderLongByReference encoderIdRef.
     */
    @Override
    public native long audioEncoderAdd(long encoderId, long codec, long implementation, TranscoderLongByReference encoderIdRef);
    @Override
    public native long audioEncoderSetSampleRate(long encoderId, long frameId, long sampleRate);
    @Override
    public native long audioEncoderSetChannels(long encoderId, long frameId, long channels);
    @Override
    public native long audioEncoderSetQuality(long encoderId, long frameId, double quality);
    @Override
    public native long audioEncoderSetBitrate(long encoderId, long frameId, long bitrate);
    @Override
    public native long audioEncoderApplyParameters(long encoderId, long streamId);
    @Override
    public native long audioEncoderSetParameterValues(long encoderId, long streamId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long audioEncoderGetParameterValues(long encoderId, long streamId, TranscoderNativeParameterValue[] paramValues);
    @Override
    public native long audioEncoderInitialize(long encoderId, long streamId);
    @Override
    public native long audioEncoderGetHeaders(long encoderId, long streamId, List<TranscoderPacket> encodedFrames);
    /**
     * Takes the frame, a ptsTimebase and a List of TranscoderPacket in one call.
     */
    @Override
    public native long audioEncoderAddSampleBuffer(long encoderId, long frameId, long ptsTimebase, List<TranscoderPacket> encodedFrames);
    @Override
    public native long audioEncoderAddAudioResampler(long encoderId, long encoderDataId, TranscoderNativeAudioResamplerParameters parameters); 

    /**
     * audioEncoderEncodeBufferStart and audioEncoderEncodeBufferDone share the same encoderId,
     * encoderDataId and bufferId arguments.
     */
    @Override
    public native long audioEncoderEncodeBufferStart(long encoderId, long encoderDataId, long bufferId);
    @Override
    public native long audioEncoderEncodeBufferDone(long encoderId, long encoderDataId, long bufferId);

    /**
     * The get and update audio frame calls share one argument list, including
     * mainChannelsToInclude and a TranscoderNativeAudioFrame holder.
     */
    @Override
    public native long audioEncoderGetAudioFrame(long encoderId, long frameId, long mainChannelsToInclude, TranscoderNativeAudioFrame nativeAudioFrame);
    @Override
    public native long audioEncoderUpdateAudioFrame(long encoderId, long frameId, long mainChannelsToInclude, TranscoderNativeAudioFrame nativeAudioFrame);
    /**
     * Takes an encoderId, a decoderId and an outSampleCount, linking one encoder to one decoder in
     * a single call.
     */
    @Override
    public native long audioEncoderResampleFrame(long encoderId, long decoderId, long outSampleCount);
    
    // Diagnostics
    @Override
    public native long getLogStatements(long unusedQualifier, List<TranscoderLogStatement> nativeLogStatements);
	
}
