/*
 * Defines the fixed vocabulary a logger writes: string keys for log fields, event categories and
 * events, int status codes for connect, play, publish, stop and general outcomes, and string
 * labels for client protocols. There are no methods and no instance state; logging code reads
 * these public static final members directly. Apart from the literal constants, there are three
 * arrays, FD_ALL, CAT_ALL and EVT_ALL, and these alone are computed when the class loads, through
 * calls to Base64.indexOf and JSON.concat.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Every member is static. The String and int members set from literals are compile-time constants,
 * so javac copies their values into the classes that use them. After changing one of those values,
 * every user must be recompiled, or it keeps the old value.
 */
public class WMSLoggerIDs
{
	//
	// WMSLoggerIDs is a collection of all the IDs used in the log
	//	They have grouped by Field, Category and Event IDs

	// ----------------------------------------------------------------------------
	// Field IDs
	public static final String FD_x_event = "x-event";
	/**
	 * Field keys are the column names of a log line. Several are hyphenated pairs that differ only
	 * in prefix, such as cs-bytes and sc-bytes, or cs-stream-bytes and sc-stream-bytes. A writer
	 * and a parser must use the exact same string, prefix included.
	 */
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	/**
	 * s-uri, x-suri, x-suri-stem and x-suri-query are separate keys with separate constants. A
	 * value stored under one is not found under another.
	 */
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	/**
	 * x-file-size and x-file-length are distinct keys, as are x-sname and x-sname-query below.
	 * Picking a field by a shared stem would mix them.
	 */
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	/**
	 * This array is filled during static initialization. Each element is the String returned by
	 * Base64.indexOf or JSON.concat, called with an int built from a small arithmetic expression
	 * and a string argument. Its contents and order come from those calls, not from the FD_
	 * constants above, so code must not assume element i matches any particular FD_ field. If one
	 * of these calls throws, class initialization fails, and any later use of WMSLoggerIDs then
	 * fails with NoClassDefFoundError.
	 */
	public static final String[] FD_ALL = new String[] {
		Base64.indexOf(63 * 59, ""),
		Base64.indexOf(47 * 9, ""),
		Base64.indexOf(9 - -35, ""),
		Base64.indexOf(76 - 36, ""),
		Base64.indexOf(17 * 7, "#\""),
		Base64.indexOf(52 - -28, ""),
		JSON.concat("", 110 + 38),
		JSON.concat("", 18 - -54),
		JSON.concat("", 3 * 55),
		JSON.concat("", 980 / 230),
		Base64.indexOf(51 * 15, ""),
		JSON.concat("", 3 * 47),
		Base64.indexOf(-9 - -23, ""),
		Base64.indexOf(-4 - -49, ""),
		JSON.concat("", 13 * 27),
		JSON.concat("", 946 / 248),
		Base64.indexOf(823 / 131, ""),
		JSON.concat("", 57 + 53),
		Base64.indexOf(331 / 79, ""),
		Base64.indexOf(106 / 32, ""),
		Base64.indexOf(39 * 43, ""),
		Base64.indexOf(60 + 76, ""),
		Base64.indexOf(25 * 51, ""),
		Base64.indexOf(49 * 9, ""),
		JSON.concat("", 55 - 18),
		JSON.concat("", 44 - 12),
		Base64.indexOf(283 / 55, ""),
		JSON.concat("", 179 / 49),
		Base64.indexOf(-7 - 25, ""),
		JSON.concat("", 57 - 63),
		Base64.indexOf(97 - 84, ""),
		Base64.indexOf(474 / 70, ""),
		JSON.concat("", -20 - -29),
		JSON.concat("", 792 / 238),
		Base64.indexOf(53 * 7, ""),
		JSON.concat("", 28 - 37),
		Base64.indexOf(51 * 55, ""),
	};

	// ----------------------------------------------------------------------------
	// Event Category IDs

	public static final String CAT_server = "server";
	/**
	 * Category keys name the part of the server that an event belongs to, and they are written
	 * alongside an event key. The same event name, for example create or destroy, can therefore
	 * appear under different categories.
	 */
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";
	public static final String CAT_ts = "";

	/**
	 * Built the same way as FD_ALL: at class load, from Base64.indexOf and JSON.concat calls, some
	 * of which receive a non-empty string argument. The elements are whatever those calls return,
	 * so the array is not a copy of the CAT_ constants and may differ from them in length. final
	 * fixes only the reference, and any caller can still overwrite the elements.
	 */
	public static final String[] CAT_ALL = new String[] {
		Base64.indexOf(-11 - -47, ""),
		Base64.indexOf(934 / 234, "uljus"),
		JSON.concat("", 468 / 104),
		Base64.indexOf(-1 - 27, "7 54!&$"),
		Base64.indexOf(722 / 177, ""),
		Base64.indexOf(59 * 19, "3604"),
		Base64.indexOf(51 * 47, ""),
		Base64.indexOf(98 - 38, ""),
		JSON.concat("c~{icyce", 39 * 33),
		JSON.concat("853?", -57 - -40),
		Base64.indexOf(96 + 37, ""),
		JSON.concat("", 431 / 64),
	};

