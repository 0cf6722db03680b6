/*
 * Debug helpers that write packet holders and the three track holders of a chunk to a logger at a
 * chosen level. Both return at once when that level is disabled, so no message strings are built.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 * Logs DVR packet holders and the holders of a chunk, for debugging.
 */
public class DvrDebugUtils
{
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		if (!logger.isEnabledFor(level))
			return;

		log(logger, level, prefix + holder);
		// A group holder is followed by each of its members, indented two spaces under the same
		// prefix.
		if (holder != null && holder.isGroup())
		{
			for (DvrPacketHolder member : holder.getHolders())
				log(logger, level, prefix + "  " + member);
		}
	}

	public static void logChunk(WMSLogger logger, Level level, String prefix, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		if (!logger.isEnabledFor(level))
			return;

		// A null holder is skipped together with its duration, so a chunk with no audio prints
		// only video and data lines.
		if (videoHolder != null)
			log(logger, level, prefix + " video duration:" + videoDuration + " " + videoHolder);
		if (audioHolder != null)
			log(logger, level, prefix + " audio duration:" + audioDuration + " " + audioHolder);
		if (dataHolder != null)
			log(logger, level, prefix + " data duration:" + dataDuration + " " + dataHolder);
	}

	private static void log(WMSLogger logger, Level level, String message)
	{
		// FATAL and ERROR pass status code 500 to the logger; every other level, WARN included,
		// passes 200.
		int statusCode = (level == Level.FATAL || level == Level.ERROR) ? 500 : 200;
		logger.log(level, message, null, null, null, statusCode, null);
	}
}
