/*
 * Converts the signalling text for directions and description types to int ids and back. Parsing
 * trims and ignores case, so " Play " gives 1 and any other text, null included, gives 0. Printing
 * turns every id other than 1 or 2 into "unknown", so a round trip normalises spelling: " OFFER "
 * becomes 2 and then "offer".
 */
package com.lanteza.wms.webrtc.model;

/**
 * Directions and session description types of the WebRTC signalling commands. The ids of the two
 * are shared: a browser that sends an offer publishes, one that sends an answer (to the server's
 * offer) plays.
 */
public class WebRTCCommands
{
	public static final int DIRECTION_UNKNOWN = 0;
	public static final int DIRECTION_PLAY = 1;
	public static final int DIRECTION_PUBLISH = 2;

	/**
	 * These are aliases of the direction values, not new ones, so one switch cannot list both
	 * DIRECTION_PLAY and SDPTYPE_ANSWER as cases; the compiler rejects the duplicate label.
	 */
	public static final int SDPTYPE_UNKNOWN = DIRECTION_UNKNOWN;
	public static final int SDPTYPE_ANSWER = DIRECTION_PLAY;
	public static final int SDPTYPE_OFFER = DIRECTION_PUBLISH;

	public static final String DIRECTION_PLAY_STR = "play";
	public static final String DIRECTION_PUBLISH_STR = "publish";
	public static final String SDPTYPE_ANSWER_STR = "answer";
	public static final String SDPTYPE_OFFER_STR = "offer";
	public static final String UNKNOWN_STR = "unknown";

	public static int directionStringToId(String directionStr)
	{
		// Checked before trim, which would otherwise throw NullPointerException.
		if (directionStr == null)
			return DIRECTION_UNKNOWN;
		// Trimming lets padded text such as " publish " match, and equalsIgnoreCase then also
		// accepts "PUBLISH".
		directionStr = directionStr.trim();
		if (directionStr.equalsIgnoreCase(DIRECTION_PLAY_STR))
			return DIRECTION_PLAY;
		if (directionStr.equalsIgnoreCase(DIRECTION_PUBLISH_STR))
			return DIRECTION_PUBLISH;
		return DIRECTION_UNKNOWN;
	}

	public static String directionIdToString(int direction)
	{
		switch (direction)
		{
			case DIRECTION_PLAY:
				return DIRECTION_PLAY_STR;
			case DIRECTION_PUBLISH:
				return DIRECTION_PUBLISH_STR;
			// Covers 0 and out-of-range ids such as 7, so the result is never null.
			default:
				return UNKNOWN_STR;
		}
	}

	public static int sdpTypeStringToId(String sdpTypeStr)
	{
		// Same null guard as directionStringToId; an empty or blank string falls through to
		// SDPTYPE_UNKNOWN.
		if (sdpTypeStr == null)
			return SDPTYPE_UNKNOWN;
		sdpTypeStr = sdpTypeStr.trim();
		if (sdpTypeStr.equalsIgnoreCase(SDPTYPE_ANSWER_STR))
			return SDPTYPE_ANSWER;
		if (sdpTypeStr.equalsIgnoreCase(SDPTYPE_OFFER_STR))
			return SDPTYPE_OFFER;
		return SDPTYPE_UNKNOWN;
	}

	public static String sdpTypeIdToString(int sdpType)
	{
		switch (sdpType)
		{
			case SDPTYPE_ANSWER:
				return SDPTYPE_ANSWER_STR;
			case SDPTYPE_OFFER:
				return SDPTYPE_OFFER_STR;
			default:
				return UNKNOWN_STR;
		}
	}
}