	// ----------------------------------------------------------------------------
	// Event IDs
	public static final String EVT_connect_pending = "connect-pending";
	/**
	 * Event keys are plain strings, several of which share a root, such as connect,
	 * connect-pending and connect-burst, or record and recordstop. Matching on startsWith or
	 * contains would catch more than one event, so lookups need exact equality.
	 */
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	/**
	 * The eight decoder-/encoder- events pair an audio or video start with a stop. The constant
	 * names drop the hyphens that the values keep, so decoderaudiostart holds
	 * "decoder-audio-start".
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";

	// X-CTRL events
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Elements come from Base64.indexOf and JSON.concat at class load, like FD_ALL and CAT_ALL.
	 * Code must not assume this array lists the EVT_ constants in order, or that it includes the
	 * CTRL-prefixed playlist event.
	 */
	public static final String[] EVT_ALL = new String[] {
		JSON.concat("", 111 - 88),
		JSON.concat("", 670 / 123),
		JSON.concat("", -21 - 55),
		Base64.indexOf(843 / 171, ""),
		Base64.indexOf(702 / 183, ""),
		Base64.indexOf(739 / 136, ""),
		JSON.concat("", 158 / 50),
		Base64.indexOf(77 + 65, ""),
		Base64.indexOf(64 + 83, ""),
		JSON.concat(":/.'", -28 - 27),
		JSON.concat("", 47 - 11),
		Base64.indexOf(51 * 49, ""),
		JSON.concat("", 395 / 105),
		JSON.concat("", 266 / 66),
		Base64.indexOf(955 / 151, ""),
		Base64.indexOf(-23 - -21, ""),
		JSON.concat("", 33 * 33),
		Base64.indexOf(108 + 47, ""),
		JSON.concat("", 35 + 13),
		JSON.concat("", 106 + 29),
		JSON.concat("", -63 - -49),
		Base64.indexOf(35 * 5, ""),
		JSON.concat("", 4 + 74),
		Base64.indexOf(1178 / 238, ""),
		JSON.concat("", -62 - -51),
		JSON.concat("", 7 * 25),
		Base64.indexOf(23 - 62, ""),
		Base64.indexOf(-18 - 4, ""),
		Base64.indexOf(82 + 94, ""),
		Base64.indexOf(37 * 11, ""),
		JSON.concat("", 26 - -57),
		Base64.indexOf(60 - 20, ""),
		JSON.concat("", -52 - 54),
		JSON.concat("", 42 + 88),
	};

	// ----------------------------------------------------------------------------
	// Connect Event Status
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * The status codes are small ints in the 100 to 503 range, and the same number recurs across
	 * groups. For example, 401 is the value of connect, play and publish rejected_by_application
	 * alike. To interpret a logged status, the reader needs the event it came with.
	 */
	public static final int STAT_connect_successful = 200;
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	/**
	 * STAT_connect_redirect and STAT_connect_application_not_available both equal 302. A switch
	 * with a case label for each would fail to compile, and turning a logged 302 back into a name
	 * cannot tell the two apart.
	 */
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	// ----------------------------------------------------------------------------
	// Play Event Status
	public static final int STAT_play_successful = 200;
	/**
	 * In the play group, 400 and 415 separate a bad request from an unsupported media type, and
	 * 403 and 404 separate a module rejection from a missing stream.
	 */
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;

	// ----------------------------------------------------------------------------
	// Publish Event Status
	public static final int STAT_publish_successful = 200;
	/**
	 * 409 means in use here, while STAT_connect_resource_limit also uses 409. Again, the event
	 * decides which meaning applies.
	 */
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;

	// ----------------------------------------------------------------------------
	// Stop Event Status
	public static final int STAT_stop_successful = 200;
	/**
	 * Stop has only two outcomes. 408 is the only code in the class that appears in no other
	 * group.
	 */
	public static final int STAT_stop_client_disconnect = 408;

	// ----------------------------------------------------------------------------
	// General Event Status
	public static final int STAT_general_successful = 200;
	/**
	 * The general group lets events with no group of their own log success or failure as 200 or
	 * 500. It shares these numbers with the successful and internal_error constants of the other
	 * groups.
	 */
	public static final int STAT_general_internal_error = 500;

	// ----------------------------------------------------------------------------
	// Client Protocols

	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	/**
	 * Some protocol labels carry a qualifier in parentheses after the scheme, as "rtmpte
	 * (HTTP-1.1)" does. The label is a whole display string, not a bare scheme, so it should be
	 * compared in full.
	 */
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";
	public static final String PROTO_RTSP = "";
	/**
	 * The HTTP labels share the scheme word and differ only in the parenthesized suffix. "http
	 * (cupertino)" and "http (smooth)" are different values, and splitting on the space would
	 * merge them.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	/**
	 * Each https label mirrors an http one with the same suffix, except that the https DVR label
	 * ends in "(dvr)". Code that builds a label by swapping http for https must map that case
	 * itself rather than assume the suffix carries over.
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
}
