/*
 * Notifications a ShoutCastReceiver passes to listeners, each with the receiver itself: stream
 * header and metadata maps, and the frequency, channels and samples per frame found for MP3 or
 * AAC.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public abstract void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);

	public abstract void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);

	public abstract void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);

	public abstract void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
}
