package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Finds the H.264 SEI messages that carry CEA-608 caption data (ATSC A/53 cc_data in a
 * user_data_registered_itu_t_t35 message).
 */
public class CEA608SEIMessageUtils
{
	// SEI payload type user_data_registered_itu_t_t35
	private static final int SEI_PAYLOAD_TYPE_USER_DATA_REGISTERED = 4;

	// ATSC user_data_type_code of cc_data
	private static final int USER_DATA_TYPE_CC_DATA = 0x03;

	/**
	 * True only for a registered user data message whose payload is the caption start code
	 * followed by the cc_data type code.
	 */
	public static boolean isCEA608Caption(H264SEIMessage seiMessage)
	{
		if (seiMessage == null || seiMessage.getPayloadType() != SEI_PAYLOAD_TYPE_USER_DATA_REGISTERED)
			return false;

		byte[] buffer = seiMessage.getPayloadBuffer();
		int offset = seiMessage.getPayloadOffset();
		int startCodeLen = ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		// The payload must hold the start code plus one type byte, which keeps the type byte read
		// below inside the buffer.
		if (buffer == null || seiMessage.getPayloadLen() <= startCodeLen || offset + startCodeLen >= buffer.length)
			return false;

		for (int i = 0; i < startCodeLen; i++)
		{
			if (buffer[offset + i] != ClosedCaptionCEA608Utils.SEI_STARTCODE[i])
				return false;
		}

		return (buffer[offset + startCodeLen] & 0xFF) == USER_DATA_TYPE_CC_DATA;
	}

	/**
	 * Removes the caption messages from the list.
	 */
	public static void removeCEA608Captions(H264SEIMessages seiMessages)
	{
		if (seiMessages == null)
			return;

		// Walks backwards so that removing a message does not shift the indices still to be
		// checked.
		for (int i = seiMessages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(seiMessages.getMessage(i)))
				seiMessages.removeMessage(i);
		}
	}
}
