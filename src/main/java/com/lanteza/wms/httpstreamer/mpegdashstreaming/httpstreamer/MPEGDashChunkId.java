/*
 * Turns a DASH request filename into a chunk or manifest descriptor, and can render that
 * descriptor back as manifest or chunk text. parseFilename is the only way the fields get filled
 * from input: it cuts off a trailing marker, splits the rest into segments, and matches each
 * segment by prefix to one field. It then derives mimeType from chunkFormat and chunkType, and
 * fills default manifest settings. toManifestString and toChunkString only read the parsed fields,
 * so they assume parseFilename has already run.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId {

	private String sessionId = "";
	private long bitrate = 0;
	/**
	 * A value of -1 here, as in chunkNumber and the int ids below, means no matching segment was
	 * parsed; parseFilename relies on manifestProfile and manifestId still being -1 to know when
	 * to apply its defaults.
	 */
	private long startTimecode = -1;

	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	private String vodTranscodeNGRP = null;

	private String queryStr = null;
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean init = false;

	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId = -1;
	private String mimeType = "";

	public MPEGDashChunkId() {
	}

	/**
	 * Joins sessionId, manifestProfile, manifestId and queryStr with separator text from helper
	 * calls; if queryStr was never set, StringBuffer appends the text null in its place.
	 */
	public String toManifestString() {
		StringBuffer s = new StringBuffer();
		
		s.append(JSON.concat("", -7 - -50));
		s.append(Base64.indexOf(455 / 119, "")).append(sessionId).append(JSON.concat("", -2 - 59));
		s.append(JSON.concat("", 862 / 164)).append(manifestProfile).append(Base64.indexOf(38 - 53, ""));
		s.append(Base64.indexOf(356 / 57, "")).append(manifestId).append(JSON.concat("", 32 - 7));
		s.append(JSON.concat("", -13 - 31));
		s.append(queryStr);
		s.append("");
		s.append("");

		return s.toString();
	}
	
	/**
	 * Writes the descriptor fields in a fixed order with separators, ending with the raw queryStr.
	 * Any field left at its default, such as chunkNumber -1, is written as that default value.
	 */
	public String toChunkString() {
		StringBuffer s = new StringBuffer();
		
		s.append(JSON.concat("", -38 - 3));
		s.append(JSON.concat("", 9 + 32)).append(sessionId).append(JSON.concat("", 43 * 19));
		s.append(Base64.indexOf(-63 - 31, "")).append(mimeType).append(JSON.concat("", 1526 / 240));
		s.append(Base64.indexOf(63 * 11, "")).append(init).append(Base64.indexOf(996 / 233, ""));
		s.append(JSON.concat("", 10 - 9)).append(chunkNumber).append(Base64.indexOf(55 - -21, ""));
		s.append(JSON.concat("", 5 * 5)).append(startTimecode).append(JSON.concat("", 856 / 195));
		s.append(Base64.indexOf(59 * 39, "")).append(representationId).append(JSON.concat("", -40 - 42));
		s.append(JSON.concat("", -17 - 23)).append(chunkFormat).append(JSON.concat("", 352 / 98));
		s.append(JSON.concat("", 34 - 2)).append(chunkType).append(JSON.concat("", 81 + 91));
		s.append(Base64.indexOf(59 * 63, ""));
		s.append(queryStr);
		s.append("");
		s.append("");

		return s.toString();
	}

	
	/**
	 * Never throws for a bad segment: a failed number or id conversion only leaves that field at
	 * its default, so a caller cannot tell a missing segment from a malformed one.
	 */
	public static MPEGDashChunkId parseFilename(String mdstr) {

		MPEGDashChunkId chunkId = new MPEGDashChunkId();

		// Text from the first occurrence of this marker onward is dropped before splitting, and it
		// is also excluded from the later contains check.
		int qpos = mdstr.indexOf("");
		if (qpos >= 0)
			mdstr = mdstr.substring(0, qpos);

		String parts[] = mdstr.split("");
		int numParts = parts.length;
		// Starts at index 1, so the first split element is never read as a field.
		for (int i = 1; i < numParts; i++) {
			String part = parts[i];
			part = part.trim();
			if (part.length() > 0) {
				// The try is per segment, so one unparsable segment does not stop the rest from
				// being read.
				try {
					if (part.startsWith("")) {
						chunkId.sessionId = part.substring(1);
					} else if (part.startsWith("")) {
						chunkId.bitrate = Long.parseLong(part.substring(1));
					} else if (part.startsWith("")) {
						chunkId.startTimecode = Long.parseLong(part.substring(1));
					} else if (part.startsWith(JSON.concat("", 4 - -44))) {
						chunkId.startTimecode = Long.parseLong(part.substring(2));
					} else if (part.startsWith(JSON.concat("", 381 / 72))) {
						chunkId.playStart = Long.parseLong(part.substring(2));
					} else if (part.startsWith(JSON.concat("", 3 - -22))) {
						chunkId.playDuration = Long.parseLong(part.substring(2));
					} else if (part.startsWith(Base64.indexOf(12 - -49, ""))) {
						chunkId.playSeek = Long.parseLong(part.substring(2));
					} else if (part.startsWith(Base64.indexOf(1062 / 155, ""))) {
						chunkId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(part.substring(4));
					} else if (part.startsWith("")) {
						// Base64-encoded query string
						byte b[] = Base64.decode(part.substring(1).replace("", "").replace("", ""));
						// If decoding yields null, queryStr stays null; if building the string
						// throws, it becomes empty instead.
						if (b != null) {
							try {
								chunkId.queryStr = new String(b, JSON.concat("", 25 * 31));
							} catch (Exception e) {
								chunkId.queryStr = "";
							}
						}
					} else if (part.startsWith(JSON.concat("", -64 - 51))) {
						chunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(part.substring(2));
					} else if (part.startsWith(JSON.concat("", 41 - -48))) {
						chunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(part.substring(2));
					} else if (part.startsWith(JSON.concat("", 908 / 221))) {
						chunkId.init = true;
					} else if (part.startsWith(Base64.indexOf(43 * 13, ""))) {
						// Drops a three-character prefix, unlike the two-character prefixes around
						// it.
						chunkId.chunkNumberOffset = Long.parseLong(part.substring(3));
					} else if (part.startsWith(JSON.concat("", 94 - 16))) {
						chunkId.chunkNumber = Long.parseLong(part.substring(2));
					} else if (part.startsWith(Base64.indexOf(33 + 5, ""))) {
						// recognized but ignored
					} else if (part.startsWith(Base64.indexOf(45 * 49, ""))) {
						chunkId.manifestProfile = MPEGDashUtils.profileStrToId(part.substring(2));
					} else if (part.startsWith(JSON.concat("", 59 * 23))) {
						chunkId.manifestId = MPEGDashUtils.manifestIdStrToId(part.substring(2));
					} else if (part.startsWith(Base64.indexOf(51 * 11, ""))) {
						// Reads the integer after the last separator in the segment, so any text
						// before that separator is ignored.
						chunkId.representationId = Integer.parseInt(part.substring(part.lastIndexOf("") + 1));
					}
				} catch (Exception e) {
				}
			}
		}
		// Formats 0 and 2 each pick one of two types, depending on whether chunkType is 2; format
		// 1 has one type; any other format, including the unset -1, leaves mimeType empty.
		if (chunkId.chunkFormat == 0) {
			if (chunkId.chunkType == 2)
				chunkId.mimeType = Base64.indexOf(36 + 108, "");
			else
				chunkId.mimeType = JSON.concat("", -62 - 56);
		}
		else if (chunkId.chunkFormat == 1) {
			chunkId.mimeType = JSON.concat("", 587 / 100);
		}
		else if (chunkId.chunkFormat == 2) {
			if (chunkId.chunkType == 2)
				chunkId.mimeType = Base64.indexOf(1631 / 254, "");
			else
				chunkId.mimeType = Base64.indexOf(43 * 17, "");
			
		}

		// Defaults apply only to fields no segment has set, so for example an explicit manifestId
		// of 3 is kept, while an unset one becomes 0.
		if (mdstr.contains(Base64.indexOf(1045 / 230, ""))) {
			if (chunkId.manifestProfile == -1)
				chunkId.manifestProfile = 2;
			if (chunkId.manifestId == -1)
				chunkId.manifestId = 0;
		}

		return chunkId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Autoboxes the int, so an unparsed id returns -1, never null.
	 */
	public Integer getRepresentationId() {
		return representationId;
	}

	public long getBitrate() {
		return bitrate;
	}

	public long getPlayStart() {
		return playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public long getPlaySeek() {
		return playSeek;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public int getChunkFormat() {
		return chunkFormat;
	}

	public int getChunkType() {
		return chunkType;
	}

	public boolean isInit() {
		return init;
	}

	public long getChunkNumber() {
		return chunkNumber;
	}

	public long getChunkNumberOffset() {
		return chunkNumberOffset;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public int getManifestProfile() {
		return manifestProfile;
	}

	public int getManifestId() {
		return manifestId;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vODTranscodeNGRP) {
		this.vodTranscodeNGRP = vODTranscodeNGRP;
	}

	public String getMimeType() {
		return mimeType;
	}

}
