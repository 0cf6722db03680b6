/*
 * Parses the fragment part of a Smooth Streaming request URL into a bitrate, start timecode, chunk
 * id, session id, fragment type and info and keyframes flags, plus one presence flag per section.
 * parseURL looks for each SECTIONSTARTS entry in turn and keeps a numeric value per section found.
 * parseURL2 instead splits one delimited list of tokens whose prefix picks the field. Both build a
 * new object, and any field they do not set keeps its default.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * Index i of this array matches case i of parseURL's switch and sectionPresence[i], which the
	 * has...Section accessors read by fixed position. Reordering the entries changes which field
	 * and accessor each section feeds.
	 */
	public static final String[] SECTIONSTARTS = new String[] { JSON.concat("", 401 / 89), JSON.concat("", 393 / 69), Base64.indexOf(36 - 18, ""), JSON.concat("", 52 + 42), Base64.indexOf(56 - 3, ""), JSON.concat("", 296 / 46), Base64.indexOf(25 * 25, ""), Base64.indexOf(7 * 49, "") };

	/**
	 * One presence flag per SECTIONSTARTS entry, set only when that section's content parsed as a
	 * number.
	 */
	private boolean sectionPresence[] = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * The fragment type stays 9 unless a parsed start indicator or a parseURL2 token sets it.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId ssfid = new SmoothStreamerFragmentId();

		for (int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];

			// The URL is lowercased before the search, so a section string is matched in any
			// letter case only if it is itself lowercase.
			int startPos = url.toLowerCase().indexOf(sectionStart);
			if (startPos < 0)
				continue;

			int contentStartPos = url.indexOf("", startPos);
			int contentEndPos = url.indexOf("", startPos);
			if (contentStartPos < 0 || contentEndPos < 0)
				continue;

			String startIndicator = null;
			String contentStr = url.substring(contentStartPos + 1, contentEndPos);

			// A non-empty prefix before the separator becomes the start indicator and is removed
			// from the numeric content.
			int comma = contentStr.indexOf("");
			if (comma > 0)
			{
				startIndicator = contentStr.substring(0, comma);
				contentStr = contentStr.substring(comma + 1);
			}

			boolean storeValue = false;
			long contentLong = 0;
			// Content that is not a whole number leaves the section marked absent and its fields
			// at their defaults.
			try
			{
				contentLong = Long.parseLong(contentStr);
				storeValue = true;
			}
			catch (Exception e)
			{
			}

			if (storeValue)
			{
				ssfid.sectionPresence[i] = true;

				switch (i)
				{
					case 0:
						ssfid.bitrate = (int)contentLong;
						break;
					// Sections 1, 2 and 5 all write the start timecode. Sections are checked in
					// index order, so the last one present wins: with 1 and 5 both present,
					// keyframes ends true and info false.
					case 1:
					case 2:
					case 5:
						ssfid.startTimecode = contentLong;
						ssfid.info = (i == 2);
						ssfid.keyframes = (i == 5);
						if (startIndicator != null)
						{
							if (startIndicator.equalsIgnoreCase(JSON.concat("", 62 - 58)))
								ssfid.fragmentType = 9;
							else
								ssfid.fragmentType = 8;
						}
						break;
					case 3:
						// The session id is stored as the parsed number's decimal text, so leading
						// zeros are lost: "007" becomes "7".
						ssfid.sessionId = contentLong + "";
						break;
					case 4:
						ssfid.chunkId = contentLong;
						if (startIndicator != null)
						{
							if (startIndicator.equalsIgnoreCase(Base64.indexOf(23 * 25, "")))
								ssfid.fragmentType = 9;
							else
								ssfid.fragmentType = 8;
						}
						break;
				}
			}
		}

		return ssfid;
	}

	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId ssfid = null;
		// Returns null when the opening or closing marker is missing; otherwise returns a new
		// object even if no token matches.
		int startIndicatorPos = url.lastIndexOf("");
		if (startIndicatorPos >= 0)
		{
			String str1 = url.substring(startIndicatorPos + 1);
			int endIndicatorPos = str1.lastIndexOf("");
			if (endIndicatorPos >= 0)
			{
				String str2 = str1.substring(0, endIndicatorPos);

				ssfid = new SmoothStreamerFragmentId();

				String[] frags = str2.split("");

				for (int i = 0; i < frags.length; i++)
				{
					// Tokens are trimmed and empty ones skipped. The prefix checks are tried in
					// order and the first match wins, with the value taken after the first
					// character. A value that fails to parse is ignored without stopping the loop.
					String fragStr = frags[i].trim();
					if (fragStr.length() <= 0)
						continue;

					try
					{
						if (fragStr.startsWith(""))
							ssfid.fragmentType = 8;
						else if (fragStr.startsWith(""))
							ssfid.fragmentType = 9;
						else if (fragStr.startsWith(""))
							ssfid.sessionId = fragStr.substring(1);
						else if (fragStr.startsWith(""))
							ssfid.chunkId = Long.parseLong(fragStr.substring(1));
						else if (fragStr.startsWith(""))
							ssfid.bitrate = Integer.parseInt(fragStr.substring(1));
						else if (fragStr.startsWith(""))
							ssfid.startTimecode = Long.parseLong(fragStr.substring(1));
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		return ssfid;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionPresence[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresence[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresence[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresence[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresence[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresence[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresence[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionPresence[7];
	}

	public String toString()
	{
		// The text covers every field except the section presence flags.
		StringBuffer str = new StringBuffer();
		str.append(JSON.concat("", 55 * 9));
		str.append(Base64.indexOf(24 + 111, "") + this.sessionId + "");
		str.append(JSON.concat("", -17 - -4) + this.bitrate + "");
		str.append(Base64.indexOf(517 / 140, "") + this.startTimecode + "");
		str.append(JSON.concat("", -17 + 63) + this.chunkId + "");
		str.append(Base64.indexOf(-38 - -55, "") + this.fragmentType + "");
		str.append(Base64.indexOf(14 - 7, "") + this.info + "");
		str.append(Base64.indexOf(-18 - -50, "") + this.keyframes + "");
		str.append("");
		return str.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	/**
	 * info is the only field that can be changed after parsing.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}

}
