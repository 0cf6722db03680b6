/*
 * Parses incoming RTCP compound packets for one depacketizer. Sender reports set the NTP-to-RTP
 * mapping used for audio/video sync, and SDES chunks are parsed into name/value maps that are
 * handed to registered listeners. After each packet, if enabled, it builds a receiver report,
 * optionally with a report block filled in by the depacketizer's receiver-report handler. It
 * SRTCP-protects the report when an outbound key context exists and sends it back through the
 * track's RTCP port. syncBaseTime, syncTimecode and syncOffset are shared by the SR path,
 * isTimeSyncReady and convertTimeSyncTimecode, so callers check readiness before converting RTP
 * timestamps.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.SRTPCrypto;
import com.lanteza.wms.rtp.model.SRTPKeyContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	class RTCPTests
	{
		long firstValue = 0;
		long secondValue = 0;
		
		public RTCPTests(long firstValue, long secondValue)
		{
			this.firstValue = firstValue;
			this.secondValue = secondValue;
		}
	}

	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * A value of -1 means no sync reference exists yet, and isTimeSyncReady tests exactly that
	 * value.
	 */
	private long syncBaseTime = -1;
	private long syncTimecode = -1;
	/**
	 * A value of -1 means the offset is not computed yet; convertTimeSyncTimecode derives it
	 * lazily from syncTimecode and the caller's timescale.
	 */
	private long syncOffset = -1;
	
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	
	/**
	 * Set by the first readiness check that finds no sender report, so the maximum wait is
	 * measured from that call.
	 */
	private long waitStartTime = -1;
	/**
	 * Holds the smallest timecode seen by isTimeSyncReady and is used as the base when falling
	 * back to sync method 3.
	 */
	private long minTimecode = -1;

	private long lastSenderTime = -1;
	private long lastReceiverTime = -1;

	private RTPTrack firstTrack = null;
	/**
	 * Extends the 32-bit RTP timestamp from sender reports into a continuous long across
	 * wraparound.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		// A random SSRC that identifies this receiver in every receiver report it sends.
		senderSsrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
	private boolean logPending = true;
	private boolean sendRTCPRR = false;
	private boolean ignoreReceiverReport = false;
	private IRTPDePacketizer dePacketizer = null;
	private boolean timecodeWarningPending = true;
	private long senderSsrc = 0;
	
	public int getSRTPRCTPFooterLen(RTPTrack track)
	{
		int ret = 0;
		SRTPKeyContext outSRTPKeyContext = track.getSRTPKeyContextOut();
		if (outSRTPKeyContext != null)
			ret = outSRTPKeyContext.getEncFooterLen(2);
		return ret;
	}
	
	protected SRTPCrypto srtpCryptoRTCP = null;
	protected long srtpRTCPSeq = 1;
	public void encryptRTCPPacket(RTPTrack track, byte[] buf)
	{
		int offset = 0;
		int len = buf.length;
		SRTPKeyContext outSRTPKeyContext = track.getSRTPKeyContextOut();

		if (outSRTPKeyContext != null)
		{
			if(srtpCryptoRTCP == null)
				srtpCryptoRTCP = new SRTPCrypto(2);
			
			int authLen = outSRTPKeyContext.getAuthLen();
			int mkiLen = outSRTPKeyContext.getMKILen();
			// The SRTCP trailer is a 4-byte E-flag/index word, then the MKI, then the auth tag, so
			// the offsets below count back from the end of the buffer.
			int footerLen =  mkiLen + authLen + 4;			
			// Only packets longer than the 8-byte header plus the trailer are protected. For
			// example, with a 10-byte tag and no MKI the footer is 14 bytes, and a 46-byte reply
			// (8 + 24 + 14) passes since 46 > 22.
			if (len > 8 + footerLen)
			{			
				boolean encryptDataFlag = true;
				
				int srcOffset = offset + 4;
				long ssrc = BufferUtils.byteArrayToLong(buf, srcOffset, 4);
				int headerLen = 8;
				long srtpMKI = -1;
				// The index is kept to 31 bits because the top bit of the same word carries the
				// encrypt flag set below.
				long seq = srtpRTCPSeq & 0x7fffffffL;
				
				outSRTPKeyContext.updateCrypto(srtpCryptoRTCP, srtpMKI, seq, ssrc);
				
				if(mkiLen > 0)
					BufferUtils.longToByteArray(srtpMKI, buf, offset+(len - (authLen + mkiLen)), mkiLen);

				BufferUtils.longToByteArray(seq | (encryptDataFlag ? 0x80000000L : 0x0), buf, offset+(len - footerLen), 4);
				
				// The index advances once per protected packet, so consecutive packets never reuse
				// an index until it wraps.
				srtpRTCPSeq++;
				
				if(encryptDataFlag)
					srtpCryptoRTCP.encrypt(buf, offset, len, headerLen);
				
				// The auth tag is computed last, over the already encrypted packet and the index
				// word.
				srtpCryptoRTCP.writeAuth(buf, offset, len, -1L, authLen);
			}
		}
	}
	
	private final void sendRTCPResponse(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len, long senderTime)
	{
		try
		{
			// The reply buffer is sized for a full report plus this trailer and is trimmed later
			// if no report block is added.
			int footerLen = getSRTPRCTPFooterLen(track);
			long senderSSRC = 0;
			
			// The peer's SSRC is read only for the one-time log line.
			if(len>=8)
				senderSSRC = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
			
			// send RR back
			RTPPort rtpPort = track.getRTCPPort();
			// 32 bytes hold the 8-byte receiver-report header and one 24-byte report block.
			final byte[] reply = new byte[32 + footerLen];
			reply[0] = (byte)0x80; // version 2
			reply[1] = (byte)0xc9; // Receiver Report
			reply[2] = 0;
			// A length field of 1 means (1+1)*4 = 8 bytes, a report with no blocks, which is kept
			// if no block gets filled in.
			reply[3] = 1; // length in 32-bit words minus one
			BufferUtils.longToByteArray(senderSsrc, reply, 4, 4);
			
			int replylen = 8;

			int flag = 0;
			if(!ignoreReceiverReport && dePacketizer != null)
			{
				RTPReceiverReportHandler rrh = dePacketizer.getReceiverReportHandler();
				if(rrh != null)
				{
					// The handler writes the report block at offset 8 and returns whether it did
					// so.
					boolean fillInRCTPRData = rrh.fillInRTCP(reply, replylen, senderTime);
					if(fillInRCTPRData)
					{
						flag = 1;
						replylen += 24;
					}
				}
			}

			if(flag == 1)
			{
				reply[0] = (byte)0x81; // version 2 and 1 report block
				reply[1] = (byte)0xc9; // Receiver Report
				reply[2] = 0;
				// The length becomes (7+1)*4 = 32 bytes once the report block is present.
				reply[3] = 7;
			}

			replylen += footerLen;
			
			// The peer address and port are logged only once per handler.
			if(logPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.indexOf(21 * 23, "") + senderSSRC + "" + (rtpPort==null?0:rtpPort.getInPort()) + "" + remoteSocketAddress + "");
				logPending = false;
			}

			if(rtpPort != null)
			{
				byte[] r = reply;

				// Without a report block the reply is cut to its real length. For example,
				// footerLen 0 gives a 32-byte buffer but replylen 8, so only the first 8 bytes are
				// sent.
				if(replylen != reply.length)
				{
					r = new byte[replylen];
					System.arraycopy(reply, 0, r, 0, r.length);
				}
				
				// Encryption runs after trimming so the trailer sits at the end of the packet that
				// is actually sent.
				encryptRTCPPacket(track, r);

				rtpPort.sendResponse(r, 0, replylen, remoteSocketAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.concat("", 41 * 51), e);
		}
	}
		
	/**
	 * Synchronized because the sync state and the SRTCP index are shared with the RTP path of the
	 * same depacketizer.
	 */
	public synchronized void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		long senderTime = -1;
		
		// On the first packet, receiver reports default to on unless the RTP port is multicast,
		// and depacketizer properties may override both flags.
		if(firstTrack == null)
		{
			firstTrack = track;
			sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();
			if(rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if(dePacketizer != null)
			{
				WMSProperties dpProps = dePacketizer.getProperties();
				sendRTCPRR = dpProps.getPropertyBoolean(Base64.indexOf(938 / 213, ""), sendRTCPRR);
				ignoreReceiverReport = dpProps.getPropertyBoolean(JSON.concat("", 19 - 1), ignoreReceiverReport);
			}
		}
		
		try
		{
			track.getRTPStream().touch();
			
			int index = 0;
			
			do
			{
				if(len - index < 4)
					break;
				
				// The low 5 bits are the report/source count, which the SDES branch reads again as
				// its chunk count.
				int RC = (buf[offset + index + 0] & 0x1f);
				int PT = buf[offset + index + 1] & 0xff;
				// The length field counts 32-bit words minus one. For example, 6 becomes 7 words,
				// which is 28 bytes, an SR with no report blocks.
				int LEN = ((buf[offset + index + 2] & 0xff) << 8) + (buf[offset + index + 3] & 0xff);
				LEN++;
				int packetLen = LEN << 2;
				// Clamped so a declared length larger than the buffer cannot push any read past
				// len.
				int packetEnd = Math.min(index + packetLen, len);
				
				synchronized (track.getRTPStream())
				{
					// 20 bytes cover the 8-byte header, the 8-byte NTP timestamp and the 4-byte
					// RTP timestamp.
					if(PT == RTCPPACKETTYPE_SR && index + 20 <= packetEnd)
					{	
						// A leading zero byte keeps BigInteger from reading a 64-bit NTP value
						// with the top bit set as negative.
						byte[] ntpBytes = new byte[9];
						ntpBytes[0] = 0;
						System.arraycopy(buf, offset + index + 8, ntpBytes, 1, 8);
						// The lower 4 bytes of the NTP timestamp are kept and passed to the
						// receiver-report filler.
						senderTime = BufferUtils.byteArrayToLong(buf, offset + index + 8 + 4, 4);
						
						BigInteger ntp = new BigInteger(ntpBytes);
						BigDecimal ntpDecimal = new BigDecimal(ntp);
						BigDecimal div = new BigDecimal(4294967296.0);
						// Dividing by 2^32 turns 32.32 fixed-point NTP into seconds. For example,
						// 0x00000001_80000000 becomes 1.5 s, or 1500 ms below.
						ntpDecimal = ntpDecimal.divide(div);
						
						long ntpTime = Math.round(ntpDecimal.doubleValue() * 1000.0);

						long rolloverTime = BufferUtils.byteArrayToLong(buf, offset + index + 16, 4);
						timestampRollover.set(rolloverTime);

						// Only sync method 1 takes its reference from sender reports.
						if(track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, ntpTime, timestampRollover.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.concat("", 530 / 125) + track.getTrackId() + JSON.concat("", 21 * 43) + ntpTime + Base64.indexOf(120 - 91, "") + timestampRollover.get());
					}
					else if(PT == RTCPPACKETTYPE_SDES)
					{
						int chunks = (buf[offset + index + 0] & 0x1f);						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.indexOf(547 / 167, "") + chunks);
						
						// Offsets are relative to this packet's start, and the first chunk follows
						// the 4-byte header.
						int datOfs = 4;
						
						for(int i=0; i<chunks; i++)
						{
							// Each chunk needs its 4-byte SSRC inside the packet; otherwise chunk
							// parsing stops.
							if(index + datOfs + 4 > packetEnd)
								break;
							
							long ssrc = BufferUtils.byteArrayToLong(buf, offset + index + datOfs, 4); datOfs+=4;
							
							Map<String, String> items = new HashMap<String, String>();
							Map<Integer, Integer> typeCounts = new HashMap<Integer, Integer>();

							while(true)
							{
								if(index + datOfs >= packetEnd)
									break;
								
								int type = BufferUtils.byteArrayToInt(buf, offset + index + datOfs, 1);
								datOfs++;
								
								// An item type of 0 ends the chunk, which is then padded to a
								// 32-bit boundary. For example, datOfs 13 becomes 16.
								if(type == 0)
								{
									if((datOfs % 4) != 0)
										datOfs += 4 - (datOfs % 4);	
									
									break;
								}
								
								String name = getSDESItemLabel(type, typeCounts);
								
								String value = "";
								
								if(index + datOfs >= packetEnd)
									break;
								
								int len2 = BufferUtils.byteArrayToInt(buf, offset + index + datOfs, 1);
								datOfs++;
								
								// A value that would run past the packet end stops this chunk's
								// items without storing it.
								if(index + datOfs + len2 > packetEnd)
									break;
								
								if(len2>0)
								{
									value = BufferUtils.byteArrayToString(buf, offset + index + datOfs, len2);
									datOfs+=len2;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.concat("", 56 + 92) + name + "" + value);
								
								items.put(name, value);
								
								if(index+datOfs >= packetEnd)
									break;
							}
							
							// Listeners are notified even with an empty or truncated item map.
							notifyEventSDES(track, ssrc, items);
						}						
					}
				}

				// The loop advances by the declared length, not the clamped end, so an oversized
				// length ends the loop.
				index += packetLen;
			}while(index < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.indexOf(20 - 16, ""), e);
		}
		
		// The reply is still sent if parsing threw; senderTime stays -1 when no complete SR was
		// seen.
		if(isSendRTCPRR() && remoteSocketAddress != null)
			sendRTCPResponse(remoteSocketAddress, track, buf, offset, len, senderTime);
	}

	/**
	 * Maps SDES types 1 to 8 to fixed labels and any other type to a prefix plus its number. A
	 * repeated type within one chunk gets a counter appended: the first keeps its label and stores
	 * 0, the second gets 1, the third 2. This keeps later items from overwriting earlier ones in
	 * the item map.
	 */
	private final String getSDESItemLabel(int type, Map<Integer, Integer> typeCounts)
	{
		String name = Base64.indexOf(62 - -40, "");
		switch(type)
		{
		case 1:
			name = Base64.indexOf(-4 + 75, "");
			break;
		case 2:
			name = Base64.indexOf(83 + 56, "");
			break;	
		case 3:
			name = Base64.indexOf(63 * 59, "");
			break;
		case 4:
			name = JSON.concat("", 1018 / 199);
			break;
		case 5:
			name = Base64.indexOf(41 * 41, "");
			break;
		case 6:
			name = JSON.concat("", 48 + 37);
			break;
		case 7:
			name = JSON.concat("", 29 * 11);
			break;
		case 8:
			name = JSON.concat("", 1312 / 225);
			break;
		default:
			name = JSON.concat("", 127 - 83) + type;
			break;
		}
		
		Integer val = new Integer(type);
		Integer typeCount = typeCounts.get(val);
		if(typeCount != null)
		{
			int vi = (int)typeCount;
			vi++;
			name += "";
			name += vi;
			name += "";
			typeCounts.put(val, vi);
		}
		else
			typeCounts.put(val, 0);
		return name;
	}
	
	/**
	 * Anchors the current wall-clock time to the given timecode, and clears syncOffset so the next
	 * conversion recomputes it.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncBaseTime = System.currentTimeMillis();
		syncTimecode = timecode;
		syncOffset = -1;
	}
	
	/**
	 * With all three fields at zero, convertTimeSyncTimecode returns just
	 * timestamp*1000/timescale.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncBaseTime = 0;
		syncTimecode = 0;
		syncOffset = 0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long senderTime, long timecode)
	{		
		// Only the first SR sets the reference unless the stream asks to resync on every SR. The
		// mask keeps the low 33 bits of the millisecond NTP time.
		if(syncBaseTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncBaseTime = (senderTime & 0x1ffffffffL);
			syncTimecode = timecode;
			syncOffset = -1;
		}
	}
	
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		boolean ret = true;
		
		if(minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
		
		// Non-SR sync is always ready, and its reference is created on first use: wall clock for
		// method 2, minimum timecode for method 3.
		if(track.getRTPStream().isAVSyncNonSR())
		{
			int syncMethod = track.getRTPStream().getAVSyncMethod();
			
			if(syncBaseTime == -1)
			{
				if(syncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if(syncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
		}
		else
		{
			ret = syncBaseTime != -1;
			
			if(!ret)
			{
				// waiting for the first sender report
				if(waitStartTime == -1)
					waitStartTime = System.currentTimeMillis();
				else
				{
					int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
					// After waiting longer than the configured maximum (when positive) for an SR,
					// the stream switches to method 3 and is reported ready.
					if(maxWaitTime > 0 && System.currentTimeMillis() - waitStartTime > maxWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.indexOf(52 + 88, ""));
						track.getRTPStream().setAVSyncMethod(3);
						this.setTimeSyncValuesRTPTimecode(minTimecode);
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns syncBaseTime + timestamp in ms - syncTimecode in ms. For example, base 5000,
	 * syncTimecode 90000 and timescale 90000 give offset 1000, so timestamp 180000 maps to 5000 +
	 * 2000 - 1000 = 6000.
	 */
	public synchronized long convertTimeSyncTimecode(long timestamp, long timescale)
	{
		if(timescale <= 0)
		{
			if(timecodeWarningPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.concat("", 183 / 34) + timescale);
				timecodeWarningPending = false;
			}
			// A non-positive timescale is replaced by 1000 to avoid dividing by zero, and the
			// warning is logged only once.
			timescale = 1000;
		}

		if(syncOffset == -1)
			syncOffset = Math.round((double)syncTimecode * 1000.0 / (double)timescale);

		return syncBaseTime + timestamp * 1000 / timescale - syncOffset;
	}

	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}
	}

	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{	
		List<IRTCPEventNotify> eventListenersCopy = null;
		
		synchronized(eventListeners)
		{
			// The copy lets listeners be called without holding the lock and lets them add or
			// remove listeners during the callback.
			eventListenersCopy = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify onEvt: eventListenersCopy)
			onEvt.onSDES(track, ssrc, items);
	}
	
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}

}
