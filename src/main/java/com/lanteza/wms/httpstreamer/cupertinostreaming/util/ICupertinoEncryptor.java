package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

/**
 * Encrypts HLS media for one encryption method (made by CupertinoEncryptorFactory). A chunk
 * encryptor (AES-128, PlayReady envelope and chunk) encrypts the whole MPEG-TS segment with
 * encryptChunk; a sample encryptor (SAMPLE-AES, PlayReady sample) encrypts the audio and video
 * frames as they are packetized and may add PMT descriptors and ECM packets to the stream.
 */
public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfoPlayReady encInfo, long timecode);

	public void close();

	public IEncryptionInfoPlayReady getEncInfo();

	public void setEncryptorContextStr(String encryptorContextStr);

	public boolean isChunkEncryptor();

	public boolean isSampleEncryptor();

	public boolean isAES128SampleEncryptor();

	public boolean isPlayReadySampleEncryptor();

	/**
	 * Used by chunk encryptors on the whole segment; lastSegment marks the final call for that
	 * segment.
	 */
	public byte[] encryptChunk(byte[] chunk, int pos, int len, boolean lastSegment);

	/**
	 * Sample encryptors work on the fragments in fragList for the frame with these timestamps.
	 */
	public void encryptVideoFrame(int codec, long pts, long dts, List<PacketFragment> fragList);

	public void encryptAudioFrames(int codec, long pts, List<PacketFragment> fragList);

	public byte[] encryptAudioFrame(int codec, byte[] frameData, int offset, int frameLen, int headerSize);

	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int packetType);

	public byte[] getPMTDescriptorForEncryption(int streamType, int pid, int packetType);

	/**
	 * Returns the ECM packets a sample encryptor adds to the stream, built for the given PIDs.
	 */
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int videoPID, int audioPID, int dataPID, int ecmPID);
}
