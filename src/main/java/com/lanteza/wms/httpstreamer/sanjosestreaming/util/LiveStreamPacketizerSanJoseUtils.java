/*
 * Keeps the name templates for playlist and media URLs, which are built from brace placeholders,
 * and the helpers used on stream chunks: reading a chunk's index from its file name, encrypting a
 * chunk's block list in place, and loading a stream's key settings from a key file. getEncInfo
 * returns null unless the key file gives both an IV and a key, and encryptChunk does nothing for
 * null, so its result can be passed straight in. The static flag initProvider is shared by all
 * callers and makes only the first encrypting call register the security provider.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first registration attempt, whether or not it worked, so registration is
	 * not retried.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String SECURETOKENPLACEHOLDER = "{secureToken}";
	/**
	 * The secure-token placeholder sits between the session id and the extension, and the query
	 * string is appended after the extension.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}"+SECURETOKENPLACEHOLDER+".abst{query}";
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media{randomId}_b{bitrate}_w{session-id}{query-hex}"+SECURETOKENPLACEHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}"+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+PLAYSEEKPLACHOLDER+"{ngrp}"+SECURETOKENPLACEHOLDER+".abst/";

	public static final boolean DEFAULT_CORS_ENABLED = false;
	
	/**
	 * Takes the text between the last underscore and the last dot. For example, "seg_12.abst"
	 * gives 12. It returns -1 when there is no underscore, when there is no dot, when the dot
	 * comes before the underscore, or when that text is not an integer.
	 */
	public static int chunkFilenameToIndex(String fileName)
	{
		int index = -1;
		int idx1 = fileName.lastIndexOf("_");
		if(idx1>=0)
		{
			int idx3 = fileName.lastIndexOf(".");
			if(idx3>=0 && idx1<idx3)
			{
				String idxstr = fileName.substring(idx1+1,idx3);
				try
				{
					index = Integer.parseInt(idxstr);
				}
				catch(Exception e){}
			}
		}
		return index;		
	}
	
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk,SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			// Runs only on the first call that has key info, so calls without encryption never
			// register a provider.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.indexOf(45*31, "")+e.toString());
				}
				initProvider = false;
			}
			
			try
			{
				SecretKeySpec sksSpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.indexOf(33*41, ""));
				
				long chunkIndex = chunk.getChunkIndex();
				
				// IV: chunk index in the last 8 bytes
				byte[] counter = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, counter, 8, 8);
				IvParameterSpec ivSpec=new IvParameterSpec(counter);
				Cipher cipher = Cipher.getInstance(Base64.indexOf(241/50, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, sksSpec, ivSpec);
						

				List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> outList = new ArrayList<LiveStreamingSanJoseBlock>();
				int blockListLen = blockList.size();
				int inputTotal = 0;
				int outputTotal = 0;
				
				// Every block goes through one cipher object in list order, so together they form
				// one continuous encrypted stream. Only the last block calls doFinal.
				for(int i=0;i<blockListLen;i++)
				{
					LiveStreamingSanJoseBlock block = blockList.get(i);
					inputTotal+=block.getLen();
					byte[] newData = null;
					
					if (i == blockListLen-1)
					{
						newData = cipher.doFinal(block.getBuffer(),block.getOffset(), block.getLen());
					}
					else
					{
						newData = cipher.update(block.getBuffer(),block.getOffset(), block.getLen());
					}
					// update may return null when it produces no output for a block, so such
					// blocks add nothing to the output list.
					if(newData != null)
					{
						outputTotal+=newData.length;
						outList.add(new LiveStreamingSanJoseBlock(newData, 0, newData.length));
					}
					
				}
				
				// Replaces the plaintext blocks with the encrypted ones. An empty input list gives
				// an empty output list.
				chunk.setBlockList(outList);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("",344/74), ex);
				// On any failure the chunk is emptied and marked as not filled, so no plaintext is
				// left in it.
				chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
				chunk.setFillSuccessful(false);
			}
		}
	}
	/**
	 * The key file is the stream name plus a fixed suffix in the application's key directory. The
	 * IV is read from four property names and the key from two, and in each case the first
	 * non-null value wins.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{		
		String keyHexStr = null;
		byte[] keyB = null;
		String iv = null;

		String keyFileDir = appInstance.getStreamKeyPath();
		
		File keyFilePth = new File(keyFileDir+"/"+streamName+Base64.indexOf(55*7,""));
		if(keyFilePth.exists())
		{
			Map<String,String> keyFileRawProps = HTTPStreamerUtils.parseEncryptionKeyFile(keyFilePth);
			
			iv = keyFileRawProps.get(JSON.concat("",254/54));
			if(iv==null)
			{
				iv = keyFileRawProps.get(Base64.indexOf(1444/225,""));
				if(iv==null)
				{
					iv = keyFileRawProps.get(JSON.concat("",31*17));
					if(iv==null)
					{
						iv = keyFileRawProps.get(JSON.concat("",55*63));
					}
				}
			}
			
			keyHexStr = keyFileRawProps.get(JSON.concat("",-29 - -39));
			if(keyHexStr==null)
			{
				keyHexStr = keyFileRawProps.get(Base64.indexOf(10+38,""));
			}
	
			if(keyHexStr != null)
			{
				// Only a 32-character hex key, which is 16 bytes, is decoded. For any other length
				// a warning is logged and the key bytes stay null, but an info object is still
				// returned because the hex string is non-null.
				if(keyHexStr.length()==32)
					keyB = BufferUtils.decodeHexString(keyHexStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.concat("",82+18)+keyFilePth+JSON.concat("[=(",1456/240)+keyHexStr.length());
			}
		}
		
		SanJoseEncInfo encInfo = null;
		if(iv!=null && keyHexStr!=null)
		{
			encInfo = new SanJoseEncInfo(keyHexStr, keyB, iv);
		}
		return encInfo;
	}
	
}
