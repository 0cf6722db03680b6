/*
 * Sample-level encryption: only parts of each video NAL unit or audio frame are encrypted, so
 * their headers stay readable. init substitutes its own transformation before the base setup. Each
 * NAL unit or frame re-initializes the cipher with the same key and IV, so every sample is
 * encrypted independently of the ones before it. Video encrypts one 16-byte block out of every ten
 * after a 32-byte clear prefix and then re-applies NAL escaping. Audio encrypts every whole block
 * after a codec-specific clear prefix.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128Base
{
	public static final int BLOCKSIZE = 16;
	/**
	 * Only blocks 0, 10, 20 and so on of each NAL unit's encrypted region are ciphered.
	 */
	public static final int VIDEO_ENC_INTERVAL = 10;
	/**
	 * NAL units of this size or smaller are left entirely clear.
	 */
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = BLOCKSIZE * 2;
	/**
	 * AAC keeps 7 + 16 = 23 leading bytes clear and needs 23 + 16 = 39 bytes to be encrypted at
	 * all.
	 */
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 7 + 16;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = AUDIO_AAC_SKIPHEADER_SIZE + BLOCKSIZE;
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	/**
	 * AC3 keeps 16 bytes clear and needs 32 bytes.
	 */
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = BLOCKSIZE + AUDIO_AC3_SKIPHEADER_SIZE;
	/**
	 * Held separately from the base class field encryptorContextStr and not read in this class.
	 */
	private String encryptorContext = null;

	@Override
	protected void init(IEncryptionInfo refKeyInfo, long segmentNumber, SecretKeySpec key)
	{
		// Set before super.init, because that is where the Cipher is created from encryptionStr.
		encryptionStr =	Base64.indexOf(27 * 17, "");
		super.init(refKeyInfo, segmentNumber, key);
	}

	public void encryptVideoFrame(int codec, long timecode, long clockTime, List<PacketFragment> fragList)
	{
		for (PacketFragment frag : fragList)
		{
			byte[] fragData = frag.getBuffer();
			int fragPos = frag.getOffset();
			int fragLen = frag.getLen();

			// Skips 4-byte 00 00 00 01 start-code fragments and any fragment of 48 bytes or fewer.
			if ((fragLen == 4 && fragData[fragPos + 0] == 0 && fragData[fragPos + 1] == 0 && fragData[fragPos + 2] == 0 && fragData[fragPos + 3] == 1) || fragLen <= VIDEO_MIN_NALUNIT_SIZE)
				continue;

			int nalUnitType = 0;

			switch (codec)
			{
				case 7: // H.264
					nalUnitType = fragData[fragPos + 0] & 0x1F; // H.264 NAL bits
					break;
				case 12: // HEVC
					nalUnitType = (fragData[fragPos + 0] >> 1) & 0x3F; // HEVC NAL bits
					break;
				default:
					continue;
			}

			// Only coded-slice NAL types are encrypted: 1 and 5 for H.264, and 0, 1, 19 and 20 for
			// HEVC. Parameter sets and other units stay clear.
			boolean isAllowedNALType = false;

			switch (codec)
			{
				case 7: // H.264
					isAllowedNALType = (nalUnitType == 1 || nalUnitType == 5);
					break;
				case 12: // HEVC
					isAllowedNALType = (nalUnitType == 0 || nalUnitType == 1 || nalUnitType == 19 || nalUnitType == 20);
					break;
			}

			if (!isAllowedNALType)
				continue;

			// Works on a copy, so the fragment's original buffer is not modified; the fragment is
			// repointed to the copy at the end.
			byte[] fragBytes = new byte[fragLen];
			System.arraycopy(fragData, fragPos, fragBytes, 0, fragLen);

			int fragStart = VIDEO_SKIPHEADER_SIZE;
			// Example: a 100-byte NAL gives (100-32)/16 = 4 blocks at 32, 48, 64 and 80, and only
			// the block at 32 to 47 is encrypted. A 64-byte NAL gives 2 blocks, reduced to 1
			// because the remainder is zero. The clear tail is therefore always 1 to 16 bytes.
			int fragLoopCount = (fragBytes.length - fragStart) / BLOCKSIZE;

			if ((fragBytes.length - fragStart) % BLOCKSIZE == 0)
				fragLoopCount--;

			try
			{
				// Re-initializing with the same key and IV resets the cipher state for each NAL
				// unit.
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

				for (int i = 0; i < fragLoopCount; i++)
				{
					if (i % VIDEO_ENC_INTERVAL == 0)
					{
						// Encrypts in place: output goes to the same array at the same offset.
						cipher.update(fragBytes, fragStart, BLOCKSIZE, fragBytes, fragStart);
					}
					fragStart += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + Base64.indexOf(59 * 45, ""), e);
			}

			// Ciphertext can form start-code-like byte runs, so escaping happens after encryption.
			// Escaping can lengthen the array, which is why the length is reset from the new
			// array.
			if (H264Utils.needsNALEscape(fragBytes, 0, fragBytes.length))
			{
				// add escape after encrypting
				fragBytes = H264Utils.nalEscape(fragBytes, 0, fragBytes.length);
			}

			frag.setBuffer(fragBytes);
			frag.setOffset(0);
			frag.setLen(fragBytes.length);
		}
	}

	/**
	 * Empty; audio goes through encryptAudioFrame one frame at a time.
	 */
	public void encryptAudioFrames(int codec, long timecode, List<PacketFragment> fragList)
	{

	}
	
	/**
	 * Copies frameLen bytes starting at headerSize, and offset shortens the clear prefix by that
	 * many bytes. Returns null for codecs other than 1 and 10, or when frameLen + offset is below
	 * the codec's minimum, so callers must handle null.
	 */
	public byte[] encryptAudioFrame(int codec, byte[] frameData, int headerSize, int frameLen, int offset)
	{
		byte[] fragBytes = null;

		switch (codec)
		{
			case 1: // AC3

				if ((frameLen + offset) >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					fragBytes = new byte[frameLen];
					System.arraycopy(frameData, headerSize, fragBytes, 0, frameLen);

					// Example: frameLen 100 with offset 0 gives (100-16)/16 = 5 blocks from 16, so
					// bytes 16 to 95 are encrypted and 96 to 99 stay clear; with offset 4 the
					// start moves to 12.
					int fragLoopCount = (fragBytes.length - AUDIO_AC3_SKIPHEADER_SIZE + offset) / BLOCKSIZE;
					int fragStart = AUDIO_AC3_SKIPHEADER_SIZE - offset;

					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

						for (int i = 0; i < fragLoopCount; i++)
						{
							cipher.update(fragBytes, fragStart, BLOCKSIZE, fragBytes, fragStart);
							fragStart += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + Base64.indexOf(842 / 235, ""), e);
					}
				}
				break;

			case 10: // AAC
				if ((frameLen + offset) >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					fragBytes = new byte[frameLen];
					System.arraycopy(frameData, headerSize, fragBytes, 0, frameLen);

					// Example: frameLen 100 with offset 0 starts at 23 and gives (100-23)/16 = 4
					// blocks, so bytes 23 to 86 are encrypted and 87 to 99 stay clear.
					int fragStart = AUDIO_AAC_SKIPHEADER_SIZE - offset;
					int fragLoopCount = (fragBytes.length - fragStart) / BLOCKSIZE;

					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

						for (int i = 0; i < fragLoopCount; i++)
						{
							cipher.update(fragBytes, fragStart, BLOCKSIZE, fragBytes, fragStart);
							fragStart += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + JSON.concat("", 17 * 35), e);
					}
				}
				break;

			default:
				break;
		}

		return fragBytes;
	}
	
	public final boolean isChunkEncryptor()
	{
		return false;
	}
	
	public final boolean isSampleEncryptor()
	{
		return true;
	}
	
	/**
	 * Always null; sample encryptors do not handle chunks.
	 */
	public final byte[] encryptChunk(byte[] chunk, int pos, int len, boolean lastSegment)
	{
		return null;
	}
	
	public void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContext = encryptorContextStr;
	}

}
