/*
 * Holds the numeric SRT socket option identifiers, the socket state and key-material state codes,
 * default values and configuration key names used across this protocol package, and builds a
 * lookup from option name strings to option identifiers. The static initializer fills optionMap
 * once, when the class is first initialized, producing each name through helper calls.
 * optionStrToId then reads that map, returning -1 for any name it does not hold. The class is
 * never instantiated, so everything is reached statically.
 */
package com.lanteza.wms.protocol.srt;

import com.lanteza.wms.protocol.srt.socket.SRTNativeBooleanByReference$1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each setting here is grouped as up to three constants: an SRTO_ identifier, a DEFAULT_ value and
 * a key-name string, plus a second, deprecated key name for some settings.
 */
public class SRTConstants {
	public static final String SRT_TIMES_TO_PRINT_STATS_KEY = "";

	/**
	 * A default of 0 for the stats print count sits beside its key; no SRTO_ identifier belongs to
	 * this setting, so it never appears in optionMap.
	 */
	public static final int DEFAULT_TIMES_TO_PRINT_STATS = 0; 

	public static final String SRT_DEBUG_KEY = "";


    public static final String SRT_RECONNECT_WAIT_TIME_KEY = "";

    /**
     * The reconnect wait default of 3000 equals DEFAULT_CONNECTION_TIMEOUT further down; the two
     * are separate constants, so changing one leaves the other alone.
     */
    public static final int DEFAULT_RECONNECT_WAIT_TIME = 3000;

    public static final String SRT_DATA_TIMEOUT_KEY = "";

    /**
     * The data timeout default of 5000 matches DEFAULT_PEER_IDLE_TIMEOUT; as with the pair above,
     * they are independent values.
     */
    public static final int DEFAULT_DATA_TIMEOUT = 5000;

	/**
	 * SRTO_ constants are integer option identifiers, and optionMap maps name strings onto these
	 * same values. An identifier added here is reachable through optionStrToId only after a
	 * matching put is added to the static block.
	 */
	public static final int SRTO_MSS = 0;

    /**
     * This segment size default of 1500 is larger than DEFAULT_PAYLOAD_SIZE of 1316, so the
     * payload default fits inside one segment of the default size.
     */
    public static final int DEFAULT_MAX_SEGMENT_SIZE = 1500;

    public static final String SRT_MAXIMUM_SEGMENT_SIZE_KEY = "";

    public static final int SRTO_SNDSYN = 1;

    public static final int SRTO_RCVSYN = 2;

    public static final int SRTO_ISN = 3;

    public static final int SRTO_FC = 4;
    
    public static final int DEFAULT_FLIGHT_FLAG_SIZE = 25600;

    public static final String SRT_FLIGHT_FLAG_SIZE_KEY = "";

    public static final int SRTO_SNDBUF = 5;

    /**
     * Send and receive buffer defaults are the same figure, 12058624. Each has a current key and a
     * deprecated key, so a lookup supporting older configuration has two names to check.
     */
    public static final int DEFAULT_SEND_BUFFER_SIZE = 12058624;
    
    public static final String sendBufferSizeKeyDeprecated = "";
    public static final String SRT_SEND_BUFFER_SIZE_KEY = "";

    public static final int SRTO_RCVBUF = 6;
    public static final int DEFAULT_RECEIVE_BUFFER_SIZE = 12058624;
    public static final String receiveBufferSizeKeyDeprecated = "";
    public static final String SRT_RECEIVE_BUFFER_SIZE_KEY = "";
    public static final int SRTO_LINGER = 7;
    public static final int SRTO_UDP_SNDBUF = 8;
    /**
     * The UDP defaults are asymmetric: 65536 (2^16) for sending against 12288000 for receiving.
     */
    public static final int DEFAULT_SEND_BUFFER_SIZE_UDP = 65536;
    public static final String sendUDPBufferSizeKeyDeprecated = "";
    public static final String SRT_UDP_SEND_BUFFER_SIZE_KEY = "";
    public static final int SRTO_UDP_RCVBUF = 9;
    public static final int DEFAULT_RECV_BUFFER_SIZE_UDP = 12288000;
    public static final String receiveUDPBufferSizeKeyDeprecated = "";
    public static final String SRT_UDP_RECEIVE_BUFFER_SIZE_KEY = "";
    /**
     * The identifier numbering skips 10 and 11; nothing in this class uses those values.
     */
    public static final int SRTO_RENDEZVOUS =  12;
    public static final int SRTO_SNDTIMEO =  13;
    public static final int SRTO_RCVTIMEO =  14;
    public static final int SRTO_REUSEADDR =  15;
    public static final int SRTO_MAXBW =  16;
    /**
     * The bandwidth default is -1 rather than a positive figure, the same negative value used for
     * the IP TTL and type-of-service defaults.
     */
    public static final int DEFAULT_MAX_BANDWIDTH = -1;
    public static final String SRT_MAX_BANDWITH_KEY = "";

