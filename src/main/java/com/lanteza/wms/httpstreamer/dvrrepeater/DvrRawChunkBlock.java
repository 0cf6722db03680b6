/*
 * Wraps one DVR chunk with its index and type and converts it to and from bytes. The byte layout
 * is a version byte, a flags byte, the index, the type, then the chunk bytes with a length prefix
 * after the repeater-key cipher helpers have run on them. serialize always writes version 2, and
 * sets flag bit 1 when a repeater key is given. deserialize also reads version 1 input, which has
 * no flags byte. A non-empty key selects the key-based transform; otherwise the secret and salt
 * are used. Errors are logged and swallowed, which can leave partial output or partly filled
 * fields.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	/**
	 * A value of -1 for index or type means unset; serialize writes nothing unless both are 0 or
	 * more and chunk is present.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public DvrRawChunkBlock()
	{

	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public void serialize(DataOutputStream out, String packetizerRepeaterKey, String packetizerSecret, String secretSalt)
	{
		try
		{
			if (index >= 0 && type >= 0 && chunk != null)
			{
				out.writeByte(2);

				byte binaryFlags = 0;
				if (!StringUtils.isEmpty(packetizerRepeaterKey))
				{
					binaryFlags |= 1;
				}
				
				out.writeByte(binaryFlags);
				
				out.writeInt(index);
				out.writeInt(type);
				
				byte[] chunkBytes = chunk.serialize(false);
				// Empty chunk bytes are written as length 0 with no payload; deserialize then
				// leaves chunk untouched.
				if (chunkBytes != null && chunkBytes.length > 0)
				{
					byte[] encryptedChunkBytes = encryptChunkBytes(chunkBytes,packetizerRepeaterKey,packetizerSecret,secretSalt);
					out.writeInt(encryptedChunkBytes.length);
					out.write(encryptedChunkBytes);
				}
				else
					out.writeInt(0);
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 25 * 11) + index + Base64.indexOf(51 + 110, "") + type + Base64.indexOf(-34 - 55, "") + chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 5 * 47), e); 
		}
	}
	
	public byte[] serialize(String packetizerRepeaterKey, String packetizerSecret, String secretSalt)
	{
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(outBytes);
		serialize(out,packetizerRepeaterKey,packetizerSecret,secretSalt);
		return outBytes.toByteArray();
	}

	public void deserialize(byte[] data, String packetizerRepeaterKey, String packetizerSecret, String secretSalt)
	{
		deserialize(ByteBuffer.wrap(data),packetizerRepeaterKey,packetizerSecret,secretSalt);
	}
	
	public void deserialize(ByteBuffer in, String packetizerRepeaterKey, String packetizerSecret, String secretSalt)
	{
		try
		{
			boolean encryptedChunkBytes = false;
			int serializationVersion = in.get();
			// Version 1 or below has no flags byte, so the payload is treated as unencrypted.
			if (serializationVersion > 1)
			{
				byte binaryFlags = in.get();
				encryptedChunkBytes = (binaryFlags & 1) == 1;
			}
				
			index = in.getInt();
			type = in.getInt();
			int chunkByteLen = in.getInt();
			if (chunkByteLen > 0)
			{
				// For example, a declared length of 500 with 200 bytes remaining throws here. The
				// exception is logged, index and type stay as read, and chunk stays as it was.
				if (chunkByteLen > in.remaining())
					throw new BufferUnderflowException();
				byte[] chunkBytes = new byte[chunkByteLen];
				in.get(chunkBytes,0,chunkByteLen);
				
				// A mismatch between key presence and the encrypted flag is only logged; the bytes
				// still go through decryptChunkBytes with the given arguments.
				if (!StringUtils.isEmpty(packetizerRepeaterKey) && !encryptedChunkBytes)
					WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(11 * 23, ""));
				else if (StringUtils.isEmpty(packetizerRepeaterKey) && encryptedChunkBytes)
					WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(485 / 91, ""));

				byte[] decryptedChunkBytes = decryptChunkBytes(chunkBytes, packetizerRepeaterKey,packetizerSecret,secretSalt);
				chunk = new DvrChunk();
				chunk.deserialize(decryptedChunkBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1297 / 223, "") + in.capacity() + "" + in.position() + "", e); 
		}
	}

	/**
	 * Mirrors encryptChunkBytes: a non-empty key selects the key-based transform, otherwise the
	 * secret and salt are used.
	 */
	static private byte[] decryptChunkBytes(byte[] chunkBytes, String key, String secret, String secretSalt)
	{
		byte[] output = null;
		
		if (!StringUtils.isEmpty(key))
		{
			output = LiveRepeaterKey.repeaterKeyToEncryptionKey(chunkBytes, key);
		}
		else
		{
			output = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(chunkBytes, secret, secretSalt);
		}
		
		return output;
	}

	static private byte[] encryptChunkBytes(byte[] chunkBytes, String key, String secret, String secretSalt)
	{
		byte[] output = null;
		
		if (!StringUtils.isEmpty(key))
		{
			output = LiveRepeaterKey.encryptionKeyToRepeaterKey(chunkBytes, key);
		}
		else
		{
			output = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(chunkBytes, secret, secretSalt);
		}
		
		return output;
	}

	
	public String toString()
	{
		return String.format(JSON.concat("", 803 / 151),index,type,chunk);
	}
}
