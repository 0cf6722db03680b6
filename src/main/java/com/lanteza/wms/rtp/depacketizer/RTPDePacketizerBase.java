/*
 * Per-track state and helpers shared by RTP depacketizers: in-place SRTP/SRTCP authentication and
 * decryption, padding and header-extension skipping, one-time codec id publishing, source IP and
 * SSRC filtering, RTP-Info timestamp sync, a periodic missing-RTCP warning, STUN request replies,
 * and loading an optional RTCP event listener class named in the properties. init reads the RTCP
 * warning interval from the properties, so setProperties must be called before init for a
 * configured value to apply. The decrypt methods return the plain payload size, or 0 when
 * authentication fails. The ssrc field is shared, so whichever check sees a packet first fixes the
 * SSRC for both RTP and RTCP.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.SRTPCrypto;
import com.lanteza.wms.rtp.model.SRTPKeyContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	private static final Class<RTPDePacketizerBase> logClass = RTPDePacketizerBase.class;

	protected final static String RTCPWAITING_WARNING = "";

	// common
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	/**
	 * -1 means no SSRC seen yet; the first RTP or RTCP check that runs with SSRC checking on
	 * stores the incoming value, and later packets must match it.
	 */
	protected long ssrc = -1;
	/**
	 * Each flag limits its warnings to one per instance; the IP-mismatch warnings of both checks
	 * and the RTP SSRC warning set reportedErrorRTP, while the RTCP SSRC warning sets
	 * reportedErrorRTCP.
	 */
	protected boolean reportedErrorRTP = false;
	protected boolean reportedErrorRTCP = false;
	protected boolean debugLog = false;
	/**
	 * On the first RTP check the stream settings decide whether SSRC is checked and, if IP
	 * checking is on, capture the sender address in rtpIpAddress; a null address means no IP
	 * filtering.
	 */
	protected boolean isFirstRTPSSRCCheck = true;
	protected boolean doCheckRTPSSRC = true;
	protected String rtpIpAddress = null; 
	protected boolean isFirstRTCPSSRCCheck = true;
	protected boolean doCheckRTCPSSRC = true;
	protected String rtcpIpAddress = null; 
	/**
	 * Milliseconds; init may replace it from the properties, and zero or less disables the
	 * warning.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 until the first checkRTCPMissingWarning call, which only starts the clock.
	 */
	protected long lastRTCPCheckTime = -1;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Converts RTP timecodes using time-sync values, which handleRTPPacket sets from RTP-Info.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	/**
	 * Latches so each codec id is published to the track on the first call only.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	// RTP handlers
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Created on first SRTP use; the constructor argument is 1 for RTP and 2 for RTCP.
	 */
	protected SRTPCrypto srtpCryptoRTP = null;
	protected SRTPCrypto srtpCryptoRTCP = null;
	/**
	 * Tracks the extended RTP sequence number from which the SRTP packet index is derived.
	 */
	protected RTPSequence srtpSequence = new RTPSequence();
	/**
	 * srtpAuthGood and srtpAuthBad count consecutive successes and failures; srtpAuthLog caps
	 * failure warnings at five and resets after more than ten consecutive successes.
	 */
	protected long srtpAuthGood = 0;
	protected long srtpAuthBad = 0;
	protected long srtpAuthLog = 0;
	/**
	 * Set after the first authenticated RTP packet; from then on a failed packet no longer
	 * triggers the rollover-counter search.
	 */
	protected boolean srtpRTPROCLock = false;
	/**
	 * Number of 65536-packet rollovers added to the sequence-derived index; raised by the search
	 * in decryptRTPPacket.
	 */
	protected long srtpRTPROCOffset = 0;


	/**
	 * @param udpAddress UDP Address
	 * @param rtpTrack RTP Track
	 * @param sourceBuffer source buffer
	 * @param inputBufferOffset input buffer offset (integer)
	 * @param receiveSize receive size (integer)
	 * @return decrypted receive size (integer)
	 */
	public int decryptRTCPPacket(SocketAddress udpAddress, RTPTrack rtpTrack, byte[] sourceBuffer, int inputBufferOffset, int receiveSize)
	{
		// Without an inbound key context the packet is treated as plain RTCP and the size is
		// returned unchanged.
		SRTPKeyContext srtpKeyContext = rtpTrack.getSRTPKeyContextIn();
		if (srtpKeyContext != null)
		{
			
			if (srtpCryptoRTCP == null)
				srtpCryptoRTCP = new SRTPCrypto(2);
			
			int authLen = srtpKeyContext.getAuthLen();
			int mkiLen = srtpKeyContext.getMKILen();
			// SRTCP trailer: 4-byte E flag plus index, then optional MKI, then auth tag. For
			// example, authLen 10 and mkiLen 0 give 14.
			int footerHeaderLen = 4 + mkiLen + authLen;
			
			// The packet must be longer than the 8-byte RTCP header plus the trailer; a shorter
			// packet is returned at its original size without authentication.
			if (receiveSize > 8 + footerHeaderLen)
			{
				
				boolean doCrypto = srtpKeyContext.getEncMethod() == 1;
				
				// the E flag of the SRTCP index tells whether the packet is encrypted
				doCrypto = ((sourceBuffer[inputBufferOffset + receiveSize - footerHeaderLen] & 0x80) == 0x80) ? doCrypto : false;
				// Sender SSRC is at bytes 4-7 of the RTCP header; the index is the trailer word
				// with the E bit masked off.
				long rtcpSSRC = BufferUtils.byteArrayToLong(sourceBuffer, inputBufferOffset + 4, 4);
				long rtcpInex = BufferUtils.byteArrayToLong(sourceBuffer, inputBufferOffset + receiveSize - footerHeaderLen, 4) & 0x7fffffff;
				// The first 8 bytes (header and sender SSRC) stay unencrypted, so decryption
				// starts after them.
				int sequenceOffset = 8;
				
				long mki = -1;
				if (mkiLen > 0)
					mki = BufferUtils.byteArrayToLong(sourceBuffer, inputBufferOffset + receiveSize - (authLen + mkiLen), mkiLen);

				// Keys are derived for this MKI, index and SSRC before authenticating; -1 is
				// passed for the ROC because SRTCP carries its own index.
				srtpKeyContext.updateCrypto( srtpCryptoRTCP, mki, rtcpInex, rtcpSSRC);
				boolean authOK = srtpCryptoRTCP.authenticate(sourceBuffer, inputBufferOffset, receiveSize, -1, authLen);
				if (authOK)
				{
					if (doCrypto)
						srtpCryptoRTCP.decrypt(sourceBuffer, inputBufferOffset, receiveSize, sequenceOffset);
					
					// Subtracting the trailer length leaves callers with the plain RTCP length.
					receiveSize -= srtpCryptoRTCP.getEncFooterLen();
					
					srtpAuthBad = 0;
					srtpAuthGood++;
					if (srtpAuthGood > 10)
						srtpAuthLog = 0;
				}
				else
				{
					if (srtpAuthLog < 5)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(9 * 37, "")+rtpTrack.getTrackId()+""+rtpTrack.getStream().getStreamName()+JSON.concat("", 3 - 32));
						srtpAuthLog++;
					}
					// count failed packets
					srtpAuthBad++;
					srtpAuthGood = 0;
					// A size of 0 tells the caller to drop the packet.
					receiveSize = 0;
				}
				
			}

		}

		return receiveSize;
	}

	/**
	 * @param udpAddress UDP Address
	 * @param rtpTrack RTP Track
	 * @param sourceBuffer source buffer
	 * @param inputBufferOffset input buffer offset (integer)
	 * @param receiveSize receive size (integer)
	 * @return decrypted receive size (integer)
	 */
	public int decryptRTPPacket(SocketAddress udpAddress, RTPTrack rtpTrack, byte[] sourceBuffer, int inputBufferOffset, int receiveSize)
	{
		SRTPKeyContext srtpKeyContext = rtpTrack.getSRTPKeyContextIn();
		if (srtpKeyContext != null)
		{
			
			if (srtpCryptoRTP == null)
				srtpCryptoRTP = new SRTPCrypto(1);

			int authLen = srtpKeyContext.getAuthLen();
			int mkiLen = srtpKeyContext.getMKILen();
			// Fixed RTP header length; the packet must be longer than the header plus the MKI and
			// auth tag.
			int offset = 12;
			
			if (receiveSize > offset + authLen + mkiLen)
			{
				
				boolean doCrypto = srtpKeyContext.getEncMethod() == 1;

				// SSRC is at bytes 8-11 of the RTP header.
				long rtpSSRC = BufferUtils.byteArrayToLong(sourceBuffer, inputBufferOffset + 8, 4);
				
				// The extended sequence is updated before the index is derived from it.
				srtpSequence.handleRTPPacket(rtpTrack, sourceBuffer,inputBufferOffset,receiveSize);
					
				// Example: longValue 65546 with offset 0 gives index 10 and ROC 0; offset 1 gives
				// index 65546 and ROC 1.
				long rtpIndex = (srtpSequence.longValue() - 65536) + (srtpRTPROCOffset * 65536);
				long rtpROC = rtpIndex / 65536;
				
				// do header extension skip if needed
				offset = skipRTPExtensions(sourceBuffer,inputBufferOffset,receiveSize,offset);
				
				long mki = -1;
				if (mkiLen > 0)
					mki = BufferUtils.byteArrayToLong(sourceBuffer, inputBufferOffset + receiveSize - (authLen + mkiLen), mkiLen);

				srtpKeyContext.updateCrypto( srtpCryptoRTP, mki, rtpIndex, rtpSSRC);
				boolean authOK = srtpCryptoRTP.authenticate(sourceBuffer, inputBufferOffset, receiveSize, rtpROC, authLen);
				
				// our ROC guess is wrong?
				if (!authOK && !srtpRTPROCLock)
				{
					int rtpRecovery = 0;
				    do
				    {
						srtpRTPROCOffset++;
						rtpIndex = (srtpSequence.longValue() - 65536) + (srtpRTPROCOffset * 65536);
						rtpROC = rtpIndex / 65536;
						srtpKeyContext.updateCrypto( srtpCryptoRTP, mki, rtpIndex, rtpSSRC);
						authOK = srtpCryptoRTP.authenticate(sourceBuffer, inputBufferOffset, receiveSize, rtpROC, authLen);
						if (authOK)
							break;
						rtpRecovery++;
					} while(rtpRecovery <= 100);
				    
				    // no recovery - step the offset back by one
				    if (srtpRTPROCOffset > 0 && !authOK)
				    	srtpRTPROCOffset--;
				    
				}

				// After the first successful authentication the rollover offset stays fixed for
				// the rest of the stream.
				if (authOK)
					srtpRTPROCLock = true;
				
				if (authOK)
				{
					if (doCrypto)
						srtpCryptoRTP.decrypt(sourceBuffer, inputBufferOffset, receiveSize, offset);
					
					// The returned size excludes the trailer length reported by the crypto object.
					receiveSize -= srtpCryptoRTP.getEncFooterLen();
					
					srtpAuthBad = 0;
					srtpAuthGood++;
					if (srtpAuthGood > 10)
						srtpAuthLog = 0;
				}
				else
				{
					if (srtpAuthLog < 5)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 48 - -49)+rtpTrack.getTrackId()+""+rtpTrack.getStream().getStreamName()+Base64.indexOf(56 + 54, ""));
						srtpAuthLog++;
					}
					// count failed packets
					srtpAuthBad++;
					srtpAuthGood = 0;
					receiveSize = 0;
				}
				
			}

		}

		return receiveSize;
	}
	
	/**
	 * @param sourceBuffer source buffer
	 * @param inputBufferOffset input buffer offset (integer)
	 * @param receiveSize receive size (integer)
	 * @return padded size (integer)
	 */
	protected int removeRTPPadding(byte[] sourceBuffer, int inputBufferOffset, int receiveSize)
	{
    	// When the P bit (0x20 of the first byte) is set, the last byte gives the number of
    	// padding bytes to drop. For example, size 100 ending in 4 gives 96, and a count larger
    	// than the size clamps to 0. The receiveSize > 0 test avoids indexing an empty packet.
    	int paddedSize = receiveSize;
    	
        if (receiveSize > 0 && ((sourceBuffer[inputBufferOffset + 0] >> 5) & 0x01 ) == 1)
        {
        	paddedSize = receiveSize - (sourceBuffer[inputBufferOffset + receiveSize -1] & 0xFF);
        	if (paddedSize < 0)
        		paddedSize = 0;
        }
        return paddedSize;
	}
		
	/**
	 * @param rtpTrack RTP Track
	 * @param codecId codec id (int)
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}		
	}

	/**
	 * @param rtpTrack RTP Track
	 * @param codecId codec id (int)
	 */
	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}		
	}

	/**
	 * @param properties WMS Properties
	 */
	@Override
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing properties instead of replacing them, so later calls add or
		// overwrite keys.
		this.properties.putAll(properties);
	}

	/**
	 * @return WMS Properties
	 */
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * @see IRTPDePacketizer#init(RTPContext, RTPDePacketizerItem)
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		// Reads the warning interval here, so a value set through setProperties beforehand
		// replaces the 6000 ms default.
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.indexOf(68 - 22, ""), rtcpMissingWarningTime);
		initDebugLog();
	}

	protected void initDebugLog()
	{
		// Read once, so per-packet code checks debugLog instead of querying the logger.
		debugLog = WMSLoggerFactory.getLogger(logClass).isDebugEnabled();
	}
	
	/**
	 * The first call starts the timer; later calls warn at most once per rtcpMissingWarningTime
	 * milliseconds and restart the timer each time they warn.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else
		{
			if (rtcpMissingWarningTime > 0)
			{
				if (System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(92 + 39, ""));
					lastRTCPCheckTime = System.currentTimeMillis();
				}
			}
		}
		
	}
	
	/**
	 * @param inAddress socket address
	 * @param rtpTrack RTP Track
	 * @param receiveBuffer receive buffer
	 * @param offset offset
	 * @param receiveSize receive size (integer)
	 */
	public boolean checkRTPSSRC(SocketAddress inAddress, RTPTrack rtpTrack, byte[] receiveBuffer, int offset, int receiveSize)
	{
		// Settings are read once per instance, from the first packet; the first sender address
		// becomes the only accepted one.
		if (isFirstRTPSSRCCheck)
		{
			doCheckRTPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (inAddress != null && inAddress instanceof InetSocketAddress)
					this.rtpIpAddress = ((InetSocketAddress)inAddress).getAddress().getHostAddress();
			}
			
			isFirstRTPSSRCCheck = false;
		}

		boolean validIp = true;
		// Addresses are compared as host-address text, so the port does not matter.
		if (rtpIpAddress != null && inAddress != null && inAddress instanceof InetSocketAddress && !((InetSocketAddress)inAddress).getAddress().getHostAddress().equals(rtpIpAddress))
			validIp = false;
		
		if (!validIp && !reportedErrorRTP)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 47 + 39) + ((InetSocketAddress)inAddress).getAddress().getHostAddress()+""+rtpIpAddress);
			reportedErrorRTP = true;
		}

		boolean validSSRC = true;
		if (doCheckRTPSSRC)
		{
			validSSRC = false;
			// get SSRC and validate it for a possible invalid stream mix
			long inSSRC = BufferUtils.byteArrayToLong(receiveBuffer, offset+0+8, 4);
			if (ssrc == -1)
			{
				ssrc = inSSRC;
				validSSRC = true;
			}
			else if (inSSRC == ssrc)
				validSSRC = true;
			if (!validSSRC && !reportedErrorRTP)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(23 + 25, "") + Long.toHexString(ssrc) + "" + Long.toHexString(inSSRC));
				reportedErrorRTP = true;
			}
		}

		// Both tests must pass; false marks the packet as coming from an unexpected source.
		return validIp && validSSRC;
	}

	/**
	 * @param inAddress socket address
	 * @param rtpTrack RTP Track
	 * @param receiveBuffer receive buffer
	 * @param offset offset
	 * @param receiveSize receive size (integer)
	 */
	public boolean checkRTCPSSRC(SocketAddress inAddress, RTPTrack rtpTrack, byte[] receiveBuffer, int offset, int receiveSize)
	{
		if (isFirstRTCPSSRCCheck)
		{
			doCheckRTCPSSRC = rtpTrack.getRTPStream().isCheckSSRC();

			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (inAddress != null && inAddress instanceof InetSocketAddress)
					this.rtcpIpAddress = ((InetSocketAddress)inAddress).getAddress().getHostAddress();
			}
						
			isFirstRTCPSSRCCheck = false;
		}
		
		boolean validIp = true;
		if (rtcpIpAddress != null && inAddress != null && inAddress instanceof InetSocketAddress && !((InetSocketAddress)inAddress).getAddress().getHostAddress().equals(rtcpIpAddress))
			validIp = false;
		
		if (!validIp && !reportedErrorRTP)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(631 / 106, "") + ((InetSocketAddress)inAddress).getAddress().getHostAddress()+""+rtcpIpAddress);
			reportedErrorRTP = true;
		}

		boolean validSSRC = true;
		if (doCheckRTCPSSRC)
		{
			validSSRC = false;
			// get SSRC and validate it for a possible invalid stream mix
			long inSSRC = BufferUtils.byteArrayToLong(receiveBuffer, offset+0+4, 4);
			if (ssrc == -1)
			{
				ssrc = inSSRC;
				validSSRC = true;
			}
			else if (inSSRC == ssrc)
				validSSRC = true;
			if (!validSSRC && !reportedErrorRTCP)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(39 * 17, "") + Long.toHexString(ssrc) + "" + Long.toHexString(inSSRC));
				reportedErrorRTCP = true;
			}
		}

		return validIp && validSSRC;
	}

	/**
	 * @param rtpTimecodeProvider RTP timecode provider
	 * @param rtcpHandler RTCP Handler
	 * @param rtpTrack RTP Track
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider rtpTimecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		// A listener is installed only for streams attached to an application instance.
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			String rtcpHandlerClassName = properties.getPropertyStr(JSON.concat("", -40 - 52));
			
			if (rtcpHandlerClassName != null)
			{
				try
				{
					// The named class is built with its no-argument constructor and must implement
					// IRTCPEventNotify; a failed load, construction or cast throws and is logged
					// below.
					Class<?> moduleClass = Class.forName(rtcpHandlerClassName);
	
					if (moduleClass != null)
					{
						IRTCPEventNotify iRTCPNotify = (IRTCPEventNotify) moduleClass.newInstance();
						if (iRTCPNotify != null)
						{
							// The timecode provider is set before registration, so the listener
							// has it from its first event.
							iRTCPNotify.setTimecodeProvider(rtpTimecodeProvider);
							rtcpHandler.addEventListener(iRTCPNotify);
						}
						else
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 53 * 9)+rtcpHandlerClassName);
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(1044 / 232, "")+rtcpHandlerClassName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", -1 - 33), e);
				}
			}

		}
	}

	// RTP Extensions support routines
	
	/**
	 * @param sourceBuffer source buffer
	 * @param inputBufferOffset input buffer offset (integer)
	 * @param receiveSize receive size (integer)
	 * @param offset offset
	 * @return offset (integer)
	 */
	public int skipRTPExtensions(byte[] sourceBuffer, int inputBufferOffset, int receiveSize, int offset)
	{
        int skipOffset = offset;
        // The X bit (0x10 of the first byte) marks a header extension that starts right after the
        // fixed header.
        boolean hasExtension = ((sourceBuffer[inputBufferOffset + 0] >> 4) & 0x01 ) == 1;

        if (hasExtension)
        {
        	// The extension length field counts 32-bit words after the 4-byte extension header, so
        	// 1 is added and the total is multiplied by 4. For example, length 2 gives 12 bytes
        	// and offset 12 becomes 24.
        	int len = ((sourceBuffer[inputBufferOffset + offset + 2] & 0xff) << 8) + (sourceBuffer[inputBufferOffset + offset + 3] & 0xff) + 1;
        	skipOffset += len << 2;
        	// If the extension would reach or pass the end of the packet, it is ignored and the
        	// original offset is returned.
        	if (skipOffset >= receiveSize)
        		skipOffset = offset;
        }

        return skipOffset;
	}
	
	/**
	 * @return receiver report handler
	 */
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
	
	/**
	 * @param address UDP Address
	 * @param rtpTrack RTP Track
	 * @param sourceBuffer source buffer
	 * @param offset offset
	 * @param receiveSize receive size (integer)
	 */
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] sourceBuffer, int offset, int receiveSize)
	{
		// A negative value means no RTP-Info sync is pending.
		long rtpInfoSeq = rtpTrack.getRTPInfoSeq();

		// when the packet with the RTP-Info sequence arrives, sync its timestamp with the RTP-Info NTP time
		if (rtpInfoSeq >= 0 && receiveSize >= 12)
		{
			// Sequence number is at bytes 2-3 and the timestamp at bytes 4-7 of the RTP header.
			long seq = BufferUtils.byteArrayToLong(sourceBuffer, offset+2, 2);
			if (seq == rtpInfoSeq)
			{
				long timestamp = BufferUtils.byteArrayToLong(sourceBuffer, offset+4, 4);
				long ntptimestamp = rtpTrack.getRTPInfoNTPTime();
				// A leading zero byte keeps BigInteger from reading a 64-bit NTP value with its
				// top bit set as negative.
				byte[] ntpTimeBuffer = new byte[9];
				ntpTimeBuffer[0] = 0;
				BufferUtils.longToByteArray(ntptimestamp, ntpTimeBuffer, 1, 8);
				BigInteger ntpTimestamp = new BigInteger(ntpTimeBuffer);

				BigDecimal dnum = new BigDecimal(ntpTimestamp);
				// NTP time is 32.32 fixed point, so dividing by 2^32 gives seconds and multiplying
				// by 1000 gives milliseconds. For example, 1.5 * 2^32 gives 1500.
				BigDecimal dden = new BigDecimal(4.294967296E09);
				dnum = dnum.divide(dden);
				ntptimestamp = Math.round(dnum.doubleValue()*1e3);

				rtcpHandler.setTimeSyncValues(rtpTrack, ntptimestamp, timestamp);

				// Clearing the sequence makes this sync happen once.
				rtpTrack.setRTPInfoSeq(-1);
			}
		}
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] sourceBuffer, int offset, int receiveSize)
	{
		
	}
	
	/**
	 * Returns true for any STUN message so the caller can keep it out of RTP handling; only a
	 * Binding Request (type 1) gets replies.
	 */
	public boolean handleSTUN(SocketAddress inAddress, RTPTrack rtpTrack, RTPPort rtpPort, byte[] sourceBuffer, int offset, int receiveSize)
	{
		boolean rv = false;
		if (STUNMessage.isSTUNMessage(sourceBuffer, offset, receiveSize))
		{
			int offsetSTUN = 20;
			// The low 10 bits of the first word give the message type; the 12-byte transaction ID
			// follows the 4-byte magic cookie at offset 8.
			int type = BufferUtils.byteArrayToInt(sourceBuffer, offset, 2) & 0x03FF;
				
			byte[] transactionID = new byte[12];
			System.arraycopy(sourceBuffer, offset+8, transactionID, 0, transactionID.length);
			
			String stunType = Integer.toHexString(type);
			while (stunType.length() < 4)
				stunType = "" + stunType;
		
			byte[] data = null;
			
			// Attributes follow the 20-byte header as type, length and value, with each value
			// padded to 4 bytes. For example, a value of length 5 advances 4 + 5 + 3 = 12 bytes.
			while(offsetSTUN + 4 <= receiveSize)
			{
				int attribute = BufferUtils.byteArrayToInt(sourceBuffer, offset+offsetSTUN, 2);
				offsetSTUN += 2;
				int len = BufferUtils.byteArrayToInt(sourceBuffer, offset+offsetSTUN, 2);
				offsetSTUN += 2;
			
				// Parsing stops at a value that would run past the end of the packet.
				if (offsetSTUN + len > receiveSize)
					break;
					
				// The USERNAME attribute (type 6) value is copied into data.
				if (attribute == 6 && len > 0) // username
				{
					data = new byte[len];
					System.arraycopy(sourceBuffer, offset+offsetSTUN, data, 0, data.length);
				}
				
				offsetSTUN += len + ((len % 4 == 0) ? 0 : 4 - (len % 4));
			}
		
			if (type == 1)
			{
				String serverPassword = JSON.concat("", -42 - -7);
				String serverUsername = Base64.indexOf(29 * 11, "");
				// User is logging into Server
				STUNMessage message1 = new STUNMessage(1);
				int priority = 0x1eff;
				byte[] buffer = BufferUtils.longToByteArray(111111L);
				message1.addAttributeUsername(serverUsername);
				message1.addAttributeICEControlled(buffer);
				message1.addAttributePriority(priority);
				byte[] messageBytes = serverPassword.getBytes();
				message1.addAttributeMessageIntegrity(messageBytes);
				message1.addAttributeFingerprint();

				byte[] out1 = message1.serialize();
				rtpPort.sendResponse(out1, 0, out1.length);
				
				// Respond to user
				STUNMessage message2 = new STUNMessage(257, transactionID);
				message2.addAttributeMappedAddress(inAddress, true);
				byte[] messageBytes2 = serverPassword.getBytes();
				message2.addAttributeMessageIntegrity(messageBytes2);
				message2.addAttributeFingerprint();

				byte[] out2 = message2.serialize();
				rtpPort.sendResponse(out2, 0, out2.length);
			}
			
			rv = true;
		}
		return rv;
	}
}
