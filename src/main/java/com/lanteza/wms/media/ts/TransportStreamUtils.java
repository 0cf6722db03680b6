/*
 * Builds fixed-size 188-byte MPEG transport stream packets in place in a caller's buffer, starting
 * at sampleOffset: a PCR packet, PAT packets copied from prebuilt hex templates, and PMT packets
 * assembled byte by byte. Each fill method writes its header and section and puts the low four
 * bits of mpegTsPid into the continuity counter nibble of header byte 3. It then pads the rest of
 * the packet through fillBlock. The codec-to-stream-type mappers produce the stream_type values
 * the PMT writers take, where 0 means that track is absent.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	/**
	 * Size of one transport stream packet; the fill methods pad each packet to this size, written
	 * there as the literal 188.
	 */
	public static final int TS_PACKETLEN = 188;

	public static final int EMPTYPID = -1;
	
	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0;			// ITU-T RecH.222.0 | ISO/IEC 13818-1 reserved
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0;			// ITU-T RecH.222.0 | ISO/IEC 13818-1 reserved
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 0x01;			// ISO/IEC 11172 Video
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 0x02;			// ITU-T Rec. H.262 and ISO/IEC 13818-2 Video or ISO/IEC 11172-2 constrained parameter video stream
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 0x03;			// ISO/IEC 11172 Audio	
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 0x04;			// ISO/IEC 13818-3 Audio
	public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05;		// ITU-T Rec.H 222.0 | ISO/IEC 13818-1 private_sections
	public static final int STREAM_TYPE_PRIVATE_DATA = 0x06;		// ITU-T Rec.H 222.0 | ISO/IEC 13818-1 private_data (PES packets)
	public static final int STREAM_TYPE_AUDIO_AAC = 0x0f;			// (Definition in MPG Std-13818-03) MPEG-2 extension
	/**
	 * Sample-encrypted variants of the AAC, AC-3, E-AC-3 and H.264 types; fillPMT substitutes them
	 * when the encryptor reports AES-128 sample encryption.
	 */
	public static final int STREAM_TYPE_AUDIO_AAC_ENCRYPTED = 0xCF;	
	public static final int STREAM_TYPE_AUDIO_AC3 = 0x81;			
	public static final int STREAM_TYPE_AUDIO_EAC3 = 0x87;
	public static final int STREAM_TYPE_AUDIO_AC3_ENCRYPTED = 0xC1;			
	public static final int STREAM_TYPE_AUDIO_EAC3_ENCRYPTED = 0xC2;			
	public static final int STREAM_TYPE_AUDIO_HEAAC = 0x11;			// (Definition in MPG Std-13818-07) MPEG-4 AudioWithLOASLATMtransport syntax
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;			// (Definition in MPG Std-13818-02) MPEG-4 part2
	public static final int STREAM_TYPE_VIDEO_H264 = 0x1b;			// (Definition in MPG Std-13818-10) H.264 Video
	public static final int STREAM_TYPE_VIDEO_H265 = 0x24;			
	public static final int STREAM_TYPE_VIDEO_H264_ENCRYPTED = 0xDB;			
	public static final int STREAM_TYPE_AUDIO_DTS = 0x8a;	
	
	/**
	 * Unlisted codecs map to STREAM_TYPE_VIDEO_UNKNOWN (0), which the PMT writers treat as no
	 * video track.
	 */
	public static int videoCodecToStreamType(int codecType)
	{
		int streamType = STREAM_TYPE_VIDEO_UNKNOWN;
		
		switch(codecType)
		{
			case MediaCodecInfoVideo.VIDEOCODEC_H264:
				streamType = STREAM_TYPE_VIDEO_H264;
				break;
			case MediaCodecInfoVideo.VIDEOCODEC_H265:
				streamType = STREAM_TYPE_VIDEO_H265;
				break;
			default:
				break;
		}
		
		return streamType;
	}

	public static int audioCodecToStreamType(int codecType)
	{
		return audioCodecToStreamType(codecType, -1);
	}
	
	/**
	 * MP3 is signalled with the MPEG-2 audio type 0x04, and unlisted codecs give 0, meaning no
	 * audio track; trackId has no effect on the result.
	 */
	public static int audioCodecToStreamType(int codecType, int trackId)
	{
		int streamType = STREAM_TYPE_AUDIO_UNKNOWN;
		
		switch(codecType)
		{
			case MediaCodecInfoAudio.AUDIOCODEC_AAC:
				streamType = STREAM_TYPE_AUDIO_AAC;
				break;
			case MediaCodecInfoAudio.AUDIOCODEC_MP3:
				streamType = STREAM_TYPE_AUDIO_MPEG2;
				break;
			case MediaCodecInfoAudio.AUDIOCODEC_AC3:
				streamType = STREAM_TYPE_AUDIO_AC3;
				break;
			default:
				break;
		}
		
		return streamType;
	}
	
	/**
	 * Copies len bytes from the shared fill pattern, so len must not exceed the length of
	 * RTPMPEGTSFill.FILL or arraycopy throws.
	 */
	public static void fillBlock(byte[] buf, int offset, int len)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, buf, offset, len);
	}
	
	/**
	 * Sets the continuity nibble and, when discon is true, the discontinuity indicator (0x80 in
	 * byte 5, the adaptation field flags). It also writes a program clock reference built from
	 * timecode at bytes 6 to 10.
	 */
	public static void fillPCR(byte[] baTs, int sampleOffset, long mpegTsPid, boolean discon, long timecode)
	{
		byte[] baRetVal = {};	//Use this for TS packets containing no data
		
		int idx = 0;
		System.arraycopy(baRetVal, 0, baTs, sampleOffset+idx, baRetVal.length);
		baTs[sampleOffset+idx+3] = (byte)(baTs[sampleOffset+idx+3] & 0xF0);
		baTs[sampleOffset+idx+3] |= (byte)(mpegTsPid & 0x0F);
		if (discon)
			baTs[sampleOffset+idx+5] |= (byte)0x80;
		
		// Multiplying by 90 gives 90 kHz ticks when timecode is in milliseconds. The left shift by
		// 7 aligns the 33-bit PCR base so that, with ba[7] as the lowest byte, ba[3..6] hold base
		// bits 32..1 and the top bit of ba[7] holds bit 0.
		byte[] ba = BufferUtils.longToByteArray((timecode*90L) << 7);
		int v=6;
		// Last PCR byte: base bit 0 at the top, 0x7E for the six reserved bits, and the top
		// extension bit left at zero.
		baTs[sampleOffset+v+4] = (byte)(0x7E | (ba[7] & 0x80));
		baTs[sampleOffset+v+3] = (byte)(ba[6] & 0xFF);
		baTs[sampleOffset+v+2] = (byte)(ba[5] & 0xFF);
		baTs[sampleOffset+v+1] = (byte)(ba[4] & 0xFF);
		baTs[sampleOffset+v] = (byte)(ba[3] & 0xFF);
		
		int packetSize = baRetVal.length;
		fillBlock(baTs, sampleOffset+packetSize, 188-packetSize);
	}
	
	public static void fillPATWrong(byte[] baTs, int sampleOffset, long mpegTsPid, int patVersion, int patProgCount)
	{
		int idx = 0;
		baTs[sampleOffset+(idx++)] = (byte)0x47;
		
		byte[] baRetVal = null;
		// Version 0 selects one prebuilt packet and any other version another; the decoded length
		// decides where padding starts.
		if (patVersion == 0) {
			baRetVal = BufferUtils.decodeHexString(Base64.indexOf(111 - 87, ""));
		} else {
			baRetVal = BufferUtils.decodeHexString(JSON.concat("", 41 * 5));
		}
		System.arraycopy(baRetVal, 0, baTs, sampleOffset, baRetVal.length);
		baTs[sampleOffset+idx+3] = (byte)(baTs[sampleOffset+idx+3] & 0xF0);
		baTs[sampleOffset+idx+3] |= (byte)(mpegTsPid & 0x0F);

		int packetSize = baRetVal.length;
		fillBlock(baTs, sampleOffset+packetSize, 188-packetSize);
	}
	
	public static void fillPAT(byte[] baTs, int sampleOffset, long mpegTsPid)
	{
		int idx = 0;
		byte[] baRetVal = BufferUtils.decodeHexString(JSON.concat("", 19 * 63));
		System.arraycopy(baRetVal, 0, baTs, sampleOffset, baRetVal.length);
		// Keeps the template's upper nibble of byte 3 and sets the continuity counter to the low
		// four bits of mpegTsPid, so 0x13 gives 3.
		baTs[sampleOffset+idx+3] = (byte)(baTs[sampleOffset+idx+3] & 0xF0);
		baTs[sampleOffset+idx+3] |= (byte)(mpegTsPid & 0x0F);
		
		int packetSize = baRetVal.length;
		fillBlock(baTs, sampleOffset+packetSize, 188-packetSize);
	}

	/**
	 * Offsets a PID by 256 and wraps to 0x100 when the sum passes 0xFFF: 0x100 gives 0x200, while
	 * 0xF80 gives 0x1080 and so 0x100.
	 */
	public static int pidToECMPid(int basePid)
	{
		basePid = basePid + 256;
		if (basePid > 0xFFF)
			basePid = 0x100;
		return basePid;
	}
	
	/**
	 * Writes a PMT with no codec details and no encryptor. Audio is therefore treated as AAC, no
	 * E-AC-3 container, registration or sample-encryption descriptors are emitted, and the stream
	 * types stay as given.
	 */
	public static void fillPMT(byte[] baTs, int sampleOffset, long mpegTsPid, boolean pcrNull, int payloadType, int audioPayloadType, int id3length,
			int encryptedPid, int videoStreamType, int audioStreamType)
	{
		fillPMT(baTs, sampleOffset, mpegTsPid, pcrNull, payloadType, audioPayloadType, id3length, encryptedPid, videoStreamType, audioStreamType, null, null, null);
	}
	
	/**
	 * Builds a single-section PMT for program 1 on PID 0xFFF, then patches the lengths and appends
	 * the CRC. payloadType and audioPayloadType serve as the video and audio elementary PIDs and
	 * id3length as the ID3 metadata PID. encryptedPid only goes to the encryptor. All content must
	 * fit in one packet, since idx is never checked against 188.
	 */
	public static void fillPMT(byte[] baTs, int sampleOffset, long mpegTsPid, boolean pcrNull, int payloadType, int audioPayloadType, int id3length,
			int encryptedPid, int videoStreamType, int audioStreamType, MediaCodecInfoVideo videoCodecInfo, MediaCodecInfoAudio audioCodecInfo, ICupertinoEncryptor encryptor)
	{
		boolean needsAES128SampleDescriptor = false;
		if (encryptor != null)
		{
			needsAES128SampleDescriptor = encryptor.isAES128SampleEncryptor();
		}
		
		int pmtPid = 0xfff;
		int idx = 0;
		// Header: sync byte, then payload_unit_start (0x40) with the top PID bits, so 0xFFF gives
		// 0x4F 0xFF; then payload-only (0x10) with the continuity counter, and a zero pointer
		// field.
		baTs[sampleOffset+(idx++)] = (byte)0x47;
		baTs[sampleOffset+idx]  = (byte)(0x40 + ((pmtPid>>8)&0x1F));
		idx++;
		baTs[sampleOffset+(idx++)] = (byte)(pmtPid&0xFF);
		baTs[sampleOffset+(idx++)] = (byte)(0x10 + (mpegTsPid & 0xF));
		baTs[sampleOffset+(idx++)] = (byte)0x00;

		int longSectionOffset = idx;
		baTs[sampleOffset+(idx++)] = (byte)0x02;								//table_id
		// 0xB0 sets section_syntax_indicator and the reserved bits with a zero high length nibble.
		// The next byte is the low byte of section_length, patched at the end, so the section must
		// stay under 256 bytes.
		baTs[sampleOffset+(idx++)] = (byte)0xb0;
		baTs[sampleOffset+(idx++)] = (byte)0x00;
		
		int sectionLengthOffset = idx;
		baTs[sampleOffset+(idx++)] = (byte)0x00;
		// program_number 1, then 0xC1 for the reserved bits, version 0 and current_next_indicator,
		// then section numbers 0 and 0.
		baTs[sampleOffset+(idx++)] = (byte)0x01;
		baTs[sampleOffset+(idx++)] = (byte)0xC1;
		baTs[sampleOffset+(idx++)] = (byte)0x00;
		baTs[sampleOffset+(idx++)] = (byte)0x00;
		
		// 0x1FFF is the null PID, used when pcrNull is set; otherwise the PCR rides on the video
		// PID, or on the audio PID when there is no video.
		int pcrPid = 0X1FFF;
		if (!pcrNull)
		{
			if (videoStreamType != STREAM_TYPE_VIDEO_UNKNOWN)
				pcrPid = payloadType; // videoPid
			else
				pcrPid = audioPayloadType;
		}
		
		baTs[sampleOffset+(idx++)] = (byte)(0xe0 + (pcrPid >> 8));
		baTs[sampleOffset+(idx++)] = (byte)(pcrPid & 0xFF);
		baTs[sampleOffset+(idx++)] = (byte)0xf0;
		
		// program_info_length 0x11 = 17 covers the 2-byte ID3 descriptor header plus its 15 bytes.
		baTs[sampleOffset+(idx++)] = (byte)(id3length > 0 ? 0x11 : 0x00);
		if (id3length > 0)
		{
			// 0x25 - ID3 descriptor
			baTs[sampleOffset+(idx++)] = (byte)0x25;
			baTs[sampleOffset+(idx++)] = 0x0F;
			
			baTs[sampleOffset+(idx++)] = (byte)0xFF;
			baTs[sampleOffset+(idx++)] = (byte)0xFF;
			baTs[sampleOffset+(idx++)] = (byte)0x49;
			baTs[sampleOffset+(idx++)] = (byte)0x44;
			baTs[sampleOffset+(idx++)] = (byte)0x33;
			baTs[sampleOffset+(idx++)] = (byte)0x20;
			baTs[sampleOffset+(idx++)] = (byte)0xFF;
			baTs[sampleOffset+(idx++)] = (byte)0x49;
			baTs[sampleOffset+(idx++)] = (byte)0x44;
			baTs[sampleOffset+(idx++)] = (byte)0x33;
			baTs[sampleOffset+(idx++)] = (byte)0x20;
			baTs[sampleOffset+(idx++)] = (byte)0x00;
			baTs[sampleOffset+(idx++)] = (byte)0x1F;
			baTs[sampleOffset+(idx++)] = (byte)0x00;
			baTs[sampleOffset+(idx++)] = (byte)0x01;
			// This 0x15 follows the 15 descriptor bytes and starts the metadata stream entry as
			// its stream_type; the PID written next comes from id3length.
			baTs[sampleOffset+(idx++)] = (byte)0x15;

			// Metadata stream PID and ES info length
			baTs[sampleOffset+(idx++)] = (byte)(0xe0+(id3length>>8));
			baTs[sampleOffset+(idx++)] = (byte)(id3length&0xFF);
			baTs[sampleOffset+(idx++)] = (byte)0xf0;
			// ES_info_length 15 is the 0x26 descriptor's 2-byte header plus its 13 bytes.
			baTs[sampleOffset+(idx++)] = (byte)0x0f;
			
			// 0x26 - Metadata descriptor
			baTs[sampleOffset+(idx++)] = (byte)0x26;
			baTs[sampleOffset+(idx++)] = (byte)0x0D;
			baTs[sampleOffset+(idx++)] = (byte)0xFF;
			baTs[sampleOffset+(idx++)] = (byte)0xFF;
			baTs[sampleOffset+(idx++)] = (byte)0x49;
			baTs[sampleOffset+(idx++)] = (byte)0x44;
			baTs[sampleOffset+(idx++)] = (byte)0x33;
			baTs[sampleOffset+(idx++)] = (byte)0x20;
			baTs[sampleOffset+(idx++)] = (byte)0xFF;
			baTs[sampleOffset+(idx++)] = (byte)0x49;
			baTs[sampleOffset+(idx++)] = (byte)0x44;
			baTs[sampleOffset+(idx++)] = (byte)0x33;
			baTs[sampleOffset+(idx++)] = (byte)0x20;
			baTs[sampleOffset+(idx++)] = (byte)0x00;
			baTs[sampleOffset+(idx++)] = (byte)0x0F;
			
		}
		
		if (videoStreamType != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			int cryptoStreamType = videoStreamType;
			if (needsAES128SampleDescriptor && videoStreamType == STREAM_TYPE_VIDEO_H264)
				cryptoStreamType = STREAM_TYPE_VIDEO_H264_ENCRYPTED;
			
			// Write the video data
			baTs[sampleOffset+(idx++)] = (byte)cryptoStreamType;
			baTs[sampleOffset+(idx++)] = (byte)(0xe0 + (payloadType >> 8));
			baTs[sampleOffset+(idx++)] = (byte)(payloadType & 0xFF);
			baTs[sampleOffset+(idx++)] = (byte)0xf0;
			// Placeholder length, rewritten below once descriptors are appended; only this low
			// byte is ever set.
			baTs[sampleOffset+(idx++)] = (byte)0x00;	//ES Info Length
			
			int desriptorContentLengthIdx = idx;
			
			if (encryptor != null)
			{
				// 9 identifies the video track to the encryptor; a null result adds nothing.
				byte[] encryptDescriptor = encryptor.getPMTDescriptorForEncryption(payloadType, encryptedPid, 9 /* video */);
				if (encryptDescriptor != null)
				{
					System.arraycopy(encryptDescriptor, 0, baTs, sampleOffset+idx, encryptDescriptor.length);
					idx+=encryptDescriptor.length;
				}
			}
			
			if (needsAES128SampleDescriptor)
			{
				// Written for any video type under sample encryption, although the stream type
				// changes only for H.264.
				baTs[sampleOffset+(idx++)] = 0x0F;
				baTs[sampleOffset+(idx++)] = 0x04;    //private_data_indicator_descriptor
				baTs[sampleOffset+(idx++)] = 'z';		
				baTs[sampleOffset+(idx++)] = 'a';		
				baTs[sampleOffset+(idx++)] = 'v';		
				baTs[sampleOffset+(idx++)] = 'c';		// AVCC packetization
			}
			
			// The distance from the placeholder is the total descriptor size, e.g. 6 for the
			// private data descriptor alone. It is stored in the length byte just before that
			// position.
			if (desriptorContentLengthIdx != idx)
			{
				int descriptorContentLength = idx - desriptorContentLengthIdx;
				baTs[sampleOffset+desriptorContentLengthIdx-1] = (byte)descriptorContentLength;
			}
		}
		
		if (audioStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			int audioStreamTypeTmp = audioStreamType;
			
			// Without codec info the audio is assumed to be AAC.
			int codecType = MediaCodecInfoAudio.AUDIOCODEC_AAC;
			if (audioCodecInfo != null)
				codecType = audioCodecInfo.getCodecId();
			
			boolean isEAC3 = false;
			byte[] containerDescriptor = null;
			
			// E-AC-3 is detected from the AC-3 codec config; its container descriptor is written
			// only when there is no sample encryption.
			if (codecType == MediaCodecInfoAudio.AUDIOCODEC_AC3 && audioCodecInfo != null)
			{
				byte[] codecConfig = audioCodecInfo.getCodecConfig();
				if (codecConfig != null)
				{
					isEAC3 = AC3Utils.isCodecConfigEAC3(codecConfig);

					if (isEAC3)
						containerDescriptor = AC3Utils.codecConfigToEAC3TSDescriptor(codecConfig);
				}
			}
			
			// AAC becomes 0xCF. AC-3 becomes 0xC1, or 0xC2 when the config is E-AC-3, and E-AC-3
			// becomes 0xC2. Other types pass unchanged.
			if (needsAES128SampleDescriptor)
			{
				if (audioStreamType == STREAM_TYPE_AUDIO_AAC)
					audioStreamTypeTmp = STREAM_TYPE_AUDIO_AAC_ENCRYPTED;
				else if (audioStreamType == STREAM_TYPE_AUDIO_AC3)
				{
					if (isEAC3)
						audioStreamTypeTmp = STREAM_TYPE_AUDIO_EAC3_ENCRYPTED;	
					else
						audioStreamTypeTmp = STREAM_TYPE_AUDIO_AC3_ENCRYPTED;
				}
				else if (audioStreamType == STREAM_TYPE_AUDIO_EAC3)
					audioStreamTypeTmp = STREAM_TYPE_AUDIO_EAC3_ENCRYPTED;									
			}
			
			int cryptoStreamType = audioStreamTypeTmp;
			
			// Write the audio data
			baTs[sampleOffset+(idx++)] = (byte)cryptoStreamType;
			baTs[sampleOffset+(idx++)] = (byte)(0xe0 + (audioPayloadType >> 8));
			baTs[sampleOffset+(idx++)] = (byte)(audioPayloadType & 0xFF);
			baTs[sampleOffset+(idx++)] = (byte)0xf0;
			baTs[sampleOffset+(idx++)] = (byte)0x00;	//ES Info Length
			
			int desriptorContentLengthIdx = idx;
			
			if (!needsAES128SampleDescriptor && containerDescriptor != null)
			{
				System.arraycopy(containerDescriptor, 0, baTs, sampleOffset+idx, containerDescriptor.length);
				idx+=containerDescriptor.length;
			}
			
			if (encryptor != null)
			{
				// Add sample encryption descriptor
				byte[] encryptDescriptor = encryptor.getPMTDescriptorForEncryption(audioPayloadType, encryptedPid, 8 /* audio */);
				if (encryptDescriptor != null)
				{
					System.arraycopy(encryptDescriptor, 0, baTs, sampleOffset+idx, encryptDescriptor.length);
					idx+=encryptDescriptor.length;
				}
			}
			
			if (needsAES128SampleDescriptor)
			{
				baTs[sampleOffset+(idx++)] = 0x0F;
				baTs[sampleOffset+(idx++)] = 0x04;    //private_data_indicator_descriptor
				// The identifier follows the encrypted stream type: 'ac3d', 'ec3d', or 'aacd' for
				// anything else.
				switch(cryptoStreamType)
				{
					case STREAM_TYPE_AUDIO_AC3_ENCRYPTED:
						baTs[sampleOffset+(idx++)] = 'a';		
						baTs[sampleOffset+(idx++)] = 'c';		
						baTs[sampleOffset+(idx++)] = '3';		
						baTs[sampleOffset+(idx++)] = 'd';		
						break;
					case STREAM_TYPE_AUDIO_EAC3_ENCRYPTED:
						baTs[sampleOffset+(idx++)] = 'e';		
						baTs[sampleOffset+(idx++)] = 'c';		
						baTs[sampleOffset+(idx++)] = '3';		
						baTs[sampleOffset+(idx++)] = 'd';		
						break;
					default:
						baTs[sampleOffset+(idx++)] = 'a';		
						baTs[sampleOffset+(idx++)] = 'a';		
						baTs[sampleOffset+(idx++)] = 'c';		
						baTs[sampleOffset+(idx++)] = 'd';		
						break;
				}
				
				// A registration descriptor is added only when codec info exists. Its config is
				// empty when none is set, and for AC-3 the AC3Utils conversion replaces it when
				// that returns non-null.
				if (audioCodecInfo != null)
				{
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig == null)
						codecConfig = new byte[0];
					else
					{
						if (codecType == MediaCodecInfoAudio.AUDIOCODEC_AC3)
						{
							byte[] config = AC3Utils.codecConfigToAppleHLSConfig(codecConfig);
							if (config != null)
								codecConfig = config;
						}
					}
					
					baTs[sampleOffset+(idx++)] = 0x05;		// registration descriptor
					// 0x0C = 4 identifier bytes + 4 codec tag bytes + 3 fixed bytes + 1 config
					// length byte; the config is added on top, so a 2-byte config gives 14.
					baTs[sampleOffset+(idx++)] = (byte)(0x0c + codecConfig.length);
					baTs[sampleOffset+(idx++)] = 'a';		
					baTs[sampleOffset+(idx++)] = 'p';		
					baTs[sampleOffset+(idx++)] = 'a';		
					baTs[sampleOffset+(idx++)] = 'd';		
					
					if (codecType == MediaCodecInfoAudio.AUDIOCODEC_AAC)
					{
						int audioObjectType = audioCodecInfo.getAudioObjectType();
						// HE-AAC gives 'zach', parametric stereo gives 'zacp', and other object
						// types give 'zaac'.
						switch(audioObjectType)
						{
							case MediaCodecInfoAudio.AUDIO_OBJ_TYPE_AAC_HE:
								baTs[sampleOffset+(idx++)] = 'z';		
								baTs[sampleOffset+(idx++)] = 'a';		
								baTs[sampleOffset+(idx++)] = 'c';		
								baTs[sampleOffset+(idx++)] = 'h';		
								break;
							case MediaCodecInfoAudio.AUDIO_OBJ_TYPE_AAC_PS:
								baTs[sampleOffset+(idx++)] = 'z';		
								baTs[sampleOffset+(idx++)] = 'a';		
								baTs[sampleOffset+(idx++)] = 'c';		
								baTs[sampleOffset+(idx++)] = 'p';		
								break;
							default:
								baTs[sampleOffset+(idx++)] = 'z';		
								baTs[sampleOffset+(idx++)] = 'a';		
								baTs[sampleOffset+(idx++)] = 'a';		
								baTs[sampleOffset+(idx++)] = 'c';		
								break;
						}
					}
					else if (codecType == MediaCodecInfoAudio.AUDIOCODEC_AC3)
					{
						// 'zec3' for E-AC-3, 'zac3' otherwise.
						switch(cryptoStreamType)
						{
							case STREAM_TYPE_AUDIO_EAC3_ENCRYPTED:
								baTs[sampleOffset+(idx++)] = 'z';		
								baTs[sampleOffset+(idx++)] = 'e';		
								baTs[sampleOffset+(idx++)] = 'c';		
								baTs[sampleOffset+(idx++)] = '3';		
								break;
							default:
								baTs[sampleOffset+(idx++)] = 'z';		
								baTs[sampleOffset+(idx++)] = 'a';		
								baTs[sampleOffset+(idx++)] = 'c';		
								baTs[sampleOffset+(idx++)] = '3';		
								break;
						}
					}
					
					baTs[sampleOffset+(idx++)] = 0x00;
					baTs[sampleOffset+(idx++)] = 0x00;
					baTs[sampleOffset+(idx++)] = 0x01;
					// A single length byte, so the config must be under 256 bytes.
					baTs[sampleOffset+(idx++)] = (byte)codecConfig.length;

					if (codecConfig.length > 0)
					{
						System.arraycopy(codecConfig, 0, baTs, sampleOffset+idx, codecConfig.length);
						idx+=codecConfig.length;
					}
				}
				
			}
			
			if (desriptorContentLengthIdx != idx)
			{
				int descriptorContentLength = idx - desriptorContentLengthIdx;
				baTs[sampleOffset+desriptorContentLengthIdx-1] = (byte)descriptorContentLength;
			}
		}
		
		// Counts the bytes after section_length through the 4-byte CRC still to be written, added
		// to the zero low byte set earlier.
		int sectionLen = idx - sectionLengthOffset + 4;

		baTs[sampleOffset+sectionLengthOffset-1] += sectionLen;
		// The CRC covers table_id up to the byte before the CRC, sectionLen - 1 bytes from
		// longSectionOffset, and is stored starting from its lowest byte.
		int crc = BufferUtils.doCRC32(-1, baTs, sampleOffset+longSectionOffset, sectionLen-1);
		for(int x = 0; x < 4; x++)
		{
			baTs[sampleOffset+(idx++)] = (byte)(crc&0x000000FF);
			crc>>=8;
		}
		
		// idx now marks the end of the section, and the rest of the 188 bytes is fill.
		int packetSize = idx;
		
		fillBlock(baTs, sampleOffset+packetSize, 188-packetSize);
	}

	/**
	 * Minimal PMT in the same layout as fillPMT, but with no descriptors, a zero
	 * program_info_length and the PCR always on the video PID, or on the audio PID when there is
	 * no video. With both tracks, idx is 8 at section_length and 27 after the two entries.
	 * sectionLen is then 27 - 8 + 4 = 23, the CRC covers 22 bytes from offset 5, and 157 fill
	 * bytes follow the 31-byte packet.
	 */
	public static void fillPMT2(byte[] baTs, int sampleOffset, long mpegTsPid, int payloadType, int audioPayloadType, int videoStreamType, int audioStreamType)
	{
		int pmtPid = 0xfff;
		int idx = 0;
		baTs[sampleOffset+(idx++)] = (byte)0x47;
		baTs[sampleOffset+idx]  = (byte)(0x40 + ((pmtPid>>8)&0x1F));
		idx++;
		baTs[sampleOffset+(idx++)] = (byte)(pmtPid&0xFF);
		baTs[sampleOffset+(idx++)] = (byte)(0x10 + (mpegTsPid & 0xF));
		baTs[sampleOffset+(idx++)] = (byte)0x00;

		int longSectionOffset = idx;
		baTs[sampleOffset+(idx++)] = (byte)0x02;								//table_id
		baTs[sampleOffset+(idx++)] = (byte)0xb0;
		baTs[sampleOffset+(idx++)] = (byte)0x00;
		
		int sectionLengthOffset = idx;
		baTs[sampleOffset+(idx++)] = (byte)0x00;
		baTs[sampleOffset+(idx++)] = (byte)0x01;
		baTs[sampleOffset+(idx++)] = (byte)0xC1;
		baTs[sampleOffset+(idx++)] = (byte)0x00;
		baTs[sampleOffset+(idx++)] = (byte)0x00;
		
		int pcrPid = payloadType;
		if (videoStreamType == STREAM_TYPE_VIDEO_UNKNOWN)
			pcrPid = audioPayloadType;
		
		baTs[sampleOffset+(idx++)] = (byte)(0xe0 + (pcrPid >> 8));
		baTs[sampleOffset+(idx++)] = (byte)(pcrPid & 0xFF);
		baTs[sampleOffset+(idx++)] = (byte)0xf0;
		baTs[sampleOffset+(idx++)] = (byte)0x00;	//Program Info Length

		if (videoStreamType != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			// Write the video data
			baTs[sampleOffset+(idx++)] = (byte)videoStreamType;
			baTs[sampleOffset+(idx++)] = (byte)(0xe0 + (payloadType >> 8));
			baTs[sampleOffset+(idx++)] = (byte)(payloadType & 0xFF);
			baTs[sampleOffset+(idx++)] = (byte)0xf0;
			baTs[sampleOffset+(idx++)] = (byte)0x00;	//ES Info Length
		}

		if (audioStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			// Write the audio data
			baTs[sampleOffset+(idx++)] = (byte)audioStreamType;
			baTs[sampleOffset+(idx++)] = (byte)(0xe0 + (audioPayloadType >> 8));
			baTs[sampleOffset+(idx++)] = (byte)(audioPayloadType & 0xFF);
			baTs[sampleOffset+(idx++)] = (byte)0xf0;
			baTs[sampleOffset+(idx++)] = (byte)0x00;	//ES Info Length
		}
		
		int sectionLen = idx - sectionLengthOffset + 4;

		baTs[sampleOffset+sectionLengthOffset-1] += sectionLen;
		int crc = BufferUtils.doCRC32(-1, baTs, sampleOffset+longSectionOffset, sectionLen-1);
		for(int x = 0; x < 4; x++)
		{
			baTs[sampleOffset+(idx++)] = (byte)(crc&0x000000FF);
			crc>>=8;
		}
		
		int packetSize = idx;
		
		fillBlock(baTs, sampleOffset+packetSize, 188-packetSize);
	}

}
