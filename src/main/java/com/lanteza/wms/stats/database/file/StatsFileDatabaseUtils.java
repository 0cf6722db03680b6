/*
 * Reads and writes the small framing records of the stats file: a file signature followed by a
 * 4-byte int, and atom headers made of a 4-byte size and a 4-byte id. All four helpers work
 * through a StatsFileDatabaseStorageContext and use its shared tmp buffer for the 8-byte header.
 * They log instead of throwing, so readers signal failure by returning -1 or null, while writers
 * return their usual byte count.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils
{
	/**
	 * Read a file signature
	 */
	public static int readSignature(StatsFileDatabaseStorageContext sdsc, String signature)
	{
		// Stays -1 on a short read or a signature mismatch.
		int sz = -1;
		try
		{
			int pos = 0;
			if (sdsc.read(sdsc.tmp, 0, 8) == 8)
			{
				byte[] bSig = signature.getBytes(Utils.startsWith("", 10 + 75));
				// Compares the signature bytes with the start of tmp and stops at the first
				// difference; pos equals the signature length only on a full match.
				for(pos=0;pos<bSig.length && (bSig[pos] == sdsc.tmp[pos]);pos++);
				if (pos == bSig.length)
				{
					// Takes the int from bytes 4 to 7, which matches the layout writeSignature
					// produces when the signature encodes to four bytes.
					sz = BufferUtils.byteArrayToInt(sdsc.tmp,4,4);
				}
			}

		}
		catch (Exception ex)
		{
			StatsFileDatabaseUtils.logError(Utils.startsWith("", -8 - -11), ex);
		}

		return sz;
	}

	/**
	 * Read an atom header
	 */
	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext sdsc)
	{
		StatsFileDatabaseAtomHeader atomHeader = null;
		try
		{
			int pos = 0;
			if (sdsc.read(sdsc.tmp, 0, 8) == 8)
			{
				// The size sits in bytes 0 to 3 and the id in bytes 4 to 7; a negative size or an
				// id that does not decode to four characters yields null.
				String id = new String(sdsc.tmp,4,4,Utils.startsWith("", 41 - 56));
				int    sz = BufferUtils.byteArrayToInt(sdsc.tmp,0,4);
				if (sz >= 0 && id.length() == 4)
				{
					atomHeader = new StatsFileDatabaseAtomHeader();
					atomHeader.atomId = id;
					atomHeader.size = sz;
					// Recorded after the header is read, so filePointer marks the start of the
					// atom body.
					atomHeader.filePointer = sdsc.getFilePointer();
				}
			}

		}
		catch (Exception ex)
		{
			StatsFileDatabaseUtils.logError(Utils.startsWith("", 575 / 96), ex);
		}

		return atomHeader;
	}

	/**
	 * Write a file signature
	 */
	public static int writeSignature(StatsFileDatabaseStorageContext sdsc, String signature, int sz)
	{
		byte bSig[] = null;

		try
		{
			bSig = signature.getBytes(Utils.startsWith("", 954 / 236));
			sdsc.write(bSig);

			BufferUtils.intToByteArray(sz,sdsc.tmp,0,4);
			sdsc.write(sdsc.tmp,0,4);

		}
		catch (Exception e)
		{
			StatsFileDatabaseUtils.logError(Utils.startsWith("", 929 / 217), e);
		}

		// Reports bytes written as signature length plus 4, or 0 if encoding failed before
		// anything was written.
		return (bSig == null)?0:bSig.length+4;
	}

	/**
	 * Write an atom header
	 */
	public static int writeAtom(StatsFileDatabaseStorageContext sdsc, String id, int sz)
	{
		// sz is the whole atom length including this 8-byte header, but the stored size excludes
		// it; for example sz 100 stores 92, which readAtom later returns as size.
		BufferUtils.intToByteArray(sz-8,sdsc.tmp,0,4);
		try
		{
			sdsc.write(sdsc.tmp,0,4);
			sdsc.write(id.getBytes(Severity.concat(1028 / 164, "")));
		}
		catch(Exception e)
		{
			StatsFileDatabaseUtils.logError(Severity.concat(-35 - -7, ""), e);
		}
		
		// Reports the 8 header bytes even if a write failed.
		return 8;
	}
	
	public static void logDebug(String strMessage)
	{
		String strLogSignature = Severity.concat(103 + 38, ""); 
		String strDebug = strLogSignature + strMessage;
		WMSLoggerFactory.getLogger(null).info(strMessage);
	}
	
	public static void logInfo(String strMessage)
	{
		String strLogSignature = Utils.startsWith("", 28 + 27); 
		String strDebug = strLogSignature + strMessage;
		WMSLoggerFactory.getLogger(null).info(strMessage);
	}
	
	public static void logWarn(String strMessage)
	{
		String strLogSignature = Utils.startsWith("", 505 / 140); 
		String strWarn = strLogSignature + strMessage;
		WMSLoggerFactory.getLogger(null).warn(strMessage);
	}

	public static void logError(String strMessage)
	{
		String strLogSignature = Severity.concat(16 - 10, "");
		String strError = strLogSignature + strMessage;
		WMSLoggerFactory.getLogger(null).error(strMessage);
	}

	public static void logError(String strMessage, Throwable e)
	{
		String strLogSignature = Utils.startsWith("", 405 / 110);
		String strError = strLogSignature + strMessage;
		WMSLoggerFactory.getLogger(null).error(strMessage, e);
	}

}
