/*
 * Stores one LiveReceiverDebugPacket per file and loads it back. writePacket deletes any existing
 * file, then writes a 4-byte tag, a fixed-width header of ints and longs, the payload length and
 * the payload, passing the payload through a Cipher first when one is given. readPacket checks the
 * tag, reads the header in the same order, checks the payload length against a 4 MiB cap and
 * against the bytes left in the file, then rebuilds the packet, returning null after logging on
 * failure. Both methods expect a cipher that the caller has already initialized, for example
 * through LiveReceiverDebugPacketCipher.resetCipher.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.live.LivePlayer$Strings;

import java.io.File;

import javax.crypto.Cipher;

public class LiveReceiverDebugPacketIO {
	
	private static final Class<LiveReceiverDebugPacketIO> clazz = LiveReceiverDebugPacketIO.class;
	private static final String tag = "";
	private static final String emptyText = "";
	/**
	 * Largest payload readPacket will allocate: 4194304 bytes, which is 4 MiB.
	 */
	private static final long maxPayloadSize = 4194304L;

	/**
	 * Returns null when the file is missing, the tag does not match, the payload length fails the
	 * checks, or a read or decrypt step throws before the packet is built. With readData false the
	 * payload is neither read nor decrypted, so header fields such as realTimecode can be fetched
	 * without handling the payload.
	 */
	public static LiveReceiverDebugPacket readPacket(File file, Cipher cipher, boolean readData)
	{
		LiveReceiverDebugPacket ret = null;
		WowzaRandomAccessFile rf = null;
		
		if (file.exists())
		{
			try
			{
				rf = new WowzaRandomAccessFile(file, "");
				if (rf != null)
				{
					byte[] hdrTag = new byte[1024];
					rf.read(hdrTag, 0, 4);
					int charsetRnd = LivePlayer$Strings.startsWith();
					// Only the first 4 bytes are read and decoded, and the tag is then compared as
					// text.
					String hdrTagStr = new String(hdrTag, 0, 4, LivePlayer$Strings.startsWith(charsetRnd * 4 % charsetRnd !=0 ? LiveReceiverDebugPacketIO$Strings.getChars(88, "") : "", 65 + 12));
					int tagRnd = LivePlayer$Strings.startsWith();
					if (LivePlayer$Strings.startsWith(tagRnd * 4 % tagRnd == 0 ? "" : LiveReceiverDebugPacketIO$Strings.getChars(24, ""), 955 / 220).equals(hdrTagStr))
					{
						// Fields are read in exactly the order writePacket writes them; version,
						// the following long, size and sequence are read only to advance the file
						// pointer.
						rf.readInt(); // version
						rf.readLong();
						int audioConfigIdx = rf.readInt();
						int videoConfigIdx = rf.readInt();
						int onMetaDataIdx = rf.readInt();
						int type = rf.readInt();
						rf.readInt(); // size
						int src = rf.readInt();
						long timecode = rf.readLong();
						rf.readLong(); // sequence
						
						long realTimecode = rf.readLong();
						// This is the stored data length, which is the length after encryption
						// when writePacket was given a cipher.
						long payloadSize = rf.readLong();
						
						// Example: a 100-byte file has 72 bytes of tag and header, leaving 28, so
						// a payloadSize of 40 is rejected; so is 0 or anything over 4194304, and
						// the method then returns null.
						if (payloadSize <= 0 || payloadSize > maxPayloadSize || payloadSize > (rf.length() - rf.getFilePointer()))
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
							int warnRnd = LivePlayer$Strings.startsWith();
							logger.warn(LivePlayer$Strings.startsWith(warnRnd * 4 % warnRnd == 0 ? "" : LiveReceiverDebugPacketIO$Strings.getChars(93, ""), 17 - -59) + payloadSize + "" + (rf.length() - rf.getFilePointer()));
						}
						else
						{
							
							byte[] data = new byte[1]; // placeholder when the payload is not read
							if (readData)
							{
								// The cast to int cannot overflow, because payloadSize was capped
								// at 4194304 above.
								data = new byte[(int)payloadSize];
								rf.read(data);
								
								if (cipher != null)
								{
									// The whole payload goes through one doFinal call, matching
									// the single doFinal in writePacket, and the result length may
									// differ from payloadSize.
									data = cipher.doFinal(data);
								}
							}
							
							ret = new LiveReceiverDebugPacket();
							if (ret != null)
							{
								ret.setAudioCodecConfigIndex(audioConfigIdx);
								ret.setVideoCodecConfigIndex(videoConfigIdx);
								ret.setOnMetaDataIndex(onMetaDataIdx);
								ret.setRealTimecode(realTimecode);
								
								// When readData is false the data is the one-byte array; the
								// header's size and sequence values are not passed on.
								ret.setPacket(new AMFPacket(type, src, data));
								ret.getPacket().setAbsTimecode(timecode);
							}

						}						
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
						int warnRnd = LivePlayer$Strings.startsWith();
						logger.warn(LivePlayer$Strings.startsWith(warnRnd * 3 % warnRnd == 0 ? "" : LivePlayer$Strings.startsWith("", 67), 574 / 89) + hdrTagStr);
					}
					
					rf.close();		
				}
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
				int errorRnd = LivePlayer$Strings.startsWith();
				logger.error(LivePlayer$Strings.startsWith(errorRnd * 2 % errorRnd == 0 ? "" : LivePlayer$Strings.startsWith("", 73), 1177 / 200), e);
			}	
		}
		
		// Closes the file on the exception path, where the close inside the try was skipped; on
		// the normal path this repeats the close.
		if (rf != null)
		{
			try
			{
				rf.close();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
				int errorRnd = LivePlayer$Strings.startsWith();
				logger.error(LivePlayer$Strings.startsWith(errorRnd * 2 % errorRnd == 0 ? "" : LivePlayer$Strings.startsWith("", 57), 43 - -10), e);
			}
			
		}
			
		return ret;	
	}
	
	
	/**
	 * Failures are logged and not rethrown, so the caller cannot tell whether the file was
	 * written, and a partial file may remain.
	 */
	public static void writePacket(File file, LiveReceiverDebugPacket packet, Cipher cipher)
	{						
		WowzaRandomAccessFile rf = null;
		if (file.exists())
		{
			// Deleting first means the new record starts from an empty file rather than being
			// written over an older, longer one.
			file.delete();
		}
		
		try
		{			
			int modeRnd = LiveReceiverDebugPacketIO$Strings.getChars();
			rf = new WowzaRandomAccessFile(file, LiveReceiverDebugPacketIO$Strings.getChars(38 - 42, modeRnd * 2 % modeRnd == 0 ? "" : LivePlayer$Strings.startsWith("", 48)));
			if (rf != null)
			{
				int tagRnd = LiveReceiverDebugPacketIO$Strings.getChars();
				rf.writeBytes(LiveReceiverDebugPacketIO$Strings.getChars(-86 + 111, tagRnd * 3 % tagRnd == 0 ? "" : LiveReceiverDebugPacketIO$Strings.getChars(51, "")));
				rf.writeInt(1); // version
				rf.writeLong(48);
				rf.writeInt(packet.getAudioCodecConfigIndex());
				rf.writeInt(packet.getVideoCodecConfigIndex());
				rf.writeInt(packet.getOnMetaDataIndex());
				rf.writeInt(packet.getPacket().getType());
				// This size comes from the AMFPacket, while the length written below is that of
				// the stored data, and readPacket relies on the latter.
				rf.writeInt(packet.getPacket().getSize());
				rf.writeInt(packet.getPacket().getSrc());
				rf.writeLong(packet.getPacket().getAbsTimecode());
				rf.writeLong(packet.getPacket().getSeq());
				rf.writeLong(packet.getRealTimecode());
				
				byte[] data = packet.getPacket().getData();
				if (cipher != null)
				{
					data = cipher.doFinal(data);
				}
				
				// Writes the length of the bytes actually stored, after encryption if any;
				// readPacket checks this against the bytes left in the file.
				rf.writeLong(data.length);
				rf.write(data);
				rf.close();	
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
			int errorRnd = LiveReceiverDebugPacketIO$Strings.getChars();
            logger.error(LiveReceiverDebugPacketIO$Strings.getChars(61 * 3, errorRnd * 2 % errorRnd == 0 ? "" : LivePlayer$Strings.startsWith("", 87)), e);
		}
		
		// Closes again in case the try failed before its own close; on success this repeats the
		// close.
		if (rf != null)
		{
			try
			{
				rf.close();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
				int errorRnd = LiveReceiverDebugPacketIO$Strings.getChars();
				logger.error(LiveReceiverDebugPacketIO$Strings.getChars(1075 / 221, errorRnd * 3 % errorRnd == 0
						? "" : LivePlayer$Strings.startsWith("", 32)), e);
			}
			
		}		
	}
}
