/*
 * Carries one repeater event (fragment start, media packet, fragment header, fragment end, clear,
 * PlayReady key info or a text message) and converts it to and from a binary form. serialize
 * builds a header array that begins with a 4-byte length, followed by version, type, repeater
 * type, sequence, fragment id and start time, and then fields chosen by the repeater type. Bulk
 * payload bytes, meaning media packet data or fragment header data, are returned separately
 * through the data fields rather than written into the header. deserialize reads the same layout
 * from one buffer in which the payload directly follows the header, so the two methods must change
 * together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder {
		
	/**
	 * Repeater type codes; the same code selects which extra fields serialize writes and
	 * deserialize reads, so each code's layout must match in both switch statements.
	 */
	public static final int REPEATER_STARTFRAGMENT 			= 0x01;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 0x02;
	public static final int REPEATER_SETFRAGMENTHEADER 		= 0x03;
	public static final int REPEATER_ENDFRAGMENT 			= 0x04;
	public static final int REPEATER_CLEARFRAGMENT 			= 0x05;
	public static final int REPEATER_PLAYREADYKEYINFO 		= 0x06;
	
	/**
	 * Marks a holder that carries only a UTF string, as built by createRepeaterMessage.
	 */
	public static final int REPEATER_MSG 					= 100;

	private int type = 0;
	private int repeaterType = 0;
	
	/**
	 * Stays -1 until set; SmoothStreamingRepeaterList overwrites it with its running counter when
	 * the item is added.
	 */
	private long sequence;
	private long fragmentId;
	/**
	 * Divided by 10,000 in getTimecode, and used by SmoothStreamingRepeaterList both as the
	 * fragment key and to measure durations.
	 */
	private long startTime;
	private String repeaterMessage = null;
	private long endTime;
	private SmoothStreamingMediaPacket mediaPacket = null; 
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public SmoothStreamingRepeaterHolder()
	{
		sequence = -1;
		fragmentId = -1;
		startTime = 0;
		repeaterMessage = null;
		repeaterType = 0;
		endTime = 0;
		mediaPacket = null;
		mediaInfoAudio = null;
		mediaInfoVideo = null;	
		fragmentHeader = null;
		playReadyKeyInfo = null;
	}
	
	/**
	 * Builds a message holder; its other fields keep the constructor defaults, so sequence is -1
	 * until the holder is added to a list.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String str)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(str);
		return holder;
	}
	
	/**
	 * Expects the first 4 bytes to give the header length dataLen, then the header itself, and
	 * takes everything from offset+4+dataLen up to offset+len as payload. Errors are logged
	 * instead of thrown, and the holder is returned with defaults or only partly filled, so a
	 * caller cannot tell failure from success by the return value.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
    {    	
		SmoothStreamingRepeaterHolder sss = new SmoothStreamingRepeaterHolder();

		try
		{
			if (len >= 4)
			{
	    		int hlen = 0;
	    		
	    		int dataLen = BufferUtils.byteArrayToInt(buffer, offset+hlen, 4);
	    		hlen += 4;
	    		
	    		// Rejects a length prefix larger than the bytes that follow it; for example, len
	    		// 30 with dataLen 40 fails because only 26 bytes remain after the prefix.
	    		if (dataLen > len-hlen)
	    		{
	    			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.concat("", 11 * 9) + dataLen + "" + len);
	    		}
	    		else
	    		{
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset+hlen, dataLen);
					DataInputStream dis = new DataInputStream(bais);
					// hlen now points past the header, at the start of the payload that the media
					// packet and fragment header cases use.
					hlen += dataLen;
					
					// The version byte is read and ignored, so any version value is accepted.
					dis.readByte();	// version
					sss.setType(dis.readByte());
					sss.setRepeaterType(dis.readByte());
					sss.setSequence(dis.readLong());
					sss.setFragmentId(dis.readLong());
					sss.setStartTime(dis.readLong());
					switch(sss.getRepeaterType())
					{
						case REPEATER_ADDFRAGMENTMEDIAPACKET:
						{
							sss.mediaPacket = new SmoothStreamingMediaPacket();
							sss.mediaPacket.setTimecode(dis.readLong());
							sss.mediaPacket.setFrameType(dis.readByte());
							sss.mediaPacket.setType(dis.readByte());

							// The payload is the rest of the buffer after the header, given to
							// PacketFragment as buffer, offset and length.
							sss.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(buffer, offset+hlen, len-hlen));

							break;
						}
						case REPEATER_SETFRAGMENTHEADER:
						{
							// A size of zero or less leaves mediaInfoAudio null; serialize writes
							// 0 when the audio info is absent.
							short miasize = dis.readShort();
							if (miasize > 0)
							{
								byte[] miabuf = new byte[miasize];
								dis.read(miabuf);
								sss.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(miabuf, 0, miabuf.length);
							}
							
							short mivsize = dis.readShort();
							if (mivsize > 0)
							{
								byte[] mivbuf = new byte[mivsize];
								dis.read(mivbuf);
								sss.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mivbuf, 0, mivbuf.length);
							}

							sss.fragmentHeader = new SmoothStreamingFragmentHeader();
							sss.fragmentHeader.setHeaderData(new PacketFragment(buffer, offset+hlen, len-hlen));
							
							break;
						}
						case REPEATER_ENDFRAGMENT:
						{
							sss.setEndTime(dis.readLong());
							break;
						}
						case REPEATER_PLAYREADYKEYINFO:
						{							
							// Failures inside this inner block are logged, but a PlayReadyKeyInfo
							// is still created from whatever fields were read before the failure.
							String licenseURL = null;
							byte[] keyId = null;
							byte[] checksum = null;
							
							try
							{
								String url = dis.readUTF();
								if (url != null)
								{
									// An empty URL becomes null, which reverses serialize writing
									// a null URL as an empty string.
									if (url.length() > 0)
										licenseURL = url;
								}
								
								short keySize = dis.readShort();
								if (keySize > 0)
								{
									keyId = new byte[keySize];
									dis.read(keyId);
								}

								short checksumSize = dis.readShort();
								if (checksumSize > 0)
								{
									checksum = new byte[checksumSize];
									dis.read(checksum);
								}
							}
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.indexOf(-35 - 51, ""), e);
							}
							
							sss.playReadyKeyInfo = new PlayReadyKeyInfo();
							sss.playReadyKeyInfo.setLicenseURL(licenseURL);
							sss.playReadyKeyInfo.setKeyId(keyId);
							sss.playReadyKeyInfo.setChecksum(checksum);
							
							break;
						}
						case REPEATER_MSG:
						{
							// The message string is the last field, written with writeUTF by
							// serialize.
							sss.setRepeaterMessage(dis.readUTF());
							break;
						}
					}
	    		}			    			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.indexOf(47 * 19, ""), e);
		}

		return sss;
    }
	
    /**
     * sssH.timecode comes from getTimecode, header holds the length-prefixed metadata, and data,
     * doffset and dlen point at the payload, which stays unset for types without one.
     */
    public SmoothStreamingRepeaterHolderSerialized serialize()
    {
		SmoothStreamingRepeaterHolderSerialized sssH = new SmoothStreamingRepeaterHolderSerialized();
    	sssH.timecode = getTimecode();
    	sssH.type = 9;
    	
    	try
    	{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);
    		// This zero is overwritten at the end with the header length, not counting these 4
    		// bytes.
    		dos.writeInt(0);	// placeholder for length

    		dos.writeByte(1);	// version
    		
    		dos.writeByte(this.getType());
    		
    		dos.writeByte(this.getRepeaterType());
    		
    		dos.writeLong(this.getSequence());
    		
    		dos.writeLong(this.getFragmentId());
    		
    		dos.writeLong(this.getStartTime());
    		
    		switch(this.getRepeaterType())
    		{
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
				{
		    		dos.writeLong(mediaPacket.getTimecode());
		    		
		    		dos.writeByte((byte)mediaPacket.getFrameType());
		    		
		    		dos.writeByte((byte)mediaPacket.getType());

		    		PacketFragmentList fragments = mediaPacket.getFragmentList();
		    		List<IPacketFragment> fragList = fragments.getFragments();
		    		// A single fragment is referenced directly, while several are concatenated in
		    		// list order into a new array.
		    		if (fragList.size() == 1)
		    		{
			    		IPacketFragment pf = fragList.get(0);
			    		sssH.data = pf.getBuffer();
			    		sssH.doffset = pf.getOffset();
			    		sssH.dlen = pf.getLen();
		    		}
		    		else if (fragList.size() > 1)
		    		{
		    			int fofs = 0;
			    		byte[] combinedPacket = new byte[fragments.size()];
			    		for (IPacketFragment pf : fragList)
			    		{
				    		System.arraycopy(pf.getBuffer(), pf.getOffset(), combinedPacket, fofs, pf.getLen());
				    		fofs += pf.getLen();
			    		}

			    		sssH.data = combinedPacket;
			    		sssH.doffset = 0;
			    		sssH.dlen = combinedPacket.length;
		    		}

		    		break;
				}
				case REPEATER_SETFRAGMENTHEADER:
				{
					byte[] miabytes = null;
					byte[] mivbytes = null;
					
					if (mediaInfoAudio != null)
						miabytes = mediaInfoAudio.serialize();

					if (mediaInfoVideo != null)
						mivbytes = mediaInfoVideo.serialize();
					
					// Absent audio or video info is written as length 0, which deserialize turns
					// back into null.
					if (miabytes != null)
					{
						dos.writeShort(miabytes.length);
						dos.write(miabytes);
					}
					else
						dos.writeShort(0);

					if (mivbytes != null)
					{
						dos.writeShort(mivbytes.length);
						dos.write(mivbytes);
					}
					else
						dos.writeShort(0);

					// Requires fragmentHeader to be set for this type; header data of length 0
					// leaves the payload fields unset.
					PacketFragment pf = fragmentHeader.getHeaderData();
					if (pf.getLen() > 0)
					{
						sssH.data = pf.getBuffer();
						sssH.doffset = pf.getOffset();
						sssH.dlen = pf.getLen();
					}
					break;
				}
				case REPEATER_ENDFRAGMENT:
				{
		    		dos.writeLong(endTime);
		    		break;
				}
				case REPEATER_PLAYREADYKEYINFO:
				{
					String licenseURL = null;
					byte[] keyId = null;
					byte[] checksum = null;
					
					if (playReadyKeyInfo != null)
					{
						licenseURL = playReadyKeyInfo.getLicenseURL();
						keyId = playReadyKeyInfo.getKeyId();
						checksum = playReadyKeyInfo.getChecksum();
					}
					
					// writeUTF does not accept null, so a missing URL is written as an empty
					// string.
					if (licenseURL == null)
						licenseURL = "";
		
					dos.writeUTF(licenseURL);
					if (keyId != null)
					{
						dos.writeShort(keyId.length);
						dos.write(keyId);
					}
					else
						dos.writeShort(0);
					
					if (checksum != null)
					{
						dos.writeShort(checksum.length);
						dos.write(checksum);
					}
					else
						dos.writeShort(0);
		    		break;
				}
				case REPEATER_MSG:
				{
					dos.writeUTF(repeaterMessage);
		    		break;
				}
    		}

    		byte[] hData = baos.toByteArray();
    		int hLen = hData.length;
    		// Example: a REPEATER_ENDFRAGMENT header is 4+1+1+1+8+8+8+8 = 39 bytes long, so 35 is
    		// stored in the prefix.
    		BufferUtils.intToByteArray(hLen - 4, hData, 0, 4);
    		
    		sssH.header = hData;
    		sssH.hoffset = 0;
    		sssH.hlen = hLen;
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.concat("", 766 / 252), e);
    	}
    	
    	return sssH;
    }

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int type) {
		this.repeaterType = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
    /**
     * Divides startTime by 10,000; for example, 20,000,000 becomes 2,000.
     */
    public long getTimecode()
    {
    	return startTime/(10 * 1000);
    }

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket() {
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket) {
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader() {
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader) {
		this.fragmentHeader = fragmentHeader;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getFragmentId() {
		return fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String msg) {
		this.repeaterMessage = msg;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

}