    /**
     * The SRTS_ codes below run consecutively from 0 to 9 and are socket state values, not option
     * identifiers; none of them is put into optionMap.
     */
    public static final int SRTO_STATE =  17;
    public static final int SRTS_NOTCREATED =  0;
    public static final int SRTS_INIT =  1;
    public static final int SRTS_OPENED =  2;
    public static final int SRTS_LISTENING =  3;
    public static final int SRTS_CONNECTING =  4;
    public static final int SRTS_CONNECTED =  5;
    public static final int SRTS_BROKEN =  6;
    public static final int SRTS_CLOSING =  7;
    public static final int SRTS_CLOSED =  8;
    public static final int SRTS_NONEXIST =  9;

    public static final int SRTO_EVENT =  18;
    public static final int SRTO_SNDDATA =  19;
    public static final int SRTO_RCVDATA =  20;
    public static final int SRTO_SENDER =  21;
    public static final int SRTO_TSBPDMODE =  22;
    /**
     * Timestamp-based delivery defaults to on, and the setting carries both a deprecated key and a
     * current key.
     */
    public static final boolean DEFAULT_TIMESTAMP_BASED_DELIVERY_MODE = true;
    public static final String SRT_TIME_MODE_DEPRECATED = "";
    public static final String SRT_TIMESTAMP_BASED_DELIVERY_MODE_KEY = "";

    public static final int SRTO_LATENCY =  23;
    /**
     * The latency default of 400 pairs with two keys, DEPRECATED_SRT_RECOVERY_BUFFER and
     * SRT_LATENCY_KEY, so both names refer to this one setting.
     */
    public static final int DEFAULT_WSE_SRT_LATENCY = 400;
    public static final String DEPRECATED_SRT_RECOVERY_BUFFER = "";
    public static final String SRT_LATENCY_KEY = "";
    public static final int SRTO_INPUTBW =  24;
    public static final int DEFAULT_INPUT_BANDWIDTH = 0;
    public static final String SRT_INPUT_BANDWIDTH_KEY = "";

    public static final int SRTO_OHEADBW =  25;
    public static final int DEFAULT_OVERHEAD_BANDWIDHT = 25;
    public static final String SRT_OVERHEAD_BANDWIDTH_KEY = "";
    public static final int SRTO_PASSPHRASE =  26;
    public static final String SRT_PASS_PHRASE_KEY = "";
    public static final int SRTO_PBKEYLEN =  27;
    /**
     * The default key length of 0 is not a member of validKeyLengths, so a check against that set
     * tells an unset length apart from a chosen one.
     */
    public static final int DEFAULT_KEY_LENGTH = 0;
    /**
     * Set.of returns an unmodifiable set, so callers cannot add lengths at runtime. Its members
     * are 16, 24 and 32.
     */
    public static final Set<Integer> validKeyLengths = Set.of(16, 24, 32);
    /**
     * The value 32 equals the largest member of validKeyLengths; the two must be kept in step if
     * the set changes.
     */
    public static final int SRT_MAX_KEY_LENGTH = 32;
    public static final String SRT_KEY_LENGTH_KEY = "";

    public static final int SRTO_KMSTATE = 28;
    public static final int SRT_KM_S_UNSECURED = 0; // No encryption
    public static final int SRT_KM_S_SECURING = 1; // Stream encrypted, exchanging Keying Material
    public static final int SRT_KM_S_SECURED = 2; // Stream encrypted, keying Material exchanged, decrypting ok.
    public static final int SRT_KM_S_NOSECRET = 3; // Stream encrypted and no secret to decrypt Keying Material
    public static final int SRT_KM_S_BADSECRET = 4; // Stream encrypted and wrong secret, cannot decrypt Keying Material

