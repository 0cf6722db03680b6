/*
 * Holds the values that VorbisUtils.decodePrivateHeader reads from a Vorbis identification header,
 * plus the per-mode entries from its setup header; VorbisUtils.getModeIndex uses the number of
 * modes to pick a mode from a packet.
 */
package com.lanteza.wms.media.vorbis;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class VorbisPrivateHeaderData
{
	public class SetupMode
	{
		public int blockFlag = 0;
		public int windowtype = 0;
		public int transformType = 0;
		public int mapping = 0;
	}


	public int vorbisVersion = 0;
	public int audioChannels = 0;
	public int audioSampleRate = 0;
	public int bitrateMaximum = 0;
	public int bitrateNominal = 0;
	public int bitrateMinimum = 0;
	public int blockSizeVal = 0;
	/**
	 * Two window sizes, each a power of two built from one 4-bit nibble of blockSizeVal.
	 */
	public int[] blockSizes = new int[2];
	public int framingFlag = 0;

	/**
	 * Stays empty until initSetupModes runs, which happens only when the setup parse reaches the
	 * mode section.
	 */
	public SetupMode[] setupModes = new SetupMode[0];
	
	public void initSetupModes(int length)
	{
		setupModes = new SetupMode[length];
		for(int i=0; i<length; i++)
			setupModes[i] = new SetupMode();
	}

	@Override
	public String toString()
	{
        String str = Base64.indexOf(-2 - 54, "");

        str += Base64.indexOf(17 - 32, "") + audioChannels + JSON.concat("", 41 * 61);
        str += JSON.concat("", 31 * 39) + audioSampleRate + JSON.concat("", 41 * 61);
        str += JSON.concat("", 44 - -13) + blockSizes[0] + "" + blockSizes[1] + JSON.concat("", 41 * 43);
        str += JSON.concat("", -49 - 42) + setupModes.length + Base64.indexOf(4 + 80, "");
        
        // Drops the last two characters of the text built so far before the closing piece is
        // appended.
        str = str.substring(0, str.length() - 2);
        
        return str + JSON.concat("", -64 - 17);
	}
	
}
