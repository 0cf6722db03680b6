package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sample encryption entries of one track fragment, collected sample by sample and written out by
 * flush() as the body of a PlayReady (PIFF) sample encryption box: per sample its IV and, if any sample
 * has sub-samples, a 16 bit sub-sample count followed by 16 bit clear / 32 bit encrypted byte counts.
 */
public class PlayReadySampleData
{
	private List<byte[]> ivs = new ArrayList<byte[]>();
	private List<List<PlayReadySubSampleInfo>> sampleSubSamples = new ArrayList<List<PlayReadySubSampleInfo>>();

	private byte[] keyId = null;
	private int algorithmId = 0;
	private int ivLen = 0;

	/**
	 * Set by flush(). When any sample has sub-samples, every sample gets a sub-sample count, which
	 * is 0 for a sample without them.
	 */
	private boolean subSamples = false;
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int size = 0;

	/**
	 * Add a sample this server encrypted.
	 */
	public void add(PlayReadyEncryptionResult result)
	{
		if (result == null)
			return;

		addSample(result.getIv(), result.getSegments());
	}

	/**
	 * Add a sample of an encrypted file, as given by the sample encryption box of its track.
	 */
	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sampleIndex)
	{
		if (reader == null || trak == null)
			return;

		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(reader, sampleIndex);
		if (info == null)
			return;

		// Key settings are taken only from samples with their own key ID; the last such sample
		// wins.
		if (info.isLocalKeyId && info.keyID != null)
		{
			keyId = info.keyID;
			algorithmId = info.algorithmID;
			ivLen = info.ivSize;
		}

		addSample(info.iv, (info.subSample == null) ? null : Arrays.asList(info.subSample));
	}

	private final void addSample(byte[] iv, List<PlayReadySubSampleInfo> subSampleList)
	{
		// A missing IV is stored as zero bytes, so flush() can add up lengths without null checks.
		ivs.add(iv == null ? new byte[0] : iv);
		// Copied, so later changes to the caller's list are not seen.
		sampleSubSamples.add(subSampleList == null ? new ArrayList<PlayReadySubSampleInfo>() : new ArrayList<PlayReadySubSampleInfo>(subSampleList));
	}

	/**
	 * Write the entries of all samples added so far.
	 */
	public void flush()
	{
		// Samples are never removed, so each flush rewrites every sample added so far.
		subSamples = false;
		for (List<PlayReadySubSampleInfo> subSampleList : sampleSubSamples)
		{
			if (!subSampleList.isEmpty())
			{
				subSamples = true;
				break;
			}
		}

		// Example: 3 samples with 8-byte IVs, one of them with 2 sub-samples, gives 3*8 + 3*2 +
		// 2*6 = 42 bytes.
		int len = 0;
		for (int i = 0; i < ivs.size(); i++)
		{
			len += ivs.get(i).length;
			if (subSamples)
				len += 2 + (6 * sampleSubSamples.get(i).size());
		}

		byte[] buffer = new byte[len];
		int pos = 0;
		for (int i = 0; i < ivs.size(); i++)
		{
			byte[] iv = ivs.get(i);
			System.arraycopy(iv, 0, buffer, pos, iv.length);
			pos += iv.length;

			if (subSamples)
			{
				List<PlayReadySubSampleInfo> subSampleList = sampleSubSamples.get(i);
				// The box layout fixes the widths: 2 bytes for the count and for clear bytes, 4
				// for encrypted bytes.
				BufferUtils.intToByteArray(subSampleList.size(), buffer, pos, 2);
				pos += 2;
				for (PlayReadySubSampleInfo subSample : subSampleList)
				{
					BufferUtils.intToByteArray(subSample.bytesClear, buffer, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(subSample.bytesEncrypted, buffer, pos, 4);
					pos += 4;
				}
			}
		}

		fragments = new ArrayList<PacketFragment>();
		// With no samples the fragment list is empty and the size is 0.
		if (len > 0)
			fragments.add(new PacketFragment(buffer, 0, len));
		size = len;
	}

	/**
	 * @return the entries written by the last flush()
	 */
	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * @return size in bytes of the entries written by the last flush()
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * @return number of samples
	 */
	public int getCount()
	{
		return ivs.size();
	}

	/**
	 * @return true if the entries written by the last flush() carry sub-sample tables
	 */
	public boolean isSubSamples()
	{
		return subSamples;
	}

	/**
	 * @return key ID of the fragment if it has its own key settings, else null (the track's apply)
	 */
	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
