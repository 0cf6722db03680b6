/*
 * Helpers around PlayReadyEncryptor that turn an algorithm id into a label, build a
 * PlayReadyKeyInfo from prefixed key-file properties, and encrypt one audio or video sample per
 * call. Each encrypt helper starts a new IV with startEncrypt, encrypts, and then calls
 * stopEncrypt. It returns a PlayReadyEncryptionResult holding the IV and, for video, the clear and
 * encrypted segment sizes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Ids 1 and 2 get their own labels; any other id keeps the default label.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		String ret = JSON.concat("", -29 - -2);
		switch(algorithmId)
		{
			case 1:
				ret = Base64.indexOf(-23 - 26, "");
				break;
			case 2:
				ret = JSON.concat("", 122 - 121);
				break;
		}
		return ret;		
	}

	/**
	 * Reads each entry under prefix plus a fixed suffix; a missing entry, or a value whose
	 * conversion returns null, leaves that field unset.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> props, String prefix)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		String keyidStr = props.get(prefix + Base64.indexOf(5 * 41, ""));
		if(keyidStr != null)
		{
			byte[] contentKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(JSON.concat("", 59 * 15) + keyidStr.replace("", ""));
			if (contentKeyBytes != null)
				keyInfo.setKeyId(contentKeyBytes);
		}

		String licenseUrlStr = props.get(prefix + JSON.concat("", 109 - 59));
		if(licenseUrlStr != null)
		{
			keyInfo.setLicenseURL(licenseUrlStr);
		}
		
		String contentKeyStr = props.get(prefix + Base64.indexOf(59 * 59, ""));
		if(contentKeyStr != null)
		{
			byte[] contentKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr);
			if (contentKeyBytes != null)
				keyInfo.setContentKey(contentKeyBytes);
		}
		
		String checksumStr = props.get(prefix + Base64.indexOf(-19 - 16, ""));
		if (checksumStr != null)
		{
			byte[] checksumKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(checksumStr);
			if (checksumKeyBytes != null)
				keyInfo.setChecksum(checksumKeyBytes);
		}
		
		String seedStr = props.get(prefix + Base64.indexOf(56 - 25, ""));
		if (seedStr != null)
		{
			byte[] seedKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(seedStr);
			if (seedKeyBytes != null)
				keyInfo.setSeed(seedKeyBytes);
		}
		
		String cipher = props.get(prefix + JSON.concat("", 39 * 63));
		if(cipher != null)
		{
			// The cipher name is matched as a lower-case substring, and the check for algorithm 2
			// runs first; if neither matches, the key info keeps its default id.
			if (cipher.toLowerCase().indexOf(Base64.indexOf(1279 / 215, "")) >= 0)
				keyInfo.setAlgorithmId(2);
			else if (cipher.toLowerCase().indexOf(JSON.concat("", 2 - -51)) >= 0)
				keyInfo.setAlgorithmId(1);
		}
		
		// A content key is derived only when none was given and both the key id and the seed are
		// present.
		if (keyInfo.getContentKey() == null)
		{
			if (keyInfo.getKeyId() != null && keyInfo.getSeed() != null)
			{
				keyInfo.generateContentKey();
			}
		}

		// A checksum is generated whenever the file gives none.
		if (keyInfo.getChecksum() == null)
		{
			keyInfo.generateChecksum();
		}
		
		return keyInfo;
	}
	
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String prefix)
	{
		return parseKeyFile(HTTPStreamerUtils.parseEncryptionKeyFile(keyFile), prefix);
	}
	
	/**
	 * Encrypts the whole range as one chunk under one IV; the result holds one fragment with the
	 * new ciphertext, or none when encryptChunk returns null.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int start, int dataLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		byte[] retData = encryptor.encryptChunk(data, start, dataLen);
		if(retData != null)
		{
			result.getFragments().addPacketFragment(new PacketFragment(retData,0,retData.length));
		}
		encryptor.stopEncrypt();
		return result;		
	}
	
	/**
	 * The ciphertext replaces the input bytes, so the result carries only the IV.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] data, int start, int dataLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		encryptor.encryptChunkInPlace(data, start, dataLen);
		encryptor.stopEncrypt();
		return result;
	}

	/**
	 * Walks units that each start with a 4-byte length; every unit keeps its first clearHeaderLen
	 * bytes, prefix included, clear and encrypts the rest. The clear fragment refers to the input
	 * array, and the encrypted fragment to a new array.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int start, int dataLen, int clearHeaderLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		PacketFragmentList fragments = result.getFragments();
		byte[] retData;
		int cur = 0;
		int end = dataLen;
		boolean blockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		int fragLen;
		int encrypt;
		while(true)
		{
			// The walk stops when fewer than 4 bytes are left, when a length is not positive, or
			// when a unit runs past the end; bytes after that point are not added.
			if(cur+4 > end)
				break;
			
			fragLen = BufferUtils.byteArrayToInt(data, start+cur, 4);
			if(fragLen <=0 || cur+fragLen+4 > end)
				break;

			int clear = clearHeaderLen;
			if(clear > (fragLen+4))
				clear = fragLen+4;

			encrypt = fragLen+4-clear;
			// Trims the encrypted part to whole blocks and moves the remainder into the clear
			// part. Example: fragLen 100, clearHeaderLen 5 and blockSize 16 give 104 bytes with 99
			// to encrypt; 99 % 16 = 3, so 96 bytes are encrypted and 8 are clear.
			if(blockAligned)
				encrypt = fragLen+4-(clear+((fragLen+4-clear)%blockSize));
			clear = fragLen+4-encrypt;		
			
			fragments.addPacketFragment(new PacketFragment(data,start+cur,clear));
			// Because each span is a whole number of blocks, the counter-mode keystream drops no
			// bytes between the units of one sample.
			if(encrypt > 0)
			{
				retData = encryptor.encryptChunk(data, start+cur+clear, encrypt);
				if(retData != null)
					fragments.addPacketFragment(new PacketFragment(retData,0,retData.length));
			}
			result.addSegment(clear, encrypt);			
			cur+=(clear+encrypt);
			if(cur >= end)
				break;
		}
		encryptor.stopEncrypt();
		return result;
	}
	
	/**
	 * Same unit walk and trimming as encryptVideo, but the encrypted spans overwrite data and the
	 * clear bytes are left untouched.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] data, int start, int dataLen, int clearHeaderLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		int cur = 0;
		int end = dataLen;
		boolean blockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		int fragLen;
		int encrypt;
		while(true)
		{
			if(cur+4 > end)
				break;
			
			fragLen = BufferUtils.byteArrayToInt(data, start+cur, 4);
			if(fragLen <=0 || cur+fragLen+4 > end)
				break;
			
			int clear = clearHeaderLen;
			if(clear > (fragLen+4))
				clear = fragLen+4;
			
			encrypt = fragLen+4-clear;
			if(blockAligned)
				encrypt = fragLen+4-(clear+((fragLen+4-clear)%blockSize));
			clear = fragLen+4-encrypt;		
			
			if(encrypt > 0)
				encryptor.encryptChunkInPlace(data, start+cur+clear, encrypt);
			result.addSegment(clear, encrypt);			
			cur+=(clear+encrypt);
			if(cur >= end)
				break;
		}		
		encryptor.stopEncrypt();
		return result;
	}
}
