/*
 * Binds Java to a native SRT socket layer. The static initializer loads the native libraries
 * listed in a file under the bootstrap native library path, then calls nativeInitialize, so every
 * native method depends on class initialization having finished. Instance methods wrap SRT calls
 * that take a session handle and a socket handle and return numeric results. Extra results come
 * back through the ByReference holder objects. setSocketSettings applies a list of options through
 * the typed setters. Each instance also holds a StreamIDValidator, which must be built for a
 * virtual host before validateStreamID is called.
 */
package com.lanteza.wms.protocol.srt.socket;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.SRTStatisticsMonitor$1;
import com.lanteza.wms.protocol.srtListener.StreamIDValidator;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class SRTNativeAPI {
    public static final Class<SRTNativeAPI> CLASS = com.lanteza.wms.protocol.srt.socket.SRTNativeAPI.class;
    public static final String CLASSNAME = "";
    private static final String LIB_PREFIX = "";
    private static final String LIB_SUFFIX = "";
    /**
     * Guarded by loadLock and cleared before loading is tried, so a failed or partial load is not
     * retried within this class's initialization.
     */
    private static boolean needsLoad = true;
    private static final Object loadLock = new Object();

    /**
     * Stays null until initSRTStreamIDValidator succeeds.
     */
    private StreamIDValidator streamIDValidator;

    public long nativeCtxPtr;

    /**
     * Both values equal the usual socket API numbers for IPv4 and datagram sockets and are meant
     * as srt_socket arguments.
     */
    public static final int AF_INET = 2;
    public static final int SOCK_DGRAM = 2;

    /**
     * Socket state numbers in the order the SRT library assigns them, from not created through
     * nonexistent.
     */
    public static final int SRTS_NOT_CREATED = 0;
    public static final int SRTS_INIT = 1;
    public static final int SRTS_OPENED = 2;
    public static final int SRTS_LISTENING = 3;
    public static final int SRTS_CONNECTING = 4;
    public static final int SRTS_CONNECTED = 5;
    public static final int SRTS_BROKEN = 6;
    public static final int SRTS_CLOSING = 7;
    public static final int SRTS_CLOSED = 8;
    public static final int SRTS_NONEXIST = 9;

    /**
     * Key material (encryption handshake) states, numbered as in the SRT library.
     */
    public static final int SRT_KM_S_UNSECURED = 0;
    public static final int SRT_KM_S_SECURING = 1;
    public static final int SRT_KM_S_SECURED = 2;
    public static final int SRT_KM_S_NOSECRET = 3;
    public static final int SRT_KM_S_BADSECRET = 4;

    public void initSRTStreamIDValidator(IVHost vhost)
    {
        // If the validator constructor throws SRTNativeAPIException, the field keeps its previous
        // value, which is null on a first call.
        try {
            this.streamIDValidator = new StreamIDValidator(vhost);
        } catch (SRTNativeAPIException srtNativeAPIException)
        {}
    }

    public int validateStreamID(String streamID, String[] action, boolean[] isTranscoderStream)
    {
        try
        {
            // Call initSRTStreamIDValidator first: with a null validator this throws
            // NullPointerException, which the catch below does not handle.
            return this.streamIDValidator.validate(streamID, action, isTranscoderStream);
        }
        catch (SRTNativeAPIException ex) {
            // A validator failure reports 0 instead of propagating.
            return 0;
        }
    }

    // Loads the native libraries named in the library list file once, then initializes the native layer
    static {
        // The lock and flag make the library loading run at most once even if this block is
        // reached again.
        synchronized (loadLock) {
            if (needsLoad) {
                needsLoad = false;
                String wmsNativeLibPath = Bootstrap.getNativeLibPath();
                // Any exception while building the path or reading the list is swallowed, so
                // initialization still goes on to nativeInitialize.
                try
                {
                    // The list file's path is the native library directory joined with fixed name
                    // pieces.
                    File nativeLibListFile = new File(wmsNativeLibPath + LIB_PREFIX + SRTStatisticsMonitor$1.valueOf("", 160) + LIB_SUFFIX + SRTStatisticsMonitor$1.valueOf("", 102));

                    if (!nativeLibListFile.exists())
                    {
                        // With no list file, nothing is loaded here and only a warning is logged.
                        WMSLoggerFactory.getLogger(CLASS).warn(SRTStatisticsMonitor$1.valueOf("", 29) + wmsNativeLibPath + LIB_PREFIX + SRTStatisticsMonitor$1.valueOf("", 41));
                    }
                    else {
                        loadLibraries(wmsNativeLibPath, nativeLibListFile);
                    }
                }
                catch (Exception localException)
                {}
            }
        }
        // Runs whether or not any library was loaded; if the native symbol cannot be resolved, the
        // error escapes the static block and the class fails to initialize.
        nativeInitialize();
        WMSLogger out = WMSLoggerFactory.getLogger(CLASS);
        out.info(SRTStatisticsMonitor$1.valueOf("", 6));
    }

    // Loads each library listed in the given file, one entry per line
    private static void loadLibraries(String wmsNativeLibPath, File nativeLibListFile) {
        // Starts as null so the close step below can be skipped when the reader was never opened.
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(nativeLibListFile));

            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();

                // Skips empty lines and lines that start with the prefix tested here.
                if ((line.startsWith("")) || (line.length() == 0)) {
                    continue;
                }

                // A line starting with the tested prefix is used as given; any other line is
                // appended to the native library directory.
                String libraryFileName = line.startsWith("") ? line : wmsNativeLibPath + "" + line;

                File libraryFile = new File(libraryFileName);
                // Failure to load one library, such as an UnsatisfiedLinkError, is logged, and the
                // loop moves on to the next line.
                try {
                    // Missing library files are logged and skipped instead of attempted.
                    if (!libraryFile.exists()) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                        logger.info(SRTStringUtil.xorString(2989, "") + libraryFileName);
                    }
                    else {
                        // System.load needs an absolute path name, so the directory prefix above
                        // matters for relative entries.
                        System.load(libraryFileName);
                    }
                }
                catch (Throwable e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.info(SRTStringUtil.xorString(5, ""));
                }
            }
        } catch (Throwable e) {
            // A failure while opening or reading the list ends the loop but still reaches the
            // close step.
            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
            logger.info(SRTStringUtil.xorString(25, ""));
        }
        // Reached after any outcome of the read loop, because every Throwable from it is caught
        // above.
        try {
            if (br != null) {
                br.close();
            }
        } catch (Exception e) {
            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
            logger.warn(SRTStringUtil.xorString(1599, ""), e);
        }
    }

    /**
     * Empty on purpose: calling any static method forces class initialization, which runs the
     * loading block above.
     */
    public static void staticInit() {
    }

    public static native long nativeInitialize();

    public static native long nativeShutdown();

    public native long createInstance();

    public native long destroyInstance(long instanceHandle);

    public native long srt_setloglevel(int logLevel);

    public native String srt_getlasterror_str();

    /**
     * The new socket handle comes back through the holder; the return value carries the status.
     */
    public native long srt_socket(long srtNativeSession, int addressFamily, int socketType, int protocol, SRTNativeLongByReference srtNativeSocket);

    public native long srt_close(long srtNativeSession, long srtSocketReference);

    public native long srt_bind(long srtNativeSession, long srtSocketReference, String localIpAddress, int localPort);

    public native int srt_listen(long srtNativeSession, long srtSocketReference);

    public native int srt_listenbacklog(long srtNativeSession, long srtSocketReference, int backlog);

    /**
     * Peer address and port are returned through the two holders.
     */
    public native int srt_accept(long srtNativeSession, long srtSocketReference, SRTNativeStringByReference peerHost, SRTNativeIntByReference peerPort);

    public native long srt_connect(long srtNativeSession, long srtSocketReference, String remoteIpAddress, int remoteAddressPort);

    public native long srt_rendezvous(long srtNativeSession, long srtSocketReference, String paramString1, int paramInt1, String paramString2, int paramInt2);

    /**
     * Each getter fills the matching typed holder for the given option number.
     */
    public native long srt_getsockflag_boolean(long srtNativeSession, long srtSocketReference, int socketSetting, SRTNativeBooleanByReference value);

    public native long srt_getsockflag_double(long srtNativeSession, long srtSocketReference, int socketSetting, SRTNativeDoubleByReference value);

    public native long srt_getsockflag_int(long srtNativeSession, long srtSocketReference, int socketSetting, SRTNativeIntByReference value);

    public native long srt_getsockflag_long(long srtNativeSession, long srtSocketReference, int socketSetting, SRTNativeLongByReference value);

    public native long srt_getsockflag_string(long srtNativeSession, long srtSocketReference, int socketSetting, SRTNativeStringByReference value);

    /**
     * Typed setters used by setSocketSettings, one per option value type.
     */
    public native long srt_setsockflag_boolean(long srtNativeSession, long srtSocketReference, int socketSetting, boolean value);

    public native long srt_setsockflag_double(long srtNativeSession, long srtSocketReference, int socketSetting, double value);

    public native long srt_setsockflag_int(long srtNativeSession, long srtSocketReference, int socketSetting, int value);

    public native long srt_setsockflag_long(long srtNativeSession, long srtSocketReference, int socketSetting, long value);

    public native long srt_setsockflag_string(long srtNativeSession, long srtSocketReference, int socketSetting, String value);

    /**
     * Sends packetSize bytes of dataBytes starting at offset.
     */
    public native long srt_send(long srtNativeSession, long srtSocketReference, byte[] dataBytes, int offset, int packetSize);

    public native int srt_recv(long srtNativeSession, long srtSocketReference, byte[] buffer, int packetSize);

    public native long srt_bistats(long srtNativeSession, long srtSocketReference, SRTNativeTraceStats srtNativeTraceStats, int paramInt1, int statsClear);

    public native long srt_getsockstate(long srtNativeSession, long srtSocketReference);

    public void setSocketSettings(long ctxPtr, long sockPtr, List<SRTSocketSetting> settings)
    {
        for (SRTSocketSetting ss : settings) {
            try {
                // Sentinel below zero, so a setting with no value of any type is also logged as
                // failed.
                long res = -99999L;
                // Only the first set value is applied, checked in the order int, long, double,
                // boolean, string; a setting with both an int and a string sends only the int.
                if (ss.valueInt.isSet()) {
                    res = srt_setsockflag_int(ctxPtr, sockPtr, ss.opt, ss.valueInt.get(0).intValue());
                } else if (ss.valueLong.isSet()) {
                    res = srt_setsockflag_long(ctxPtr, sockPtr, ss.opt, ss.valueLong.get(0L).longValue());
                } else if (ss.valueDouble.isSet()) {
                    res = srt_setsockflag_double(ctxPtr, sockPtr, ss.opt, ss.valueDouble.get(0.0D).doubleValue());
                } else if (ss.valueBoolean.isSet()) {
                    res = srt_setsockflag_boolean(ctxPtr, sockPtr, ss.opt, ss.valueBoolean.get(Boolean.valueOf(false)).booleanValue());
                } else if (ss.valueString.isSet()) {
                    res = srt_setsockflag_string(ctxPtr, sockPtr, ss.opt, ss.valueString.get(""));
                }
                // A negative native result is logged with the option, the result and the socket
                // handle, and the loop continues.
                if (res < 0L) {
                    WMSLoggerFactory.getLogger(getClass()).warn(SRTStringUtil.xorString(160, "") + ss.opt + SRTStringUtil.xorString(-46, "") + res + SRTStringUtil.xorString(-17, "") + sockPtr);
                }
            }
            catch (Exception e) {
                // An exception on one setting is logged without stopping the remaining settings.
                WMSLoggerFactory.getLogger(CLASS).error(SRTStringUtil.xorString(441, ""), e);
            }
        }
    }
}
