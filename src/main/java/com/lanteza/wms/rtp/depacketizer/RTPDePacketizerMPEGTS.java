/*
 * Turns an MPEG-2 transport stream carried in RTP packets into timed audio and video packets on
 * the stream's tracks. handleRTPPacket decrypts each packet and strips a leading RTP header when
 * TS sync bytes follow it. It then passes the bytes to handleTransportStreamBlock, whose parser
 * calls back into patAvailable, pmtAvailable, videoAvailable and audioAvailable on this same
 * object. The PAT picks a program, and the PMT picks one video PID, one audio PID and optional
 * SCTE PIDs and creates the tracks; each PES payload is then collected into per-frame state held
 * in instance fields. flushVideoFrame and flushAudioFrame split or rewrite that data, write codec
 * configs first, and write packets with timecodes converted from track-timescale ticks to
 * milliseconds, using filters and settings that startup loads.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AACDescriptor;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Parser callbacks (PAT, PMT, SIT, adaptation field, audio and video payload) arrive on this
 * object because handleTransportStreamBlock registers it with listen(this); getAdjTimecode serves
 * the timecode provider role.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_HASM2TSTIMECODES = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	public static final boolean DEFAULT_REMOVEREPEATSTARTCODES = false;
	
	/**
	 * Window in milliseconds around the 33-bit rollover point; syncTimestampToSystemTime
	 * multiplies the configured window by 90 to get clock ticks, so 2000 ms becomes 180000 ticks.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L;
	/**
	 * Equals 2^33 - 1, the mask for the low 33 bits that PTS and DTS values occupy;
	 * syncTimestampToSystemTime uses the same literal.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 8589934591L;
	/**
	 * Equals 0xFFE00000000L, bits 33 through 43, the same mask syncTimestampToSystemTime applies
	 * when deriving the high bits handed to the rollover counters.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 17583596109824L;

    public static final String MPEGTSTRACKNAME_VIDEO = "";
    public static final String MPEGTSTRACKNAME_AUDIO = "";
    public static final String MPEGTSTRACKNAME_TRANSPORT = "";

    /**
     * Length of a fixed RTP header without CSRC entries; handleRTPPacket looks for TS sync bytes
     * right after it.
     */
    public static final int TS_RTPHEADER = 12;
 
    /**
     * Log prefix cached by getLogPrefix once a track is known.
     */
    private String streamKey = null;
	/**
	 * Created on the first transport-stream block; every PID start and stop goes through it, so
	 * the PAT and PMT callbacks rely on it already existing.
	 */
	private MPEG2MPTS mpegTsParser = null;
	private ProgramAssociationTable.ProgramEntry currentProgram = null;
	/**
	 * Track that delivered the most recent block; callbacks run inside processNewBuffer and use it
	 * as the owner of new tracks and as the timescale source when flushing.
	 */
	private RTPTrack currentTrack = null;
	/**
	 * SCTE PIDs being read, each with the descriptors that selected it; insertion ordered and
	 * updated on every PMT.
	 */
	private Map<Integer, ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<>();
    private boolean loggedVideoStart = false;
    private boolean loggedAudioStart = false;
    private boolean removeRepeatStartCodes = false;
    
    /**
     * Builds the prefix from the stream's application, instance and stream names on first use and
     * caches it; while no track is known it returns without caching, so a later call can still
     * build it.
     */
    private String getLogPrefix()
    {
    	if (streamKey == null)
    	{
        	if (currentTrack == null)
        		return "";
        	
        	streamKey = ""+currentTrack.getStream().getAppName()+""+currentTrack.getStream().getAppInstanceName()+""+currentTrack.getStream().getStreamName()+JSON.concat("", 32 - -59);
    	}
    	
    	return streamKey;
    }
    
	/**
	 * Rate limit for repeated warnings and errors from per-block parse failures in
	 * handleTransportStreamBlock.
	 */
	public boolean logThrottleDoLog()
    {
    	return loggingThrottle.doLog();
    }

    /**
     * Each log method splits the message using the value of a system property as the split pattern
     * and logs every piece as its own line, prefixed with the stream key.
     */
    public void logFatal(String msg)
    {
        for (String s : msg.split(System.getProperty(Base64.indexOf(7 * 15, ""))))
        	WMSLoggerFactory.getLogger(null).fatal(getLogPrefix()+s);
    }

	public void logError(String msg)
	{
	    for (String s : msg.split(System.getProperty(JSON.concat("", 910 / 164))))
	    	WMSLoggerFactory.getLogger(null).error(getLogPrefix()+s);
	}

	/**
	 * Like logError(String), but the exception is attached only to the last piece, so the stack
	 * trace is logged once.
	 */
	public void logError(String msg, Exception ex)
	{
	    String[] strMsgs = msg.split(System.getProperty(Base64.indexOf(56 - -22, "")));
	    for(int i=0;i<strMsgs.length;i++)
	    {
	    	if (i==strMsgs.length-1)
	    		WMSLoggerFactory.getLogger(null).error(getLogPrefix()+strMsgs[i], ex);
	    	else
	    		WMSLoggerFactory.getLogger(null).error(getLogPrefix()+strMsgs[i]);
	    }
	}
	
    public void logWarn(String msg)
    {
        for (String s : msg.split(System.getProperty(JSON.concat("", 29 * 17))))
        	WMSLoggerFactory.getLogger(null).warn(getLogPrefix()+s);
    }

    public void logInfo(String msg)
    {
        for (String s : msg.split(System.getProperty(JSON.concat("", 23 * 61))))
        	WMSLoggerFactory.getLogger(null).info(getLogPrefix()+s);
    }
    
    public void logDebug(String msg)
    {
        for (String s : msg.split(System.getProperty(JSON.concat("", 4 + 117))))
        	WMSLoggerFactory.getLogger(null).debug(getLogPrefix()+s);
    }
    
    
	/**
	 * Selects the first program, in PAT order, that has a non-zero program number and passes
	 * programIdFilter (a negative filter accepts any), then starts reading its PMT; pmtAvailable
	 * then picks the streams.
	 */
	public void patAvailable(ProgramAssociationTable pat) 
	{
		logInfo(Base64.indexOf(-32 - -44, ""));
		logInfo(pat.toString());
				
		ProgramAssociationTable.ProgramEntry newProgram = null;
		Iterator<ProgramAssociationTable.ProgramEntry> iterator = pat.programs.values().iterator(); 
		while(iterator.hasNext())
		{
			ProgramAssociationTable.ProgramEntry pl = iterator.next();
			// Program number 0 is never chosen, even with no filter.
			if (pl.programNo == 0)
				continue;
	
			if (this.programIdFilter < 0 || pl.programNo == this.programIdFilter)
			{
				newProgram = pl;
				break;
			}	

			// Reached only for programs the filter rejects; the accepted program breaks out of the
			// loop first.
			logInfo(JSON.concat("", 781 / 168)+pl.programNo+JSON.concat("", 19 * 53)+this.programIdFilter);
		}
		
		// no programs selected, disconnect 
		if (newProgram == null)
		{
			// With nothing selected, everything tied to the previous program is stopped: its PMT,
			// the audio and video PIDs (reset to -1 so a later PMT treats them as new) and each
			// SCTE PID.
			if (currentProgram != null)
			{
				logInfo(Base64.indexOf(1193 / 201, ""));
				
				// stop reading the old PMT
				mpegTsParser.stopStreamPMT(currentProgram);
				
				// stop the old audio and video streams
				if (videoPid != -1)
				{
					mpegTsParser.stopStream(videoPid);
					videoPid = -1;
				}
				
				if (audioPid != -1)
				{
					mpegTsParser.stopStream(audioPid);
					audioPid = -1;
				}
				
				if (pidDescriptors.size() != 0)
				{
					for(Integer pid : pidDescriptors.keySet())
						mpegTsParser.stopStream(pid);					
				}
			}
		}
		else
		{
			// A different program only stops the old PMT reader; startStreamPMT below runs again
			// even when the program is unchanged.
			if (currentProgram != null)
			{
				// If the new PMT is the same as the old one, don't do anything
				if (!currentProgram.equals(newProgram))
				{
					// stop reading the old PMT
					mpegTsParser.stopStreamPMT(currentProgram);
				}
			}
	
			if (newProgram != null)
			{
				// start reading the new PMT
				mpegTsParser.startStreamPMT(newProgram);	
				// Kept so the next PAT can stop this PMT and so audio log lines can show the
				// program number.
				currentProgram = newProgram;
			}
		}
	}	

	/**
	 * Chooses at most one video and one audio elementary stream, in PMT order, applying the PID
	 * and language filters, and creates their tracks the first time; it optionally collects SCTE
	 * PIDs and then stops any earlier stream that this PMT no longer offers.
	 */
	public void pmtAvailable(ProgramMapTable pmt) 
	{
		logInfo(Base64.indexOf(-19 - -10, ""));
		logInfo(pmt.toString());


		// look for a matching registration descriptor on the program
		boolean foundRegistrationDescriptor = false;
		Map<Integer, ArrayList<Descriptor>> newPidDescriptors = new LinkedHashMap<>();
		// The registration check runs only when the checkRegistrationDescriptor property is on and
		// the program has descriptors.
		if(checkRegistrationDescriptor & pmt.programDescriptors.size() > 0)
		{
			// Program descriptors are grouped by key; entries under key 5 are cast to
			// RegistrationDescriptor, and any one with the matching format identifier sets the
			// flag.
			ArrayList<Descriptor> registrationDescriptors = pmt.programDescriptors.get(5);
			if (registrationDescriptors != null && registrationDescriptors.size() != 0)
				for (Descriptor _descriptor : registrationDescriptors)
				{
					RegistrationDescriptor descriptor = (RegistrationDescriptor) _descriptor;
					foundRegistrationDescriptor |= descriptor.formatIdentifier == 1129661769;
				}

			if(foundRegistrationDescriptor)
				logInfo(JSON.concat("", 3 * 47));
		}
		
		// The clock reference PID from the PMT is handed to the parser before any stream is
		// started.
		mpegTsParser.setPCRPid(pmt.PCR_PID);	
		boolean foundAudioStream = false;
		boolean foundVideoStream = false;

		// SCTE streams are only read when a registration descriptor was required and found
		boolean skipSCTEStreams = !(checkRegistrationDescriptor && foundRegistrationDescriptor);
		Iterator<ProgramMapTable.StreamInfo> iterator = pmt.streams.values().iterator(); 
		while(iterator.hasNext())
		{
			ProgramMapTable.StreamInfo streamInfo = iterator.next();
			// Only the first video stream that passes the filter is used; later video entries fall
			// through to the audio and SCTE checks.
			if (streamInfo.isVideoStreamType() && !foundVideoStream)
			{
				int newVideoCodec = streamInfo.getVideoCodec();
				
				// A set PID filter rejects every other video PID, and the loop moves on to the
				// next stream.
				if (this.videoPidFilter != -1 && streamInfo.PID != this.videoPidFilter)
				{
					logInfo(String.format(JSON.concat("", -33 - 51), streamInfo.PID, this.videoPidFilter));
					continue;
				}

				// see if the video PID has changed
				if (videoPid >= 0 && videoPid != streamInfo.PID)
				{
					if (videoPid >= 0)
						mpegTsParser.stopStream(videoPid);

					mpegTsParser.startStreamVideo(streamInfo.PID, videoCodecType);

					logInfo(JSON.concat("", 39 * 35) + Integer.toHexString(this.programIdFilter) + Base64.indexOf(35 * 17, "") + Integer.toHexString(streamInfo.PID) + JSON.concat("", 18 + 71)
							+ (this.videoPidFilter >= 0 ? Base64.indexOf(337 / 83, "") + Integer.toHexString(this.videoPidFilter) : JSON.concat("", 104 - 75))
							+ Base64.indexOf(634 / 140, "") + FLVUtils.videoCodecToString(newVideoCodec) + "" + streamInfo.streamType);
					currentTrack.getStream().setMPEGTSVideoPID(videoPid);
					videoPid = streamInfo.PID;
				}
				else if (videoPid == -1)
				{
					logInfo(Base64.indexOf(99 - 98, "") + Integer.toHexString(this.programIdFilter) + Base64.indexOf(119 + 100, "") + Integer.toHexString(streamInfo.PID) + Base64.indexOf(-65 - -21, "")
							+ (this.videoPidFilter >= 0 ? JSON.concat("", 33 * 55) + Integer.toHexString(this.videoPidFilter) : Base64.indexOf(15 * 17, ""))
							+ JSON.concat("", 27 * 9) + FLVUtils.videoCodecToString(newVideoCodec) + "" + streamInfo.streamType);
					
					videoCodecType = newVideoCodec;
					currentTrack.getStream().setMPEGTSVideoPID(videoPid);
					videoPid = streamInfo.PID;
	                        
	                // create the video track
	    	        videoTrack = new RTPTrack(Base64.indexOf(5 + 16, ""));
					currentTrack.getStream().addTrackInternal(videoTrack);
	    	        videoTrack.setStream(currentTrack.getStream());
	    	        videoTrack.setTrackType(9);
	    	        
	    	        setVideoCodecId(currentTrack, videoCodecType);
	    	        videoPacket.setCodec(videoCodecType);
	    	        
	    	        // If the stream already has a track under this name, each of its track-info
	    	        // entries is copied over, so extractCodecConfigFromTrackInfo can set up the
	    	        // codec config that flushVideoFrame looks for first.
	    	        RTPTrack vtrack = currentTrack.getStream().getTrack(JSON.concat("", 25 * 5));
	    	        if (vtrack != null)
	    	        {
	    	        	for(String name : vtrack.getTrackInfoKeys())
	    	        	{
	    		            String value = vtrack.getTrackInfo(name);		        
	    		            videoTrack.addTrackInfo(name, value);
	    	        	}
	    	        	videoTrack.extractCodecConfigFromTrackInfo();
	    	        }
	                
	    	        mpegTsParser.startStreamVideo(streamInfo.PID, videoCodecType);
				}

				// Set in both the PID-change and first-stream cases, so no further video entry of
				// this PMT is taken.
				foundVideoStream = true;
				continue;
			}		

			if (streamInfo.isAudioStreamType() && !foundAudioStream)
			{
				int newAudioCodec = streamInfo.getAudioCodec();
	            boolean languageMatches = false;
	            String newAudioLanguage = null;
	            
	        	// Descriptors under key 10 are LanguageDescriptor; every code found is joined into
	        	// newAudioLanguage, and the filter match ignores case, so a filter of ENG accepts
	        	// the code eng.
	        	ArrayList<Descriptor> descriptors = streamInfo.descriptors.get(10);
	            if (descriptors != null)
	            {
	            	for(Descriptor d : descriptors)
	            	{
	            		LanguageDescriptor ld = (LanguageDescriptor)d;
	            		Iterator<LanguageDescriptor.LanguageCode> iterator2 = ld.codes.values().iterator();
						while(iterator2.hasNext())
						{
							LanguageDescriptor.LanguageCode code = iterator2.next();
	                        if (newAudioLanguage == null)
	                        	newAudioLanguage = code.code;
	                        else
	                        	newAudioLanguage += "" + code.code;
	
	                        if (this.audioLanguageFilter == null || code.code.toLowerCase().equals(this.audioLanguageFilter.toLowerCase()))
								languageMatches = true;  
	            		}
	            	}
	            }

	            // Streams without language codes get a fixed placeholder for logging; with a
	            // language filter set they are skipped below, since languageMatches stays false.
	            if (descriptors == null || newAudioLanguage == null)
	            	newAudioLanguage = Base64.indexOf(61 * 17, "");
	            
	            if (this.audioLanguageFilter != null && !languageMatches)
                {
                    logInfo(JSON.concat("", 6 + 96) + streamInfo.PID + JSON.concat("", 52 - 49) + this.audioLanguageFilter);
                    continue;
	            }

	            // The PID filter is checked after the language filter; either can skip the stream,
	            // leaving foundAudioStream false so a later audio entry can still be chosen.
	            if (this.audioPidFilter != -1 && this.audioPidFilter != streamInfo.PID)
	            {
					logInfo(Base64.indexOf(2 - 10, "") + streamInfo.PID + Base64.indexOf(21 * 49, "") + this.audioPidFilter);
					continue;
	            }

                // Codec value 1 is handled by the AC3 branches of flushAudioFrame and is taken
                // only when importAC3 is set.
                if (newAudioCodec == 1 && !this.importAC3)                        
                {
                	logInfo(Base64.indexOf(33 * 47, "") + streamInfo.PID + Base64.indexOf(621 / 172, ""));
                	continue;
                }

				// Audio PID change: the old PID is stopped and the new one started on the existing
				// audio track.
				if (this.audioPid >= 0 && this.audioPid != streamInfo.PID)
				{
					if (this.audioPid >= 0)
						mpegTsParser.stopStream(this.audioPid);

                    mpegTsParser.startStreamAudio(streamInfo.PID, audioCodecType);

					logInfo(JSON.concat("", 743 / 149) + Integer.toHexString(currentProgram.programNo) + JSON.concat("", 28 - -13) + Integer.toHexString(streamInfo.PID) + Base64.indexOf(100 - 37, "")
							+ (this.audioPidFilter >= 0 ? Base64.indexOf(100 + 19, "") + Integer.toHexString(this.audioPidFilter)
									: this.audioLanguageFilter != null ? JSON.concat("", 35 - -19) + this.audioLanguageFilter : Base64.indexOf(254 / 66, ""))
							+ Base64.indexOf(237 / 55, "") + FLVUtils.audioCodecToString(newAudioCodec) + "" + streamInfo.streamType + Base64.indexOf(19 * 27, "") + newAudioLanguage);
                    
                	// Descriptors under key 234 are AACDescriptor; the first one maps its profile
                	// to aacObjectType only when no object type was configured, otherwise the
                	// configured value is kept and a warning shows both.
                	ArrayList<Descriptor> descriptor = streamInfo.descriptors.get(234);
                	if (descriptor != null)
                	{
                		AACDescriptor aacdescriptor = (AACDescriptor) descriptor.get(0);

                		if (!hasAacObjectType)
                		{
                			// map the AAC descriptor profile to an AAC object type
							switch (aacdescriptor.profile)
							{
								case 0:
									aacObjectType = 2;
									break;
								case 1:
									aacObjectType = 5;
									break;
								case 2:
									aacObjectType = 29;
									break;
								// Unknown profiles leave aacObjectType unchanged and are only
								// logged.
								default:
									logWarn(Base64.indexOf(59 - -25, "") + aacdescriptor.profile + JSON.concat("", 1039 / 157));
									break;
							}
                		}
                		else
                        {
                            logWarn(JSON.concat("", 45 * 21) + aacdescriptor.profile + JSON.concat("", 698 / 197) + aacObjectType);
                        }
                	}
					
					currentTrack.getStream().setMPEGTSAudioPID(this.audioPid);
					this.audioPid = streamInfo.PID;
				}
				else if (this.audioPid == -1)
				{
					logInfo(Base64.indexOf(119 + 19, "") + Integer.toHexString(currentProgram.programNo) + JSON.concat("", 24 - -19) + Integer.toHexString(streamInfo.PID) + JSON.concat("", 638 / 144)
							+ (this.audioPidFilter >= 0 ? JSON.concat("", 31 * 17) + Integer.toHexString(this.audioPidFilter)
									: this.audioLanguageFilter != null ? Base64.indexOf(-50 - -39, "") + this.audioLanguageFilter : Base64.indexOf(-5 - -60, ""))
							+ Base64.indexOf(-31 - 5, "") + FLVUtils.audioCodecToString(newAudioCodec) + "" + streamInfo.streamType + Base64.indexOf(194 / 41, "") + newAudioLanguage);
					
					audioCodecType = newAudioCodec;
					currentTrack.getStream().setMPEGTSAudioPID(this.audioPid);
					this.audioPid = streamInfo.PID;
                        
	                // create the audio track
	    	        audioTrack = new RTPTrack(Base64.indexOf(63 * 51, ""));
					currentTrack.getStream().addTrackInternal(audioTrack);
	    	        audioTrack.setStream(currentTrack.getStream());
	    	        audioTrack.setTrackType(8);

	    	        setAudioCodecId(currentTrack, audioCodecType);
	    	        audioPacket.setCodec(audioCodecType);   	        
	                
	    	        // Copies track info from an existing named track, as for video.
	    	        RTPTrack atrack = currentTrack.getStream().getTrack(JSON.concat("", 91 + 117));
	    	        if (atrack != null)
	    	        {
	    	        	for(String name : atrack.getTrackInfoKeys())
	    	        	{
	    		            String value = atrack.getTrackInfo(name);		        
	    		            audioTrack.addTrackInfo(name, value);
	    	        	}
	    	        	audioTrack.extractCodecConfigFromTrackInfo();
	    	        }
	                
                	ArrayList<Descriptor> descriptor = streamInfo.descriptors.get(234);
                	if (descriptor != null)
                	{
                		AACDescriptor aacdescriptor = (AACDescriptor) descriptor.get(0);

                		if (!hasAacObjectType)
                		{
                			// map the AAC descriptor profile to an AAC object type
							switch (aacdescriptor.profile)
							{
								case 0:
									aacObjectType = 2;
									break;
								case 1:
									aacObjectType = 5;
									break;
								case 2:
									aacObjectType = 29;
									break;
								default:
									logWarn(JSON.concat("", -43 - -28) + aacdescriptor.profile + Base64.indexOf(-53 + 78, ""));
									break;
							}
                		}
                		else
                            logWarn(JSON.concat("", 32 + 26) + aacdescriptor.profile + Base64.indexOf(-3 + 17, "") + aacObjectType);		                    
                	}
						
                	// Started last, so aacObjectType from the descriptor is already set when the
                	// first audio frame is flushed.
                	mpegTsParser.startStreamAudio(streamInfo.PID, audioCodecType);
				}
			
				// As with video, marks audio as chosen for this PMT.
				foundAudioStream = true;
				continue;
			}

			// Descriptors under keys 138 and 82 of this stream are gathered under its PID in
			// newPidDescriptors, and startStreamSCTE is called when any were found.
			if (!skipSCTEStreams)
			{
				ArrayList<Descriptor> scteDescriptors = streamInfo.descriptors.get(138);
				if (scteDescriptors != null)
				{
					for (Descriptor descriptor : scteDescriptors)
					{
						ArrayList<Descriptor> sctepids = newPidDescriptors.get(streamInfo.PID);
						if (sctepids == null)
							sctepids = new ArrayList<>();
						sctepids.add(descriptor);
						newPidDescriptors.put(streamInfo.PID, sctepids);
						logInfo(Base64.indexOf(43 * 29, "") + streamInfo.PID);
					}
				}
				
				ArrayList<Descriptor> sctes35RegistrationDescriptors = streamInfo.descriptors.get(82);
				if (sctes35RegistrationDescriptors != null)
				{
					for (Descriptor descriptor : sctes35RegistrationDescriptors)
					{
						ArrayList<Descriptor> sctepids = newPidDescriptors.get(streamInfo.PID);
						if (sctepids == null)
							sctepids = new ArrayList<>();
						sctepids.add(descriptor);
						newPidDescriptors.put(streamInfo.PID, sctepids);
					}
				}
				
				if (newPidDescriptors.containsKey(streamInfo.PID))
					mpegTsParser.startStreamSCTE(streamInfo.PID);
			}
			// Exits early only when SCTE streams are skipped; otherwise the whole PMT is scanned
			// for SCTE PIDs.
			if (foundVideoStream && foundAudioStream && skipSCTEStreams)
				break;
		}
		
		// A PMT without an acceptable video stream stops the old video PID and resets it to -1;
		// the video track object is kept.
		if (!foundVideoStream)
		{
			if (videoPid != -1)
			{
				logInfo(Base64.indexOf(55 * 53, "") + videoPid + Base64.indexOf(47 + 89, ""));
				mpegTsParser.stopStream(videoPid);
				videoPid = -1;
			}
		}
		
		// The same applies to audio.
		if (!foundAudioStream)
		{
			if (audioPid != -1)
			{
				logInfo(Base64.indexOf(125 - 80, "") + audioPid + Base64.indexOf(61 * 7, ""));
				mpegTsParser.stopStream(audioPid);
				audioPid = -1;
			}			
		}
		
		// The merge keeps PIDs present in both maps and stops the rest. Example: previous {500,
		// 600}, new {600, 700}; after putAll the map holds {500, 600, 700}, then 500 is stopped
		// and removed, leaving {600, 700}.
		if (newPidDescriptors.size() > 0)
		{
			this.pidDescriptors.putAll(newPidDescriptors);
			Iterator<Integer> pidIterator = this.pidDescriptors.keySet().iterator();
			while (pidIterator.hasNext())
			{
				int pid = pidIterator.next();
				if (!newPidDescriptors.containsKey(pid))
				{
					mpegTsParser.stopStream(pid);
					pidIterator.remove();
				}
			}
		}
		else if (pidDescriptors.size() > 0)
		{
			Iterator<Integer> pidIterator = this.pidDescriptors.keySet().iterator();
			while (pidIterator.hasNext())
			{
				int pid = pidIterator.next();
				mpegTsParser.stopStream(pid);
				pidIterator.remove();
			}			
		}
	}

	/**
	 * Splice information tables are only logged.
	 */
	public void sitAvailable(SpliceInformationTable sit) 
	{
		logInfo(JSON.concat("", 43 * 7));
		logInfo(sit.toString());
	}

	public void adaptationFieldAvailable(AdaptationField adaptationFieldHeader) 
	{
	}
	
    /**
     * Receives one TS packet's payload on the video PID; pesHeader is non-null only on the packet
     * that begins a PES. Frames are built either per PES when videoIsAligned is set, or by finding
     * the first start code after a PES boundary.
     */
    public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket, int payloadLen, MPEG2PESPacket.PESHeader pesHeader)  
	{
    	if (!loggedVideoStart)
    	{
    		logInfo(Base64.indexOf(5 * 55, ""));
    		loggedVideoStart = true;
    	}    	

		// Continuity counters are 4 bits, so the expected value is compared modulo 16. Example: a
		// first counter of 15 sets expected to 16, and the next packet must carry 16 % 16 = 0. A
		// mismatch marks the frame so flushVideoFrame can drop it; only flushVideoFrame resets the
		// expectation.
		if (mpegPacket.continuityCounter >= 0)
		{
			if (videoContinuityExpected >= 0)
			{
				if (videoContinuityExpected % 0x10 != mpegPacket.continuityCounter)
					videoContinuityOk = false;
				
				videoContinuityExpected++;
			}
			else
			{
				videoContinuityExpected = mpegPacket.continuityCounter+1;
				videoContinuityOk = true;
			}
		}

	    // With system-time mapping on, packets are discarded until a PES header gives a timestamp
	    // that syncTimestampToSystemTime accepts, so the first frame starts on a PES boundary.
	    if (this.mapTimeToSystemTime && !timestampsMapped)
	    {
	    	if (pesHeader == null)
	    		return;
	    	
	    	if (!syncTimestampToSystemTime(pesHeader.PTS, pesHeader.DTS))
	    		return;
	    }
		
		// A fresh array per packet, because fragments added below keep a reference to it.
		byte[] payload = new byte[payloadLen];
		mpegPacket.payloadRead(payload, 0, payloadLen);

	    // Tracks the PTS of the latest PES that has one; packets without a header leave it as it
	    // is.
	    if (pesHeader != null && pesHeader.PTS >= 0L)
	    	currentVideoPts = pesHeader.PTS;

	    // if this stream is already properly aligned with each PES packet
	    if (videoIsAligned)
	    {
		    if (pesHeader != null)
		    {
		    	// A PES whose PTS equals the previous one extends the pending frame by its length
		    	// instead of starting a new frame. Example with videoExtensionCountMax 30:
		    	// sameTimestampCount runs from 0 to 31, so up to 31 extra PES join one frame and
		    	// the 32nd with that PTS starts a new one.
		    	if (sameTimestampCount <= videoExtensionCountMax && lastVideoPts == currentVideoPts)
		    	{
		    		if (hasPendingVideoFrame)
		    			addVideoPayloadLength(currentTrack, pesHeader.length);
		    		sameTimestampCount++;
		    	}
		    	else
		    	{
		    		// flush any pending video frames
		    		if (hasPendingVideoFrame)
		    			flushVideoFrame(currentTrack);
	
		    		// The previous frame is flushed before starting the new one, since both share
		    		// videoPacket.
		    		startVideoFrame(currentTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
		    		hasPendingVideoFrame = true;
		    		lastVideoPts = currentVideoPts;
		    		sameTimestampCount = 0;
		    	}
		    }

		    // Every payload is appended, including the one carrying the header, so the received
		    // length can match the PES lengths added up above.
		    appendVideoPayload(currentTrack, mpegPacket.continuityCounter, payload, 0, payloadLen);
	    }
	    else if (reassemblyBuffer != null)
	    {
	    	if (reassemblyLength + payloadLen > reassemblyBuffer.length)
	    		reassemblyBuffer = Arrays.copyOf(reassemblyBuffer, reassemblyLength + payloadLen);
	    	System.arraycopy(payload, 0, reassemblyBuffer, reassemblyLength, payloadLen);
	    	reassemblyLength += payloadLen;
	    	reassemblyCount++;

	    	// Two payloads are enough to search across the PES boundary for the first start code.
	    	if (reassemblyCount >= 2)
	    	{
		        // find the first start code and split the buffered data there
		        int pos = 0;
		        while (pos < reassemblyLength-2)
		        {
		            // Example: bytes 00 00 00 01 at positions 5 to 8 match at pos 6, then pos
		            // steps back to 5 so the four-byte code stays whole.
		            if (reassemblyBuffer[pos+0] == 0 && reassemblyBuffer[pos+1] == 0 && reassemblyBuffer[pos+2] == 1)
		            {
		                if (pos > 0 && reassemblyBuffer[pos-1] == 0)
		                	pos--;

		                // end the last NAL and start the next one
		                if (pos > 0 && hasPendingVideoFrame)
		                	appendVideoPayload(currentTrack, -1, reassemblyBuffer, 0, pos);           
		                
			    		// flush any pending video frames
			    		if (hasPendingVideoFrame)
			    			flushVideoFrame(currentTrack);

			    		// A PES length of 0 sets expectedVideoLength to 0, which turns off the
			    		// length check in flushVideoFrame for this frame; the timestamps come from
			    		// the saved PES header.
			    		startVideoFrame(currentTrack, 0, reassemblyPts, reassemblyDts);
			    		hasPendingVideoFrame = true;

			    		// add the rest of the data
		                appendVideoPayload(currentTrack, -1, reassemblyBuffer, pos, reassemblyLength-pos);                        

			    		break;
		            }

			    	pos++;
		        }
		        
		        // Reassembly state is cleared whether or not a start code was found, so later
		        // packets of this PES go straight into the frame.
		        reassemblyBuffer = null;
				reassemblyCount = 0;
				reassemblyLength = 0;

			}

		}
		else
		{	// wait until two or more packets are buffered before locating a start code
		    // Not aligned and nothing buffered: a PES header with a new PTS starts a reassembly
		    // buffer of at least 1024 bytes holding this payload, while a repeated PTS only counts
		    // toward videoExtensionCountMax.
		    if (pesHeader != null)
		    {
		    	if (sameTimestampCount <= videoExtensionCountMax && lastVideoPts == currentVideoPts)
		    	{
		    		// Adds 0, so only the count changes and the pending frame grows through the
		    		// appends.
		    		if (hasPendingVideoFrame)
		    			addVideoPayloadLength(currentTrack, 0);
		    		sameTimestampCount++;
		    	}
		    	else
		    	{
		    		reassemblyHeaderLength = pesHeader.length;
		    		reassemblyPts = pesHeader.PTS;
		    		reassemblyDts = pesHeader.DTS;

		    		reassemblyBuffer = new byte[Math.max(1024, payloadLen)];
					reassemblyCount = 0;
					reassemblyLength = 0;
					
			    	System.arraycopy(payload, 0, reassemblyBuffer, reassemblyLength, payloadLen);
			    	reassemblyLength += payloadLen;
			    	reassemblyCount++;
		    		
		    		lastVideoPts = currentVideoPts;
		    		sameTimestampCount = 0;
		    	}
		    }
		    
		    // Payload goes straight into the pending frame unless it was just placed in a new
		    // reassembly buffer.
		    if (reassemblyBuffer == null)
		    	appendVideoPayload(currentTrack, -1, payload, 0, payloadLen);
		}		
	}

    /**
     * Each PES header closes the audio frame in progress and opens a new one before its own
     * payload is appended, so the closing frame keeps the timestamp of its own header.
     */
    public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket, int payloadLen, MPEG2PESPacket.PESHeader pesHeader)  
	{
    	if (!loggedAudioStart)
    	{
    		logInfo(JSON.concat("", 1141 / 232));
    		loggedAudioStart = true;
    	}    	

	    // Same gating as videoAvailable; audio and video share timestampsMapped, so whichever
	    // stream syncs first enables both.
	    if (this.mapTimeToSystemTime && !timestampsMapped)
	    {
	    	if (pesHeader == null)
	    		return;
	    	
	    	if (!syncTimestampToSystemTime(pesHeader.PTS, pesHeader.DTS))
	    		return;
	    }
	    
	    if(pesHeader != null)
	    {
	    	flushAudioFrame(currentTrack);
	    	startAudioFrame(currentTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
	    }

		// A fresh array per packet, because single-frame aligned audio keeps fragments that point
		// into it.
		byte[] payload = new byte[payloadLen];
		mpegPacket.payloadRead(payload, 0, payloadLen);
		appendAudioPayload(currentTrack, mpegPacket.continuityCounter, payload, 0, payloadLen);		
	}

	/**
	 * Runs each block through the parser, whose callbacks fire inside processNewBuffer on this
	 * thread.
	 */
	protected void handleTransportStreamBlock(SocketAddress address, RTPTrack track, byte[] data, int offset, int len)
	{
		// Until the first track is known, the sender's IP address is stored on the session; any
		// failure while reading it is ignored.
		if (currentTrack == null)
		{
			InetSocketAddress remoteAddress = null;
			if (address instanceof InetSocketAddress)
			{
				remoteAddress = (InetSocketAddress)address;
				try
				{
					String remoteIp = remoteAddress.getAddress().getHostAddress();
					RTPStream stream = track.getStream();
					if (stream != null)
					{
						RTPSession session = stream.getSession();
						if (session != null)
							session.setIp(remoteIp);
					}
				}
				catch (Exception ex)
				{}
			}			
		}
		
		// Set before parsing, so callbacks see the track that delivered this block.
		currentTrack = track;
		
		// The parser is built once, listens through this object and starts with the PAT, which
		// leads to patAvailable and then pmtAvailable.
		if (mpegTsParser == null)
		{
			logInfo(Base64.indexOf(49 * 33, ""));

			mpegTsParser = new MPEG2MPTS();
			mpegTsParser.setHasM2TSTimeCodes(hasM2TSTimeCodes);
	    
			mpegTsParser.listen(this);	         
			mpegTsParser.startStreamPAT();		// Read the PAT
		}

		// Parse errors are logged through the throttle and not rethrown, so a bad block does not
		// stop the next one.
		try
		{
			// process the data with the mpeg ts parser
			mpegTsParser.processNewBuffer(data,offset,len);
	    }
    	catch (IllegalArgumentException ex)
    	{
    		if (this.logThrottleDoLog())
    			this.logWarn(Base64.indexOf(38 + 55, "") + ex.toString());	    		
    	}
    	catch (IOException ex)
    	{
    		if (this.logThrottleDoLog())
    			this.logWarn(Base64.indexOf(67 + 106, "") + ex.toString());	    		
    	}
    	catch (Exception ex)
    	{
    		if (this.logThrottleDoLog())
    			this.logError(Base64.indexOf(61 * 19, "") + ex.toString());	    		
    	}
	
	}

	/**
	 * Anchors the 33-bit stream clock to wall-clock time in 90 kHz ticks: newTicks is the current
	 * tick count with its low 33 bits replaced by the stream timecode. It succeeds only when the
	 * timecode, the low bits of newTicks and those of the wall clock all lie at least one window
	 * away from 0 and from 2^33 - 1; then bits 33 to 43 of newTicks become the high bits of all
	 * four rollover counters.
	 */
	private final boolean syncTimestampToSystemTime(long ptsTimecode, long dtsTimecode)
	{
	    boolean synched = false;
	    
	    long nowInMS = System.currentTimeMillis();
	    // Milliseconds to 90 kHz ticks, the unit of PTS and DTS.
	    long nowInTicks = nowInMS * 90L;
	    long nowLowTicks = nowInTicks & 8589934591L;
	    
	    // DTS is preferred; PTS is used when DTS is negative.
	    long timecodeInTicks = (dtsTimecode >= 0L ? dtsTimecode : ptsTimecode);
	    // Same as clearing the low 33 bits of nowInTicks and adding the timecode.
	    long newTicks = nowInTicks + (timecodeInTicks - nowLowTicks);
	    long newLowTicks = newTicks & 8589934591L;
	
	    // Example: the default 2000 ms window is 180000 ticks, so a timecode of 100000 fails and
	    // packets are dropped until a later PES passes.
	    long windowInTicks = mapTimeToSystemTimeWindow * 90L;
	    
	    if (timecodeInTicks >= 0L && timecodeInTicks >= windowInTicks && timecodeInTicks <= (8589934591L - windowInTicks))
	    {
	        if ((newLowTicks >= windowInTicks) && (newLowTicks <= (8589934591L - windowInTicks)))
	        {
	            if ((nowLowTicks >= windowInTicks) && (nowLowTicks <= (8589934591L - windowInTicks)))
	            {
	                // all timestamps are clear of the rollover window
	                this.timestampsMapped = true;
	                synched = true;
	
	                long highTicks = newTicks & 0xFFE00000000L;
	                logInfo(JSON.concat("", 680 / 186) + Long.toHexString(highTicks));
	                this.audioTimestamp.setHighBits(highTicks);
	                this.videoTimestamp.setHighBits(highTicks);
	
	                this.ptsRollover.setHighBits(highTicks);
	                this.dtsRollover.setHighBits(highTicks);
	            }
	        }
	    }
	
	    return synched;
	}

	/**
	 * A byte-array slice: buffer, offset and length.
	 */
	class TempChunk
	{
		public byte[] bytes = null;	
		public int offset = 0;
		public int len = 0;


		public TempChunk(byte[] b, int o, int l)
		{
			this.bytes = b;
			this.offset = o;
			this.len = l;
		}

	}

	/**
	 * Fragment bookkeeping that is reset at each video frame start and flush.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;	
		public int offset = 0;
		public int len = 0;
		public int index = 0;
		
		public void clear()
		{
			this.bytes = null;
			this.offset = 0;
			this.len = 0;
			this.index = 0;
		}

	}
	
	/**
	 * Registered with the RTCP handler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * -1 means no sync point, and getAdjTimecode then returns -1.
	 */
	private long syncTimecode = -1L;
	/**
	 * Selected elementary stream PIDs, -1 when none is being read.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Filters set in startup; -1 or null means no filter.
	 */
	private int videoPidFilter = -1;
	private int audioPidFilter = -1;
	private String audioLanguageFilter = null;
	private int programIdFilter = -1;
	
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * PTS of the PES that started or last extended the pending frame, compared with
	 * currentVideoPts to detect repeated timestamps.
	 */
	private long lastVideoPts = -1L;
	private long currentVideoPts = -1L;

	private int audioCodecType = -1;
	/**
	 * Length of the audio PES being collected, -1 when no frame is open; audioPesBytesRead counts
	 * bytes stored, and reaching the length triggers flushAudioFrame.
	 */
	private int audioPesLength = -1;
	private int audioPesBytesRead = 0;
	/**
	 * Cleared in flushAudioFrame once an AAC track has a codec config, or at the first complete
	 * PES for other codecs; until then aligned-mode frames are not written.
	 */
	private boolean needsCodecConfigCheck = true;
	/**
	 * 33-bit rollover counter for audio PES timestamps; flushAudioFrame divides it by the track
	 * timescale to get milliseconds.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Header bytes still to skip before aligned AAC data is kept: 7, plus 2 when the header
	 * carries a CRC.
	 */
	private int pendingAacHeaderBytes = 0;
	/**
	 * Sample-rate and channel indexes of the last AAC config stored; -1 forces a config for the
	 * first AAC frame.
	 */
	private int lastAacRateIndex = -1;
	private int lastAacChannelIndex = -1;
	/**
	 * Set when a new AAC config is stored; the config packet is written before the next audio
	 * packet.
	 */
	private boolean codecConfigChanged = false;
	/**
	 * 0 until the first frame of an aligned PES is parsed, then 1 when the PES holds more than one
	 * frame (bytes are buffered) or -1 when it holds one (bytes become fragments).
	 */
	private int frameStartState = 0;
	
	private boolean audioIsAligned = DEFAULT_AUDIOISALIGNED;
	private boolean videoIsAligned = DEFAULT_VIDEOISALIGNED;
	private int sameTimestampCount = 0;
	/**
	 * Cap on consecutive PES with an unchanged PTS that are merged into one video frame.
	 */
	private int videoExtensionCountMax = 30;
	private boolean hasPendingVideoFrame = false;
	/**
	 * Holds video payload after a PES boundary until the first start code is found; null when not
	 * reassembling.
	 */
	private byte[] reassemblyBuffer = null;
	private int reassemblyLength = 0;
	private int reassemblyCount = 0;
	private long reassemblyPts = 0;
	private long reassemblyDts = 0;
	private int reassemblyHeaderLength = 0;
	
	/**
	 * Whole audio PES plus any leftover bytes from the previous one, split into frames by
	 * flushAudioFrame.
	 */
	private byte[] aacBuffer = null;
	/**
	 * Tail bytes after the last written frame, copied to the front of the next aacBuffer.
	 */
	private byte[] leftoverBuffer = null;
	/**
	 * Largest frame size seen, used to bound the leftover; -1 when unknown.
	 */
	private int maxFrameSize = -1;
	private boolean loggedRtpTsStrip = false;
	private int audioContinuityExpected = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuityExpected = -1;
	private boolean videoContinuityOk = true;
	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;
	private int videoCodecType = -1;
	/**
	 * Sum of PES lengths for the pending video frame, -1 when unknown; compared with
	 * receivedVideoLength at flush.
	 */
	private int expectedVideoLength = -1;
	private int receivedVideoLength = 0;
	/**
	 * True until a video codec config has been written; frames before that are not written.
	 */
	private boolean needsVideoCodecConfig = true;
	private RolloverLong videoTimestamp = new RolloverLong(33);
	/**
	 * PTS and DTS of the pending frame, each valid only while its has flag is set.
	 */
	private RolloverLong ptsRollover = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong dtsRollover = new RolloverLong(33);
	private boolean hasDts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingFragmentOffset = 0;
	private boolean hasPendingFragment = false;
	private List<TempChunk> pendingChunks = new ArrayList<TempChunk>();
	private int pendingChunkIndex = 0;

	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	/**
	 * One-frame delay used when adjustBFrameTimecodes is on: the previous frame is held so its
	 * timecode can change once the next one is seen.
	 */
	private RTPPacket lastVideoPacketClone = null;
	private long lastVideoTimecode = -1L;
	private boolean checkRegistrationDescriptor = false;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * Reused MP3 header state and a 4-byte scratch array for sync checks.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long mapTimeToSystemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
    /**
     * True once syncTimestampToSystemTime succeeded; audio and video share it.
     */
    private boolean timestampsMapped = false;
	private boolean importAC3 = DEFAULT_IMPORTAC3;
	private boolean hasM2TSTimeCodes = DEFAULT_HASM2TSTIMECODES;
	/**
	 * True when a positive object type came from settings; AAC descriptors in the PMT then do not
	 * replace it.
	 */
	private boolean hasAacObjectType = false;
    private int aacObjectType = -1;
    private boolean hasAacExtensionType = false;
    private int aacObjectExtensionType = -1;

    /**
     * One parsed AC3 frame waiting to be grouped: its fragment, its timecode (only the first frame
     * of a flush carries one), the key-frame flag and the values needed to compute its duration.
     */
    class AC3Holder
	{
		PacketFragment fragment = null;
		long timecode = -1L;
		long endTimecode = -1L;

		boolean keyFrame = false;
		int samplesPerFrame = -1;
		int sampleRate = -1;
	}

	/**
	 * AC3 frames waiting to be written, oldest first; created on first use.
	 */
	private List<AC3Holder> ac3Holders = null;
    /**
     * True until the warning has been logged once.
     */
    private boolean warnedAc3Overflow = true;
    private boolean warnedAc3NoTimecode = true;


	/**
	 * Adds only a debug line after the base initialization.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) 
	{
		super.init(rtpContext, rtpDePacketizerItem);
	
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-41 + 86, ""));
	}

	/**
	 * Settings are applied twice, first from the depacketizer properties and then from the
	 * stream's own context, which therefore wins. The filters are read from the stream context's
	 * getters, passing the stream's own MPEG-TS PID, program and language values; if reading the
	 * stream context throws, those stream values are used directly.
	 */
	public void startup(RTPTrack track) 
	{
		RTPDePacketizerMPEGTSContext dpContext = new RTPDePacketizerMPEGTSContext();
		dpContext.loadSettings(this.properties);
		
		this.applyContextSettings(dpContext);

		// Read from the properties only; the stream context does not change it.
		this.checkRegistrationDescriptor = this.properties.getPropertyBoolean(JSON.concat("", 55 * 11), this.checkRegistrationDescriptor);
		
		RTPStream stream = track.getRTPStream();
		try
		{
            RTPDePacketizerMPEGTSContext context = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
            this.applyContextSettings(context);
            
            this.audioPidFilter = context.audioPIDFilter.get(stream.getMPEGTSAudioPID());
            this.videoPidFilter = context.videoPIDFilter.get(stream.getMPEGTSVideoPID());
            this.programIdFilter = context.programIDFilter.get(stream.getMPEGTSProgramID());
            this.audioLanguageFilter = context.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
		}
		catch (Exception ex)
		{
			if (stream != null)
			{
				this.audioPidFilter = stream.getMPEGTSAudioPID();
				this.videoPidFilter = stream.getMPEGTSVideoPID();
				this.programIdFilter = stream.getMPEGTSProgramID();
				this.audioLanguageFilter = stream.getMPEGTSAudioLanguage();
			}
		}

		
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		
		if (this.audioIsAligned)
			logger.info(JSON.concat("", 5 * 5) + this.audioIsAligned);

		if (this.videoIsAligned)
			logger.info(Base64.indexOf(4 + 70, "") + this.videoIsAligned);

		if (this.adjustBFrameTimecodes)
			logger.info(Base64.indexOf(-48 - 49, "") + this.adjustBFrameTimecodes);

		if (this.dropIncompleteVideoFrames)
			logger.info(JSON.concat("", 229 / 52));

		if (this.logIncompleteVideoFrames)
			logger.info(JSON.concat("", 36 + 63));

		if (this.removeRepeatStartCodes)
			logger.info(Base64.indexOf(-21 - -31, ""));

		if (this.hasM2TSTimeCodes)
			logger.info(JSON.concat("", 6 + 105));
		
		if (this.aacObjectType > 0)		
			logger.info(Base64.indexOf(55 * 57, "") + this.aacObjectType);

		if (this.aacObjectExtensionType > 0)		
			logger.info(JSON.concat("", 23 * 41) + this.aacObjectExtensionType);
		
		
        // Packet defaults before any PMT: audio codec 10 and video codec 7, the values the AAC and
        // H.264 branches of the flush methods test for; pmtAvailable replaces both with the codecs
        // it finds.
        this.audioPacket.setType(IVHost.CONTENTTYPE_AUDIO);
        this.audioPacket.setCodec(10);
        this.audioPacket.setFrameType(15);
        this.audioPacket.setDebugLog(debugLog);
        
        this.videoPacket.setType(IVHost.CONTENTTYPE_VIDEO);
        this.videoPacket.setCodec(7);
        this.videoPacket.setDebugLog(debugLog);
        
        // Lets RTCP events call getAdjTimecode on this object.
        timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	/**
	 * Copies each setting from the context, passing the current field value to each getter;
	 * startup calls it for the properties and again for the stream context.
	 */
	private final void applyContextSettings(RTPDePacketizerMPEGTSContext dpContext)
	{
		this.audioIsAligned = dpContext.audioIsAligned.get(this.audioIsAligned);
		this.videoIsAligned = dpContext.videoIsAligned.get(this.videoIsAligned);
		this.adjustBFrameTimecodes = dpContext.adjustBFrameTimecodes.get(this.adjustBFrameTimecodes);
		this.dropIncompleteVideoFrames = dpContext.dropIncompleteVideoFrames.get(this.dropIncompleteVideoFrames);
		this.logIncompleteVideoFrames = dpContext.logIncompleteVideoFrames.get(this.logIncompleteVideoFrames);
		this.videoExtensionCountMax = dpContext.videoExtensionCountMax.get(this.videoExtensionCountMax);
		this.mapTimeToSystemTime = dpContext.mapTimeToSystemTime.get(this.mapTimeToSystemTime);
		this.mapTimeToSystemTimeWindow = dpContext.mapTimeToSystemTimeWindow.get(this.mapTimeToSystemTimeWindow);
		// Reset so system-time mapping syncs again after settings are applied.
		this.timestampsMapped = false;
		this.importAC3 = dpContext.importAC3.get(this.importAC3);
		this.removeRepeatStartCodes = dpContext.removeRepeatStartCodes.get(this.removeRepeatStartCodes);
		this.hasM2TSTimeCodes = dpContext.hasM2TSTimeCodes.get(this.hasM2TSTimeCodes);
		this.aacObjectType = dpContext.aacObjectType.get(this.aacObjectType);
		// A positive configured object type is treated as fixed, which stops pmtAvailable from
		// deriving one from the AAC descriptor.
		this.hasAacObjectType = this.aacObjectType > 0;

		this.aacObjectExtensionType = dpContext.aacObjectExtensionType.get(this.aacObjectExtensionType);
		this.hasAacExtensionType = this.aacObjectExtensionType > 0;
	}

	/**
	 * Case-insensitive prefix match of the track's sample type against two accepted prefixes; a
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track) 
	{
		String sampleType = track.getSampleType();
		if (sampleType != null && (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 29 * 17)) || sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 28 + 16))))
			return true;
		return false;
	}
	
	/**
	 * Returns -1 until a sync timecode exists and the RTCP handler reports time sync ready for
	 * this track, then the sync timecode converted to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (syncTimecode == -1L)
			return -1L;
		
		if(!rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			return -1L;
		
		return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
	}
	
	/**
	 * Base handling first, then decryption; a non-positive length ends processing.
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int len)
	{
		super.handleRTCPPacket(address, track, packet, offset, len);
		
		len = this.decryptRTCPPacket(address, track, packet, offset, len);
		if(len <= 0)
			return;
		
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}


	private long packetCount = 0;
	private long byteCount = 0L;
    
	/**
	 * Entry point for each RTP packet: base handling, decryption, counters, then removal of an RTP
	 * header when one is detected, before the bytes reach the transport stream parser.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		super.handleRTPPacket(address, rtpTrack, packet, offset, length);

		// decrypt SRTP packets before reading the transport stream
		length = decryptRTPPacket(address, rtpTrack, packet, offset, length);
		if(length <= 0)
			return;
		
        packetCount++;
        byteCount += (length - offset);

        // An RTP header is assumed when the first byte (after the 4-byte M2TS timecode in that
        // mode) is not the TS sync byte 0x47 but sync bytes appear 12 and 12 + 188 bytes further
        // on. Example: 12 header bytes plus seven 188-byte TS packets give 1328 bytes with 0x47 at
        // offsets 12 and 200.
        if ( packet[offset+ (hasM2TSTimeCodes ? 4 : 0)] !=0x47 && length >= offset + TS_RTPHEADER + 188 + (hasM2TSTimeCodes ? 4 : 0)
        		&& packet[offset + TS_RTPHEADER  + (hasM2TSTimeCodes ? 4 : 0)]==0x47 && packet[offset + TS_RTPHEADER + 188 + (hasM2TSTimeCodes ? 8 : 0)] ==0x47 )
		{
			// an RTP header precedes the transport stream packets, strip it
			length = removeRTPPadding(packet, offset, length);
			// Skip over RTP extensions
			int startAt = skipRTPExtensions(packet, offset, length, TS_RTPHEADER);
			offset += startAt;
			length -= startAt;

			if (!loggedRtpTsStrip)
			{
				logInfo(JSON.concat("", -27 - 53));
				loggedRtpTsStrip = true;
			}
		}
        
        this.handleTransportStreamBlock(address, rtpTrack, packet, offset, length);
	}

    /**
     * Writes the collected audio PES as packets only when every byte of it arrived; in all cases
     * the frame state is reset at the end so the next PES starts clean.
     */
    private final void flushAudioFrame(RTPTrack track)
    {
        try
        {
            if (this.audioPesLength > 0 && this.audioPesBytesRead == this.audioPesLength)
            {
                int codecTimescale = track.getTimescale();
                
                // Ticks to milliseconds. Example: 900000 ticks at timescale 90000 give 10000 ms.
                long timecodeHint = Math.round(this.audioTimestamp.get() * 1000.0/codecTimescale);   
                
                // Unaligned path: the buffer is scanned for whole frames, each written with a
                // timecode that advances by the previous frames' durations.
                if (!this.audioIsAligned && this.aacBuffer != null)
                {
                    // appendAudioPayload left room at the front of aacBuffer for these bytes.
                    if (this.leftoverBuffer != null)
                    {
                        try {System.arraycopy(this.leftoverBuffer, 0, this.aacBuffer, 0, this.leftoverBuffer.length);} catch (Exception ex) {}
                        this.leftoverBuffer = null;
                    }
                    
                    // end of the last frame that was written out
                    int consumedOffset = 0;
                    int aacOffset = 0;
                    long timecode = this.audioTimestamp.get();
                    
                    if (this.audioCodecType == 10)
                    {
                        while (true)
                        {
                            // Scans for an ADTS frame; bytes that do not decode are skipped one at
                            // a time.
                            AACFrame aacFrame = AACUtils.decodeFrame(this.aacBuffer, aacOffset);
                            if (aacFrame == null)
                            {
                            	aacOffset++;
                            	continue;
                            }

                            int size = aacFrame.getSize();
                            if (size <= 0)
                            {
                            	aacOffset++;
                            	continue;
                            }

                            // A frame is written only when the sync word of the next frame is also
                            // in the buffer, so the last frame of a PES waits as leftover for the
                            // next one.
                            if ((aacOffset + size + 2) >= this.aacBuffer.length)
                            {
                            	this.maxFrameSize = -1;
                                break;
                            }

                            // the next frame must start with an ADTS sync word
                            if ((this.aacBuffer[aacOffset+size+0]&0xFF) == 255 && (this.aacBuffer[aacOffset+size+1]&240) == 240)
                            {
                                // first frame must have aac codec config set
                                boolean changed = true;
    
                                // A config is stored for the first frame and whenever the
                                // sample-rate or channel index changes.
                                if (this.lastAacRateIndex >= 0)
                                    changed = !AACUtils.compareFrameParams(this.aacBuffer, aacOffset, this.lastAacRateIndex, this.lastAacChannelIndex);
    
                                int signalOffset = 0;
                                if (!aacFrame.isErrorBitsAbsent())
                                    signalOffset = 2;
    
                                // Example: a frame with a CRC has 9 header bytes, so a 300-byte
                                // frame gives a 291-byte payload fragment.
                                int skip = 7 + signalOffset;
    
                                if (changed)
                                {
                                	// Configured object types replace the ones in the ADTS header
                                	// before the config is encoded.
                                	if (this.aacObjectType > 0)
						            {
						                aacFrame.setProfileObjectType(aacObjectType);											
						            }
						            if (this.aacObjectExtensionType > 0)
						            {
						                aacFrame.setExtendedObjectType(aacObjectExtensionType);
						            }
						            
						            this.lastAacRateIndex = aacFrame.getRateIndex();
                                    this.lastAacChannelIndex = aacFrame.getChannelIndex();
    
                                    byte[] buf = new byte[2];
                                    AACUtils.encodeAACCodecConfig(aacFrame, buf, 0);
                                    this.audioTrack.setCodecConfig(buf);
                                    // Metadata must be sent again because the codec config
                                    // changed.
                                    track.getStream().resetSentMetadataFlag();
    
                                    codecConfigChanged = true;
                                }
        
                                timecodeHint = Math.round(timecode * 1000.0/codecTimescale);   
                                
                                // The config packet is written just before the first frame that
                                // uses it, with the same timecode.
                                if (this.codecConfigChanged)
                                {
                                	if (this.audioCodecType == 10)
                                    {
                                        byte[] aacConfigBytes = this.audioTrack.getCodecConfig();
                                        if (this.debugLog)
                                        {
                                            this.logDebug(JSON.concat("", 11 - 60)+DebugUtils.formatBytesShort(aacConfigBytes));                                            
                                        }
                                        RTPUtils.writeCodecConfig(this.audioTrack, timecodeHint, aacConfigBytes);
                                    }

                                    this.codecConfigChanged = false;
                                }
                                
                                this.audioPacket.clearFragments();
                                this.audioPacket.setTimecode(timecodeHint);
                                PacketFragment fragment = new PacketFragment(this.aacBuffer, aacOffset + skip, size - skip);
                                this.audioPacket.addFragment(fragment);
                                this.audioPacket.write(audioTrack, timecodeHint);
    
                                int sampleRate = aacFrame.getSampleRate();
                                // The timecode advances by the frame duration in timescale ticks.
                                // Example: 1024 samples at 48000 Hz with timescale 90000 add 1920.
                                if (sampleRate > 0)
                                    timecode += aacFrame.getSampleCount() * codecTimescale / sampleRate;
                                else
                                    timecode += aacFrame.getSampleCount();
    
                                aacOffset += size;
                                consumedOffset = aacOffset;
                                
                                this.maxFrameSize = Math.max(this.maxFrameSize, size);
                            }
                            else
                            {
                            	aacOffset++;
                            }                            
                            
                            // end of loop test
                            if (aacOffset >= this.aacBuffer.length - 7)
                                break;
                        }                        
                    }
                    else if (this.audioCodecType == 2)
                    {
                        // MP3: the code counts each frame as calculateFrameSize plus 4 bytes and
                        // writes it whole.
                        int frameCount = 0;
                        while (true)
                        {
                        	if (aacOffset+4 >= this.aacBuffer.length)
                        		break;
                        	
                            if (this.mp3Header == null)
                            {
                            	this.mp3Header = new MP3HeaderData();
                            	this.mp3HeaderBytes = new byte[4];
                            }
                            
				            try {System.arraycopy(this.aacBuffer, aacOffset, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);} catch (Exception ex) {};
	            			int sync = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
	            			
							if (sync == 0)
							{
								aacOffset++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(sync, 0, this.mp3Header);
							int size = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
                            
                            if (size <= 0)
                            {
                            	aacOffset++;
                                continue;
                            }
                            else if ((aacOffset+size+4) > this.aacBuffer.length)
                            {
                                // A frame running past the buffer ends the scan once at least one
                                // frame was written, keeping it as leftover; before any frame it
                                // is treated as a false sync and skipped by one byte.
                                if (frameCount > 0)	// keep the leftover data for next round
                                	break;
                                else
                                {
                                	aacOffset++;
                                	continue;
                                }                            
                            }
                            
                            timecodeHint = Math.round(timecode * 1000.0/codecTimescale);                        	

                            this.audioPacket.clearFragments();
                            this.audioPacket.setTimecode(timecodeHint);
                            PacketFragment fragment = new PacketFragment(this.aacBuffer, aacOffset, size+4);
                            this.audioPacket.addFragment(fragment);
                            this.audioPacket.write(audioTrack, timecodeHint);
			
                            int sampleRate = MP3BufferedDecoder.frequency(this.mp3Header);
                            int sampleCount = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
                            
                            if (sampleRate > 0)
                                timecode += sampleCount * codecTimescale / sampleRate;
                            else
                                timecode += sampleCount;

                            aacOffset += (size + 4);
                            consumedOffset = aacOffset;
                            
                            this.maxFrameSize = Math.max(this.maxFrameSize, size);
                            frameCount++;
                        }
                    }

                    else if (this.audioCodecType == 1)
                    {
                    	// AC3: frames are not written at once but queued as holders, and only the
                    	// first of this PES carries a timecode.
                    	boolean isFirstFrame = true;
                    	int frameCount = 0;
                        while ((aacOffset+8) < this.aacBuffer.length)
                        {
                            AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(this.aacBuffer, aacOffset, this.aacBuffer.length-aacOffset);
                            if (ac3Frame == null)
                            {
                            	aacOffset++;
                            	continue;
                            }
                            
                            int size = ac3Frame.getFrameSize();
                            if (size <= 0)
                            {
                            	aacOffset++;
                                continue;
                            }
                            if ((aacOffset+size) <= this.aacBuffer.length)
                            {
                                timecodeHint = Math.round(timecode * 1000.0/codecTimescale);                        	

                                AC3Holder holder = new AC3Holder();
                                holder.fragment = new PacketFragment(this.aacBuffer, aacOffset, size);
                                holder.timecode = (isFirstFrame ? timecode : -1);
                                holder.keyFrame = ac3Frame.isKeyFrame();
        						holder.samplesPerFrame = ac3Frame.getSamplesPerFrame();
        						holder.sampleRate = ac3Frame.getSampleRate();
        						isFirstFrame = false;
                                
                            	if (ac3Holders == null)
                            		ac3Holders = new ArrayList<AC3Holder>();
                            	ac3Holders.add(holder);

                            	int sampleRate = ac3Frame.getSampleRate();									// add sample count to timecode
                                int sampleCount = ac3Frame.getSamplesPerFrame();
                                if (sampleRate > 0)
                                    timecode += sampleCount * codecTimescale / sampleRate;
                                else
                                    timecode += sampleCount;

                                aacOffset += size;
                                consumedOffset = aacOffset;
                                this.maxFrameSize = Math.max(this.maxFrameSize, size);
                                frameCount++;
                                continue;
                            }

                            if (frameCount > 0)
                            	break;								// keep the leftover data for next round

                       		aacOffset++;
                        }

    					// Grouping runs while more than 7 frames are queued. Leading non-key
    					// frames are dropped, remembering the end time of a timed one. A run from
    					// a key frame up to the next key frame is written as one packet, timed by
    					// the first known timecode in the run, else the end of the dropped frames,
    					// else the end time stored on the key frame when the previous run was
    					// written.
    					while (ac3Holders.size() > 7)
    					{
    						long endTimecode = -1L;
    						long firstTimecode = -1L;
    						AC3Holder holder = this.ac3Holders.get(0);
    						if (!holder.keyFrame)
    						{
    							while (ac3Holders.size() > 0)
    							{
    								if (endTimecode < 0 && holder.timecode >= 0)								// track any timecode in case the first keyframe has none
    									endTimecode = holder.timecode + holder.samplesPerFrame * codecTimescale / holder.sampleRate;
    								this.ac3Holders.remove(0);
    								if (ac3Holders.size() > 0)
    								{
    									holder = this.ac3Holders.get(0);
    									if (holder.keyFrame)
    										break;
    								}
    								else
    								{
    									holder = null;
    									break;
    								}
    							}
    						}
    						
    						if (holder == null)
    							break;

    						if (firstTimecode < 0 && holder.timecode >= 0)						// track any timecode in case the first keyframe has none
    							firstTimecode = holder.timecode;
    						int count = 1;
    						while (count < this.ac3Holders.size())
    						{
    							AC3Holder holder2 = this.ac3Holders.get(count);
    							if (holder2.keyFrame)
    								break;
    							if (firstTimecode < 0 && holder2.timecode >= 0)					// track any timecode in case the first keyframe has none
    								firstTimecode = holder2.timecode;
    							count++;
    						}

    						// No later key frame is queued yet, so this run may still grow and
    						// waits.
    						if (count >= this.ac3Holders.size())		// next keyframe not found yet
    							break;

    						AC3Holder nextHolder = this.ac3Holders.get(count);
    						long useThisTimecode = -1L;
    						if (useThisTimecode < 0L && firstTimecode >= 0L)				// use the timecode from the first holder in this run
    							useThisTimecode = firstTimecode;
    						if (useThisTimecode < 0L && endTimecode >= 0L)					// use the endTimecode of the previous run
    							useThisTimecode = endTimecode;
    						if (useThisTimecode < 0 && holder.endTimecode >= 0)
    							useThisTimecode = holder.endTimecode;
    						
    						if (useThisTimecode >= 0)
    						{									
    							timecodeHint = Math.round(useThisTimecode * 1000.0/codecTimescale);                        	
    							this.audioPacket.clearFragments();
    							this.audioPacket.setTimecode(timecodeHint);
    							for (int i = 0; i < count; i++)
    							{
    								AC3Holder holder3 = this.ac3Holders.get(i);
    								this.audioPacket.addFragment(holder3.fragment);
    							}
    							this.audioPacket.write(audioTrack, timecodeHint);
    							// The following key frame gets an end time derived from this run's
    							// timecode, for use if it has no timecode of its own.
    							nextHolder.endTimecode = useThisTimecode + holder.samplesPerFrame * codecTimescale / holder.sampleRate;
    						}
    						else if (warnedAc3NoTimecode)
    						{
    							logWarn(JSON.concat("", -7 - -11));									
    							warnedAc3NoTimecode = false;
    						}
    						for (int i = 0; i < count; i++)
    							this.ac3Holders.remove(0);
    					}
    					// At most 50 frames stay queued: the oldest are dropped, with a single
    					// warning.
    					while (this.ac3Holders.size() > 50)
    					{
    						this.ac3Holders.remove(0);
    						if (this.warnedAc3Overflow)
    						{
    							this.logWarn(JSON.concat("", 55 * 57));
    							this.warnedAc3Overflow = false;
    						}
    					}
    				}
                    
                    // adjust the leftover buffer
                    int leftover = this.aacBuffer.length - consumedOffset;
                    // Bytes after the last written frame are kept when the largest frame size is
                    // unknown or they fit in three frames. Example: with maxFrameSize 400, up to
                    // 1200 bytes are kept and more are discarded.
                    if (leftover > 0 && (this.maxFrameSize <= 0 || leftover <= maxFrameSize*3))
                    {
                        this.leftoverBuffer = new byte[leftover];                   
                        try {System.arraycopy(this.aacBuffer, consumedOffset, this.leftoverBuffer, 0, this.leftoverBuffer.length);}catch(Exception ex) {}
                    }

                    // Consumed; the next PES gets a new buffer sized from its own length plus the
                    // leftover.
                    this.aacBuffer = null;
                }

                // For AAC the check stays pending until the track has a codec config; other codecs
                // clear it at the first complete PES.
                if (this.needsCodecConfigCheck && !(this.audioCodecType == 10 && !this.audioTrack.isCodecConfig()))
                    this.needsCodecConfigCheck = false;
                
                // write any pending codec info
                if (this.codecConfigChanged)
                {
                	// Writes a config stored by appendAudioPayload in aligned mode, using the PES
                	// timecode.
                	if (this.audioCodecType == 10)
                    {
                        byte[] aacConfigBytes = this.audioTrack.getCodecConfig();
                        if (this.debugLog)
                        {
                            this.logDebug(JSON.concat("", 18 - -45)+DebugUtils.formatBytesShort(aacConfigBytes));                                            
                        }
                        RTPUtils.writeCodecConfig(this.audioTrack, timecodeHint, aacConfigBytes);
                    }

                    this.codecConfigChanged = false;
                }
                
                // Aligned path: a PES holding several frames was buffered and is split here, while
                // a single-frame PES was already collected as fragments and is written as one
                // packet.
                if (!this.needsCodecConfigCheck && this.audioIsAligned)
                {
                    if (this.aacBuffer != null)
                    {
                        int aacOffset = 0;
                        int frameLength = this.audioPesBytesRead;
                        long timecode = this.audioTimestamp.get();
                        
                        if (this.audioCodecType == 10)
                        {
                            // Each pass reads a 7-byte header and takes size - 7 more bytes as the
                            // frame, starting after the 2 CRC bytes when present; it stops at the
                            // first header that does not decode or a frame that runs past the PES.
                            while (frameLength > 7)
                            {
                                long frameTimecode = Math.round(timecode * 1000.0/codecTimescale);
                                
                                AACFrame aacFrame = AACUtils.decodeFrame(this.aacBuffer, aacOffset);
                                if (aacFrame == null)
                                	break;
                                
                                frameLength -= 7;
                                aacOffset += 7;

                                int size = aacFrame.getSize();
                                if (size > 7 && frameLength >= (size-7))
                                {
                                    if (this.debugLog)
                                    	this.logDebug(Base64.indexOf(1286 / 231, "")+frameTimecode); 

                                    int signalOffset = 0;
                                    if (!aacFrame.isErrorBitsAbsent())
                                        signalOffset = 2;
        
                                    this.audioPacket.clearFragments();
                                    this.audioPacket.setTimecode(frameTimecode);
                                    PacketFragment fragment = new PacketFragment(this.aacBuffer, aacOffset + signalOffset, size - 7 - signalOffset);
                                    this.audioPacket.addFragment(fragment);
                                    this.audioPacket.write(audioTrack, frameTimecode);
                                    
                                    frameLength -= (size - 7);
                                    aacOffset += (size - 7);
                                }
                                else
                                	break;
                                
                                if (frameLength <= 0)
                                	break;
                                int sampleRate = aacFrame.getSampleRate();
                                if (sampleRate > 0)
                                    timecode += aacFrame.getSampleCount() * codecTimescale / sampleRate;
                                else
                                    timecode += aacFrame.getSampleCount();
                            }
                        }
                        else if (this.audioCodecType == 2)
                        {
                            while (true)
                            {
                            	if (aacOffset+4 >= this.aacBuffer.length)
                            		break;
                            	
                                if (this.mp3Header == null)
                                {
                                	this.mp3Header = new MP3HeaderData();
                                	this.mp3HeaderBytes = new byte[4];
                                }
                                
    				            try {System.arraycopy(this.aacBuffer, aacOffset, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);} catch (Exception ex) {};
    	            			int sync = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
    	            			
    							if (sync == 0)
    								break;
    							
    							MP3BufferedDecoder.decodeHeader(sync, 0, this.mp3Header);
    							int size = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
                                
                                if (size <= 0 || (aacOffset+size+4) > this.aacBuffer.length)
                                    break;
                                
                                long frameTimecode = Math.round(timecode * 1000.0/codecTimescale);
                                
                                this.audioPacket.clearFragments();
                                this.audioPacket.setTimecode(frameTimecode);
                                PacketFragment fragment = new PacketFragment(this.aacBuffer, aacOffset, size+4);
                                this.audioPacket.addFragment(fragment);
                                this.audioPacket.write(audioTrack, frameTimecode);
    			
                                int sampleRate = MP3BufferedDecoder.frequency(this.mp3Header);
                                int sampleCount = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
                                
                                if (sampleRate > 0)
                                    timecode += sampleCount * codecTimescale / sampleRate;
                                else
                                    timecode += sampleCount;
                                    
                                frameLength -= (size + 4);
                                aacOffset += (size + 4);
                                	
                                if (frameLength <= 0)
                                	break;
                            }
                        }
                        else if (this.audioCodecType == 1)
                        {
                            // AC3 in aligned mode writes each frame at once, without key-frame
                            // grouping.
                            while (true)
                            {
                                if ((aacOffset+8) >= this.aacBuffer.length)
                                	break;

                                AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(this.aacBuffer, aacOffset, this.aacBuffer.length-aacOffset);
                                if (ac3Frame == null)
                                	break;

                                int size = ac3Frame.getFrameSize();
                                if (size <= 0 || (aacOffset+size) > this.aacBuffer.length)
                                	break;
                                
                            	long frameTimecode = Math.round(timecode * 1000.0/codecTimescale);
    
                            	this.audioPacket.clearFragments();
                                this.audioPacket.setTimecode(frameTimecode);
                                PacketFragment fragment = new PacketFragment(this.aacBuffer, aacOffset, size);
                                this.audioPacket.addFragment(fragment);
                                this.audioPacket.write(audioTrack, frameTimecode);
			
	                            int sampleRate = ac3Frame.getSampleRate();
	                            int sampleCount = ac3Frame.getSamplesPerFrame();
	                            if (sampleRate > 0)
		                            timecode += sampleCount * codecTimescale / sampleRate;
		                        else
		                            timecode += sampleCount;

	                            frameLength -= size;
		                        aacOffset += size;  

                                if (frameLength <= 0)
                                	break;
                            }
                        }
                        
                    }
                    else
                    {
                    	if (this.debugLog)
                        	this.logDebug(Base64.indexOf(724 / 122, "")+timecodeHint);          	
                        	
                    	// Fragments added by appendAudioPayload are written with the PES timecode.
                    	this.audioPacket.setTimecode(timecodeHint);
                        this.audioPacket.write(audioTrack, timecodeHint);
                    }
                }
            }
        }
        catch (Exception ex)
        {}
        
        // Reset after every call, including when nothing was written or an exception was
        // swallowed; continuity tracking restarts with the next PES.
        this.audioPesLength = -1;
        this.audioPesBytesRead = 0;
        this.audioPacket.clearFragments();
        this.frameStartState = 0;
        this.aacBuffer = null;
        
        this.audioContinuityExpected = -1;
        this.audioContinuityOk = true;
    }
        
    /**
     * Writes the pending video frame or drops it, then resets all frame state.
     */
    private final void flushVideoFrame(RTPTrack track)
    {
	    try
	    {
	        // Dropped when a known expected length differs from what arrived, or when continuity
	        // broke and dropping is on. Example: PES lengths add up to 5000 but 4812 bytes
	        // arrived, so the frame is discarded.
	        if ((this.expectedVideoLength > 0 && this.receivedVideoLength != this.expectedVideoLength) || (this.dropIncompleteVideoFrames && !this.videoContinuityOk))
	        {
	            if (this.logIncompleteVideoFrames)
	            	this.logWarn(JSON.concat("", -34 - 14) + this.receivedVideoLength + "" + this.expectedVideoLength+""+this.videoContinuityOk+JSON.concat("", 19 * 49)+this.videoTimestamp.get());
	        }
	        else
	        {
	            int codecTimescale = track.getTimescale();          
	
	            // Without both PTS and DTS, the frame timecode is the PES timestamp and the offset
	            // stays 0.
	            long timecode = Math.round(this.videoTimestamp.get() * 1000.0/codecTimescale);            
	            long timeoffset = 0;
	            
	            // With both, the timecode is the DTS and the offset is PTS - DTS in ms. Example:
	            // PTS 183000 and DTS 180000 at timescale 90000 give 2000 ms and an offset of 33
	            // ms.
	            if (this.hasPts && this.hasDts)
	            {
	                long pts = Math.round(this.ptsRollover.get() * 1000.0/codecTimescale);
	                long dts = Math.round(this.dtsRollover.get() * 1000.0/codecTimescale);
	
	                timecode = dts;
	                timeoffset = (pts - dts);
	            }
	                
	            // normalize the start codes for H.264 and H.265
	            if ((this.videoCodecType == 7) || (this.videoCodecType == 12) ) 
	            	this.normalizeStartCodes(this.videoPacket);
	  
	            // Until a config is found, frames are not written, and extraction is tried again
	            // on each frame.
	            if (this.needsVideoCodecConfig)
	            {
	            	byte[] codecBytes = null;
	            	
	                switch (this.videoCodecType)
	                {
    	                // For codec 7, the config stored on the track is used first; otherwise it
    	                // is built from the SPS and PPS found in this packet plus the track's
    	                // profile-level bytes.
    	                case 7:
    	                {
    	                	// grab the codec config from the track
    	                	codecBytes = this.videoTrack.getCodecConfig();		
    	                	if (codecBytes == null)
	                		{
	                			// else get it from a packet and add the detailed codec info
		                		RTPPacketCodecConfigInfo codecConfigInfo = this.videoPacket.getH264CodecConfigInfo(this.videoTrack);
		                		if (codecConfigInfo != null)
		                		{
		    	                    byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
		    	                    codecBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
		    	                    if (this.debugLog)
		    	                    	this.logWarn(JSON.concat("", 518 / 87)+DebugUtils.formatBytesShort(codecBytes));
		                		}
		                	}
    	                }
	                	break;	                	
    	                // Codecs 10 and 11 take their config from the packet bytes.
    	                case 10:
	                {
	                    codecBytes = MPEG4Utils.extractCodecBytes(this.videoPacket);
	                }
	                break;
    	            case 11:
	                {
	                    codecBytes = MPEG2Utils.extractCodecBytes(this.videoPacket);
	                }
	                break;
    	                // Codec 12 follows the codec 7 path but builds the config with H265Utils.
    	                case 12:
    	                {
    	                	// grab the codec config from the track
    	                	codecBytes = this.videoTrack.getCodecConfig();		
    	                	if (codecBytes == null)
	                		{
	                			// else get it from a packet and add the detailed codec info
		                		RTPPacketCodecConfigInfo codecConfigInfo = this.videoPacket.getH265CodecConfigInfo(this.videoTrack);
		                		if (codecConfigInfo != null)
		                		{
		    	                    track.getProfileLevelIdBytes();
		    	                    codecBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
		    	                    if (this.debugLog)
		    	                    	this.logWarn(JSON.concat("", 6 - -5)+DebugUtils.formatBytesShort(codecBytes));
		                		}
		                	}		    	            	
    	                }
	                	break;
	                }
	
	                // write the STREAMCONFIG packet
	    			if (codecBytes != null)
	    			{
	                    // The config is stored on the track, metadata is marked for sending again,
	                    // and a config packet is written at this frame's timecode ahead of the
	                    // frame.
	                    this.videoTrack.setCodecConfig(codecBytes);
	                    track.getStream().resetSentMetadataFlag();
	                    RTPUtils.writeCodecConfig(this.videoTrack, this.videoCodecType, timecode, codecBytes);
	                    this.needsVideoCodecConfig = false;
	    			}
	            }
	            
	            if (!this.needsVideoCodecConfig)
	            {
	            	if (this.debugLog)
		            	this.logInfo(Base64.indexOf(893 / 212, "")+timecode);
		            
	            	this.videoPacket.setTimecode(timecode);
	                this.videoPacket.setTimeoffset(timeoffset);
	
	                // Direct write unless B-frame adjustment applies, which needs the setting on
	                // and codec 7 or 12.
	                if (!this.adjustBFrameTimecodes || (this.videoCodecType != 7 && this.videoCodecType != 12))
	                {
		                this.videoPacket.setTimecodeMillis(timecode);
	                    
		                boolean fixUpWrapping = true;
		                List<RTPPacket> packetList = null;
		                // Codecs 10 and 11 may reformat the packet; a false result or an empty
		                // list means nothing is written.
		                switch (this.videoCodecType)
		                {
            				case 10:
		                        fixUpWrapping = MPEG4Utils.formatPacket(this.videoPacket, null);
		                        break;
    					    case 11:
    					    {
    						    packetList = MPEG2Utils.formatPacket(this.videoPacket, timecode);
    						    fixUpWrapping = packetList.size() > 0;
    					    }
    					    break;
		                }
		                
		                if (fixUpWrapping)
		                {
		                	if (packetList != null)
		                	{
		               			for (RTPPacket packet : packetList)
		       	                {
		       	                    packet.setFixH264WrappingProblems(false);
		       	                    packet.write(this.videoTrack,packet.getTimecodeMillis());
		       	                }
		                	}
		                	else
		                	{
		               			this.videoPacket.setFixH264WrappingProblems(false);
		       	                this.videoPacket.write(this.videoTrack, this.videoPacket.getTimecodeMillis());
		                	}
		                }
	                }
	                else
		            {
	                	// B-frame adjustment writes the previous frame one frame late. If the
	                	// current timecode is earlier than the held frame's, the held frame moves
	                	// to the average of the current timecode and lastVideoTimecode, with the
	                	// gap to its old timecode as offset. Example: held 1000, current 980,
	                	// lastVideoTimecode 960 give timecode 970 and offset 30.
	                	if (this.lastVideoPacketClone != null)
	                	{
		            		long lastVideoTimestamp = this.lastVideoPacketClone.getTimecode();
		            		if (timecode < lastVideoTimestamp)
		            		{
		            			long averageTC = (timecode + this.lastVideoTimecode)/2L;					// average timecodes between current video and the last video frame
		            			long newTimeOffset = lastVideoTimestamp - averageTC;
		            			this.lastVideoPacketClone.setTimecode(averageTC);
		            			this.lastVideoPacketClone.setTimeoffset(newTimeOffset);
		            		}
		            		this.lastVideoTimecode = Math.max(this.lastVideoTimecode, this.lastVideoPacketClone.getTimecode());
		            		this.lastVideoPacketClone.write(this.videoTrack, this.lastVideoPacketClone.getTimecode());
	                	}
	                	// A clone is held because videoPacket is cleared below.
	                	this.lastVideoPacketClone = this.videoPacket.clone();
		            }
	                    
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	    	if(this.loggingThrottle.doLog())
	    		logError(JSON.concat("", 39 * 59)+track.getTrackId()+JSON.concat("", 604 / 110), ex);
	    }
	    
	    // The reset runs after every attempt, whether the frame was written or dropped.
	    this.expectedVideoLength = -1;
	    this.receivedVideoLength = 0;
	    this.videoFragmentCount = 0;
	    this.videoPacket.clearFragments();
	
	    this.pendingFragment.clear();
	    this.pendingPacketFragment = null;
	    this.hasPendingFragment = false;
	    this.pendingFragmentOffset = 0;
	    this.pendingChunks.clear();
	    this.pendingChunkIndex = 0;
	    this.videoContinuityExpected = -1;
	    this.videoContinuityOk = true;
    }

	/**
	 * Opens a new audio frame: DTS is preferred over PTS for its timestamp, and AAC starts with 7
	 * header bytes to skip in aligned mode.
	 */
	private final void startAudioFrame(RTPTrack track, int pesLength, long pts, long dts)
    {
        this.audioPesLength = pesLength;
        this.audioPesBytesRead = 0;
        this.pendingAacHeaderBytes = (this.audioCodecType == 10 ? 7 : 0);
        this.audioPacket.clearFragments();
        
        long timecode = (dts >= 0 ? dts : pts);
        this.audioTimestamp.set(timecode);
        
        this.frameStartState = 0;
        this.aacBuffer = null;
    }
    
    /**
     * Called when a PES with a repeated PTS extends the pending frame.
     */
    private final void addVideoPayloadLength(RTPTrack track, int pesLength)
    {
        this.expectedVideoLength += pesLength;
    }
    
    /**
     * Opens a new video frame; the timestamp is the DTS when present, else the PTS, and it is left
     * unchanged when both are absent.
     */
    private final void startVideoFrame(RTPTrack track, int pesLength, long pts, long dts)
    {
        this.expectedVideoLength = pesLength;
        this.receivedVideoLength = 0;

        this.videoPacket.clearFragments();
        this.videoFragmentCount = 0;

        // use the DTS when present, else the PTS
        long timecode = (dts >= 0 ? dts : pts);
        if (dts>=0 || pts>=0)
        	this.videoTimestamp.set(timecode);

        this.hasPts = false;
        long pts2 = pts;
        if (pts2 >= 0)
        {
        	this.ptsRollover.set(pts2);
            this.hasPts = true;
        }

        this.hasDts = false;
        long dts2 = dts;
        if (dts2 >= 0)
        {
        	this.dtsRollover.set(dts2);
            this.hasDts = true;
        }
    	
        this.pendingFragment.clear();
        this.pendingPacketFragment = null;
        this.hasPendingFragment = false;
        this.pendingFragmentOffset = 0;
        this.pendingChunks.clear();
        this.pendingChunkIndex = 0;
    }
    
    /**
     * Adds one TS payload to the open audio PES; bytes are kept as fragments (aligned, one frame
     * per PES) or copied into aacBuffer for frame splitting in flushAudioFrame.
     */
    private final void appendAudioPayload(RTPTrack track, int continuityCount, byte[] payload, int offset, int len)
    {
    	// Same modulo-16 continuity tracking as videoAvailable.
    	if (continuityCount >= 0)
		{
			if (this.audioContinuityExpected >= 0)
			{
				if (this.audioContinuityExpected % 0x10 != continuityCount)
					this.audioContinuityOk = false;
				
				this.audioContinuityExpected++;
			}
			else
			{
				this.audioContinuityExpected = continuityCount+1;
				this.audioContinuityOk = true;
			}
		}
		
        // Ignored until an audio track exists and a PES is open.
        if (this.audioTrack != null && this.audioPesLength >= 0)
        {
            // Bytes past the PES length are cut off; a PES length of 0 cuts every payload to
            // nothing, so no audio is written for it.
            if ((this.audioPesBytesRead + len) > this.audioPesLength)
            {
            	// clamp to the PES length
                len = this.audioPesLength - this.audioPesBytesRead;
            }

            int aacOffset = offset;
            int aacLength = len;
            byte[] aacBytes = payload;

            // strip header from aac frames if the stream is aligned
            if (this.audioIsAligned)
            {
            	// parse sound config from audio packet
            	if (this.audioCodecType == 10)
            	{
                    boolean rateOrChannelChanged = false;

                    // base the frame state on the first packet fragment. 
                    AACFrame aacFrame = null;
            		
                    // see if we have a new codec config, but only check the first frame in the PES packet
                    if (this.audioPesBytesRead == 0 && aacLength >= 7)
                    {

                    	aacFrame = AACUtils.decodeFrame(aacBytes, aacOffset);
                        if (this.lastAacRateIndex >= 0)
                        	rateOrChannelChanged = !AACUtils.compareFrameParams(aacBytes, aacOffset, this.lastAacRateIndex, this.lastAacChannelIndex);
                        else
                            rateOrChannelChanged = true;

                        this.pendingAacHeaderBytes = 7;
                        if (aacFrame != null && !aacFrame.isErrorBitsAbsent())
                        	this.pendingAacHeaderBytes += 2;
                    }
                    // Example: a 1200-byte PES whose first frame is 400 bytes holds several
                    // frames, so state 1 sends its bytes to aacBuffer.
                    if (this.frameStartState == 0 && aacFrame != null)
                    	this.frameStartState = this.audioPesLength > aacFrame.getSize() ? 1 : -1;

            		if (rateOrChannelChanged && aacFrame != null)
            		{
            			this.lastAacRateIndex = aacFrame.getRateIndex();
            			this.lastAacChannelIndex = aacFrame.getChannelIndex();

	                    byte[] buf = new byte[2];
	                    AACUtils.encodeAACCodecConfig(aacFrame, buf, 0);
	                    this.audioTrack.setCodecConfig(buf);
						track.getStream().resetSentMetadataFlag();
	
	                    this.codecConfigChanged = true;
            		}
            	}
            	else if (this.audioCodecType == 2)
            	{
                    // MP3: state 1 when the PES is longer than one frame counted as size + 4
                    // bytes.
                    if (audioPesBytesRead == 0 && aacLength >= 4)
                    {
                        if (this.mp3Header == null)
                        {
                        	this.mp3Header = new MP3HeaderData();
                        	this.mp3HeaderBytes = new byte[4];
                        }
                        
			            try {System.arraycopy(aacBytes, aacOffset, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);} catch (Exception ex) {};
            			int sync = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);

                    	if (sync != 0)
						{
							MP3BufferedDecoder.decodeHeader(sync, 0, this.mp3Header);
							int size = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
                            this.frameStartState = this.audioPesLength > (size + 4) ? 1 : -1;		// more than one frame in pes?
						}
                    }
            	}
            	else if (this.audioCodecType == 1)
            	{
                    // An AC3 PES whose first bytes decode goes to aacBuffer and is split at flush.
                    if (audioPesBytesRead == 0 && aacLength >= 8)
                    {
                        AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(aacBytes, aacOffset, aacLength - aacOffset);
                        if (ac3Frame != null)
                        {
                            ac3Frame.getFrameSize();
                            this.frameStartState = 1;
                        }
                    }
            		
            	}
            }
            
            // Single-frame aligned PES: header bytes may span TS packets. Example: with 7 to skip
            // and 5 payload bytes here, all 5 are skipped and 2 remain for the next packet.
            if (this.audioIsAligned && this.frameStartState <= 0)
            {
                // skip audio header
                if (pendingAacHeaderBytes > 0)
                {
                    if (pendingAacHeaderBytes <= aacLength)
                    {
                        aacOffset += pendingAacHeaderBytes;
                        aacLength -= pendingAacHeaderBytes;

                        pendingAacHeaderBytes = 0;
                    }
                    else
                    {
                        aacOffset += aacLength;
                        pendingAacHeaderBytes -= aacLength;
                        aacLength = 0;
                    }
                }

                if (aacLength > 0)
                {
                	PacketFragment fragment = new PacketFragment(aacBytes, aacOffset, aacLength);
                    this.audioPacket.addFragment(fragment);                            
                }
            }
            else
            {
                // The buffer is sized for the whole PES plus the leftover, leaving the front free
                // for the leftover bytes copied in at flush.
                int leftoverBufferLen = (this.leftoverBuffer != null ? this.leftoverBuffer.length : 0);
                if (this.aacBuffer == null)
                	this.aacBuffer = new byte[this.audioPesLength + leftoverBufferLen];                                
                try {System.arraycopy(payload, offset, this.aacBuffer, leftoverBufferLen + this.audioPesBytesRead, len);} catch (Exception ex) {}
            }
            

            this.audioPesBytesRead += len;
            
            // A complete PES is flushed at once; the flush at the next PES header then finds no
            // open frame and only resets.
            if (this.audioPesBytesRead == this.audioPesLength)
            {
                this.flushAudioFrame(track);
            }
        }
    }

	/**
	 * The caller must ensure offset + 2 lies inside the array.
	 */
	private final boolean isStartCodeAt(byte[] payload, int offset)
	{
		boolean isStartCodeAt = false;
		if (payload[offset] == 0 && payload[offset+1] == 0 && payload[offset + 2] == 1)
			isStartCodeAt = true;
		return isStartCodeAt;
	}

    /**
     * Turns start codes into 4-byte NAL lengths across all fragments. Each start code is made 4
     * bytes long, with a zero inserted before a 3-byte one. When the next start code or the packet
     * end is reached, the previous 4 bytes are overwritten with the length of the NAL between
     * them. prevStartOffset1 and prevStartOffset2 locate the open prefix as its fragment's packet
     * offset plus its offset inside the fragment.
     */
    private final void normalizeStartCodes(RTPPacket videoPacket)
    {
        int packetOffset = 0;

        int prevStartOffset1 = -1;
        int prevStartOffset2 = -1;
        int prevStartFragment = -1;
        byte[] prevStartBuffer = null;

        for (IPacketFragment fragment : videoPacket.getFragments())
        {
            byte[] buffer = fragment.getBuffer();
            int fragmentOffset = fragment.getOffset();
            int fragmentLen = fragment.getLen();
              
            // test for buffer copy since a single packet can have multiple fragments
            boolean copied = false;     
            
            // start code is all the same for both h.264 and h.265
            for (int offset = 0; offset < fragmentLen; offset += 3)
        	{
	            // Stepping by 3 still finds every start code, since each of its three bytes is 0
	            // or 1; bytes above 1 are skipped.
	            if ((buffer[fragmentOffset + offset]&0xFF) > 1)
	            	continue;
	            
                // Example: in 00 00 00 01 65 the scan fails at offset 0, lands on 01 at offset 3,
                // steps back to find 00 00 01 at offset 1, then widens to the long code at offset
                // 0.
                boolean foundStartCode = false;
                boolean longStartCode = false;
                int skipBytes = 0;
                int startOffset = offset;

                // step back over at most 2 leading zeros looking for a start code
                for (; (buffer[fragmentOffset + offset]&0xFF) <= 1; offset--)
                {
                    if (offset < fragmentLen-2 && isStartCodeAt(buffer, fragmentOffset + offset))
                    {                                    
                        foundStartCode = true;
                        break;
                    }

                    if (++skipBytes > 2 || offset <= 0)
                        break;
                }

                if (!foundStartCode)
                {
                	offset = startOffset;
                	continue;
                }

                // include a leading zero
                if (offset > 0 && buffer[fragmentOffset + offset -1] == 0)
                {
                    offset--;
                    longStartCode = true;
                }
                
                
                // Optional: a start code directly followed by another is cut out of a copy of the
                // fragment.
                if (this.removeRepeatStartCodes)
                {
                    // remove this start code if another one follows it directly
                    int startCodeLen = longStartCode ? 4 : 3;
                    if (buffer.length > fragmentOffset + offset + startCodeLen && isStartCodeAt(buffer, fragmentOffset + offset + startCodeLen + (longStartCode ? 1 : 0)))
                    {
	                    int newBufferLen = fragmentLen - startCodeLen;
	                    byte[] newBuffer = new byte[newBufferLen];
	                    
                    	int pos = 0;
                    	if (offset > 0)
                    	{
                            try {System.arraycopy(buffer, fragmentOffset, newBuffer, pos, offset);} catch (Exception ex) {}
                            pos += offset;
                    	}
                        try {System.arraycopy(buffer, fragmentOffset + offset + startCodeLen, newBuffer, pos, fragmentLen - offset - startCodeLen);} catch (Exception ex) {}

                        buffer = newBuffer;
                    	fragmentOffset = 0;
                        fragmentLen = newBufferLen;
                        
                    	copied = true;
                    }
                }

                // if there is an open start code, set the size on the start code
                if (prevStartOffset1 >= 0)
                {
                    // Length of the previous NAL: distance from its prefix to this start code,
                    // minus the 4 prefix bytes. Example: a prefix at packet offset 0 and the next
                    // code at 120 give 116.
                    int prevCodeSize = (packetOffset + offset) - (prevStartOffset1+prevStartOffset2) - 4;
                    BufferUtils.intToByteArray(prevCodeSize, prevStartBuffer, prevStartFragment + prevStartOffset2, 4);
                }
                
                // add a leading zero, if needed
                if (!longStartCode)
                {
                	// A 3-byte code gets a zero inserted in a copied array so every prefix is 4
                	// bytes.
                	int newSize = fragmentLen+1;
                    byte[] newBuffer = new byte[newSize];
                    
                    int pos = 0;
                    if (offset > 0)
                    {
                        try {System.arraycopy(buffer, fragmentOffset, newBuffer, pos, offset);} catch (Exception ex) {}
                        pos += offset;
                    }
                    newBuffer[pos] = 0;
                    pos++;
                    try {System.arraycopy(buffer, fragmentOffset + offset, newBuffer, pos, fragmentLen - offset);} catch (Exception ex) {}
                    pos += (fragmentLen-offset);
                        
                    buffer = newBuffer;
                	fragmentOffset = 0;
                	fragmentLen = newSize;
                	copied = true;
                }                                

                prevStartOffset1 = packetOffset;
                prevStartOffset2 = offset;
                prevStartFragment = fragmentOffset;
                prevStartBuffer = buffer;
                // With the loop step, the next check lands 5 bytes past the prefix start, beyond
                // its 4 bytes.
                offset+=2;
        	}
        		
            // A fragment whose bytes were copied gets the new array, offset and length; others
            // keep their buffer, which was edited in place.
            if (copied)
            {
                fragment.setBuffer(buffer);
                fragment.setOffset(fragmentOffset);
                fragment.setLen(fragmentLen);
            }
            
            // packetOffset is the total length of the rewritten fragments so far.
            packetOffset += fragmentLen;
        }
        
        // set the final NAL size from the prevCode to the end of the last fragment
        if (prevStartOffset1 >= 0)
        {
            // The last NAL runs to the end of the packet.
            int prevCodeSize = packetOffset - (prevStartOffset1+prevStartOffset2) - 4;
            BufferUtils.intToByteArray(prevCodeSize, prevStartBuffer, prevStartFragment + prevStartOffset2, 4);
        }
        
        // reset the size of the combined fragment
        videoPacket.setSize(packetOffset);

    }
    
    /**
     * Adds payload to the video packet, merging it into the last fragment when that fragment ends
     * in a 0 or 1 byte, so a start code split across two TS packets lies in one fragment for
     * normalizeStartCodes, which scans fragments one at a time. Example: a fragment ending 00 00
     * and a payload starting 01 are joined into one array.
     */
    private final void appendVideoPayload(RTPTrack track, int continuityCount, byte[] payload, int payloadOffset, int payloadLength)
    {
        IPacketFragment pf = videoPacket.getLastFragment();
        boolean appended = false;
        if (pf != null)
        {
            byte[] buffer = pf.getBuffer();
            int len = pf.getLen();
            int offset = pf.getOffset();
            
            if (len > 0 && (buffer[offset+ (len-1)]&0xFF) <= 1)
            {
	        	byte[] newBuffer = new byte[len + payloadLength];
	
	        	int pos = 0;
	            try {System.arraycopy(buffer, offset, newBuffer, pos, len);} catch (Exception ex) {}
	            pos += len;
	            try {System.arraycopy(payload, payloadOffset, newBuffer, pos, payloadLength);} catch (Exception ex) {}
	            pos += payloadLength;
	            
	            pf.setBuffer(newBuffer);
	            pf.setOffset(0);
	            pf.setLen(pos);

            	// Both the merge and the new-fragment path add the bytes to receivedVideoLength
            	// for the length check at flush.
            	this.receivedVideoLength += payloadLength;
            	this.videoPacket.incSize(payloadLength);
            	appended = true;
            }
        }

        if (!appended)
        {
        	this.videoPacket.addFragment(new PacketFragment(payload, payloadOffset, payloadLength));
        	this.receivedVideoLength += payloadLength;
        }
    }
}
