/*
 * Holds the constants for EBML and Matroska/WebM data: element IDs, track type codes, codec and
 * track name strings, content-encoding codes, crop-side indices, and the size tables for EBML
 * variable-size integers. Every member is static, so the class has no per-object state. Element
 * IDs are stored as decimal longs that keep their length marker bits, so they compare directly
 * with an ID read whole, marker included. The only method, idToName, turns an ID into a label by
 * finding its index in ALLIDS and reading ALLNAMES at that same index.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{

	public static final String DOCTYPE_WEBM = "" ;
	/**
	 * Both the version and the read version are 2; they are separate fields because a file can
	 * record a lower read version than its write version.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;
	
	/**
	 * 72057594037927935 is 2^56 - 1, the same value as VALUE_MASK[7], so it is the largest number
	 * an 8-byte variable-size field can hold.
	 */
	public static final long MAXEBMLGROUPSIZE = 72057594037927935L;
	
	/**
	 * Nanoseconds in one second, for converting between second-based times and nanosecond-scaled
	 * timecodes.
	 */
	public static final long NANOSECONDS = 1000000000;
	
	/**
	 * Track type codes stored in the element named by MATROSKA_ID_TRACKTYPE; 0 is the fallback
	 * when the type is not known.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;
	
	//video codecs
	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_VIDEO_VP9 = "";
	
	//audio codecs
	public static final String CODECID_AUDIO_VORBIS = "";
	public static final String CODECID_AUDIO_OPUS = "";
	
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";
	
    /**
     * Indices for the four crop sides, ordered bottom, top, left, right, matching the order of the
     * MATROSKA_ID_VIDEOPIXELCROPB/T/L/R IDs below.
     */
    public static final int PIXELCROP_BOTTOM = 0;
    public static final int PIXELCROP_TOP = 1;
    public static final int PIXELCROP_LEFT = 2;
    public static final int PIXELCROP_RIGHT = 3;
    /**
     * One past the last side index, so it works as the length of an array indexed by the four
     * values above.
     */
    public static final int PIXELCROP_TOTAL = 4;
	
    // EBML variable size integers: the length marker bit and the value bits of a 1 to 8 byte field
    public static final long[] LENGTH_DESCRIPTOR = {0x80L, 0x4000L, 0x200000L, 0x10000000L, 0x0800000000L, 0x040000000000L, 0x02000000000000L, 0x0100000000000000L};
    /**
     * Entry n covers an (n+1)-byte field: LENGTH_DESCRIPTOR[n] is 1 << (7*(n+1)) and VALUE_MASK[n]
     * is that value minus 1. For example, 200 exceeds VALUE_MASK[0] = 127 but fits VALUE_MASK[1] =
     * 16383, so it is written in two bytes as 0x4000 | 200 = 0x40C8. Both arrays must stay the
     * same length and in this order, because one index picks the entry in each.
     */
    public static final long[] VALUE_MASK = {0x7FL, 0x3FFFL, 0x1FFFFFL, 0x0FFFFFFFL, 0x07FFFFFFFFL, 0x03FFFFFFFFFFL, 0x01FFFFFFFFFFFFL, 0x00FFFFFFFFFFFFFFL};

    /**
     * EBML version written in the header; the doc type versions above are tracked separately from
     * it.
     */
    public static final long EBML_VERSION = 1;
	/**
	 * 440786851 is 0x1A45DFA3; its first byte 0x1A starts with the bits 0001, which marks a 4-byte
	 * ID, and the marker bit is kept in the stored value.
	 */
	public static final long EBML_ID_HEADER = 440786851L;
	public static final long EBML_ID_EBMLVERSION = 17030L;
	public static final long EBML_ID_EBMLREADVERSION = 17143L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 17138L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 17139L;
	public static final long EBML_ID_DOCTYPE = 17026L;
	public static final long EBML_ID_DOCTYPEVERSION = 17031L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 17029L;
	
	/**
	 * These content-encoding IDs share their values with MATROSKA_ID_TRACKCONTENTENCODINGS,
	 * MATROSKA_ID_TRACKCONTENTENCODING and MATROSKA_ID_ENCODINGORDER/SCOPE/TYPE below, so a
	 * comparison against either name matches the same element.
	 */
	public static final long EBML_ID_CONTENTENCODINGS = 28032;
	public static final long EBML_ID_CONTENTENCODING = 25152;
    public static final long EBML_ID_CONTENTENCODINGORDER = 20529;
    public static final long EBML_ID_CONTENTENCODINGSCOPE = 20530;
    public static final long EBML_ID_CONTENTENCODINGTYPE = 20531;
    public static final int CONTENTENCODING_ORDER = 0;
    /**
     * The scope values are 1, 2 and 4, distinct powers of two, so they can be combined as bits;
     * for example, 3 would cover both frame content and private data.
     */
    public static final int CONTENTENCODING_SCOPE_ALLFRAMECONTENT = 1;
    public static final int CONTENTENCODING_SCOPE_PRIVATEDATA = 2;
    public static final int CONTENTENCODING_SCOPE_THENEXT = 4;
    /**
     * Values for the element named by EBML_ID_CONTENTENCODINGTYPE: 0 for compression, 1 for
     * encryption.
     */
    public static final int CONTENTENCODING_TYPE_COMPRESSION = 0;
    public static final int CONTENTENCODING_TYPE_ENCRYPTION = 1;
    public static final long EBML_ID_CONTENTECNRYPTION = 20533;
    public static final long EBML_ID_CONTENTENCALGO = 18401;
    public static final long EBML_ID_CONTENTENCKEYID = 18402;
    public static final long EBML_ID_CONTENTENCAESSETTINGS = 18407;
    public static final long EBML_ID_AESSETTINGSCIPHERMODE = 18408;
    /**
     * Values placed in the elements named by EBML_ID_CONTENTENCALGO and
     * EBML_ID_AESSETTINGSCIPHERMODE respectively.
     */
    public static final int ENC_ALGO_AES = 5;
    public static final int ENC_CIPHERMODE_CTR = 1;

    /**
     * 236 is 0xEC and 191 is 0xBF; each has the top bit set, which marks a 1-byte ID.
     */
    public static final long EBML_ID_VOID = 236L; // padding
    public static final long EBML_ID_CRC32 = 191L;

    /**
     * Top-level element IDs that sit directly under the segment; all of these are 4-byte IDs, so
     * each starts with the 0x10000000 marker.
     */
    public static final long MATROSKA_ID_SEGMENT = 408125543L;
    public static final long MATROSKA_ID_INFO = 357149030L;
    public static final long MATROSKA_ID_TRACKS = 374648427L;
    public static final long MATROSKA_ID_CUES = 475249515L;
    public static final long MATROSKA_ID_TAGS = 307544935L;
    public static final long MATROSKA_ID_SEEKHEAD = 290298740L;
    public static final long MATROSKA_ID_ATTACHMENTS = 423732329L;
    public static final long MATROSKA_ID_CLUSTER = 524531317L;
    public static final long MATROSKA_ID_CHAPTERS = 272869232L;

    /**
     * 2807729 is 0x2AD7B1; the first byte 0x2A starts with the bits 001, which marks a 3-byte ID.
     */
    public static final long MATROSKA_ID_TIMECODESCALE = 2807729L;
    public static final long MATROSKA_ID_DURATION = 17545L;
    public static final long MATROSKA_ID_TITLE = 31657L;
    public static final long MATROSKA_ID_WRITINGAPP = 22337L;
    public static final long MATROSKA_ID_MUXINGAPP = 19840L;
    public static final long MATROSKA_ID_DATEUTC = 17505L;
    public static final long MATROSKA_ID_SEGMENTUID = 29604L;
    /**
     * Single-byte IDs such as 174 (0xAE) have the 0x80 marker set, while 2-byte IDs such as 29637
     * carry the 0x4000 marker.
     */
    public static final long MATROSKA_ID_TRACKENTRY = 174L;
    public static final long MATROSKA_ID_TRACKNUMBER = 215L;
    public static final long MATROSKA_ID_TRACKUID = 29637L;
    public static final long MATROSKA_ID_TRACKTYPE = 131L;
    public static final long MATROSKA_ID_TRACKAUDIO = 225L;
    public static final long MATROSKA_ID_TRACKVIDEO = 224L;
    public static final long MATROSKA_ID_CODECID = 134L;
    public static final long MATROSKA_ID_CODECPRIVATE = 25506L;
    public static final long MATROSKA_ID_CODECNAME = 2459272L;
    public static final long MATROSKA_ID_CODECINFOURL = 3883072L;
    public static final long MATROSKA_ID_CODECDOWNLOADURL = 2536000L;
    public static final long MATROSKA_ID_CODECDECODEALL = 170L;
    public static final long MATROSKA_ID_TRACKNAME = 21358L;
    public static final long MATROSKA_ID_TRACKLANGUAGE = 2274716L;
    public static final long MATROSKA_ID_TRACKFLAGENABLED = 185L;
    public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 136L;
    public static final long MATROSKA_ID_TRACKFLAGFORCED = 21930L;
    public static final long MATROSKA_ID_TRACKFLAGLACING = 156L;
    public static final long MATROSKA_ID_TRACKMINCACHE = 28135L;
    public static final long MATROSKA_ID_TRACKMAXCACHE = 28152L;
    public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 2352003L;
    public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 28032L;
    public static final long MATROSKA_ID_TRACKCONTENTENCODING = 25152L;
    public static final long MATROSKA_ID_TRACKTIMECODESCALE = 2306383L;
    public static final long MATROSKA_ID_TRACKMAXBLKADDID = 21998L;
    public static final long MATROSKA_ID_VIDEOFRAMERATE = 2327523L;
    public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 21680L;
    public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 21690L;
    public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 176L;
    public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 186L;
    public static final long MATROSKA_ID_VIDEOPIXELCROPB = 21674L;
    public static final long MATROSKA_ID_VIDEOPIXELCROPT = 21691L;
    public static final long MATROSKA_ID_VIDEOPIXELCROPL = 21708L;
    public static final long MATROSKA_ID_VIDEOPIXELCROPR = 21725L;
    public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 21682L;
    public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 154L;
    public static final long MATROSKA_ID_VIDEOSTEREOMODE = 21433L;
    public static final long MATROSKA_ID_VIDEOASPECTRATIO = 21683L;
    public static final long MATROSKA_ID_VIDEOCOLORSPACE = 3061028L;
    public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 181L;
    public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 30901L;
    public static final long MATROSKA_ID_AUDIOBITDEPTH = 25188L;
    public static final long MATROSKA_ID_AUDIOCHANNELS = 159L;
    /**
     * Same values as EBML_ID_CONTENTENCODINGORDER, SCOPE and TYPE above, kept under a second name.
     */
    public static final long MATROSKA_ID_ENCODINGORDER = 20529L;
    public static final long MATROSKA_ID_ENCODINGSCOPE = 20530L;
    public static final long MATROSKA_ID_ENCODINGTYPE = 20531L;
    public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 20532L;
    public static final long MATROSKA_ID_ENCODINGCOMPALGO = 16980L;
    public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 16981L;
    public static final long MATROSKA_ID_POINTENTRY = 187L;
    public static final long MATROSKA_ID_CUETIME = 179L;
    public static final long MATROSKA_ID_CUETRACKPOSITION = 183L;
    public static final long MATROSKA_ID_CUETRACK = 247L;
    public static final long MATROSKA_ID_CUECLUSTERPOSITION = 241L;
    public static final long MATROSKA_ID_CUEBLOCKNUMBER = 21368L;
    public static final long MATROSKA_ID_TAG = 29555L;
    public static final long MATROSKA_ID_SIMPLETAG = 26568L;
    public static final long MATROSKA_ID_TAGNAME = 17827L;
    public static final long MATROSKA_ID_TAGSTRING = 17543L;
    public static final long MATROSKA_ID_TAGLANG = 17530L;
    public static final long MATROSKA_ID_TAGDEFAULT = 17588L;
    public static final long MATROSKA_ID_TAGTARGETS = 25536L;
    public static final long MATROSKA_ID_TAGTARGETS_TYPE = 25546L;
    public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 26826L;
    public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 25541L;
    public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 25540L;
    public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 25542L;
    public static final long MATROSKA_ID_SEEKENTRY = 19899L;
    public static final long MATROSKA_ID_SEEKID = 21419L;
    public static final long MATROSKA_ID_SEEKPOSITION = 21420L;
    public static final long MATROSKA_ID_CLUSTERTIMECODE = 231L;
    public static final long MATROSKA_ID_CLUSTERPOSITION = 167L;
    public static final long MATROSKA_ID_CLUSTERPREVSIZE = 171L;
    public static final long MATROSKA_ID_BLOCKGROUP = 160L;
    public static final long MATROSKA_ID_SIMPLEBLOCK = 163L;
    public static final long MATROSKA_ID_BLOCK = 161L;
    public static final long MATROSKA_ID_BLOCKDURATION = 155L;
    public static final long MATROSKA_ID_BLOCKREFERENCE = 251L;
    public static final long MATROSKA_ID_ATTACHEDFILE = 24999L;
    public static final long MATROSKA_ID_FILEDESC = 18046L;
    public static final long MATROSKA_ID_FILENAME = 18030L;
    public static final long MATROSKA_ID_FILEMIMETYPE = 18016L;
    public static final long MATROSKA_ID_FILEDATA = 18012L;
    public static final long MATROSKA_ID_FILEUID = 18094L;
    public static final long MATROSKA_ID_EDITIONENTRY = 17849L;
    public static final long MATROSKA_ID_CHAPTERATOM = 182L;
    public static final long MATROSKA_ID_CHAPTERTIMESTART = 145L;
    public static final long MATROSKA_ID_CHAPTERTIMEEND = 146L;
    public static final long MATROSKA_ID_CHAPTERDISPLAY = 128L;
    public static final long MATROSKA_ID_CHAPSTRING = 133L;
    public static final long MATROSKA_ID_CHAPLANG = 17276L;
    public static final long MATROSKA_ID_EDITIONUID = 17852L;
    public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 17853L;
    public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 17883L;
    public static final long MATROSKA_ID_EDITIONFLAGORDERED = 17885L;
    public static final long MATROSKA_ID_CHAPTERUID = 29636L;
    public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 152L;
    public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 17816L;
    public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 25539L;

    /**
     * idToName reads this array in parallel with ALLNAMES: the name for ALLIDS[i] is ALLNAMES[i],
     * so the two must keep matching order when entries are added.
     */
    public static final long ALLIDS[] = {};
	
    /**
     * Built once at class initialization by calls into the Base64 and JSON helpers; if any of
     * those calls throws, class initialization fails and every later use of the class fails with
     * it. The position of each entry matters, because idToName selects names by index.
     */
    public static final String ALLNAMES[] =

    {
    	Base64.indexOf(54 - -34, ""), Base64.indexOf(1436 / 231, ""), JSON.concat("", 29 - 45), JSON.concat("", 61 - 7), JSON.concat("", 53 * 61),
        JSON.concat("", -4 + 9), JSON.concat("", 117 - 42), Base64.indexOf(25 * 5, ""), JSON.concat("", -30 - -38), JSON.concat("", -58 - -64),
        JSON.concat("", 758 / 223), JSON.concat("", 65 - 64), JSON.concat("", 25 * 7), Base64.indexOf(51 + 58, ""), Base64.indexOf(270 / 78, ""),
        Base64.indexOf(527 / 154, ""), Base64.indexOf(99 - 18, ""), Base64.indexOf(-22 - 47, ""), JSON.concat("", 12 - -60), Base64.indexOf(579 / 95, ""),
        Base64.indexOf(429 / 89, ""), Base64.indexOf(684 / 191, ""), JSON.concat("", 63 - 29), JSON.concat("", 57 * 7), Base64.indexOf(43 * 53, ""),
        JSON.concat("", 241 / 78), Base64.indexOf(28 + 120, ""), Base64.indexOf(-11 - 29, ""), JSON.concat("", 9 * 49), Base64.indexOf(12 + 119, ""),
        JSON.concat("", 31 - 21), Base64.indexOf(525 / 155, ""), JSON.concat("", 15 + 95), JSON.concat("", -18 - 60), Base64.indexOf(397 / 100, ""),
        JSON.concat("", 2 + 84), JSON.concat("", 29 - 20), JSON.concat("", 531 / 84), Base64.indexOf(-47 - -34, ""), JSON.concat("", 61 * 63),
        Base64.indexOf(38 + 112, ""), Base64.indexOf(33 * 15, ""), Base64.indexOf(72 - 46, ""), JSON.concat("", 15 + 32), JSON.concat("", 37 * 21),
        Base64.indexOf(325 / 92, ""), JSON.concat("", 120 + 56), Base64.indexOf(752 / 170, ""), JSON.concat("", 57 * 37), Base64.indexOf(-109 + 118, ""),
        JSON.concat("", -8 - 54), JSON.concat("", 50 - 10), JSON.concat("", 35 * 7), JSON.concat("", 49 * 13), JSON.concat("", 384 / 62),
        Base64.indexOf(638 / 107, ""), Base64.indexOf(-49 - -27, ""), Base64.indexOf(60 - 36, ""), Base64.indexOf(65 + 35, ""), Base64.indexOf(41 + 102, ""),
        JSON.concat("", 264 / 55), JSON.concat("", 470 / 73), JSON.concat("", 588 / 91), JSON.concat("", 14 - -21), JSON.concat("", 565 / 84),
        JSON.concat("", 61 + 40), Base64.indexOf(15 * 29, ""), JSON.concat("", 9 * 63), Base64.indexOf(1698 / 245, ""), Base64.indexOf(7 * 35, ""),
        Base64.indexOf(15 - -36, ""), JSON.concat("", 999 / 213), Base64.indexOf(625 / 160, ""), Base64.indexOf(4 - -6, ""), JSON.concat("", 35 * 3),
        Base64.indexOf(439 / 71, ""), Base64.indexOf(115 - 99, ""), JSON.concat("", 51 * 7), JSON.concat("", 15 * 45), Base64.indexOf(84 - 32, ""),
        JSON.concat("", 579 / 170), Base64.indexOf(970 / 208, ""), Base64.indexOf(690 / 120, ""), JSON.concat("", -57 - -11), Base64.indexOf(51 + 2, ""),
        Base64.indexOf(-13 - -54, ""), Base64.indexOf(96 - 11, ""), JSON.concat("", -65 - 30), Base64.indexOf(31 * 57, ""), JSON.concat("", -14 - 28),
        Base64.indexOf(187 / 57, ""), JSON.concat("", 63 * 35), JSON.concat("", 101 + 80), Base64.indexOf(7 * 11, ""), JSON.concat("", 15 * 37),
        Base64.indexOf(968 / 154, ""), Base64.indexOf(1180 / 215, ""), JSON.concat("", 17 - 59), Base64.indexOf(23 * 5, ""), JSON.concat("", 54 - 38),
        JSON.concat("", 388 / 108), Base64.indexOf(985 / 169, ""), JSON.concat("", -43 - -62), Base64.indexOf(152 / 34, ""), Base64.indexOf(396 / 84, ""),
        JSON.concat("", 1226 / 251), JSON.concat("", 33 - -57), Base64.indexOf(9 + 118, ""), JSON.concat("", 49 * 51), JSON.concat("", 49 * 31),
        JSON.concat("", 53 * 51), Base64.indexOf(45 + 65, ""), Base64.indexOf(61 * 55, ""), Base64.indexOf(21 * 35, ""), Base64.indexOf(656 / 213, ""),
        Base64.indexOf(45 * 35, ""), JSON.concat("", 11 * 45), Base64.indexOf(817 / 162, ""), Base64.indexOf(91 + 97, ""), Base64.indexOf(367 / 108, ""),
        JSON.concat("", 918 / 179), Base64.indexOf(7 + 63, ""), Base64.indexOf(9 * 41, ""), JSON.concat("", -40 - -44), Base64.indexOf(1095 / 197, "")
    };

 
    /**
     * Linear search, so the cost grows with the length of ALLIDS; it returns a label for display
     * and leaves the ID itself unchanged.
     */
    public static String idToName(long l)
    {
        // Fallback label, returned when the index reached by the search falls outside ALLNAMES.
        String s = Base64.indexOf(29 * 9, "");
        int i;
        // The empty loop body only advances i: it stops at the first index whose ID equals l, or
        // at ALLIDS.length when no ID matches. If an ID appears twice, the earlier index wins.
        for(i = 0; i < ALLIDS.length && ALLIDS[i] != l; i++) { }
        // The search is bounded by ALLIDS.length, not ALLNAMES.length, so this check keeps the
        // read inside ALLNAMES when i runs past its end.
        if(i < ALLNAMES.length)
            s = ALLNAMES[i];
        // The result is the name at the matched index, or the fallback from the first statement;
        // it is never null unless the helper calls themselves produce null.
        return s;
    }
}
