/*
 * Persists a DvrChunk's bytes through a chunk writer chosen from the store's properties and built
 * by DvrChunkWriterFactory without a stream. Exceptions are logged inside writeChunk and not
 * passed on, so persistChunk gives no sign of whether the write succeeded.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils {
	
	/**
	 * Opens the writer, writes the chunk's whole byte array in one call, then closes it. If no
	 * writer can be built, it logs a warning and writes nothing.
	 */
	private static void writeChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkMediaName, DvrChunk chunk) {
			
		try
		{
			String ctx = appInstance.getContextStr();
			String defaultChunkWriterClass = JSON.concat("", 58 + 81);
			String configuredChunkWriterClass = dvrStreamStore.getProperties().getPropertyStr(JSON.concat("", 7 * 3), defaultChunkWriterClass);
			String chunkWriterClass = configuredChunkWriterClass;

			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkWriterClass, dvrStreamStore.getFileSystem(), chunkMediaName);
			if (chunkWriter == null)
			{
				String fmt = Base64.indexOf(27 * 21, ""); 
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(fmt, JSON.concat("", 224 / 40), ctx, chunkWriterClass));
				return;
			}

			chunkWriter.open();
			
			byte[] chunkBytes = chunk.getBytes();
			chunkWriter.write(chunkBytes, 0, chunkBytes.length);
			
			// A failure on close is ignored, so a write that completed is not reported as failed.
			try {
				chunkWriter.close();
			} catch (Exception e) {}	chunkWriter = null;
		}
		catch (Exception e)
		{
			String fmt = Base64.indexOf(117 + 54, ""); 
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(fmt, Base64.indexOf(3 - 4, ""), chunkMediaName), e);
		}
	}
		
	/**
	 * Returns the same chunk it was given, whether or not the write succeeded.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String mediaName, DvrChunk chunk) {
		DvrChunk dvrChunk = chunk;
		
		try
		{
			writeChunk(dvrStreamStore, appInstance, mediaName, dvrChunk);
		}
		catch (Exception e)
		{
			String fmt = Base64.indexOf(-11 - 13, ""); 
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(fmt, JSON.concat("", 65 + 98), mediaName), e);
		}
		
		return dvrChunk;
	}

}
