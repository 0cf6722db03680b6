/*
 * Turns RTP packets carrying MPEG-4 AAC into audio frames. Each packet is decrypted, checked
 * against the expected SSRC and sequenced, then its AU-headers section is parsed with a BitReader
 * using field widths read from the track info. Each access unit whose bytes fit in the packet
 * becomes an RTPPacket, with a leading 7-byte ADTS header stripped when the decoded frame size
 * matches. It is written with a timecode converted through the RTCP handler's time sync, and units
 * that arrive before sync is ready are dropped. The last processed timestamp feeds getAdjTimecode,
 * which RTCP event handling registered in startup calls back.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	/**
	 * Cleared on the first access unit written after time sync, whether or not a codec config
	 * exists then, so the config is written at most once per instance.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence packetSequence = new RTPSequence();
	/**
	 * Frame being assembled for the current access unit; set back to null once it is written or
	 * dropped.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Stays false, and the track info is re-read on every packet, until sizeLength or indexLength
	 * is non-zero; no payload is parsed before that.
	 */
	private boolean configParsed = false;
	private int auHeaderBits = 0;
	private int auHeaderBytes = 0;
	/**
	 * Used as each unit's size only when sizeLength is zero.
	 */
	private int fixedAuSize = 0;
	private int frameDuration = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	
	/**
	 * Bit widths of optional AU-header fields; zero means the field is absent from each header.
	 */
	private int ctsDeltaBits = 0;
	private int dtsDeltaBits = 0;
	private int randomAccessBits = 0;
	private int stateIndicationBits = 0;

	/**
	 * -1 until a packet finishes parsing; getAdjTimecode returns -1 while it is unset.
	 */
	private long lastTimecode = -1;
	private RolloverLong timecode = new RolloverLong(32);
	private boolean sendCodecConfig = false;
	
	public RTPDePacketizerMPEG4AAC()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem stream)
	{
		super.init(rtpContext, stream);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 561 / 125));
		
		// Reads the property through the depacketizer properties, keeping the current value
		// (false) as the default.
		sendCodecConfig = properties.getPropertyBoolean(Base64.indexOf(17 * 19, ""), sendCodecConfig);
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track; the AAC payload layout is assumed rather than checked here.
		return track.isAudio();
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress localAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(localAddress, track, buffer, offset, length);
		
		// Decryption returns the usable length; zero or less means the packet is discarded.
		length = decryptRTCPPacket(localAddress, track, buffer, offset, length);
		if (length <= 0)
			return;

		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-19 - 31, "")+track.getTrackId()+""+length+JSON.concat("", -6 - 25)+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
		}
		
		if(!checkRTCPSSRC(localAddress, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(localAddress, track, buffer, offset, length);
	}

	/**
	 * Returns def when the track info entry is missing or not a valid integer, so absent SDP
	 * parameters read as zero in this class.
	 */
	final private int getTrackInfoInt(RTPTrack track, String name, int def)
	{
		int value = def;
		String valueStr = track.getTrackInfo(name);
		if (valueStr != null)
		{
			try
			{
				value = Integer.parseInt(valueStr);
			}
			catch (Exception e)
			{
				value = def;
			}
		}
		
		return value;
	}

	@Override
	public void handleRTPPacket(SocketAddress localAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(localAddress, track, buffer, offset, length);

		// Steps run in a fixed order: decrypt, receiver-report accounting, SSRC check, padding
		// removal, sequencing, then payload parsing.
		length = decryptRTPPacket(localAddress, track, buffer, offset, length);
		if (length <= 0)
			return;

		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-37 - -10, "")+track.getTrackId()+""+length+JSON.concat("", 29 * 35)+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
		}

		// Runs before the SSRC check, so receiver statistics also see packets rejected below.
		receiverReportHandler.handleRTPPacket(localAddress, track, buffer, offset, length);
		
		if(!checkRTPSSRC(localAddress, track, buffer, offset, length))
				return;

		length = removeRTPPadding(buffer, offset, length);
		packetSequence.handleRTPPacket(track, buffer, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which seeds the first access
		// unit's timecode.
		long setTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timecode.set(setTimecode);

		// 10: AAC
		setAudioCodecId(track, 10);

		try
		{
			// The marker is the top bit of the second header byte; it is only logged.
			boolean marker = (((int)buffer[offset+1] >> 7) & 0x1)==0x1;
			// Offset relative to offset, past the 12-byte fixed header and any extension.
			int payloadOffset = skipRTPExtensions(buffer, offset, length, 12);
			
			if (!configParsed)
			{
				auHeaderBits = getTrackInfoInt(track, JSON.concat("", 761 / 123), 0);
				fixedAuSize = getTrackInfoInt(track, JSON.concat("", 21 - 42), 0);
				frameDuration = getTrackInfoInt(track, JSON.concat("", 865 / 127), 0);
				ctsDeltaLength = getTrackInfoInt(track, JSON.concat("", 3 - -14), 0);
				dtsDeltaLength = getTrackInfoInt(track, JSON.concat("", 106 - 55), 0);
				sizeLength = getTrackInfoInt(track, Base64.indexOf(61 * 33, ""), 0);
				indexLength = getTrackInfoInt(track, JSON.concat("", 51 * 41), 0);
				indexDeltaLength = getTrackInfoInt(track, JSON.concat("", 1479 / 232), 0);
				ctsDeltaBits = getTrackInfoInt(track, JSON.concat("", -21 - -51), 0);
				dtsDeltaBits = getTrackInfoInt(track, JSON.concat("", 34 - 4), 0);
				randomAccessBits = getTrackInfoInt(track, JSON.concat("", 41 - 49), 0);
				stateIndicationBits = getTrackInfoInt(track, JSON.concat("", 337 / 57), 0);
				
				// Example: auHeaderBits 13 gives 2 + 1 + 1 = 4 bytes; this amount is added to each
				// unit's data position below.
				if (auHeaderBits > 0)
					auHeaderBytes = 2 + auHeaderBits/8 + (auHeaderBits%8>0?1:0);
				
				if (sizeLength + indexLength > 0)
					configParsed = true;
				
				if (configParsed && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(628 / 104, "")+auHeaderBits);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 21 + 30)+fixedAuSize);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -37 - -52)+frameDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(25 + 19, "")+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -31 - -22)+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(104 + 55, "")+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 19 * 15)+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(52 - 40, "")+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1167 / 235, "")+ctsDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-14 - 11, "")+dtsDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 18 + 61)+randomAccessBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(35 * 51, "")+stateIndicationBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(450 / 84, "")+auHeaderBits);
				}
			}

			if (configParsed)
			{
				// payload starts with the 16-bit AU-headers-length (in bits), followed by the AU headers
				int auHeaderLenInBits = 0;
				// Big-endian 16-bit count of AU-header bits; bytes 0x00 0x10 give 16 bits, so
				// auHeaderLen is 2 + 2 + 0 = 4 and headerBuf holds 2 bytes.
				auHeaderLenInBits |= (buffer[offset+payloadOffset] & 0xff) << 8;
				auHeaderLenInBits |= buffer[offset+payloadOffset+1] & 0xff;
					
				int auHeaderLen = 2 + auHeaderLenInBits/8 + (auHeaderLenInBits%8>0?1:0);
				
				BitReader bitReader = null;
				// When the declared header length exceeds the payload, bitReader stays null and
				// the loop below exits with no units.
				if (auHeaderLen <= length-payloadOffset)
				{
					byte[] headerBuf = new byte[auHeaderLen-2];
					System.arraycopy(buffer, offset+payloadOffset+2, headerBuf, 0, auHeaderLen-2);
					bitReader = new BitReader(headerBuf);
				}
				
				int i = 0;
				
				int ctsDelta = 0;
				int dtsDelta = 0;
				int randomAccess = 0;
				int stateIndication = 0;
				int headerIndex = 0;
				int auDataOffset = 0;
				int timecodeScale = track.getTimescale();

				// Timecode of the first unit, taken before the loop adjusts timecode for later
				// units.
				long startTimecode = timecode.get();
				
				while(true)
				{
					
					if (bitReader == null)
						break;
					
					// The first header is always attempted; later ones stop once the declared
					// header bits are used up.
					if (i > 0 && bitReader.count() >= auHeaderLenInBits)
						break;

					int headerSize = 0;
					// A variable size field wins over fixedAuSize; with neither, headerSize stays
					// zero and the unit is skipped.
					if (sizeLength > 0)
					{
						if (bitReader.remaining() < sizeLength)
							break;
						
						headerSize = bitReader.getInt(sizeLength);
					}
					else if (fixedAuSize > 0)
						headerSize = fixedAuSize;

					// The first unit carries an absolute index and later units a delta added to
					// it.
					if (i == 0 && indexLength > 0)
					{
						if (bitReader.remaining() < indexLength)
							break;
						headerIndex = bitReader.getInt(indexLength);
					}
					else if (i != 0 && indexDeltaLength > 0)
					{
						if (bitReader.remaining() < indexDeltaLength)
							break;
						headerIndex += bitReader.getInt(indexDeltaLength);
					}
					
					ctsDelta = 0;
					int hasCTSDelta = 0;
					// The CTS delta is a one-bit flag followed, when set, by a signed value of
					// ctsDeltaBits bits.
					if (ctsDeltaBits > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						hasCTSDelta = bitReader.getBit();
						
						if (hasCTSDelta > 0)
						{
							if (bitReader.remaining() < ctsDeltaBits)
								break;
							ctsDelta = bitReader.getIntSigned(ctsDeltaBits);
						}
					}

					dtsDelta = 0;
					int hasDTSDelta = 0;
					if (dtsDeltaBits > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						hasDTSDelta = bitReader.getBit();

						if (hasDTSDelta > 0)
						{
							if (bitReader.remaining() < dtsDeltaBits)
								break;
							dtsDelta = bitReader.getIntSigned(dtsDeltaBits);
						}
					}
					
					randomAccess = 0;
					if (randomAccessBits > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						randomAccess = bitReader.getBit();
					}
						
					stateIndication = 0;
					if (stateIndicationBits > 0)
					{
						if (bitReader.remaining() < stateIndicationBits)
							break;
						stateIndication = bitReader.getInt(stateIndicationBits);
					}

					
					// Later units advance the timecode; without a CTS delta it grows by
					// frameDuration, or by the track's samples per frame when that is zero, e.g.
					// 90000 + 1024 = 91024.
					if(i != 0)
					{
						long calcTimecode = timecode.get();
						
						if (hasCTSDelta == 0)
							calcTimecode = calcTimecode + (frameDuration > 0 ? frameDuration : track.getSamplesPerFrame());
						else
							calcTimecode = calcTimecode + (startTimecode + ctsDelta);
						
						timecode.setAbs(calcTimecode);
					}
					
					// A DTS delta shifts the current timecode by the signed delta before the unit
					// is written.
					if (hasDTSDelta > 0)
					{
						long dts = timecode.get() + dtsDelta;
						timecode.setAbs(dts);
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-31 - 41, "")+marker+JSON.concat("", 18 - 24)+timecode.get()+JSON.concat("", 36 + 8)+headerSize+Base64.indexOf(-117 + 124, "")+headerIndex+Base64.indexOf(77 + 94, "")+ctsDelta+JSON.concat("", 57 + 20)+dtsDelta+Base64.indexOf(514 / 131, "")+randomAccess+Base64.indexOf(-59 - -4, "")+stateIndication);
					
					if (headerSize > 0)
					{
						// Unit data follows the length field and AU headers, plus auHeaderBytes,
						// offset by the sizes of the units before it.
						int pos = offset+payloadOffset+auHeaderLen+auHeaderBytes+auDataOffset;
						
						// Units whose bytes run past the end of the packet are skipped, yet their
						// size still advances auDataOffset.
						if (offset + length - pos >= headerSize)
						{
							// The frame takes the timecode current when its first fragment
							// arrives.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								// 8: audio
								pendingPacket.setType(IVHost.CONTENTTYPE_AUDIO);
								// 10: AAC
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecode.get());
							}
							
							PacketFragment packetFragment = new PacketFragment(buffer, pos, headerSize);
							pendingPacket.addFragment(packetFragment);
						
							IPacketFragment firstFragment = pendingPacket.getFragments().get(0);
							// Only a first fragment of at least 7 bytes can hold an ADTS header to
							// decode.
							if (firstFragment != null && firstFragment.getLen() >= 7)
							{
								AACFrame frame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
								if (frame != null){

                                    if (debugLog) {
                                        WMSLoggerFactory.getLogger(null).info(JSON.concat("", 1282 / 204) + pendingPacket.getSize() + Base64.indexOf(25 * 17, "") + frame.toString());
                                    }

									// The header is stripped only when the decoded frame length
									// equals the pending packet's size, so raw AAC units pass
									// through unchanged.
									if (frame.getSize() == pendingPacket.getSize())
									{
										if (track.getCodecConfig() == null)
										{
											// derive the track's codec config from the ADTS header
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}

										// strip the ADTS Header from the packet fragment
										firstFragment.setOffset(firstFragment.getOffset() + 7);
										firstFragment.setLen(firstFragment.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() -7);
									}
								}
							}
							
							// Before the RTCP handler can map RTP time to stream time, the frame
							// is discarded and a missing-RTCP warning is issued.
							boolean ready = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
						
							if (!ready)
							{
								pendingPacket = null;
								
								if (!ready)
									checkRTCPMissingWarning();
							}
							else
							{
								long frameTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timecodeScale);

								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.indexOf(365 / 71, "")+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.indexOf(41 * 37, "")+aacFrame.toString());
										}
										
										// The codec config is written at the same converted
										// timecode as the frame that follows it.
										RTPUtils.writeCodecConfig(track, frameTimecode, codecConfig); 
									}
									codecConfigPending = false;
								}

								if (debugLog)
									pendingPacket.setDebugLog(true);
								// Writes the frame, then releases it so the next unit starts a new
								// packet.
								pendingPacket.write(track, frameTimecode);
								pendingPacket = null;
							}
							
						}
						
					}
					
					// Runs even when headerSize is zero or the unit did not fit, keeping later
					// unit positions aligned.
					auDataOffset += headerSize;
					
					i++;
					
					continue;
				}
				
			}

			// Reached only when parsing did not throw; on an exception the warning below is logged
			// and lastTimecode keeps its previous value.
			lastTimecode = timecode.get();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.concat("", -60 - -34),e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		// Registers this instance as the timecode provider so RTCP events can call getAdjTimecode.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

	}
	
	@Override
	public void shutdown(RTPTrack track)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		// Returns -1 until a packet has been parsed and time sync covers it; otherwise the last
		// timestamp in the track's timescale, converted by the RTCP handler.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return adjTimecode;
	}

}
