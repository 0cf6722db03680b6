/*
 * Holds shared settings for a WebRTC component: property-name strings paired with default values
 * for codec choice, play and idle timeouts, notifier hooks, debug flags, REMB and loss reporting,
 * and key-frame (FIR) requests. Every field is implicitly public static final, so code reads them
 * directly. The one computed value, the FIR scheme list, is built once when the interface
 * initializes, by calling helpers in two other classes.
 */
package com.lanteza.wms.webrtc.util;

import com.lanteza.wms.webrtc.model.WebRTCMessageHandler$1;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPParser$1;

import java.util.Arrays;
import java.util.List;

public interface IWebRTCConstants
{
	/**
	 * Codec names are kept as one comma-separated string per media type rather than as a list.
	 */
	String DEFAULT_PREFERREDCODECS_AUDIO = "opus,pcmu,pcma";
	String DEFAULT_PREFERREDCODECS_VIDEO = "vp8,h264";
	
	/**
	 * The audio default has three entries and the video default two, the same counts as the names
	 * in the preferred-codec strings above.
	 */
	int[] DEFAULT_PLAYCODECS_AUDIO = new int[] {12,7,8};
	int[] DEFAULT_PLAYCODECS_VIDEO = new int[] {8,7};

	boolean DEFAULT_IDLE_MONITOR_STUN = false;
	boolean DEFAULT_CODEC_UPDATES = true;

	String LOCALLOOPBACK = "127.0.0.1";

	String WEBRTC_PLAY_TIMEOUT_STREAM = "webrtcPlayTimeoutStream";
	int DEFAULT_PLAY_TIMEOUT_STREAM = 2000;
	
	String WEBRTC_PLAY_TIMEOUT_REPEATER = "webrtcPlayTimeoutRepeater";
	int DEFAULT_PLAY_TIMEOUT_REPEATER = 8000;
	
	String WEBRTC_IDLE_TIMEOUT_PROPERTY = "webrtcIdleTimeout";
	String WEBRTC_IDLE_MONITOR_MESSAGES = "webrtcIdleMonitorMessages";
	String WEBRTC_IDLE_MONITOR_STUN = "webrtcIdleMonitorStun";
	String WEBRTC_CODEC_UPDATES = "webrtcCodecUpdates";
	
	String WEBRTC_STUN_NOTIFIER = "webrtcSTUNNotifier";
	/**
	 * This constant is null, so code that checks a setting against it needs == or a null test, not
	 * equals called on this field.
	 */
	String NO_CLASS_DEFINED = null;

	String WEBRTC_ICECANDIDATE_NOTIFIER = "webrtcICECandidateNotifier";
	
	String WEBRTC_SDP_NOTIFIER = "webrtcSDPNotifier";

	int DEFAULT_SHUTDOWN_TIMEOUT = 10000;

	boolean DEFAULT_DEBUG_MESSAGES = false;
	boolean DEFAULT_DEBUG_SESSIONS = false;
	String WEBRTC_DEBUG_MESSAGES = "webrtcDebugMessages";
	String WEBRTC_DEBUG_SESSIONS = "webrtcDebugSessions";
	
	String WEBRTC_LOSS_NOTIFIER = "webrtcLossNotifier";
	String WEBRTC_LOSS_NOTIFIER_INTERVAL = "webrtcLossNotifierInterval";

	long DEFAULT_LOSS_INTERVAL = 2000;

	String WEBRTC_REMB_ENABLE = "webrtcREMBEnable";
	boolean DEFAULT_REMB_ENABLE = false;
	
	String WEBRTC_REMB_INTERVAL = "webrtcREMBInterval";
	long DEFAULT_REMB_INTERVAL = 10000;
	
	String WEBRTC_REMB_DROP_RATE = "webrtcREMBDropRate";
	int DEFAULT_REMB_DROP_RATE = 20;
	
	String WEBRTC_REMB_NOTIFIER = "webrtcREMBNotifier";
	
	/*
	these are the various FIR message schemes we support
	*/
	static List<String> FIR_MESSAGE_SCHEME = buildFirMessageScheme();
	// scheme names are stored encoded and decoded at class initialization
	private static List<String> buildFirMessageScheme() {
		// One slot per scheme. The helper calls below run once, when the interface first
		// initializes, and an exception thrown by them would surface as an
		// ExceptionInInitializerError.
		String[] schemes = new String[2];
		// Integer division gives 4, since 174 fits into 801 four times.
		int firstKey = 801 / 174;
		int firstCheck = WebRTCMessageHandler$1.getChars();
		schemes[0] = WebRTCMessageHandler$1.getChars(firstKey,
				firstCheck * 3 % firstCheck != 0 ? WebRTCMessageHandler$1.getChars(58, "Vtjx>{/5*c0*f/-;j.5(=o\"4\"2='z")
				: "bwgjm");
		int secondCheck = WebRTCMessageHandler$1.getChars();
		// The first argument evaluates to 40.
		schemes[1] = WebRTCMessageHandler$1.getChars(83 - 43,
				secondCheck * 3 % secondCheck == 0 ? "|`gn" : WebRTCSDPParser$1.startsWith("R{u{rn", 55));
		// Arrays.asList wraps the two-element array in a fixed-size list, so set works but add or
		// remove throws UnsupportedOperationException.
		return Arrays.asList(schemes);
	}
	int FIR_MESSAGE_SCHEME_FRAME = 0;
	
	String WEBRTC_KEY_FRAME_TYPE = "webrtcKeyFrameType";
	
	String WEBRTC_FIR_MESSAGE_SCHEME = "webrtcFIRMessageScheme";
	int DEFAULT_FIR_MESSAGE_SCHEME = 1;
	String WEBRTC_KEY_FRAME_TIME_INTERVAL = "webrtcKeyFrameTimeInterval";
	String WEBRTC_FIR_MESSAGE_INTERVAL = "webrtcFIRMessageInterval";
	long DEFAULT_WEBRTC_FIR_MESSAGE_INTERVAL = 1000;
	
	long DEFAULT_WEBRTC_FIR_MESSAGE_FRAME_INTERVAL = 30;
	
	String WEBRTC_KEY_FRAME_TIME_INTERVAL_THRESHOLD = "webrtcKeyFrameTimeIntervalThreshold";
	String WEBRTC_FIR_MESSAGE_INTERVAL_THRESHOLD = "webrtcFIRMessageIntervalThreshold";
	long DEFAULT_WEBRTC_FIR_MESSAGE_INTERVAL_THRESHOLD = 30;
	
}
