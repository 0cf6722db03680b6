/*
 * Stand-in for org.farng.mp3.id3.AbstractID3v1 of the jid3lib ID3 tag library (not served by
 * Maven Central): the 128 byte ID3v1/ID3v1.1 tag at the end of an MP3 file.
 */
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

public class AbstractID3v1
{
	public static final int TAG_SIZE = 128;

	// the genres of the ID3v1 specification, by number
	private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
		"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
		"Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
		"Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"};

	private String songTitle = "";
	private String leadArtist = "";
	private String albumTitle = "";
	private String yearReleased = "";
	private String songComment = "";
	private String songGenre = "";
	private String trackNumberOnAlbum = "";

	public static boolean isTag(byte[] tag)
	{
		return tag.length >= TAG_SIZE && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G';
	}

	public AbstractID3v1(byte[] tag)
	{
		songTitle = field(tag, 3, 30);
		leadArtist = field(tag, 33, 30);
		albumTitle = field(tag, 63, 30);
		yearReleased = field(tag, 93, 4);

		// ID3v1.1: a zero byte before the last comment byte makes that byte the track number
		if (tag[125] == 0 && tag[126] != 0)
		{
			songComment = field(tag, 97, 28);
			trackNumberOnAlbum = Integer.toString(tag[126] & 0xFF);
		}
		else
			songComment = field(tag, 97, 30);

		int genre = tag[127] & 0xFF;
		if (genre < GENRES.length)
			songGenre = GENRES[genre];
		else if (genre != 0xFF)
			songGenre = Integer.toString(genre);
	}

	private static String field(byte[] tag, int offset, int length)
	{
		int end = offset;
		while (end < offset + length && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	public String getLeadArtist()
	{
		return leadArtist;
	}

	public String getAlbumTitle()
	{
		return albumTitle;
	}

	public String getYearReleased()
	{
		return yearReleased;
	}

	public String getSongComment()
	{
		return songComment;
	}

	public String getSongGenre()
	{
		return songGenre;
	}

	public String getTrackNumberOnAlbum()
	{
		return trackNumberOnAlbum;
	}
}
