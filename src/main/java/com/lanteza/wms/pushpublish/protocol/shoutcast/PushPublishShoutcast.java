/*
 * Pushes a stream's audio to a Shoutcast or Icecast server through a connector that is set from
 * outside, with the work done on a daemon runner thread. connect starts a
 * PushPublishShoutcastRunner under a lock, and disconnect detaches it and asks it to quit; a
 * connect while one is running does nothing. The connector reports back through the notify
 * methods, which keep the connected flag and the count of failed connects behind the state and
 * message counters. Table lookups turn MPEG and AAC header indexes into bitrates and sample rates,
 * and createAACHeader builds ADTS frame headers.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishBase;

/**
 * Push publishes the audio of a stream to a Shoutcast or Icecast server: holds the stream settings sent to the
 * server and the audio format found in the stream, and runs a {@link PushPublishShoutcastRunner} that feeds the
 * connector.
 */
public class PushPublishShoutcast extends PushPublishBase
{
	public static final Class<PushPublishShoutcast> CLASS = PushPublishShoutcast.class;

	/**
	 * Rows are chosen by mp3bitrate and columns by the 4-bit bitrate index; the first and last
	 * column hold 0 in every row.
	 */
	private static final int[][] MP3_BITRATES = {
		// MPEG-1 layer I, II, III
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
		// MPEG-2/2.5 layer I, II/III
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
	};

	/**
	 * The row is the MPEG version (0 to 2) and the column is the 2-bit sampling index; index 3
	 * gives 0.
	 */
	private static final int[][] MP3_SAMPLERATES = {
		{44100, 48000, 32000, 0},	// MPEG-1
		{22050, 24000, 16000, 0},	// MPEG-2
		{11025, 12000, 8000, 0},	// MPEG-2.5
	};

	/**
	 * The position is the AAC sampling frequency index, so index 4 gives 44100 and index 12 gives
	 * 7350.
	 */
	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	// stream settings sent to the server
	protected String shoutcastName = "";
	protected String shoutcastDescription = "";
	protected String shoutcastURL = "";
	protected String shoutcastIRC = "";
	protected String shoutcastAIM = "";
	protected String shoutcastICQ = "";
	protected String shoutcastPublic = "";
	protected String shoutcastGenre = "";
	/**
	 * Unlike the other settings, bitrate and content type start as null and stay null until a
	 * non-blank value is set.
	 */
	protected String shoutcastBitrate = null;
	protected String shoutcastContentType = null;
	protected String shoutcastStreamTitleMetaName = "";
	protected boolean shoutcastStreamExpandMeta = false;
	protected int shoutcastQosH = 0;
	protected int shoutcastQosL = 0;

	// audio format read from the source stream
	protected int channels = 0;
	protected int frequency = 0;
	protected int mpegVersion = 0;
	protected int mpegProtection = 0;
	protected int mpegLayer = 0;
	protected int frameLength = 0;
	protected int aacType = 0;

	private IPushPublishShoutcastConnector shoutcastConnector = null;
	private PushPublishShoutcastRunner runner = null;
	private boolean connected = false;
	/**
	 * Counts failed connection attempts, and getMessagesFailedCount reports this count.
	 */
	private long connectFailures = 0;
	/**
	 * Guards only the runner reference in connect and disconnect.
	 */
	private Object lock = new Object();

	public PushPublishShoutcast()
	{
		super();
	}

	@Override
	public void connect()
	{
		synchronized(lock)
		{
			// A live runner means a connection is already being handled, so repeated calls do not
			// start a second thread.
			if (runner != null && runner.running())
				return;
			runner = new PushPublishShoutcastRunner();
			runner.init(this);
			runner.setDebug(pushPublishStreamDebug);
			// As a daemon, the thread does not keep the JVM running at shutdown.
			runner.setDaemon(true);
			runner.setName(CLASS.getSimpleName());
			runner.start();
		}
	}

	@Override
	public void disconnect()
	{
		PushPublishShoutcastRunner oldRunner = null;
		// The runner is taken and cleared under the lock but stopped outside it, so quit never
		// runs while the lock is held and a new connect can install a fresh runner at once.
		synchronized(lock)
		{
			oldRunner = runner;
			runner = null;
		}
		if (oldRunner != null)
			oldRunner.quit();
		connected = false;
	}

