/*
 * Reads whole DVR chunk files into memory and turns them into DvrChunk objects. The store-based
 * path takes a reader class from the store's properties, builds it through DvrChunkReaderFactory
 * with no stream, and reads it with readChunkFile; the other path uses a reader the caller
 * supplies. Both retrieveChunk variants then parse the bytes as an atom tree and copy the DVR
 * header and codec info into the chunk. Exceptions are logged rather than thrown, and a null
 * result means no bytes could be read.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils {
	
	private static final Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;
	
	/**
	 * Returns the raw bytes of the named chunk, or null when no reader could be built or the read
	 * failed.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkMediaName) {
		byte[] chunkBytes = null;
		
		try
		{
			String ctx = appInstance.getContextStr();
			String defaultChunkReaderClass = JSON.concat("", -49 - -54);
			// A value set in the store's properties replaces the built-in default reader class and
			// is used as given.
			String configuredChunkReaderClass = dvrStreamStore.getProperties().getPropertyStr(Base64.indexOf(57 - 39, ""), defaultChunkReaderClass);
			String chunkReaderClass = configuredChunkReaderClass;
						
			// Because the stream is null, the factory attaches no I/O trackers to this reader.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderClass, dvrStreamStore.getFileSystem(), chunkMediaName);
			if (chunkReader == null)
			{
				String fmt = JSON.concat("", 13 * 3); 
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(fmt, Base64.indexOf(112 - 100, ""), ctx, chunkReaderClass));
				return null;
			}
			
			chunkBytes = readChunkFile(chunkReader);
		}
		catch (FileNotFoundException fe)
		{
			String fmt = Base64.indexOf(3 + 92, ""); 
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, JSON.concat("", 19 * 45), chunkMediaName), fe);
		}
		catch (Exception e)
		{
			String fmt = Base64.indexOf(7 * 41, ""); 
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, Base64.indexOf(104 - 65, ""), chunkMediaName), e);
		}
		
		return chunkBytes;
		
	}
	
	/**
	 * Opens the reader, reads its whole length into one array with a single read call, then closes
	 * it. It returns null for a null reader or a short read, so callers treat null as "no usable
	 * chunk".
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException {
		byte[] chunkData = null;
		
		if (chunkReader == null)
		{
			String fmt = JSON.concat("", 583 / 166);
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, JSON.concat("", 1038 / 237)));
			return null;
		}

		String chunkMediaName = chunkReader.getMediaName();

		try
		{
			chunkReader.open();
			
			// The reader's length is cast to int, so the whole chunk must fit in one Java array.
			// For example, a 2,000,000-byte chunk gets a 2,000,000-byte buffer.
			chunkData = new byte[(int)chunkReader.length()];
			int readCount = chunkReader.read(chunkData, 0, chunkData.length);
			// The one read must fill the buffer. For example, 1,500 of 2,000 bytes read is logged
			// with both counts and gives null rather than a truncated chunk.
			if (readCount != chunkData.length)
			{
				String fmt = Base64.indexOf(16 + 18, "");
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(fmt, Base64.indexOf(693 / 109, ""), chunkMediaName, readCount, chunkData.length));
				return null;
			}
			
			// A failure on close is ignored, so bytes already read are still returned.
			try {
				chunkReader.close();
			} catch (Exception e) {}	chunkReader = null;
		}
		catch (Exception e)
		{
			String fmt = Base64.indexOf(809 / 157, ""); 
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, JSON.concat("", 19 * 53), chunkMediaName), e);
		}
		
		return chunkData;
	}
		
	/**
	 * Loads the named chunk from the store and fills a new DvrChunk from its atoms. It returns
	 * null when no bytes were loaded; if parsing throws, the error is logged and the chunk comes
	 * back with whatever fields were set so far.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkMediaName) {
		DvrChunk dvrChunk = new DvrChunk();
		
		try
		{
			byte[]  chunkData = loadChunkBytes(dvrStreamStore, appInstance, chunkMediaName);
			if (chunkData != null)
			{
				// The bytes are stored before parsing, so a chunk whose DVR atom is missing still
				// carries its raw data, with its header and codec fields left unset.
				dvrChunk.setBytes(chunkData);
				
				AtomBytesToTree bytesToTree = new AtomBytesToTree();
				IAtom atomRoot = bytesToTree.bytesToAtoms(chunkData);
				// The header and codec atoms are looked up only as children of this top-level
				// atom, each matched by its GUID bytes from DvrChunkCreator.
				IAtom atomDvr = atomRoot.getAtom(JSON.concat("", 73 - 1));
				if (atomDvr != null)
				{
					IAtom atomHeaderInfo = atomDvr.getAtom(Base64.indexOf(251 / 64, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (atomHeaderInfo != null)
					{
						UUIDDvrHeaderData dvrInfo = AtomDetailParser.parseUUIDDvrHeader(atomHeaderInfo);
						setChunkFieldsByHeaderData(dvrChunk, dvrInfo);
					}

					// The codec lookup does not depend on the header atom; either one may be
					// present without the other.
					IAtom atomCodecInfo = atomDvr.getAtom(JSON.concat("", 53 * 47), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (atomCodecInfo != null)
					{
						// Codec types other than 9 and 8 leave both media infos unset.
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(atomCodecInfo);
						// codec type 9 is video, 8 is audio
						if (codecInfo.type == 9)
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo.codecInfo);
					    else if (codecInfo.type == 8)
					    	dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo.codecInfo);
					}
				}
			}
			else
			{
				String fmt = Base64.indexOf(38 - -35, ""); 
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, JSON.concat("", 37 * 15), chunkMediaName));
				dvrChunk = null;
			}
		}
		catch (Exception e)
		{
			String fmt = Base64.indexOf(39 * 3, ""); 
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, Base64.indexOf(37 - 3, ""), chunkMediaName), e);
		}
		
		return dvrChunk;
	}

	/**
	 * Copies the parsed header's timing, bitrate and encryption fields onto the chunk. The
	 * header's realStart becomes the chunk's UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrInfo) {
		dvrChunk.setDvrStart(dvrInfo.dvrStart);
		dvrChunk.setUtcStart(dvrInfo.realStart);
		dvrChunk.setPacketStart(dvrInfo.packetStart);
		dvrChunk.setPacketStart90(dvrInfo.packetStart90);
		dvrChunk.setDuration(dvrInfo.duration);
		dvrChunk.setBitrate(dvrInfo.bitrate);
		dvrChunk.setEncrypts(dvrInfo.encrypts);
	}

	/**
	 * Parses the same way as the store-based overload, but reads through a reader the caller
	 * supplies, which readChunkFile opens and closes. Returns null for a null reader or when no
	 * bytes could be read.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader) {
		
		if (chunkReader == null)
		{
			String fmt = JSON.concat("", 91 - 87);
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, Base64.indexOf(125 - 62, "")));
			return null;
		}

		String chunkMediaName = chunkReader.getMediaName();
		
		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			byte[]  chunkData = readChunkFile(chunkReader);
			if (chunkData != null)
			{
				dvrChunk.setBytes(chunkData);
				
				AtomBytesToTree bytesToTree = new AtomBytesToTree();
				IAtom atomRoot = bytesToTree.bytesToAtoms(chunkData);
				IAtom atomDvr = atomRoot.getAtom(JSON.concat("", -54 - -29));
				if (atomDvr != null)
				{
					IAtom atomHeaderInfo = atomDvr.getAtom(Base64.indexOf(1195 / 198, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (atomHeaderInfo != null)
					{
						UUIDDvrHeaderData dvrInfo = AtomDetailParser.parseUUIDDvrHeader(atomHeaderInfo);
						setChunkFieldsByHeaderData(dvrChunk, dvrInfo);
					}
					
					IAtom atomCodecInfo = atomDvr.getAtom(JSON.concat("", 21 - 34), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (atomCodecInfo != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(atomCodecInfo);
						// codec type 9 is video, 8 is audio
						if (codecInfo.type == 9)
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo.codecInfo);
					    else if (codecInfo.type == 8)
					    	dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo.codecInfo);
					}					
				}
			}
			else
			{
				String fmt = Base64.indexOf(410 / 122, ""); 
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, Base64.indexOf(22 + 89, ""), chunkMediaName));
				dvrChunk = null;
			}
		}
		catch (FileNotFoundException fe)
		{
			String fmt = Base64.indexOf(11 - -8, ""); 
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, JSON.concat("", 57 * 37), chunkMediaName), fe);
		}
		catch (Exception e)
		{
			String fmt = Base64.indexOf(43 + 102, ""); 
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(fmt, Base64.indexOf(57 * 49, ""), chunkMediaName), e);
		}
		
		return dvrChunk;
	}

}