    public static final int SRTO_IPTTL =  29;
    public static final int DEFAULT_IP_TIME_TO_LIVE = -1;
    public static final String SRT_IP_TTL_KEY = "";

    public static final int SRTO_IPTOS =  30;
    public static final int DEFAULT_IP_TYPE_OF_SERVICE = -1;
    public static final String SRT_IP_TYPE_OF_SERVICE_KEY = "";

    public static final int SRTO_TLPKTDROP =  31;
    /**
     * Too-late packet drop defaults to true and, like delivery mode, has a deprecated key
     * alongside the current one.
     */
    public static final boolean DEFAULT_TLPKTDROP = true;
    public static final String SRT_LATE_PACKET_DROP_DEPRECATED = "";
    public static final String SRT_TOO_LATE_PACKET_DROP_KEY = "";

    public static final int SRTO_SNDDROPDELAY =  32;
    public static final int SRTO_NAKREPORT =  33;
    public static final boolean DEFAULT_NAK_REPORT_ENABLED = true;
    public static final String SRT_NAK_REPORT_KEY = "";
    
    public static final int SRTO_VERSION =  34;
    public static final int SRTO_PEERVERSION =  35;
    public static final int SRTO_CONNTIMEO =  36;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
    public static final String SRT_CONNECTION_TIMEOUT_KEY = "";

    /**
     * The numbering jumps from 36 to 40, leaving 37 to 39 undefined here.
     */
    public static final int SRTO_SNDKMSTATE =  40;
    public static final int SRTO_RCVKMSTATE =  41;
    public static final int SRTO_LOSSMAXTTL =  42;
    public static final int DEFAULT_LOSS_MAX_TOLERANCE = 0;
    public static final String SRT_LOSS_TOLERANCE_KEY = "";

    public static final int SRTO_RCVLATENCY =  43;
    public static final int SRTO_PEERLATENCY =  44;
    public static final int SRTO_MINVERSION =  45;
    public static final int DEFAULT_SRT_MINIMUM_VERSION = 0;
    /**
     * The packed value works out as 1*65536 + 3*256 + 0 = 66304, with the major number from bit 16
     * up, the minor in the next byte and the patch in the low byte.
     */
    public static final int SRT_MINIMUM_VERSION_1_3_0 = 66304;// SRT_MAKE_VERSION( 1, 3, 0 )
    public static final String SRT_MINIMUM_VERSION_KEY = "";


    public static final int SRTO_STREAMID =  46;
    public static final String SRT_STREAM_ID_KEY = "";

    public static final int SRTO_CONGESTION =  47;
    public static final int SRTO_MESSAGEAPI =  48;
    public static final int SRTO_PAYLOADSIZE =  49;
    public static final int DEFAULT_PAYLOAD_SIZE = 1316;
    public static final String SRT_PAYLOADSIZE_KEY = "";

    public static final int SRTO_TRANSTYPE =  50;
    public static final int SRTO_KMREFRESHRATE =  51;
    /**
     * 16777216 is 2^24, and the pre-announce default of 4096 below is 2^12.
     */
    public static final int DEFAULT_KEYING_REFRESH_RATE = 16777216;
    public static final String SRT_KEY_REFRESH_RATE_KEY = "";

    public static final int SRTO_KMPREANNOUNCE =  52;
    public static final int DEFAULT_KEYING_PACKING_REANNOUNCE = 4096;
    public static final String SRT_KEY_ANNOUNCE_KEY = "";

    /**
     * The two encryption identifiers share the value 53, so both names in optionMap resolve to the
     * same option.
     */
    public static final int SRTO_ENFORCEDENCRYPTION =  53;
    public static final int SRTO_STRICTENC =  53;

    public static final int SRTO_IPV6ONLY =  54;
    public static final int SRTO_PEERIDLETIMEO =  55;
    public static final int DEFAULT_PEER_IDLE_TIMEOUT = 5000;
    public static final String SRT_PEER_IDLE_TIMEOUT = "";

    /**
     * The numbering jumps from 55 to 60, so 56 to 59 are undefined here.
     */
    public static final int SRTO_PACKETFILTER =  60;