	@Override
	public void resetConnection()
	{
		IPushPublishShoutcastConnector connector = getShoutcasConnectorProvider();
		if (connector != null)
		{
			// Marks the publisher not connected and logs before the connector is closed with a
			// disconnect sent; with no connector set, nothing happens.
			notifyPushPublisherSessionDestroy(connector);
			connector.close(true);
		}
	}

	public IPushPublishShoutcastConnector getShoutcasConnectorProvider()
	{
		return shoutcastConnector;
	}

	public void setShoutcastConnectorProvider(IPushPublishShoutcastConnector shoutcastConnector)
	{
		this.shoutcastConnector = shoutcastConnector;
	}

	public void notifyPushPublisherSessionCreate(IPushPublishShoutcastConnector connector)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info("PushPublishShoutcast.sessionCreate[" + getContextStr() + "]: " + connector.getShoutcastType() + " " + getHostname() + ":" + getPort());
	}

	public void notifyPushPublisherSessionDestroy(IPushPublishShoutcastConnector connector)
	{
		connected = false;
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info("PushPublishShoutcast.sessionDestroy[" + getContextStr() + "]: " + connector.getShoutcastType() + " " + getHostname() + ":" + getPort());
	}

	public void notifyConnectStart(IPushPublishShoutcastConnector connector)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info("PushPublishShoutcast.connectStart[" + getContextStr() + "]: " + getHostname() + ":" + getPort());
	}

	public void notifyConnectSuccess(IPushPublishShoutcastConnector connector)
	{
		connected = true;
	}

	public void notifyConnectFailure(IPushPublishShoutcastConnector connector)
	{
		connected = false;
		connectFailures++;
		WMSLoggerFactory.getLogger(CLASS).warn("PushPublishShoutcast.connectFailure[" + getContextStr() + "]: " + getHostname() + ":" + getPort() + " retry in " + getReconnectWaitTime() + "ms");
	}

	/**
	 * Waits longer before each new connection attempt: 3 seconds first, then 1.5 times more, at most a minute.
	 */
	public void bumpReconnectWaitTime()
	{
		// Traced from 0: 3000, 4500, 6750, 10125, 15187, 22780, 34170, 51255, then 76882 is capped
		// to 60000, and every later bump stays at 60000; the int cast drops the fractions.
		if (reconnectWaitTime > 0)
			reconnectWaitTime = (int)(reconnectWaitTime * 1.5);
		else
			reconnectWaitTime = 3000;
		if (reconnectWaitTime >= 60000)
			reconnectWaitTime = 60000;
	}

	public void resetWaitTime()
	{
		// Zero makes the next bump start again at 3000.
		reconnectWaitTime = 0;
	}

	@Override
	public int getConnectedState()
	{
		return connected ? CONNECTED_STATE_CONNECTED : CONNECTED_STATE_NOT_CONNECTED;
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		// Each message sent counts as attempted, none are reported as retried, and the failed
		// count is connect failures, not messages.
		return getMessagesOutCount();
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return 0;
	}

	@Override
	public long getMessagesFailedCount()
	{
		return connectFailures;
	}

	/**
	 * @return the bitrate in kbps of an MPEG audio frame header's bitrate index (0 when not valid)
	 */
	public int mp3bitrate(int mpegVersion, int mpegLayer, int bitrateIndex)
	{
		if (bitrateIndex < 0 || bitrateIndex > 15 || mpegLayer < 0 || mpegLayer > 2)
			return 0;
		int table = 0;
		if (mpegVersion == 0)
			table = mpegLayer;
		else
			table = (mpegLayer == 0) ? 3 : 4;
		return MP3_BITRATES[table][bitrateIndex];
	}

	/**
	 * @return the sample rate of an MPEG audio frame header's sampling index (version 0: MPEG-1, 1: MPEG-2, 2: MPEG-2.5)
	 */
	public int mp3samplerate(int mpegVersion, int frequencyIndex)
	{
		if (mpegVersion < 0 || mpegVersion > 2 || frequencyIndex < 0 || frequencyIndex > 3)
			return 0;
		return MP3_SAMPLERATES[mpegVersion][frequencyIndex];
	}

	/**
	 * @return the sample rate of an AAC sampling frequency index
	 */
	public int aacSamplerate(int frequencyIndex)
	{
		// Negative indexes, and indexes of 13 and up, give 0.
		if (frequencyIndex < 0 || frequencyIndex >= AAC_SAMPLERATES.length)
			return 0;
		return AAC_SAMPLERATES[frequencyIndex];
	}

	/**
	 * Builds the 7 byte ADTS header (no CRC) of an AAC frame.
	 *
	 * @param aacType audio object type (2 for AAC LC)
	 * @param frequencyIndex sampling frequency index
	 * @param channels channel configuration
	 * @param frameLength length of the frame including this header
	 */
	public byte[] createAACHeader(int aacType, int frequencyIndex, int channels, int frameLength)
	{
		byte[] header = new byte[7];
		// ADTS stores the object type minus one in two bits, so 2 (AAC LC) becomes profile 1.
		int profile = (aacType - 1) & 0x03;
		header[0] = (byte)0xFF;
		// 0xFFF1 is the 12-bit sync word followed by MPEG-4, layer 0 and protection absent, which
		// is why the header carries no CRC.
		header[1] = (byte)0xF1;
		// The channel configuration is split: its bit 2 goes here and its low two bits go into the
		// next byte.
		header[2] = (byte)((profile << 6) | ((frequencyIndex & 0x0F) << 2) | ((channels >> 2) & 0x01));
		// The 13-bit frame length spans three bytes as 2, 8 and 3 bits, and the masks drop the
		// high bits of values above 8191. For 371 bytes this byte gets 0, the next gets 46, and 3
		// is shifted into the top of header[5].
		header[3] = (byte)(((channels & 0x03) << 6) | ((frameLength >> 11) & 0x03));
		header[4] = (byte)((frameLength >> 3) & 0xFF);
		// The 0x1F here and the 0xFC below set the 11-bit buffer fullness to all ones and the raw
		// data block count to 0, which means one AAC frame per ADTS frame.
		header[5] = (byte)(((frameLength & 0x07) << 5) | 0x1F);
		header[6] = (byte)0xFC;
		return header;
	}

	public String getShoutcastStreamName()
	{
		return shoutcastName;
	}

	public void setShoutcastStreamName(String value)
	{
		// Null is ignored and keeps the previous value, but an empty string is stored.
		if (value != null)
			shoutcastName = value;
	}

	public String getShoutcastStreamDescription()
	{
		return shoutcastDescription;
	}

	public void setShoutcastStreamDescription(String value)
	{
		if (value != null)
			shoutcastDescription = value;
	}

	public void setShoutcastStreamURL(String value)
	{
		if (value != null)
			shoutcastURL = value;
	}

	public void setShoutcastStreamIRC(String value)
	{
		if (value != null)
			shoutcastIRC = value;
	}

	public void setShoutcastStreamAIM(String value)
	{
		if (value != null)
			shoutcastAIM = value;
	}

	public void setShoutcastStreamICQ(String value)
	{
		if (value != null)
			shoutcastICQ = value;
	}

	public void setShoutcastStreamPublic(String value)
	{
		if (value != null)
			shoutcastPublic = value;
	}

	public void setShoutcastStreamGenre(String value)
	{
		if (value != null)
			shoutcastGenre = value;
	}

	public void setShoutcastStreamBitrate(String value)
	{
		// Blank values are ignored; all others are stored trimmed.
		if (value != null && value.trim().length() > 0)
			shoutcastBitrate = value.trim();
	}

	public void setShoutcastStreamContentType(String value)
	{
		if (value != null && value.trim().length() > 0)
			shoutcastContentType = value.trim();
	}

	public String getShoutcastStreamTitleMetaName()
	{
		return shoutcastStreamTitleMetaName;
	}

	public void setShoutcastStreamTitleMetaName(String value)
	{
		if (value != null)
			shoutcastStreamTitleMetaName = value;
	}

	public void setShoutcastExpandMetaData(String value)
	{
		// Only the text true, in any case and with surrounding spaces, turns expansion on; any
		// other non-null text turns it off.
		if (value != null)
			shoutcastStreamExpandMeta = Boolean.parseBoolean(value.trim());
	}
}
