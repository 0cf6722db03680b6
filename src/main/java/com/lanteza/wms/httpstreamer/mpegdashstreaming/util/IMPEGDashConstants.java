/*
 * Holds shared constants for MPEG-DASH streaming: integer IDs for chunk types, chunk formats,
 * chunk sets, manifest kinds and profiles, and String tables indexed by those IDs. It also holds
 * MIME types, MPD XML namespaces and profile URNs, indentation and line-break strings for writing
 * the manifest, and {name} placeholder tokens. The String tables are filled once, when the class
 * is initialized, by calls to Base64.indexOf and JSON.concat, so their values are fixed at class
 * load. Every UNKNOWN ID is -1, which lies outside each table, so it must be checked before it is
 * used as an index.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{
	/**
	 * Default chunk duration target of 10000, with no unit fixed in this class.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 5;
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 5;

	/**
	 * Shares the value 5 with the playlist and repeater chunk-count defaults.
	 */
	public static final int DEFAULT_MAXCHUNKCOUNT = 5; 

	/**
	 * Single-character keys: an underscore as the parameter delimiter and the letter l as the
	 * language ID key.
	 */
	public static final String PARAMETERDELIMITERKEY = "_";
	public static final String LANGUAGEIDKEY = "l";

	// chunk types
	public static final int CHUNK_TYPE_UNKNOWN = -1;
	/**
	 * Chunk type IDs 0 to 3 index CHUNK_TYPE_STRINGS directly; e.g. CHUNK_TYPE_AUDIO = 2 selects
	 * its third entry, while CHUNK_TYPE_UNKNOWN = -1 would throw ArrayIndexOutOfBoundsException.
	 */
	public static final int CHUNK_TYPE_MEDIA = 0;
	public static final int CHUNK_TYPE_VIDEO = 1;
	public static final int CHUNK_TYPE_AUDIO = 2;
	public static final int CHUNK_TYPE_DATA = 3;
	
	/**
	 * Four names, one per chunk type in ID order, so a new type needs its entry appended at the
	 * position equal to its new ID.
	 */
	public static final String CHUNK_TYPE_STRINGS[] = {
		    Base64.indexOf(-3 + 36, "lggmd"), 
		    Base64.indexOf(9 * 39, "))%',"),
		    Base64.indexOf(43 * 31, "tcsqv"),
		    JSON.concat("mk\u007fm", -57 - 62),
	}; 

	// chunk formats
	public static final int CHUNK_FORMAT_UNKNOWN = -1;
	/**
	 * Format IDs 0 to 2 index both CHUNK_FORMAT_STRINGS and CHUNK_FORMAT_FILEXT, so those two
	 * arrays must keep the same length and order as these IDs.
	 */
	public static final int CHUNK_FORMAT_M4S = 0;
	public static final int CHUNK_FORMAT_TS = 1;
	public static final int CHUNK_FORMAT_WEBM= 2;
	
	public static final String CHUNK_FORMAT_STRINGS[] = {
		    JSON.concat("x\"d", -54 - 53), 
		    Base64.indexOf(39 + 11, "f`"),
		    Base64.indexOf(86 + 68, "m~~p"),
	}; 
	
	/**
	 * File extensions parallel to CHUNK_FORMAT_STRINGS: entry 0 belongs to CHUNK_FORMAT_M4S, entry
	 * 1 to CHUNK_FORMAT_TS, entry 2 to CHUNK_FORMAT_WEBM.
	 */
	public static final String CHUNK_FORMAT_FILEXT[] = {
		    JSON.concat("o7w", 20 - 18), 
		    JSON.concat("rt", 1189 / 172),
		    Base64.indexOf(4 + 121, "*;=m"),
	}; 
	

	/**
	 * Shares the value -1 with every UNKNOWN constant, so a test against -1 alone cannot tell the
	 * two apart.
	 */
	public static final int INITIALIZATION_CHUNK_INDEX = -1; 

	public static final int CHUNKSET_UNKNOWN = -1;
	/**
	 * Chunk-set IDs run from 0 to 3; CHUNKSET_TOTAL = 4 is their count, usable as an array size or
	 * loop bound but not as a set ID.
	 */
	public static final int CHUNKSET_M4S_AV = 0;
	public static final int CHUNKSET_M4S_MUXED = 1;
	public static final int CHUNKSET_TS = 2;
	public static final int CHUNKSET_WEBM = 3;
	public static final int CHUNKSET_TOTAL = 4;
	
	/**
	 * MIMETYPE_MEDIA_WEBM and MIMETYPE_VIDEO_WEBM hold the same string, so a comparison against
	 * either matches both.
	 */
	public static final String MIMETYPE_MEDIA_WEBM = "video/webm";
	public static final String MIMETYPE_VIDEO_WEBM = "video/webm";
	public static final String MIMETYPE_AUDIO_WEBM = "audio/webm";
	public static final String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";
	public static final String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";
	public static final String MIMETYPE_MEDIA_TS = "video/mp2t ";
	public static final String MIMETYPE_MEDIA_MPEG_AUDIO = "audio/mpeg";
	public static final String MIMETYPE_MEDIA_AAC_AUDIO = "audio/x-aac";

	public static final int MANIFESTID_UNKNOWN = -1;
	/**
	 * Manifest IDs 0 to 4 index MANIFEST_STRINGS, which has five entries in the same order;
	 * MANIFESTID_DEFAULT resolves to the time-based ID 0.
	 */
	public static final int MANIFESTID_TIMEBASED = 0;
	public static final int MANIFESTID_NUMBERBASED = 1;
	public static final int MANIFESTID_LISTBASED = 2;
	public static final int MANIFESTID_LISTBASED_VIDEO = 3;
	public static final int MANIFESTID_LISTBASED_AUDIO = 4;
	public static final int MANIFESTID_DEFAULT = MANIFESTID_TIMEBASED;
    public static final String MANIFEST_STRINGS[] = {
        Base64.indexOf(38 + 42, "$8?6"), 
        JSON.concat("!%<06&", -42 - 7),
        Base64.indexOf(54 + 11, "-+00"),
        JSON.concat("omvrqamod", 411 / 110), 
        Base64.indexOf(55 * 21, "omvrf}mcd")
    }; 

    /**
     * Indentation steps for writing the MPD: each level adds four spaces, giving 4, 8, 12, 16 and
     * 20 spaces for LEVEL1 to LEVEL5.
     */
    public static final String LEVEL1 = "    ";
    public static final String LEVEL2 = "        ";
    public static final String LEVEL3 = "            ";
    public static final String LEVEL4 = "                ";
    public static final String LEVEL5 = "                    ";
    /**
     * A lone line feed, with no carriage return.
     */
    public static final String CRLF_STR = "\n";
    
    public static final String MANIFEST_PLACEHOLDER_SECURETOKEN		= "{secureToken}";
    public static final String MANIFEST_PLACEHOLDER_PLAYSTART		= "{playStart}";
    public static final String MANIFEST_PLACEHOLDER_PLAYDURATION	= "{playDuration}";
    public static final String MANIFEST_PLACEHOLDER_PLAYSEEK		= "{playSeek}";
    public static final String MANIFEST_PLACEHOLDER_NGRP			= "{ngrp}";

    public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING	= "{mpdloc-query-str}";
    
    public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING		= "{chunk-query-str}";
    public static final String MANIFEST_PLACEHOLDER_QUERYENCODED			= "{query-encoded}";
    public static final String MANIFEST_PLACEHOLDER_SESSIONID				= "{sessionid}";
    public static final String MANIFEST_PLACEHOLDER_LANGUAGE				= "{language}";
    // basic items
    public static final String MANIFEST_PLACEHOLDER_DOMAIN 			= "{domain}";
    public static final String MANIFEST_PLACEHOLDER_APPLICATION 	= "{application}";
    public static final String MANIFEST_PLACEHOLDER_APPINSTANCE 	= "{appInstance}";
    public static final String MANIFEST_PLACEHOLDER_STREAM 			= "{stream}";
    public static final String MANIFEST_PLACEHOLDER_FILENAME 		= "{filename}";

    // manifest specific items
    public static final String MANIFEST_PLACEHOLDER_MPDLOCATION 	= "{mpd-location}";
    public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML 	= "<Location>{domain}/{application}/{appInstance}/{stream}/{filename}{mpdloc-query-str}</Location>\n";
    public static final String MANIFEST_PLACEHOLDER_MPDBASEURL 		= "{mpd-baseurl}";
    /**
     * Same path as the location template but stopping after the stream and ending in a slash, with
     * no filename or query string.
     */
    public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML 	= "<BaseURL>{domain}/{application}/{appInstance}/{stream}/</BaseURL>\n";

    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA 	= "{representation-media}";
    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO 	= "{representation-audio}";
    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO 	= "{representation-video}";
    
    public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA 	= "{bitrate-media}";
    public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO 	= "{bitrate-audio}";
    public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO 	= "{bitrate-video}";

    // chunk naming
    public static final String CHUNK_NAME = "chunk";

    /**
     * Per-profile string lists built at class load; their lengths differ, with three entries for
     * each discrete profile, two for each muxed one and one for TS.
     */
    public static final String PROFILE_STRING_WEBM_DISCRETE[] = {
        Base64.indexOf(14 - -42, "o|xv}k"),
        JSON.concat("|ioc\"qg", 63 * 21),
        Base64.indexOf(1398 / 210, "qbjd"),
    };

    public static final String PROFILE_STRING_WEBM_MUXED[] = {
        JSON.concat("izblov|`b", 97 - 67),
        Base64.indexOf(1099 / 240, "s`dj%d\u007fsii"),
    };

    public static final String PROFILE_STRING_M4S_DISCRETE[] = {
        JSON.concat(")q5&>", -18 - 10),
        JSON.concat("s+s,cu", 77 + 81), 
        Base64.indexOf(53 * 11, "*|:"),
    };

    public static final String PROFILE_STRING_M4S_MUXED[] = {
        JSON.concat("h2te|rnh", 623 / 106),
        Base64.indexOf(57 * 61, "x\"d5tocyy"),
    };

    public static final String PROFILE_STRING_TS[] = {
        Base64.indexOf(1503 / 248, "kw:}"),
    };

    // profile support
    public static final int PROFILE_UNKNOWN = -1;
    /**
     * Profile IDs 0 to 4 index PROFILE_STRINGS; PROFILE_TOTAL = 5 is the count, and
     * PROFILE_DEFAULT = 2 equals PROFILE_M4S_DISCRETE.
     */
    public static final int PROFILE_WEBM_DISCRETE = 0;
    public static final int PROFILE_WEBM_MUXED = 1;
    public static final int PROFILE_M4S_DISCRETE = 2;
    public static final int PROFILE_M4S_MUXED = 3;
    public static final int PROFILE_TS = 4;
    public static final int PROFILE_TOTAL = 5;
    public static final int PROFILE_DEFAULT = 2;

    /**
     * Row order must match the PROFILE_ IDs, e.g. PROFILE_STRINGS[PROFILE_TS] is
     * PROFILE_STRING_TS; each row is the same array object as its named constant, so a change to
     * an element shows through both.
     */
    public static final String PROFILE_STRINGS[][] = {
        PROFILE_STRING_WEBM_DISCRETE, 
        PROFILE_STRING_WEBM_MUXED,
        PROFILE_STRING_M4S_DISCRETE,
        PROFILE_STRING_M4S_MUXED, 
        PROFILE_STRING_TS
    }; 

    // mpd related
    public static final String MPD_WEBM_MIMETYPE = "video/webm";
    public static final String MPD_M4S_MIMETYPE_VIDEO = "video/mp4";
    public static final String MPD_M4S_MIMETYPE_AUDIO = "audio/mp4";
    public static final String MPD_3GPP_MIMETYPE = "video/3gpp";

    public static final String XMLHEADER_10_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    
    public static final String MPD_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String MPD_XMLNS_PLAYREADY = "urn:microsoft:playready";
    public static final String MPD_MP4_PROTECTION_SCHEME = "urn:mpeg:dash:mp4protection:2011";
    public static final String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";
    public static final String MPD_XMLNS_CENC = "urn:mpeg:cenc:2013";

    /**
     * Pairs a namespace with a schema URL separated by one space, the form xsi:schemaLocation
     * takes.
     */
    public static final String MPD_XSI_SCHEMALOCATION = "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
    public static final String MPD_MPEGB_SCHEMALOCATION = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
    public static final String MPD_XMLNS_XLINK = "http://www.w3.org/1999/xlink";
    /**
     * Holds the same URN as MPD_PROFILE_WEBM_VOD, just as MPD_MPEGB_XMLNS holds the same value as
     * MPD_MPEGB_SCHEMALOCATION.
     */
    public static final String MPD_WEBM_XMLNS = "urn:webm:dash:profile:webm-on-demand:2012";
    public static final String MPD_M4S_XMLNS = "urn:mpeg:dash:schema:mpd:2011";
    public static final String MPD_MPEGB_XMLNS = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";

    public static final String MPD_PROFILE_WEBM_VOD = "urn:webm:dash:profile:webm-on-demand:2012";
    public static final String MPD_PROFILE_M4S_MAIN = "urn:mpeg:dash:profile:isoff-main:2011";
    public static final String MPD_PROFILE_M4S_LIVE = "urn:mpeg:dash:profile:isoff-live:2011";
    public static final String MPD_PROFILE_M4S_FULL = "urn:mpeg:dash:profile:full:2011";
    public static final String MPD_PROFILE_MPEGB_FULL = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
    public static final String MPD_PROFILE_DASHIF = "urn:com:dashif:dash264";
    public static final String MPD_PROFILE_M4S_LIVE_HBBTV = "urn:hbbtv:dash:profile:isoff-live:2011";
    
    /**
     * Scheme URIs for audio channel configuration descriptors in MPEG and Dolby variants, followed
     * by the audio purpose and role schemes.
     */
    public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
    public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";
    public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI = "urn:tva:metadata:cs:AudioPurposeCS:2007";
    public static final String MPD_ROLE_SCHEME_URI = "urn:mpeg:dash:role:2011";

	/**
	 * 307 is the HTTP Temporary Redirect status, under which the client repeats the request with
	 * the same method.
	 */
	public final static int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;
	/**
	 * Cross-origin resource sharing defaults to enabled.
	 */
	public final static boolean DEFAULT_CORS_ENABLED = true;
}
