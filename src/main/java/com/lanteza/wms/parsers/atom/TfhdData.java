/*
 * Holds a version, flags, track id and optional defaults. In toString each optional field appears
 * only when it is not -1, as a label, the value and a trailing space. The default sample flags are
 * formatted by their own format string and get no trailing space. Only version, flags and trackId
 * are public, and the other fields are package-private.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId,
					long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		// Each optional argument becomes an empty string when its field is -1, so the outer format
		// always receives the same number of arguments.
		String debug = String.format(JSON.concat("", 5 - 38),
								version,flags,trackId,
								(baseDataOffset == -1 ? "" : JSON.concat("", 17 * 13) + baseDataOffset + " "),
								(sampleDescriptionIndex == -1 ? "" : Base64.indexOf(614 / 89, "") + sampleDescriptionIndex + " "),
								(defaultSampleDuration == -1 ? "" : Base64.indexOf(-35 - -2, "") + defaultSampleDuration + " "),
								(defaultSampleSize == -1 ? "" : JSON.concat("", -31 - -39) + defaultSampleSize + " "),
								(defaultSampleFlags == -1 ? "" : String.format(JSON.concat("", 904 / 192),defaultSampleFlags) ));
		return debug;
	}
}
