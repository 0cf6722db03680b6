/*
 * Encrypts HLS transport-stream video NAL units and AAC frames in place with AES-CTR, recording
 * each frame's IV, PTS and clear/encrypted subsample sizes. It then packs those records into ECM
 * payloads that carry the PlayReady header data. init must run before any encrypt call, because it
 * sets the content key and initialises the AES-CTR encryptor. setEncryptorContextStr only takes
 * effect if it is called before init. The encrypt methods append frame records to the audio and
 * video lists, and getECMPESBytes reads every record stored so far in batches of up to
 * MAX_PES_PER_ECM.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencEncryptorAESCTR;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class CupertinoEncryptorSamplePlayReady implements ICupertinoEncryptor
{
	private static final Class<CupertinoEncryptorSamplePlayReady> logClass = CupertinoEncryptorSamplePlayReady.class;

	public static final int	BLOCKSIZE = 16;
	
	public static final int	MPEGTS_SCRAMBLECNTRL = 0x01;
	
	public static final int	VIDEO_CLEARSIZE = 1;
	/**
	 * Video NAL units shorter than this stay wholly clear, because a unit must hold at least one
	 * clear byte plus one full cipher block to be worth encrypting.
	 */
	public static final int	VIDEO_MIN_NALUNIT_SIZE = (VIDEO_CLEARSIZE + BLOCKSIZE);		// don't encrypt anything smaller than min NAL unit size
	public static final int	VIDEO_STARTCODELEN = 4;
	
	public static final int	AUDIO_AAC_SKIPHEADER_SIZE = 7;
	public static final int	AUDIO_AC3_SKIPHEADER_SIZE = 7;
	public static final int	AUDIO_MP3_SKIPHEADER_SIZE = 7;
	
	public static final int	IVBYTES = 8;
	public static final int	KIDBYTES = 16;

	/**
	 * Capped at 255 so that each per-stream batch count fits the one-byte field written in the
	 * ECM.
	 */
	public static final int	MAX_PES_PER_ECM = 255;
	public static final int	ECM_VERSION = 0x01;
	public static final int	ALGORITHM_AES128_CTR = 1;
	
	/**
	 * Stored by setEncryptorContextStr and applied only inside init.
	 */
	private String ivContextStr = null;
	private CencEncryptorAESCTR aesCtrEncryptor = new CencEncryptorAESCTR();
	private IEncryptionInfoPlayReady encInfo = null;
	private CupertinoEncInfo cupertinoEncInfo = null;
	/**
	 * Both lists are created lazily on the first frame, so a null list means no frames of that
	 * kind were recorded.
	 */
	private List<ICupertinoEncInfoFrame> audioFrames = null;
	private List<ICupertinoEncInfoFrame> videoFrames = null;
	
	public CupertinoEncryptorSamplePlayReady()
	{
		
	}
	
	/**
	 * The cast to CupertinoEncInfo fails for any other IEncryptionInfoPlayReady implementation.
	 * The key bytes are set from the PlayReady content key before aesCtrEncryptor.init receives
	 * the same object.
	 */
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startTimeInHTTP) {
		this.encInfo = encInfo;
		this.cupertinoEncInfo = (CupertinoEncInfo)encInfo;
		if (this.ivContextStr != null)
			aesCtrEncryptor.setIVContextStr(ivContextStr);
		
		cupertinoEncInfo.setEncKeyBytes(cupertinoEncInfo.getPlayReadyKeyInfo().getContentKey());
		
		aesCtrEncryptor.init(encInfo);
	}
	
	private final void addAudioFrame(ICupertinoEncInfoFrame f)
	{
		if (audioFrames == null)
			audioFrames = new ArrayList<ICupertinoEncInfoFrame>();
		audioFrames.add(f);
	}
	
	private final void addVideoFrame(ICupertinoEncInfoFrame f)
	{
		if (videoFrames == null)
			videoFrames = new ArrayList<ICupertinoEncInfoFrame>();
		videoFrames.add(f);
	}

	/**
	 * Returns null when no frames are recorded. If an exception occurs, it returns the ECMs built
	 * before the failure.
	 */
	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext tsInfo, int videoPID, int audioPID, int audioStreamType, int videoStreamType)
	{
		List<PacketFragment> ecmPESBytes = null;
		int vCount = videoFrames == null ? 0 : videoFrames.size();
		int aCount = audioFrames == null ? 0 : audioFrames.size();
		
		if ((vCount+aCount) <= 0)
			return ecmPESBytes;
		
		try
		{
			ecmPESBytes = new ArrayList<PacketFragment>();
			
			// The caller's tsInfo is changed so that the ECM is written as non-media data with
			// stream id 0xf0 and the scrambled flag.
			tsInfo.isMediaData = false;
			tsInfo.streamId = (byte)0xf0;
			tsInfo.scramblingCtrl = MPEGTS_SCRAMBLECNTRL;
				
			byte[] psshData = null;
			byte[] kidData = null;
			PlayReadyKeyInfo pri = cupertinoEncInfo.getPlayReadyKeyInfo();

			// Without key info, no PSSH is written (length field 0) and the key ID bytes stay
			// zero.
			if (pri != null)
			{
				CencDRMInfoPlayready cdi = new CencDRMInfoPlayready();
				cdi.setPlayReadyKeyInfo(pri);
				psshData = cdi.getPsshData(false);
				kidData = pri.getKeyId();
			}
			
			// Each pass takes up to 255 video and 255 audio frames. For example, 300 video and 10
			// audio frames give pass 1 with 255 video and 10 audio frames, then pass 2 with 45
			// video frames.
			for (int vIdx = 0, aIdx = 0; vIdx < vCount || aIdx < aCount;)
			{
				int vBatchCnt = vCount-vIdx;
				int aBatchCnt = aCount-aIdx;
				
				if (vBatchCnt > MAX_PES_PER_ECM)vBatchCnt = MAX_PES_PER_ECM;
				if (aBatchCnt > MAX_PES_PER_ECM)aBatchCnt = MAX_PES_PER_ECM;

				// per frame: PTS (5) + IV (8) + subsample count (2), plus 6 bytes per subsample
				int subSampleBytesPayload = 0;
				if (vBatchCnt > 0) {
					subSampleBytesPayload += (5+8+2)*vBatchCnt;
					for(int i=0;i<vBatchCnt;i++) {
						CupertinoEncInfoFrameGeneric vFrame = (CupertinoEncInfoFrameGeneric)videoFrames.get(vIdx+i);
						subSampleBytesPayload += 6*vFrame.getSubSampleCount();
					}
				}
				if (aBatchCnt > 0) {
					subSampleBytesPayload += (5+8+2)*aBatchCnt;
					for(int i=0;i<aBatchCnt;i++) {
						CupertinoEncInfoFrameGeneric aFrame = (CupertinoEncInfoFrameGeneric)audioFrames.get(aIdx+i);
						subSampleBytesPayload += 6*aFrame.getSubSampleCount();
					}
				}
				
				int pesPacketCount = 0;
				int pesPayloadCount = 0;
				// Because batch counts are capped at 255, each of these counts is 0 or 1. For
				// example, 45 gives 0 + 1 = 1.
				if (vBatchCnt > 0)
					pesPacketCount = (vBatchCnt/MAX_PES_PER_ECM) + (vBatchCnt % MAX_PES_PER_ECM == 0 ? 0 : 1);
				if (aBatchCnt > 0)
					pesPayloadCount = (aBatchCnt/MAX_PES_PER_ECM) + (aBatchCnt % MAX_PES_PER_ECM == 0 ? 0 : 1);
				
				// Each stream section adds 3 bytes (2 PID bytes and the batch count byte), and
				// each stream with frames adds 20 bytes of key info (3 + 1 + 16).
				int pesHeadersBytesPayload = 3*(pesPacketCount+pesPayloadCount) + subSampleBytesPayload;
				if (vBatchCnt > 0)
					pesHeadersBytesPayload += 6+4+6+4; // key info video
				if (aBatchCnt > 0)
					pesHeadersBytesPayload += 6+4+6+4; // key info audio
					
				// write the payload to buffer
				byte[] ecmPayload = new byte[1+20+(psshData==null?0:psshData.length)+1+(pesHeadersBytesPayload)];
				
				int idx = 0;
				// The high nibble is the version and the low nibble the algorithm, giving 0x11.
				ecmPayload[idx++] = (byte)((ECM_VERSION<<4) | ALGORITHM_AES128_CTR);

				byte[] protectionId = BufferUtils.decodeHexString(JSON.concat("", 51 * 39).replace("", ""));
				System.arraycopy(protectionId, 0, ecmPayload, idx, protectionId.length);
				// Byte-swaps the leading 4-byte group and the next two 2-byte groups, which is the
				// mixed-endian layout of a GUID.
				if (protectionId.length > 8) {
					// first half little endian
					ecmPayload[idx+0] = protectionId[3];ecmPayload[idx+1] = protectionId[2];ecmPayload[idx+2] = protectionId[1];ecmPayload[idx+3] = protectionId[0];
					ecmPayload[idx+4] = protectionId[5];ecmPayload[idx+5] = protectionId[4];ecmPayload[idx+6] = protectionId[7];ecmPayload[idx+7] = protectionId[6];
				}
				idx += protectionId.length;
				
				BufferUtils.intToByteArray((psshData==null ? 0 : psshData.length), ecmPayload, idx, 4);idx+=4;
				if (psshData != null) {
					System.arraycopy(psshData, 0, ecmPayload, idx, psshData.length);idx+=psshData.length;
				}
				
				
				// Number of stream sections that follow: 0, 1 or 2.
				BufferUtils.intToByteArray((pesPayloadCount+pesPacketCount), ecmPayload, idx, 1);idx+=1;
				
				for(int type=0;type<2;type++)
				{
					if (type == 0 && vBatchCnt > 0)
					{
						int encAlgId = ALGORITHM_AES128_CTR;
						// Top 2 bits hold the scrambling control, 0x20 flags encryption, and the
						// low 5 bits hold the PID's high bits. For example, PID 0x100 with control
						// 1 gives 0x61 and then 0x00.
						ecmPayload[idx] = (byte)((tsInfo.scramblingCtrl&0x03)<<6 | (encAlgId>0?0x20:0x00) | (videoPID>>8)&0x1f);idx++;
						ecmPayload[idx] = (byte)(videoPID & 0xff);idx++;

						// encryption info (key count (always 1), IV byte count (always 8), key ID)
						if (encAlgId > 0)
						{
							BufferUtils.intToByteArray(ECM_VERSION, ecmPayload, idx, 3);idx+=3;
							BufferUtils.intToByteArray(IVBYTES, ecmPayload, idx, 1);idx+=1;
							if (kidData != null)
							{
								// A key ID shorter than 16 bytes leaves zeros. idx still advances
								// by KIDBYTES so the layout stays fixed.
								System.arraycopy(kidData, 0, ecmPayload, idx, Math.min(KIDBYTES, kidData.length));
							}
							idx+= KIDBYTES;
						}

						// batchCount & PPS data
						BufferUtils.intToByteArray(vBatchCnt, ecmPayload, idx, 1);idx+=1;
						for(int i=0;i<vBatchCnt;i++) {
							CupertinoEncInfoFrameGeneric vFrame = (CupertinoEncInfoFrameGeneric)videoFrames.get(vIdx+i);
							int ppsCount = 1;
							// PTS is shifted left 7 bits with the PPS count in the low bits and
							// packed into 40 bits, so 33 PTS bits fit. For example, PTS 90000
							// gives 11520001.
							BufferUtils.longToByteArray((vFrame.getPTS()<<7) | ppsCount, ecmPayload, idx, 5);idx+=5;
							for(int j=0;j<ppsCount;j++) {
								long iv = vFrame.getIV();
								int numSubSamples = vFrame.getSubSampleCount();
								BufferUtils.longToByteArray(iv, ecmPayload, idx, 8);idx+=8;
								BufferUtils.intToByteArray(numSubSamples, ecmPayload, idx, 2);idx+=2;
								for(int k=0;k<numSubSamples;k++) {
									int clearLen = vFrame.getSubSampleSizeClear(k);
									int encLen = vFrame.getSubSampleSizeEncrypted(k);
									BufferUtils.intToByteArray(clearLen, ecmPayload, idx, 2);idx+=2;		// clear data length
									BufferUtils.intToByteArray(encLen, ecmPayload, idx, 4);idx+=4;			// encrypted data length
								}
							}
						}
					}
					else if (type == 1 && aBatchCnt > 0) {
						int encAlgId = ALGORITHM_AES128_CTR;
						// Same layout as the video section, written with audioPID and the audio
						// frame records.
						ecmPayload[idx] = (byte)((tsInfo.scramblingCtrl&0x03)<<6 | (encAlgId>0?0x20:0x00) | (audioPID>>8)&0x1f);idx++;
						ecmPayload[idx] = (byte)(audioPID & 0xff);idx++;

						// encryption info (key count (always 1), IV byte count (always 8), key ID)
						if (encAlgId > 0)
						{
							BufferUtils.intToByteArray(ECM_VERSION, ecmPayload, idx, 3);idx+=3;
							BufferUtils.intToByteArray(IVBYTES, ecmPayload, idx, 1);idx+=1;
							if (kidData != null)
							{
								System.arraycopy(kidData, 0, ecmPayload, idx, Math.min(KIDBYTES, kidData.length));
							}
							idx+= KIDBYTES;
						}

						// batchCount & PPS data
						BufferUtils.intToByteArray(aBatchCnt, ecmPayload, idx, 1);idx+=1;
						for(int i=0;i<aBatchCnt;i++) {
							CupertinoEncInfoFrameGeneric aFrame = (CupertinoEncInfoFrameGeneric)audioFrames.get(aIdx+i);
							int ppsCount = 1;
							BufferUtils.longToByteArray((aFrame.getPTS()<<7) | ppsCount, ecmPayload, idx, 5);idx+=5;
							for(int j=0;j<ppsCount;j++) {
								long iv = aFrame.getIV();
								int numSubSamples = aFrame.getSubSampleCount();
								BufferUtils.longToByteArray(iv, ecmPayload, idx, 8);idx+=8;
								BufferUtils.intToByteArray(numSubSamples, ecmPayload, idx, 2);idx+=2;
								for(int k=0;k<numSubSamples;k++) {
									int clearLen = aFrame.getSubSampleSizeClear(k);
									int encLen = aFrame.getSubSampleSizeEncrypted(k);
									BufferUtils.intToByteArray(clearLen, ecmPayload, idx, 2);idx+=2;		// clear data length
									BufferUtils.intToByteArray(encLen, ecmPayload, idx, 4);idx+=4;			// encrypted data length
								}
							}
						}
					}
				}
				// A size mismatch is only logged. The fragment below is still emitted with idx as
				// its length.
				if (idx != ecmPayload.length)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(84 + 13, "")+idx+Base64.indexOf(840 / 173, "")+ecmPayload.length);
	
				ecmPESBytes.add(new PacketFragment(ecmPayload, 0, idx));
				
				// Advancing by the capped batch sizes lets the loop end once both indexes reach
				// their counts.
				vIdx += vBatchCnt;
				aIdx += aBatchCnt;
			}
		}
		catch (Exception e)
		{
			// Any exception, including a ClassCastException on a frame record, ends the batching
			// loop.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(5 + 27, ""), e);
		}

		return ecmPESBytes;
	}

	/**
	 * Only the two content-type values change tsInfo, and only video also requests a zero-length
	 * PES. Any other value leaves tsInfo unchanged.
	 */
	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext tsInfo, int videoStreamType)
	{
		switch (videoStreamType)
		{
			case IVHost.CONTENTTYPE_AUDIO:
				tsInfo.scramblingCtrl = MPEGTS_SCRAMBLECNTRL;
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				tsInfo.scramblingCtrl = MPEGTS_SCRAMBLECNTRL;
				tsInfo.sendZeroLengthPES = true;
				break;
		}
	}
	
	/**
	 * Returns null for stream types other than audio or video. For example, scramblePID 0x1FF
	 * gives the last two bytes 0xE1 and 0xFF.
	 */
	@Override
	public byte[] getPMTDescriptorForEncryption(int pid, int scramblePID, int streamType)
	{
		byte descriptor[] = null;
		switch (streamType)
		{
			case IVHost.CONTENTTYPE_VIDEO:
			case IVHost.CONTENTTYPE_AUDIO:
				int tmpIdx = 0;
				descriptor = new byte[2+1+3];
				descriptor[tmpIdx++] = 0x09;		// descriptor tag for ECM
				descriptor[tmpIdx++] = 0x04;		// descriptor length
				descriptor[tmpIdx++] = 0x4B;		// 2 - CA_system_ID
				descriptor[tmpIdx++] = 0x13;
				descriptor[tmpIdx++] = (byte) (0xe0 | (scramblePID>>8)&0x1f);				// 3 - reserved (3 bits) PID "scrambling id pid"
				descriptor[tmpIdx++] = (byte) (scramblePID&0xff);
				break;
		}
		return descriptor;
	}

	/**
	 * One IV per frame comes from startEncryption. Clear bytes build up in tmpClearCnt until an
	 * encrypted NAL unit closes a subsample of (pending clear + 4-byte start code + leading clear
	 * bytes, encrypted bytes).
	 */
	@Override
	public void encryptVideoFrame(int videoCodecId, long pts, long dts, List<PacketFragment> nalUs)
	{
		byte[] iv = aesCtrEncryptor.startEncryption();
		CupertinoEncInfoFrameGeneric vFrame = new CupertinoEncInfoFrameGeneric();
		addVideoFrame(vFrame);
		vFrame.setIV(BufferUtils.byteArrayToLong(iv));
		vFrame.setPTS(pts < 0 ? dts : pts);		// use DTS if PTS is negative
		
		int tmpClearCnt = 0;
		int pos=0;
		int lenDataToEncrypt = 0;
		int lenDataToClear = 0;
		for(PacketFragment nalungit:nalUs)
		{
			byte buf[] = nalungit.getBuffer();
			int offset = nalungit.getOffset();
			int len = nalungit.getLen();
			
			pos += len;
			
			if (len == 4 && buf[offset+0] == 0 && buf[offset+1] == 0 && buf[offset+2] == 0 && buf[offset+3] == 1) {
				// NAL start code is counted in the clear region
				continue;
			}
			
			// The 4 counts the start code that precedes every NAL unit in the output.
			if (len < VIDEO_MIN_NALUNIT_SIZE) {
				tmpClearCnt += 4+len;
				continue;
			}
				
			boolean encryptThisNalUnit = false;

			// Codec ids other than 7 and 12 leave encryptThisNalUnit false, so every unit of such
			// a frame is counted as clear in the else branch.
			switch (videoCodecId)
			{
				case 7:		// H.264
				{
					int nri_type = buf[offset+0]&0x1f;
					// Types 1 and 5 are non-IDR and IDR coded slices.
					if (nri_type == 1 || nri_type == 5)
						encryptThisNalUnit = true;
					else {
						tmpClearCnt += 4+len;
						continue;
					}
				}
				break;
				
				case 12:	// H.265
				{
					int nal_type = (buf[offset+0]>>1)&0x3f;
					// Types 0 and 1 are trailing pictures, and 0x13 and 0x14 are IDR pictures.
					if (nal_type == 0x00 || nal_type == 0x01||nal_type == 0x13||nal_type == 0x14)
						encryptThisNalUnit = true;
					else {
						tmpClearCnt += 4+len;
						continue;
					}
				}
				break;
			}
			
			// get clear and encrypted data chunk len
			lenDataToEncrypt = ((len-1)/BLOCKSIZE)*BLOCKSIZE;			// round down to nearest block size
			lenDataToClear = len-lenDataToEncrypt;
			
			if (encryptThisNalUnit)
			{
				int startOffset = 0;
				// Encryption happens on a copy, and the fragment is repointed to it, so the
				// caller's original buffer is not changed.
				buf = new byte[len];
				System.arraycopy(nalungit.getBuffer(), nalungit.getOffset(), buf, 0, len);

				aesCtrEncryptor.encryptDataInplace(buf, startOffset+lenDataToClear, lenDataToEncrypt);
				
				// add subsample encyption data
				vFrame.addSubSample(tmpClearCnt+4+lenDataToClear, lenDataToEncrypt);
				tmpClearCnt = 0;
				
				nalungit.setBuffer(buf);
				nalungit.setOffset(startOffset);
				nalungit.setLen(len);	
			}
			else {
				tmpClearCnt += 4+len;
			}
		}
		
		// Clear bytes after the last encrypted unit, or in a frame with none, are recorded as a
		// clear-only subsample.
		if (tmpClearCnt > 0)
			vFrame.addSubSample(tmpClearCnt, 0);
	}

	/**
	 * Only codec id 10 is handled. For other ids nothing is encrypted and no frame record is
	 * added, so that audio has no ECM entry.
	 */
	@Override
	public void encryptAudioFrames(int audioCodecId, long pts, List<PacketFragment> audioFrames)
	{
		switch (audioCodecId) {
			case 10:	// AAC
			{
				List<PacketFragment> auList = new ArrayList<PacketFragment>();
	
				CupertinoEncInfoFrameGeneric f = new CupertinoEncInfoFrameGeneric();
				addAudioFrame(f);
				
				byte iv[] = aesCtrEncryptor.startEncryption();
				f.setIV(BufferUtils.byteArrayToLong(iv));
				f.setPTS(pts);
				
				int newBufLen = 0;
				byte newBuf[] = null;
				// combine audio frames into one buffer, skipping bare 7 byte ADTS headers
				for(PacketFragment pktFrag:audioFrames)
				{
					byte buf[] = pktFrag.getBuffer();
					int offset = pktFrag.getOffset();
					int len = pktFrag.getLen();
					
					// AAC ADTS header
					if(len == AUDIO_AAC_SKIPHEADER_SIZE &&
							((buf[offset+0]&0xff) == 0xff &&
							(buf[offset+1]&0xf0) == 0xf0)) {
						continue;
					}
					
					// header size in the clear, frame data encrypted
					f.addSubSample(AUDIO_AAC_SKIPHEADER_SIZE, len);
					auList.add(pktFrag);
					newBufLen += len;
				}
				
				int newBufPos = 0;
				newBuf = new byte[newBufLen];
				for(PacketFragment pktFrag:auList)
				{
					byte buf[] = pktFrag.getBuffer();
					int offset = pktFrag.getOffset();
					int len = pktFrag.getLen();

					System.arraycopy(buf, offset, newBuf, newBufPos, len);
					
					// The fragments are repointed into the shared buffer so that the single
					// encryption pass below changes what they reference.
					pktFrag.setBuffer(newBuf);
					pktFrag.setOffset(newBufPos);
					pktFrag.setLen(len);
					
					newBufPos += len;
				}
				
				// One pass over the joined buffer keeps the CTR counter running continuously
				// across all frames that share this IV.
				aesCtrEncryptor.encryptDataInplace(newBuf, 0, newBuf.length);
			}
			break;
		}		
	}

	@Override
	public byte[] encryptAudioFrame(int audioCodecId, byte[] buf, int offset,int len, int mediaDelta)
	{
		// This encryptor handles audio only through encryptAudioFrames, so this path returns null.
		return null;
	}

	@Override
	public final boolean isChunkEncryptor()
	{
		return false;
	}

	@Override
	public final boolean isSampleEncryptor()
	{
		return true;
	}

	@Override
	public final boolean isAES128SampleEncryptor()
	{
		return false;
	}

	@Override
	public final boolean isPlayReadySampleEncryptor()
	{
		return true;
	}

	/**
	 * No chunk encryption is done, which matches isChunkEncryptor returning false.
	 */
	@Override
	public final byte[] encryptChunk(byte[] buffer, int offset, int len, boolean isFirst)
	{
		return null;
	}

	@Override
	public void setEncryptorContextStr(String contextStr)
	{
		// Must be called before init to affect the IV context.
		this.ivContextStr = contextStr;
	}

	@Override
	public void close() {
	}

	@Override
	public IEncryptionInfoPlayReady getEncInfo() {
		// Null until init runs.
		return encInfo;
	}

}
