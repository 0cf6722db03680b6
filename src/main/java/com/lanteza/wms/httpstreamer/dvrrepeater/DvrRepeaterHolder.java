/*
 * Carries one DVR repeater message: a type code, timecode, sequence, versioned stream name and one
 * payload chosen by type (text, manifest, entry list, entry ranges, store state or DVR window).
 * serialize writes the common fields and payload through a DataOutputStream. If a repeater key is
 * given it transforms the whole body, then prefixes a 4-byte header of 16-bit size, version 2 and
 * a flags byte. deserialize reads that frame back in the same order and returns null when any read
 * fails. addEntriesToRepeaterHolders splits long entry lists into several add-entries messages.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder in which only the payload field matching repeaterType is meaningful; the others
 * stay at their null or zero defaults.
 */
public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> holderClass = DvrRepeaterHolder.class;
	
	/**
	 * Type codes go out as the first body byte and are read back with readByte, so each must fit
	 * in a signed byte, which 100 does.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;

	public static final int REPEATER_MSG = 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * Written by serialize and filled by deserialize; no constructor or setter here assigns it, so
	 * locally built holders send 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries = null;
	private DvrManifestEntryRangeGroup entryRanges = null;
	private DvrStreamStoreState state = null;
	private int dvrWindow = 0;
	/**
	 * Only add-entries messages carry it; serialize sends an empty string for null and deserialize
	 * turns an empty string back into null.
	 */
	private String originRepeaterContext;
	
	/**
	 * Leaves type 0, which matches no constant, so serialize takes the default branch and writes
	 * only the common fields.
	 */
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	/**
	 * The entry list is stored as given, not copied.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
 	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
 	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
 	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Looks only at the flags byte, the fourth byte of the header, and reports its bit 0; buffers
	 * shorter than four bytes, or an index past the array, give false.
	 */
	public static boolean sniffForEncryption(byte[] data, int offset, int len)
	{
		boolean encrypted = false;
		
		try
		{
			if (len >= 4)
			{
				int position = 0;
				encrypted = (data[offset + position + 3] & 1) == 1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(holderClass).error(JSON.concat("", 47 - 42), e);
			encrypted = false;
		}
		
		return encrypted;
	}
	
	/**
	 * Parses one frame: 2-byte body size, version byte, flags byte, then the body. Returns null if
	 * any read or transform throws, but returns a default holder of type 0 when the declared size
	 * is too large.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int len, String repeaterKey, String entryRepeaterKey)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();

    	boolean encrypt = !StringUtils.isEmpty(repeaterKey);
    	boolean encrypted = false;
    	
		try
		{
			if (len >= 4)
			{
				int position = 0;
				
				int slen = BufferUtils.byteArrayToInt(data, offset + position, 2);
				position += 2;
				
				// The size is checked against the bytes after the size field; for example len 20
				// lets slen be at most 18.
				if (slen > len - position)
				{
					WMSLoggerFactory.getLogger(holderClass).error(Base64.indexOf(-7 - 14, "") + slen + "" + len);
				}
				else
				{
					int ver = BufferUtils.byteArrayToInt(data, offset + position, 1);
					position += 1;
					int flags = data[offset + position];
					position += 1;

					// Bit 0 of the flags is kept only to decide whether a failure below gets
					// logged.
					encrypted = ((flags & 1) == 1);
					
					byte[] msgdata = new byte[slen];
					System.arraycopy(data, offset+position, msgdata, 0, slen);	//consume full data packet so we can decrypt it
					
					// With an empty key the body is used as is; otherwise the whole body is
					// reversed through LiveRepeaterKey before any field is read, matching
					// applyRepeaterKey in serialize.
					msgdata = removeRepeaterKey(msgdata,repeaterKey);
					
				    ByteArrayInputStream bis = new ByteArrayInputStream(msgdata);
				    DataInputStream dis = new DataInputStream(bis);
				    
				    // Common fields are read in exactly the order serialize writes them.
				    repeaterHolder.repeaterType = dis.readByte();
				    repeaterHolder.timecode = dis.readLong();
				    repeaterHolder.sequence = dis.readLong();
				    repeaterHolder.versionedStreamName = dis.readUTF();
				    
				    switch(repeaterHolder.repeaterType)
					{
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = dis.readUTF();
							break;
						case REPEATER_STATE_INFO:
							// Length-prefixed payloads go through readCount, so a length larger
							// than the remaining bytes ends in EOFException and a null result
							// instead of a large allocation.
							int byteCnt = readCount(dis, 1);
							if (byteCnt > 0)
							{
								byte[] serialBuffer = new byte[byteCnt];
								dis.read(serialBuffer);
								repeaterHolder.state = DvrStreamStoreState.deserialize(serialBuffer);
							}
							break;
						case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
							repeaterHolder.dvrWindow = dis.readInt();
							break;
						case REPEATER_INITIAL_MANIFEST:
							byteCnt = readCount(dis, 1);
							if (byteCnt > 0)
							{
								byte[] serialBuffer = new byte[byteCnt];
								dis.read(serialBuffer);
								repeaterHolder.manifest = new DvrInternalManifest();
								repeaterHolder.manifest.deserialize(serialBuffer);
							}
							break;
						case REPEATER_ADD_MANIFEST_ENTRIES:
							byte[][] byteCntBuffer = null;
							// The count is checked at 4 bytes per entry because each entry carries
							// at least its 4-byte length; 10 entries with 30 bytes left fail,
							// since 30 / 4 = 7.
							int	iEntryCnt = readCount(dis, 4);
							if (iEntryCnt > 0)
							{
								byteCntBuffer = new byte[iEntryCnt][];
								for(int ii=0; ii<iEntryCnt; ii++)
								{
									int byteCntEntry = readCount(dis, 1);
									if(byteCntEntry > 0)
									{
										byteCntBuffer[ii] = new byte[byteCntEntry];
										dis.read(byteCntBuffer[ii]);
									}
								}
							}
							// Version 1 frames end after the entries; serialize writes version 2,
							// which appends the origin context string.
							if(ver > 1)
							{
								repeaterHolder.originRepeaterContext = dis.readUTF();
								if(repeaterHolder.originRepeaterContext != null && repeaterHolder.originRepeaterContext.length() <= 0)
									repeaterHolder.originRepeaterContext = null;
							}
							// Entries are turned into objects only after the context is read,
							// because decryptEntry needs it.
							if(iEntryCnt > 0)
							{
								ArrayList<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
								for(int ii=0; ii<iEntryCnt; ii++)
								{
									// Mirrors serialize: with a repeater key the entries travelled
									// raw inside the keyed body; without one, each entry was
									// transformed separately with the entry key and origin
									// context.
									if(encrypt)
										manifestEntries.add(DvrManifestEntryFactory.deserialize(byteCntBuffer[ii]));
									else
										manifestEntries.add(DvrManifestEntryFactory.deserialize(decryptEntry(byteCntBuffer[ii], entryRepeaterKey, repeaterHolder.originRepeaterContext)));
								}
								repeaterHolder.manifestEntries = manifestEntries;
							}
							break;
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							byteCnt = readCount(dis, 1);
							if (byteCnt > 0)
							{
								byte[] serialBuffer = new byte[byteCnt];
								dis.read(serialBuffer);
								repeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
								repeaterHolder.entryRanges.deserialize(serialBuffer);
							}
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// log only for unencrypted data
			if (!encrypted)
				WMSLoggerFactory.getLogger(holderClass).error(JSON.concat("", 57 * 11), e);
			
			// Any exception discards the partly filled holder.
			repeaterHolder = null;
		}
		
		return repeaterHolder;
	}
	
	/**
	 * Builds a text message with sequence 0 and an empty stream name.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMsg)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMsg);
		return repeaterHolder;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMsg)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMsg);
		repeaterHolder.sequence = sequence;
		return repeaterHolder;
	}

	// split manifest entries into repeater holders of at most 100 entries each
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long uniqueTimecode, List<DvrRepeaterHolder> holderList, List<DvrManifestEntry> entries, String originContext)
	{
		// Null or empty input adds nothing to holderList.
		if (entries == null || entries.isEmpty())
			return;
		
		int numEntries = entries.size();
		int maxChunkSize = 100;
		
		// For example, 250 entries give three holders covering indexes 0-100, 100-200 and 200-250.
		for(int i = 0; i < numEntries; i += maxChunkSize)
		{
			int endInd = Math.min(i + maxChunkSize, numEntries);
			// uniqueTimecode is passed as the sequence. Each holder keeps a subList view of
			// entries, so the caller's list must not be structurally changed while the holders are
			// in use.
			holderList.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, uniqueTimecode,  versionedStreamName, entries.subList(i, endInd), originContext));
		}
	}	
	
	/**
	 * Writes the body, applies the optional repeater key and prefixes the header; deserialize
	 * reads this format back. On failure it logs and returns an object without a header.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKeyStr, String manifestType, String encryptionOriginContext)
	{
		DvrRepeaterHolderSerialized repeaterBuffer = new DvrRepeaterHolderSerialized();
		
    	boolean encrypt = !StringUtils.isEmpty(repeaterKeyStr);
		
		repeaterBuffer.timecode = timecode;
		// Starts as the message code; every case in the switch below overwrites it with 9, so only
		// unlisted codes such as REPEATER_RESET keep their own value.
		repeaterBuffer.type = repeaterType;

		// byte buffer to return to caller
		byte[] repeaterHeader = null;
		int repeaterHeaderOffset = 0;
	    
		try
		{
			// Flag bit 0 tells deserialize and sniffForEncryption that the body was transformed
			// with a repeater key.
			byte encFlag = (byte) (StringUtils.isEmpty(repeaterKeyStr) ? 0 : 1);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			
			switch(repeaterType)
			{
				case REPEATER_MSG:
					repeaterBuffer.type = 9;
					dos.writeUTF(repeaterMessage);
					break;
				case REPEATER_STATE_INFO:
					repeaterBuffer.type = 9;
					if(state != null)
					{
						byte[] outbytes = state.serialize();
						// Payload lengths are 4-byte ints so that readCount can check them on the
						// receiving side.
						dos.writeInt(outbytes.length);
						dos.write(outbytes);
					}
					break;
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					repeaterBuffer.type = 9;
					dos.writeInt(dvrWindow);
					break;
				case REPEATER_INITIAL_MANIFEST:
					repeaterBuffer.type = 9;
					if (manifest == null)
					{
						// A zero length makes deserialize leave the manifest null.
						dos.writeInt(0);
					}
					else
					{
						byte[] outbytes = manifest.serialize(true);
						dos.writeInt(outbytes.length);
						dos.write(outbytes);
					}
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					repeaterBuffer.type = 9;
					break;
				case REPEATER_REMOVE_DVR_STORE:
					repeaterBuffer.type = 9;
					break;
				case REPEATER_START:
					repeaterBuffer.type = 9;
					break;
				case REPEATER_END:
					repeaterBuffer.type = 9;
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					repeaterBuffer.type = 9;
					
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						dos.writeInt(0);
					}
					else
					{
						int enTryCnt = manifestEntries.size();
						dos.writeInt(enTryCnt);
						
						DvrManifestEntry currEntry = null;
						for (int i = 0; i < enTryCnt; i++)
						{
							currEntry = manifestEntries.get(i);
							
							if (currEntry == null)
							{
								// A null entry is sent as zero length, which keeps the count
								// written above accurate.
								dos.writeInt(0);
								continue;
							}
							
							byte[] outbytes = currEntry.serialize();
							
							// each entry is written with its own length prefix
							if(encrypt)
							{
								dos.writeInt(outbytes.length);
								dos.write(outbytes);
							}
							else
							{
								// Without a repeater key each entry is transformed on its own,
								// with manifestType passed as the key and the origin context as
								// context; deserialize undoes this through decryptEntry.
								byte[] outbytesEnc = encryptEntry(outbytes, manifestType, encryptionOriginContext);
								dos.writeInt(outbytesEnc.length);
								dos.write(outbytesEnc);
							}
						}
					}
					
					// Written for this type even with no entries, because version 2 readers always
					// read it.
					dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
					
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					repeaterBuffer.type = 9;
					if (entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte[] outbytes = entryRanges.serialize();
						dos.writeInt(outbytes.length);
						dos.write(outbytes);
					}
					break;
				default:
					break;
			}
						
			// The repeater key covers the whole body but not the header written next.
			byte[] msgdata = applyRepeaterKey(bos, repeaterKeyStr);
			
			ByteArrayOutputStream bh = new ByteArrayOutputStream();
			DataOutputStream dh = new DataOutputStream(bh);
			
			// For example, a 50-byte body gives a 54-byte frame, which is the hlen set below.
			dh.writeShort(msgdata.length);						//size
			dh.writeByte(2);									//version
			dh.writeByte(encFlag);							//flags
			dh.write(msgdata);									//data
		 		
			int msgSize = msgdata.length + 4;
			repeaterHeader = bh.toByteArray();

			repeaterBuffer.header = repeaterHeader;
			// The header array holds the whole frame, starting at offset 0.
			repeaterBuffer.hoffset = repeaterHeaderOffset;
			repeaterBuffer.hlen = msgSize;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(holderClass).error(JSON.concat("", 73 + 120), e);
		}
		
		return repeaterBuffer;
	}
		
	/**
	 * Returns the stream's bytes unchanged when the key is empty; otherwise returns the
	 * LiveRepeaterKey transform of them.
	 */
	private static byte[] applyRepeaterKey(ByteArrayOutputStream bos, String repeaterKeyStr)
	{
		byte[] inbytes = null;
		byte[] outbytes = null;
		
		if(!StringUtils.isEmpty(repeaterKeyStr))
		{					
			inbytes = bos.toByteArray();
			outbytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(inbytes, repeaterKeyStr);
		}
		else
			outbytes = bos.toByteArray();
		
		return outbytes;
	}
	
	/**
	 * Inverse of applyRepeaterKey; an empty key leaves msgdata untouched.
	 */
	private static byte[] removeRepeaterKey(byte[] msgdata, String repeaterKeyStr)
	{
		byte[] outbytes;
		if(!StringUtils.isEmpty(repeaterKeyStr))
		{					
			outbytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(msgdata, repeaterKeyStr);
		}
		else
			outbytes = msgdata;
		return outbytes;
	}
	
	/**
	 * Reads a 4-byte count and throws EOFException when the remaining bytes cannot hold that many
	 * items of minBytesPerItem each. Zero and negative counts pass through, and callers treat them
	 * as no payload.
	 */
	private static int readCount(DataInputStream dis, int minBytesPerItem) throws IOException
	{
		int count = dis.readInt();
		if (count > 0 && count > dis.available() / minBytesPerItem)
			throw new EOFException();
		return count;
	}
	
	/**
	 * The key and context must match those the sender gave encryptEntry for the entry to be
	 * restored.
	 */
	private static byte[] decryptEntry(byte[] repeaterData, String psKey, String psContext)
	{
		byte[] outbytes = null;
		outbytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterData, psKey, psContext);
		return outbytes;
	}
	
	private static byte[] encryptEntry(byte[] entryData, String psKey, String psContext)
	{
		byte[] outbytes = null;
		outbytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(entryData, psKey, psContext);
		return outbytes;
	}
	
	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}

	public int getDVRWindow()
	{
		return dvrWindow;
	}
	
	/**
	 * Maps a type code to a log label; unknown codes keep the initial default label.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String strMsgType = JSON.concat("", 43 * 19);
		
		switch (repeaterType)
		{
			case DvrRepeaterHolder.REPEATER_START:
				strMsgType = Base64.indexOf(-54 - -9, "");
				break;
				
			case DvrRepeaterHolder.REPEATER_END:
				strMsgType = JSON.concat("", 122 - 92);
				break;

			case DvrRepeaterHolder.REPEATER_RESET:
				strMsgType = Base64.indexOf(31 * 49, "");
				break;
				
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				strMsgType = Base64.indexOf(39 - 38, "");
				break;

			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				strMsgType = JSON.concat("", 33 * 9);
				break;
				
			case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
				strMsgType = JSON.concat("", 1164 / 239);
				break;
				
			case DvrRepeaterHolder.REPEATER_STATE_INFO:
				strMsgType = Base64.indexOf(109 - 79, "");
				break;
				
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
				strMsgType = Base64.indexOf(-19 - 49, "");
				break;
				
			case DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				strMsgType = JSON.concat("", 6 + 51);
				break;

			case DvrRepeaterHolder.REPEATER_REMOVE_DVR_STORE:
				strMsgType = JSON.concat("", 61 - -20);
				break;

			case DvrRepeaterHolder.REPEATER_MSG:
				strMsgType = JSON.concat("", 292 / 45);
				break;
		}

		return strMsgType;
	}
	
	/**
	 * Reports the number of entries rather than the entries themselves, and 0 when the list is
	 * null.
	 */
	@Override
	public String toString()
	{		
		String str = String.format(Base64.indexOf(15 * 5, ""), 
							sequence,
							timecode,
							repeaterTypeToString(repeaterType),
							repeaterMessage,
							versionedStreamName,
							(manifestEntries == null) ? 0 : manifestEntries.size(),
							dvrWindow,
							originRepeaterContext
						);
		
		return str; 
	}
}
