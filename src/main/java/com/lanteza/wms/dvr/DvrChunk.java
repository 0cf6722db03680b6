/*
 * Holds one DVR media chunk: its payload, its start on DVR, UTC and two packet timestamps, its
 * duration and bitrate, optional audio and video codec info and an encryption holder. The time
 * fields stay -1 until set. serialize writes the fields in a fixed order behind a version byte,
 * with length-prefixed sections. deserialize reads them back in that same order, so the two must
 * change together. deepCopy fills this chunk from another, and equals and hashCode cover every
 * field, including payload contents.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private final static Class<DvrChunk> logClass = DvrChunk.class;

	// chunk payload
	private byte[] bytes = null;

	// timecode (dvr time)
	private long dvrStart = -1;

	// utc time
	private long utcStart = -1;

	// packet timestamp
	private long packetStart = -1;

	// secondary packet timestamp
	private long packetStart90 = -1;

	// duration for the current chunk
	private int duration = 0;

	// bitrate
	private int bitrate = 0;

	// codec info for current video chunk
	private MediaCodecInfoVideo mediaInfoVideo = null;

	// codec info for current audio chunk
	private MediaCodecInfoAudio mediaInfoAudio = null;

	// encryption info for this chunk
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	// constructor

	public DvrChunk()
	{
		// do nothing
	}

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long start)
	{
		this.dvrStart = start;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	/**
	 * Returns the stored array itself, so a caller's changes show up in serialize, equals and
	 * hashCode. setBytes likewise keeps the array it is given.
	 */
	public byte[] getBytes()
	{
		return bytes;

	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;

	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return this.mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return this.mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return this.bitrate;
	}
	
	/**
	 * A null holder is accepted. Every method here checks for it, and serialize then writes an
	 * empty encryption section.
	 */
	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encryptionHolder = encrypts;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return this.encryptionHolder;
	}

	/**
	 * Layout: version byte 1, dvrStart (8 bytes), duration (4), then utcStart, packetStart and
	 * packetStart90 (8 each). Audio info, video info, encryption and payload follow, each as a
	 * 4-byte length plus that many bytes, with 0 for an absent section. A chunk with only a
	 * 100-byte payload is 37 + 16 + 100 = 153 bytes. bitrate is not written. Exceptions are
	 * logged, not thrown, which can leave the stream partly written.
	 */
	public void serialize(DataOutputStream dos, boolean includeEncryption)
	{
		try
		{
			dos.writeByte(1); // version

			dos.writeLong(this.dvrStart);

			dos.writeInt(this.duration);

			dos.writeLong(this.utcStart);
			dos.writeLong(this.packetStart);
			dos.writeLong(this.packetStart90);

			byte[] miaBuff = null;
			if (this.mediaInfoAudio != null)
				miaBuff = this.mediaInfoAudio.serialize();
			if (miaBuff != null)
			{
				dos.writeInt(miaBuff.length);
				dos.write(miaBuff);
			}
			else
				dos.writeInt(0);

			byte[] mivBuff = null;
			if (this.mediaInfoVideo != null)
				mivBuff = this.mediaInfoVideo.serialize();
			if (mivBuff != null)
			{
				dos.writeInt(mivBuff.length);
				dos.write(mivBuff);
			}
			else
				dos.writeInt(0);

			//----------------------------------------------------------
			
			byte[] encrBuff = null;
			// With includeEncryption false, or a holder that serializes to nothing, the length is
			// written as 0, which deserialize reads as no encryption.
			if (includeEncryption && this.encryptionHolder != null)
			{
				encrBuff = this.encryptionHolder.serialize();
			}
			if (encrBuff != null && encrBuff.length > 0)
			{
				dos.writeInt(encrBuff.length);
				dos.write(encrBuff);
			}
			else
				dos.writeInt(0);
			
			//----------------------------------------------------------

			if (this.bytes != null)
			{
				dos.writeInt(this.bytes.length);
				dos.write(this.bytes);
			}
			else
				dos.writeInt(0);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 39 * 63), e);
		}
	}

	/**
	 * Returns whatever was written before any failure, since the stream version logs errors
	 * instead of throwing.
	 */
	public byte[] serialize(boolean includeEncryption)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), includeEncryption);
		byte[] ret = baos.toByteArray();
		return ret;
	}

	public void deserialize(byte[] buff)
	{
		deserialize(ByteBuffer.wrap(buff));
	}

	/**
	 * Reads from the buffer's current position and advances past the chunk. ByteBuffer's default
	 * big-endian order matches DataOutputStream, so the buffer must stay big-endian. The version
	 * byte is not checked. Zero-length sections and bitrate leave the existing values as they
	 * were. If the buffer is shorter than the lengths claim, the error is logged with capacity and
	 * position, and fields already read stay set.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // version

			this.dvrStart = bb.getLong();
			this.duration = bb.getInt();

			this.utcStart = bb.getLong();
			this.packetStart = bb.getLong();
			this.packetStart90 = bb.getLong();

			int len = bb.getInt();
			if (len > 0)
			{
				byte[] buff = new byte[len];
				bb.get(buff, 0, buff.length);
				this.mediaInfoAudio = new MediaCodecInfoAudio();
				this.mediaInfoAudio.deserialize(buff, 0, buff.length);
			}

			len = bb.getInt();
			if (len > 0)
			{
				byte[] buff = new byte[len];
				bb.get(buff, 0, buff.length);
				this.mediaInfoVideo = new MediaCodecInfoVideo();
				this.mediaInfoVideo.deserialize(buff, 0, buff.length);
			}

			//----------------------------------------------------------
			
			len = bb.getInt();
			if (len > 0)
			{
				byte[] buff = new byte[len];
				bb.get(buff, 0, buff.length);
				this.encryptionHolder = new DvrEncryptionInfoHolder();
				this.encryptionHolder.deserialize(buff);
			}
			
			//----------------------------------------------------------

			len = bb.getInt();
			if (len > 0)
			{
				byte[] buff = new byte[len];
				bb.get(buff, 0, buff.length);
				this.bytes = buff;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 56 - 50) + bb.capacity() + "" + bb.position() + JSON.concat("", 566 / 163), e);
		}
	}

	// <editor-fold desc="Interface [[Object MethodOverrides]]">
	
	public void deepCopy(DvrChunk dvrChunk)
	{
		// Codec infos are rebuilt through their own deepCopy, and the payload goes into a new
		// array. Where the source has null codec info, a null holder or null bytes, this chunk
		// keeps its current value rather than being cleared.
		if (dvrChunk == null)
			return;
		this.dvrStart = dvrChunk.dvrStart;
		this.utcStart = dvrChunk.utcStart;
		this.packetStart = dvrChunk.packetStart;
		this.packetStart90 = dvrChunk.packetStart90;
		this.duration = dvrChunk.duration;
		this.bitrate = dvrChunk.bitrate;

		if (dvrChunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(dvrChunk.mediaInfoVideo);
		}

		if (dvrChunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(dvrChunk.mediaInfoAudio);
		}

		DvrEncryptionInfoHolder encrHolder = dvrChunk.getEncryptionHolder();
		if (encrHolder != null)
		{
			// Entries whose clone throws CloneNotSupportedException are left out, so the copy can
			// hold fewer entries than the source.
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrs = encrHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encrs))
			{
				for (IDvrEncryptionInfo next : encrs)
				{
					try
					{
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) next.clone());
					}
					catch (CloneNotSupportedException ec)
					{
					}
				}
			}
		}
		
		if (dvrChunk.bytes != null)
		{
			this.bytes = new byte[dvrChunk.bytes.length];
			System.arraycopy(dvrChunk.bytes, 0, this.bytes, 0, this.bytes.length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj)
	{
		// The payload is compared by content. Codec infos and the holder use their own equals, and
		// two nulls count as equal.
		if (obj == null || !(obj instanceof DvrChunk))
			return false;
		DvrChunk other = (DvrChunk) obj;
		return this.dvrStart == other.dvrStart &&
				this.duration == other.duration &&
				this.packetStart == other.packetStart &&
				this.packetStart90 == other.packetStart90 &&
				this.utcStart == other.utcStart &&
				this.bitrate == other.bitrate &&
				(this.mediaInfoAudio == null ? other.mediaInfoAudio == null : this.mediaInfoAudio.equals(other.mediaInfoAudio)) &&
				(this.mediaInfoVideo == null ? other.mediaInfoVideo == null : this.mediaInfoVideo.equals(other.mediaInfoVideo)) &&
				(this.encryptionHolder == null ? other.encryptionHolder == null : this.encryptionHolder.equals(other.encryptionHolder)) &&
				Arrays.equals(this.bytes, other.bytes);
	}
	
	/** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		// Long times are cast to int, keeping only their low 32 bits. Times that differ only above
		// bit 31 therefore hash alike while still being unequal.
		int result = 17;
		result = 31 * result + (int) dvrStart;
		result = 31 * result + duration;
		result = 31 * result + (int) packetStart;
		result = 31 * result + (int) packetStart90;
		result = 31 * result + (int) utcStart;
		result = 31 * result + bitrate;
		result = 31 * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = 31 * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = 31 * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = 31 * result + Arrays.hashCode(this.bytes);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Shows the payload length and the number of encryption entries, not their contents, and 0
		// for each when absent.
		String result = String.format(JSON.concat("", 1208 / 219),
				this.dvrStart, this.duration, this.packetStart, this.packetStart90,
				this.utcStart, this.bitrate, (this.bytes != null ? this.bytes.length : 0), this.mediaInfoAudio,
				this.mediaInfoVideo, (this.encryptionHolder != null ? this.encryptionHolder.size() : 0));
		return result;
	}

	// </editor-fold>
}
