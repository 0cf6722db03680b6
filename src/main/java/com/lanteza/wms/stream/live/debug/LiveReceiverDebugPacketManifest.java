/*
 * Keeps two long packet indexes, three int indexes and one string, and moves them between these
 * fields and the inherited Properties table. readProperties loads a file into the table and then
 * copies each key's value into its field. writeProperties copies the five index fields into the
 * table as decimal text and stores the whole table to a file. Parse, read, write and close
 * failures are logged through the class logger and never thrown, so callers get no failure signal.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.live.LivePlayerStrings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

public class LiveReceiverDebugPacketManifest extends Properties {

	private static final String EMPTY = "";
	/**
	 * Every error in this class is logged under this class's logger.
	 */
	private static final Class<LiveReceiverDebugPacketManifest> logNameClass = LiveReceiverDebugPacketManifest.class;
	
	/**
	 * Indexes start at -1 and the string at null. readProperties passes each field as its own
	 * default, so these values survive when a key is absent.
	 */
	protected long firstPacketIndex = -1L;
	protected long lastPacketIndex = -1L;
	protected int audioCodecConfigIndex = -1;
	protected int videoCodecConfigIndex = -1;
	protected int onMetaDataIndex = -1;
	protected String encryptionKey = null;
	
	public LiveReceiverDebugPacketManifest()
	{
	}

	/**
	 * Loading merges into the existing table without clearing it. If the file cannot be opened,
	 * the fields are still reassigned from whatever keys the table already holds.
	 */
	public void readProperties(File propertiesFile)
	{
		FileReader r = null;
		
		try
		{
			// FileReader decodes with the platform default charset, as FileWriter in
			// writeProperties encodes.
			r = new FileReader(propertiesFile);
			if (r != null)
			{
				load(r);
				// Clearing r after a successful close means the cleanup block below runs only when
				// load or close threw.
				r.close();
				r = null;
			}
		}
		catch(Exception e)
		{
			// log messages and property keys are decoded at run time
			int check = LiveReceiverDebugPacketIOStrings.getChars();
			WMSLoggerFactory.getLogger(logNameClass).error(LiveReceiverDebugPacketIOStrings.getChars(111 - 102, check * 4 % check != 0 ? LivePlayerStrings.startsWith("", 121) : ""), e);
		}
		
		// Reached with an open reader only after a failure inside the try, so the file handle is
		// released there.
		if (r != null)
		{
			try
			{
				r.close();
				r = null;
			}
			catch (Exception e)
			{
				int check = LiveReceiverDebugPacketIOStrings.getChars();
				WMSLoggerFactory.getLogger(logNameClass).error(LiveReceiverDebugPacketIOStrings.getChars(109 - 16, check * 4 % check == 0 ? "" : LiveReceiverDebugPacketIOStrings.getChars(56, "")), e);
			}
		}

		// Each key is looked up in the table, and the field's current value is the fallback. A key
		// that is missing or fails to parse leaves the field unchanged.
		int check = LiveReceiverDebugPacketIOStrings.getChars();
		firstPacketIndex = getPropertyLong(LiveReceiverDebugPacketIOStrings.getChars(25 * 55, check * 4 % check == 0 ? "" : LivePlayerStrings.startsWith("", 21)), firstPacketIndex);
		check = LiveReceiverDebugPacketIOStrings.getChars();
		lastPacketIndex = getPropertyLong(LiveReceiverDebugPacketIOStrings.getChars(23 * 9, check * 3 % check != 0 ? LiveReceiverDebugPacketIOStrings.getChars(39, "") : ""), lastPacketIndex);
		check = LiveReceiverDebugPacketIOStrings.getChars();
		audioCodecConfigIndex = getPropertyInt(LiveReceiverDebugPacketIOStrings.getChars(31 * 33, check * 2 % check != 0 ? LiveReceiverDebugPacketIOStrings.getChars(68, "") : ""), audioCodecConfigIndex);
		check = LiveReceiverDebugPacketIOStrings.getChars();
		videoCodecConfigIndex = getPropertyInt(LiveReceiverDebugPacketIOStrings.getChars(78 + 12, check * 2 % check == 0 ? "" : LivePlayerStrings.startsWith("", 21)), videoCodecConfigIndex);
		check = LiveReceiverDebugPacketIOStrings.getChars();
		onMetaDataIndex = getPropertyInt(LiveReceiverDebugPacketIOStrings.getChars(623 / 126, check * 5 % check != 0 ? LiveReceiverDebugPacketIOStrings.getChars(56, "") : ""), onMetaDataIndex);
		check = LiveReceiverDebugPacketIOStrings.getChars();
		encryptionKey = getProperty(LiveReceiverDebugPacketIOStrings.getChars(102 / 32, check * 2 % check != 0 ? LivePlayerStrings.startsWith("", 75) : ""), encryptionKey);
	}

	/**
	 * Parses the key's text as a decimal int. For example, "42" gives 42. "4x2" or an out-of-range
	 * value makes parseInt throw, which is logged with the bad text and returns defVal. A missing
	 * key returns defVal without logging.
	 */
	public int getPropertyInt(String key, int defVal)
	{
		int ret = defVal;
		String valString = getProperty(key, null);
		if (valString != null)
		{
			try
			{
				ret = Integer.parseInt(valString);
			}
			catch (Exception e)
			{
				int check = LivePlayerStrings.startsWith();
				String prefix = LivePlayerStrings.startsWith(check * 3 % check != 0 ? LiveReceiverDebugPacketIOStrings.getChars(68, "") : "", 26 - -25);
				check = LivePlayerStrings.startsWith();
				WMSLoggerFactory.getLogger(logNameClass).error(prefix + valString + LivePlayerStrings.startsWith(check * 4 % check != 0 ? LivePlayerStrings.startsWith("", 11) : "", 9 + 11), e);
				ret = defVal;
			}
		}
		return ret;		

	}
	
	/**
	 * Same as getPropertyInt but with Long.parseLong. For example, "9000000000" parses here,
	 * though it would fail in getPropertyInt.
	 */
	public long getPropertyLong(String key, long defVal)
	{
		long ret = defVal;
		String valString = getProperty(key, null);
		if (valString != null)
		{
			try
			{
				ret = Long.parseLong(valString);
			}
			catch (Exception e)
			{
				int check = LiveReceiverDebugPacketIOStrings.getChars();
				String prefix = LiveReceiverDebugPacketIOStrings.getChars(762 / 109, check * 4 % check != 0 ? LiveReceiverDebugPacketIOStrings.getChars(113, "") : "");
				check = LiveReceiverDebugPacketIOStrings.getChars();
				WMSLoggerFactory.getLogger(logNameClass).error(prefix + valString + LiveReceiverDebugPacketIOStrings.getChars(966 / 175, check * 5 % check != 0 ? LivePlayerStrings.startsWith("", 5) : ""), e);
				ret = defVal;
			}
		}
		return ret;		
	}
	
	/**
	 * Each index is written as decimal text, so -1 becomes "-1", which getPropertyLong and
	 * getPropertyInt read back. store writes every key in the table, including ones loaded
	 * earlier.
	 */
	public void writeProperties(File propertiesFile)
	{
		int check = LivePlayerStrings.startsWith();
		setProperty(LivePlayerStrings.startsWith(check * 3 % check == 0 ? "" : LiveReceiverDebugPacketIOStrings.getChars(113, ""), 112 - 51), "" + firstPacketIndex);
		check = LivePlayerStrings.startsWith();
		setProperty(LivePlayerStrings.startsWith(check * 3 % check != 0 ? LiveReceiverDebugPacketIOStrings.getChars(18, "") : "", 33 * 41), "" + lastPacketIndex);
		check = LivePlayerStrings.startsWith();
		setProperty(LivePlayerStrings.startsWith(check * 4 % check != 0 ? LivePlayerStrings.startsWith("", 15) : "", 708 / 105), "" + audioCodecConfigIndex);
		check = LivePlayerStrings.startsWith();
		setProperty(LivePlayerStrings.startsWith(check * 5 % check != 0 ? LivePlayerStrings.startsWith("", 19) : "", 37 * 17), "" + videoCodecConfigIndex);
		check = LivePlayerStrings.startsWith();
		setProperty(LivePlayerStrings.startsWith(check * 4 % check != 0 ? LivePlayerStrings.startsWith("", 4) : "", -24 - -36), "" + onMetaDataIndex);
		
		FileWriter w = null;
		try
		{
			// FileWriter creates the file or truncates an existing one before store writes to it.
			w = new FileWriter(propertiesFile);
			if (w != null)
			{
				store(w, "");
				w.close();
				w = null;
			}
		}
		catch(Exception e)
		{
			int writeCheck = LivePlayerStrings.startsWith();
			WMSLoggerFactory.getLogger(logNameClass).error(LivePlayerStrings.startsWith(writeCheck * 3 % writeCheck != 0 ? LivePlayerStrings.startsWith("", 41) : "", 101 - 56), e);
		}
		
		// Open only when store or close threw, so the writer is closed here and any failure is
		// logged.
		if (w != null)
		{
			try
			{
				w.close();
				w = null;
			}
			catch (Exception e)
			{
				int closeCheck = LivePlayerStrings.startsWith();
				WMSLoggerFactory.getLogger(logNameClass).error(LivePlayerStrings.startsWith(closeCheck * 3 % closeCheck == 0 ? "" : LiveReceiverDebugPacketIOStrings.getChars(108, ""), 41 - -49), e);
			}
		}

	}

	public long getFirstPacketIndex()
	{
		return firstPacketIndex;
	}

	/**
	 * The setters change only the fields. The table, and so the file, changes only at the next
	 * writeProperties call.
	 */
	public void setFirstPacketIndex(long indexValue)
	{
		firstPacketIndex = indexValue;
	}

	public long getLastPacketIndex()
	{
		return lastPacketIndex;
	}

	public void setLastPacketIndex(long indexValue)
	{
		lastPacketIndex = indexValue;
	}

	public int getAudioCodecConfigIndex()
	{
		return audioCodecConfigIndex;
	}

	public void setAudioCodecConfigIndex(int audioCodecConfigIndex)
	{
		this.audioCodecConfigIndex = audioCodecConfigIndex;
	}

	public int getVideoCodecConfigIndex()
	{
		return videoCodecConfigIndex;
	}

	public void setVideoCodecConfigIndex(int videoCodecConfigIndex)
	{
		this.videoCodecConfigIndex = videoCodecConfigIndex;
	}

	public int getOnMetaDataIndex()
	{
		return onMetaDataIndex;
	}

	public void setOnMetaDataIndex(int onMetaDataIndex)
	{
		this.onMetaDataIndex = onMetaDataIndex;
	}

	public String getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

}