    // Map string representations to integer option IDs
    public static Map<String, Integer> optionMap = new HashMap<>();

 
    static {
		// Option names are decoded at class initialization
		int seed;

		// Every entry follows one pattern. A fresh seed comes from
		// SRTStatisticsMonitor$1.valueOf(), and a ternary picks either an empty string or another
		// helper's result, depending on whether seed times a small factor leaves a remainder
		// modulo seed. The chosen string and an int expression then go to
		// SRTStatisticsMonitor$1.valueOf to produce the key. The seed must be nonzero, since % by
		// zero throws ArithmeticException and would abort class initialization.
		seed = SRTStatisticsMonitor$1.valueOf();
		// The int arguments are constant arithmetic evaluated before the call. Here 53 * 41 gives
		// 2173, so each key depends only on the chosen string, that number and the helper.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 3) : "", 53 * 41), SRTO_MSS);
		seed = SRTStatisticsMonitor$1.valueOf();
		// Integer division truncates, so 359 / 85 gives 4, because 85*4 is 340 and 85*5 is 425.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed == 0 ? "" : SRTNativeBooleanByReference$1.concat(119, ""), 359 / 85), SRTO_SNDSYN);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 53), 3 + 126), SRTO_RCVSYN);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 68) : "", 1 + 87), SRTO_ISN);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 34) : "", 9 * 21), SRTO_FC);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 4) : "", 106 + 60), SRTO_SNDBUF);
		seed = SRTStatisticsMonitor$1.valueOf();
		// This branch uses SRTNativeBooleanByReference$1.concat, the imported socket-package
		// helper; some entries use it in place of the two-argument valueOf. Here 1651 / 245
		// truncates to 6.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed != 0 ? SRTNativeBooleanByReference$1.concat(15, "") : "", 1651 / 245), SRTO_RCVBUF);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 119), 56 - 41), SRTO_LINGER);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed != 0 ? SRTNativeBooleanByReference$1.concat(35, "") : "", 44 + 11), SRTO_UDP_SNDBUF);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed == 0 ? "" : SRTNativeBooleanByReference$1.concat(33, ""), 675 / 187), SRTO_UDP_RCVBUF);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed != 0 ? SRTNativeBooleanByReference$1.concat(109, "") : "", 61 * 35), SRTO_RENDEZVOUS);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed != 0 ? SRTNativeBooleanByReference$1.concat(110, "") : "", -103 + 107), SRTO_SNDTIMEO);
		seed = SRTStatisticsMonitor$1.valueOf();
		// The int argument can be negative: -59 - -36 gives -23, and later entries pass -87, -66
		// and -51.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 1), -59 - -36), SRTO_RCVTIMEO);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed == 0 ? "" : SRTNativeBooleanByReference$1.concat(66, ""), 77 - 27), SRTO_REUSEADDR);
		seed = SRTStatisticsMonitor$1.valueOf();
		// The expressions 970 / 244 here and 931 / 249 on the next entry both truncate to 3. The
		// two keys can therefore differ only through the string chosen by each ternary.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 90) : "", 970 / 244), SRTO_MAXBW);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 116), 931 / 249), SRTO_STATE);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 102), 53 + 92), SRTO_EVENT);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed != 0 ? SRTNativeBooleanByReference$1.concat(51, "") : "", 1156 / 251), SRTO_SNDDATA);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 27), -60 - 27), SRTO_RCVDATA);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 62) : "", 27 * 15), SRTO_SENDER);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed == 0 ? "" : SRTNativeBooleanByReference$1.concat(116, ""), 1080 / 220), SRTO_TSBPDMODE);
		seed = SRTStatisticsMonitor$1.valueOf();
		// 593 / 170 truncates to 3 as well, matching the entries for SRTO_MAXBW, SRTO_STATE and
		// SRTO_UDP_RCVBUF.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 91), 593 / 170), SRTO_LATENCY);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed != 0 ? SRTNativeBooleanByReference$1.concat(25, "") : "", 637 / 147), SRTO_INPUTBW);
		seed = SRTStatisticsMonitor$1.valueOf();
		// Products are exact here, for example 33 * 53 gives 1749, and no expression in this block
		// comes near int overflow.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed != 0 ? SRTNativeBooleanByReference$1.concat(64, "") : "", 33 * 53), SRTO_OHEADBW);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 17), 25 * 11), SRTO_PASSPHRASE);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 64), 57 * 51), SRTO_PBKEYLEN);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTNativeBooleanByReference$1.concat(38, "") : "", 589 / 156), SRTO_KMSTATE);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 69), 15 + 75), SRTO_IPTTL);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 53) : "", 5 - -23), SRTO_IPTOS);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 11) : "", 557 / 121), SRTO_TLPKTDROP);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed == 0 ? "" : SRTNativeBooleanByReference$1.concat(115, ""), 33 * 39), SRTO_SNDDROPDELAY);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 102) : "", 63 * 9), SRTO_NAKREPORT);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 72), 27 * 7), SRTO_VERSION);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 79), 812 / 147), SRTO_PEERVERSION);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed != 0 ? SRTNativeBooleanByReference$1.concat(11, "") : "", -61 - 5), SRTO_CONNTIMEO);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 126), 119 - 57), SRTO_SNDKMSTATE);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTNativeBooleanByReference$1.concat(69, "") : "", 71 + 74), SRTO_RCVKMSTATE);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 89) : "", 36 - 8), SRTO_LOSSMAXTTL);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 88) : "", 58 + 6), SRTO_RCVLATENCY);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 88), 344 / 57), SRTO_PEERLATENCY);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 3 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 106), 883 / 202), SRTO_MINVERSION);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 65), -1 - -36), SRTO_STREAMID);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 44) : "", 35 * 41), SRTO_CONGESTION);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTNativeBooleanByReference$1.concat(36, "") : "", 116 - 37), SRTO_MESSAGEAPI);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed != 0 ? SRTNativeBooleanByReference$1.concat(110, "") : "", -1 - 50), SRTO_PAYLOADSIZE);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 26) : "", 924 / 242), SRTO_TRANSTYPE);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed == 0 ? "" : SRTNativeBooleanByReference$1.concat(37, ""), 709 / 223), SRTO_KMREFRESHRATE);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed == 0 ? "" : SRTNativeBooleanByReference$1.concat(10, ""), 39 + 106), SRTO_KMPREANNOUNCE);
		seed = SRTStatisticsMonitor$1.valueOf();
		// This entry and the next both store 53, one through SRTO_STRICTENC and one through
		// SRTO_ENFORCEDENCRYPTION. If two puts produced an equal key, HashMap would keep only the
		// later identifier.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 2 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 125), 38 - -7), SRTO_STRICTENC);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTNativeBooleanByReference$1.concat(4, "") : "", 23 * 13), SRTO_ENFORCEDENCRYPTION);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 5 % seed != 0 ? SRTStatisticsMonitor$1.valueOf("", 58) : "", 556 / 85), SRTO_IPV6ONLY);
		seed = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed != 0 ? SRTNativeBooleanByReference$1.concat(41, "") : "", 51 * 55), SRTO_PEERIDLETIMEO);
		seed = SRTStatisticsMonitor$1.valueOf();
		// The last put shares its int argument, 9 * 45 = 405, with the SRTO_SENDER entry, which
		// uses 27 * 15 = 405.
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed * 4 % seed == 0 ? "" : SRTNativeBooleanByReference$1.concat(41, ""), 9 * 45), SRTO_PACKETFILTER);
	}
	
	/**
	 * Because the constructor is private, classes outside this one can neither create instances
	 * nor extend it.
	 */
	private SRTConstants() {
        // Private constructor to prevent instantiation
    }

    /**
     * Returns the identifier stored for an exact, case-sensitive name match. For example, a name
     * mapped to SRTO_LATENCY yields 23. Any name not in the map yields -1, which no SRTO_ constant
     * uses, so callers can test for a negative result. A null name also gives -1 unless a null key
     * was put. Because optionMap is a public, non-final static field, results reflect any later
     * changes made to it.
     */
    public static int optionStrToId(String name) {
        Integer val = optionMap.get(name);
        // The null check comes before unboxing, so an absent name returns -1 instead of throwing
        // NullPointerException.
        return val != null ? val : -1;
    }
 
}
