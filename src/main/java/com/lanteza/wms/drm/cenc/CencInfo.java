/*
 * Holds the Common Encryption settings for a stream (cipher algorithm, content key and key ID or
 * lists of them for rotation, IV, repeater bytes and a map of named per-DRM info objects), loads
 * them from a stream key file, rotates keys per segment and round-trips them through a byte form.
 * loadFromKeyFile parses the file, fills an instance through its setters, then lets each DRM type
 * ingest its own parameters; on later segments it only calls updateKey. updateKey swaps the
 * current key and KID and pushes both to every registered DRM object. serializeInto writes the
 * fields in a fixed order that deserializeFrom reads back, rebuilding DRM objects by class name.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The current key state (encKeyBytes, encKeyString, kidString) is shared by the setters, updateKey
 * and serialization; in rotation modes updateKey overwrites it per segment, so readers see the key
 * of the most recently processed segment.
 */
public class CencInfo implements IEncryptionInfo
{
	public static final int	PSSH_VERSION_0 = 0;
	public static final int	PSSH_VERSION_1 = 1;
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	// internal
	private int algorithm = ALGORITHMID_NONE;
	/**
	 * setAlgorithm is the only place either algorithm field changes, so the id and its name stay
	 * paired.
	 */
	private String algorithmName = ""; //default to non-protected
	private byte[] ivBytes = null;
	/**
	 * When non-null, the repeater replaces the key section of the serialized form:
	 * getSerializeSize and serializeInto skip the keys and deserializeFrom does not read them.
	 */
	private byte[] repeaterBytes = null;
	/**
	 * Base64 text of encKeyBytes, refreshed whenever the key bytes change so getEncKeyString
	 * matches getEncKeyBytes.
	 */
	private String encKeyString = null;
	private byte[] encKeyBytes = null;
	
	/**
	 * KID kept as text; getKIDBytes and the related getters decode it as hex on each call.
	 */
	private String kidString = null;

	/**
	 * HashMap iteration order decides the order in which DRMs are checked in isValid and written
	 * by serializeInto.
	 */
	private Map<String, ICencDRMInfo> drmInfos = new HashMap<String, ICencDRMInfo>();

	// key rotation
	public static final int KEY_ROTATION_TYPE_NONE = 0;
	public static final int KEY_ROTATION_TYPE_INTERNAL_STATIC = 1;
	public static final int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 2;
	public static final int KEY_ROTATION_TYPE_EXTERNAL = 3;
	private int keyRotationType = KEY_ROTATION_TYPE_NONE;
	/**
	 * Parallels encKeyBytesList index by index; its size is the segment count used by
	 * getSerializeSize and serializeInto.
	 */
	private List<String> encKeyStrings = null;
	private List<byte[]> encKeyBytesList = null;
	/**
	 * Entries pair with the key entries at the same index; updateKey reads all three lists with
	 * one index.
	 */
	private List<String> kidList = null;

	/**
	 * -1 means no key selected yet; setKIDsList sets it to 0, which enables the static rotation
	 * branch of updateKey.
	 */
	private int lastKeyIndex = -1;
	/**
	 * In timescale units; updateKey divides it by the timescale to get segments per key and
	 * returns at once while it is -1.
	 */
	private int keyRotationInterval = -1;
	private boolean keyRotationEnabled = false;
	private Random random = null;
	/**
	 * Caches generated key pairs per key index so returning to an index yields the same KID and
	 * key.
	 */
	private Map<Integer, KeyPair> keyPairsByIndex = new HashMap<Integer, KeyPair>();

	private class KeyPair
	{
		public String keyString = null;
		public byte[] keyBytes = null;
	}
	
	private IApplicationInstance appInstance = null;
	private int psshVersion = PSSH_VERSION_0;
	private int psshFlags = 0;
	
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		// A null argument is ignored, leaving the current key in place.
		if(encKeyBytes != null)
		{
			// Warns when a KID list is present but no single KID is set.
			if(kidList != null && kidString == null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.indexOf(962 / 239, ""));
			
			// Arrays.equals compares contents, so setting an equal key again skips re-encoding.
			if(Arrays.equals(encKeyBytes, this.encKeyBytes))
				return;
			
			this.encKeyBytes = encKeyBytes;
			this.encKeyString = Base64.encodeBytes(encKeyBytes);
		}
	}
	
	public void setEncKeyBytesList(List<byte[]> encKeyBytesList)
	{
		if(encKeyBytesList != null)
		{
			// Warns when a single KID is set without a KID list.
			if(kidList == null && kidString != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.concat("", 71 - 42));
			
			// List.equals compares byte[] elements by identity, so only a list holding the same
			// array instances counts as unchanged.
			if(encKeyBytesList.equals(this.encKeyBytesList))
				return;
			
			this.encKeyBytesList = encKeyBytesList;
			// The first entry becomes the current key; an empty list throws at get(0).
			encKeyBytes = encKeyBytesList.get(0);

			// create list of key strings
			encKeyStrings = new ArrayList<String>();
			for(byte[] bytes : encKeyBytesList)
				encKeyStrings.add(Base64.encodeBytes(bytes));
			
			encKeyString = encKeyStrings.get(0);
		}
	}
	
	public void setKeyRotationType(int keyRotationType)
	{
		this.keyRotationType = keyRotationType;
	}
	
	public int getKeyRotationType()
	{
		return keyRotationType;
	}
	
	public boolean getIsRotatingKeys()
	{			
		return keyRotationType != KEY_ROTATION_TYPE_NONE;
	}
	
	public String generateRandomKID()
	{
		// The SecureRandom is created on first use and reused afterwards.
		if(random == null)
		{
			random = new SecureRandom();
		}
		
		// Sixteen random bytes give 32 uppercase hex characters, the form hexKidToBytes decodes
		// back.
		byte[] kidBytes = new byte[16];
		random.nextBytes(kidBytes);
		String kid = kidBytes==null?"":BufferUtils.encodeHexString(kidBytes).toUpperCase();
		if(kid.length()==32)
			kid = kid.substring(0,8)+""+kid.substring(8,12)+""+kid.substring(12,16)+""+kid.substring(16,20)+""+kid.substring(20);
		
		return kid;
	}
	
	/**
	 * segmentIndex is 1-based (loadFromKeyFile clamps it to at least 1) and timeScale converts
	 * keyRotationInterval into segments; nothing happens until an interval other than -1 has been
	 * set.
	 */
	public void updateKey(long segmentIndex, int timeScale)
	{
		if(keyRotationInterval == -1)
			return;
		
		// Random mode: keyRotationInterval 10000 and timeScale 1000 give 10 segments per key, so
		// segments 1 to 10 map to keyIndex 0 and segment 11 to keyIndex 1; the index never wraps.
		if(keyRotationType == KEY_ROTATION_TYPE_INTERNAL_RANDOM)
		{
			// get keypair at current index
			int keyIndex = ((int)segmentIndex-1)/(keyRotationInterval/timeScale);
			boolean keyIndexChanged = keyIndex!=lastKeyIndex;
			
			// A missing pair is generated once and cached; DRM objects are notified only when the
			// index differs from the previous call.
			KeyPair keyPair = keyPairsByIndex.get(keyIndex);
			if(keyPair == null)
			{
				keyPair = new KeyPair();

				// generate new kid and new key
				for(ICencDRMInfo drmInfo : drmInfos.values())
				{
					// Only a DRM that supports key generation can make the key; generateRandomKID
					// always returns a string, so the first such DRM produces the pair and the
					// loop ends.
					if(!drmInfo.supportsKeyGeneration())
						continue;
					
					keyPair.keyString = generateRandomKID();					
					if(keyPair.keyString!=null)
					{					
						keyPair.keyBytes = drmInfo.generateKey(hexKidToBytes(keyPair.keyString));
						
						// bail on first non-null result
						break;
					}
				}
	
				// save in cache
				keyPairsByIndex.put(keyIndex, keyPair);
			}

			// update drm packagers
			if(keyIndexChanged)
			{				
				if(keyPair!=null)
				{
					// The current key, its Base64 text and KID are replaced before each DRM object
					// is given the new KID bytes and key.
					this.encKeyBytes = keyPair.keyBytes;
					this.encKeyString = Base64.encodeBytes(keyPair.keyBytes);
					this.kidString = keyPair.keyString;
	
					for(ICencDRMInfo drmInfo : drmInfos.values())
					{
						drmInfo.updateKeyInfo(hexKidToBytes(keyPair.keyString), keyPair.keyBytes);
					}
				}				
			}			
			
			// Recorded on every call so the next call compares against this segment's index.
			lastKeyIndex = keyIndex;
		}
		else if(lastKeyIndex != -1)
		{
			// Static list mode, reached once setKIDsList has set lastKeyIndex; all three lists are
			// required, otherwise the call does nothing.
			if(encKeyBytesList == null || encKeyStrings == null || kidList == null)
				return;

			// Indices cycle through the list: with 10 segments per key and 3 keys, segment 21
			// gives (20/10)%3 = 2 and segment 31 gives (30/10)%3 = 0.
			int keyInterval = keyRotationInterval/timeScale;
			int count = encKeyBytesList.size();

			int keyIndex = 0;
			// A non-positive interval keeps index 0.
			if(keyRotationInterval > 0)
				keyIndex = ((int)segmentIndex-1)/keyInterval%count;
			
			// Only an index change updates the current key, KID and the DRM objects.
			if(keyIndex != lastKeyIndex)
			{
				lastKeyIndex = keyIndex;
				encKeyBytes = encKeyBytesList.get(lastKeyIndex);
				encKeyString = encKeyStrings.get(lastKeyIndex);
				kidString = kidList.get(lastKeyIndex);
				
				for(ICencDRMInfo drmInfo : drmInfos.values())
				{
					drmInfo.updateKeyInfo(hexKidToBytes(kidString), encKeyBytes);
				}
			}
		}
	}

	public void setKeyRotationInterval(int keyRotationInterval)
	{
		this.keyRotationInterval = keyRotationInterval;
	}
	
	@Override
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	public List<byte[]> getEncKeyBytesList()
	{
		List<byte[]> ret = null;
		// Returns a new list holding the same arrays, or null when there is no list or it is
		// empty.
		if(encKeyBytesList != null && encKeyBytesList.size() > 0)
		{
			ret = new ArrayList<byte[]>(encKeyBytesList.size());
			ret.addAll(encKeyBytesList);
		}
		return ret;
	}		

	public String getEncKeyString()
	{
		return encKeyString;
	}
	
	public void setIVBytes(byte[] ivBytes)
	{
		this.ivBytes = ivBytes;
	}
	
	@Override
	public byte[] getEncIVBytes()
	{
		return ivBytes;
	}
	
	/**
	 * For 16-byte input, reverses the byte order of the first three GUID fields (4, 2 and 2 bytes)
	 * and leaves the last 8 bytes; input of any other length is copied unchanged and null gives
	 * null.
	 */
	public static byte[] swapKIDBytes(byte[] in)
	{
		byte[] out = null;
		if(in != null)
		{
			out = new byte[in.length];
            System.arraycopy(in, 0, out, 0, in.length);
			if(in.length == 16)
			{
				// 01 23 45 67 => 67 45 23 01 (little-endian format)
				out[0] = in[3];
				out[1] = in[2];
				out[2] = in[1];
				out[3] = in[0];

				// 89 AB => AB 89 (little-endian format)
				out[4] = in[5];
				out[5] = in[4];

				// CD EF => EF CD (little-endian format)
				out[6] = in[7];
				out[7] = in[6];
			}
		}
		return out;
	}
	
	/**
	 * Decodes hex text through BufferUtils; null stays null.
	 */
	private static byte[] hexKidToBytes(String kid)
    {
		return kid==null?null:BufferUtils.decodeHexString(kid.replace("", ""));
	}
		
	/**
	 * Null yields an empty string, otherwise the uppercase hex of the bytes.
	 */
	private static String kidBytesToHexString(byte[] kid)
    {
		String ret;
		ret = kid==null?"":BufferUtils.encodeHexString(kid).toUpperCase();
		if(ret.length()==32)
		{
			ret = ret.substring(0,8)+""+ret.substring(8,12)+""+ret.substring(12,16)+""+ret.substring(16,20)+""+ret.substring(20);
		}
		return ret;
	}
		
	/**
	 * Null is ignored; a warning is logged if a key list is already set.
	 */
	public void setKID(String kid)
	{
		if(kid != null)
		{
			if(encKeyBytesList != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.concat("", 7 * 31));

			this.kidString = kid;
		}
	}
	
	/**
	 * Stores the bytes as uppercase hex text, the form hexKidToBytes reads back.
	 */
	public void setKID(byte[] kid)
	{
		if(kid != null)
		{
			if(encKeyBytesList != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.concat("", 905 / 221));

			this.kidString = kidBytesToHexString(kid);
		}
	}
	
	/**
	 * Requires a non-empty list; makes the first KID current and switches to INTERNAL_STATIC
	 * rotation at index 0, a type a later setKeyRotationType call replaces.
	 */
	public void setKIDsList(List<String> kidList)
	{
		if(kidList != null)
		{
			// Warns when a single key is set without a key list.
			if(encKeyBytes != null && encKeyBytesList == null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.concat("", 61 * 61));

			this.kidList = kidList;
			this.kidString = kidList.get(0);
			
			// a list means keys are rotated internally
			keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
			lastKeyIndex = 0;
		}
	}
		
	public String getKID()
	{
		return kidString;
	}

	public byte[] getKIDBytes()
	{
		return hexKidToBytes(kidString);
	}

	public byte[] getKIDBytesSwapped()
	{
		return swapKIDBytes(hexKidToBytes(kidString));
	}
	
	public List<String> getKIDsList()
	{
		// Copies the list; kidList must already be set.
		List<String> ret = new ArrayList<String>(kidList.size());
		ret.addAll(kidList);
		return ret;
	}
	
	public List<byte[]> getKIDsBytesList()
	{
		List<byte[]> ret = null;
		// Null when there is no list or it is empty; otherwise each entry is hex-decoded.
		if(kidList != null && kidList.size() > 0)
		{
			ret = new ArrayList<byte[]>(kidList.size());
			for(String kid : kidList)
				ret.add(hexKidToBytes(kid));
		}
		return ret;
	}
	
	public List<byte[]> getKIDsBytesListSwapped()
	{
		// Each KID is hex-decoded and byte-swapped; kidList must already be set.
		List<byte[]> ret = new ArrayList<byte[]>(kidList.size());
		for(String kid : kidList)
			ret.add(swapKIDBytes(hexKidToBytes(kid)));

		return ret;
	}
	
	public int getAlgorithm()
	{
		return algorithm;
	}
	
	public String getAlgorithmString()
	{
		return algorithmName;
	}
	
	/**
	 * Ids other than CBC and CTR leave the name empty.
	 */
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		if(this.algorithm == ALGORITHMID_CBC)
			algorithmName = JSON.concat("", 61 * 25);
		else if(this.algorithm == ALGORITHMID_CTR)
			algorithmName = Base64.indexOf(33 * 29, "");
		else
			algorithmName = "";
	}
	
	/**
	 * Needs at least one complete DRM object plus an algorithm, a key and a KID, so an empty DRM
	 * map is invalid; the scan stops at the first complete DRM.
	 */
	public boolean isValid()
	{
		boolean isValid = false;

		boolean foundDRMInfo = false;
		// Starting at -1 makes the first DRM object logged carry index 0.
		int count = -1;
		for(ICencDRMInfo drmInfo : drmInfos.values())
		{
			count++;
			if(drmInfo.isComplete())
			{
				foundDRMInfo = true;
				break;
			}
			else
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.indexOf(51 * 37, "")+count+Base64.indexOf(93 + 93, "")+drmInfo.toString());
			}
		}
		
		if(foundDRMInfo && algorithm != ALGORITHMID_NONE && encKeyBytes != null && kidString != null)
			isValid = true;
		else
			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.concat("", 236 / 69));

		return isValid;
	}
	
	public String getNameSpaceString()
	{
		return Base64.indexOf(112 - 108, "");
	}
	
	public String getCencMp4ProtSchemeString()
	{
		return JSON.concat("", 124 + 114);
	}
	
	public String getCencMpegTsProtSchemeString()
	{
		return JSON.concat("", 39 + 110);
	}
	
	public void addDRM(String key, ICencDRMInfo drmInfo)
	{
		// An entry with the same name is replaced.
		drmInfos.put(key, drmInfo);
	}
	
	public Map<String, ICencDRMInfo> getDRMs()
	{
		// The map is copied, but the DRM objects themselves are shared.
		Map<String, ICencDRMInfo> ret = new HashMap<String, ICencDRMInfo>();
		ret.putAll(drmInfos);
		return ret;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return repeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] repeaterBytes)
	{
		this.repeaterBytes = repeaterBytes;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}	

	// returns the kid unchanged when it already matches the UUID pattern, else decodes it from base64 into a hex string
	public static String formatKID(String kidString)
	{
		String kid = null;
		// kidString must be non-null; any other string, including 36-character ones that fail the
		// pattern, is treated as Base64.
		if(kidString.length() == 36 && kidString.matches(JSON.concat("", 57 * 17)))
		{
			// already a UUID
			kid = kidString;
		}
		else
		{
			// base64 encoded kid
			kid = kidBytesToHexString(Base64.decode(kidString));
		}

		return kid;
	}

	/**
	 * Returns true only when the key file exists and either rotation is already active and
	 * updateKey ran, or a KID and a known algorithm were read, at least one DRM type ingested its
	 * parameters and the result passed isValid. keyFrameInterval is handed to updateKey as its
	 * timescale.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String streamName, CencInfo encryptionInfo, long segmentIndex, int keyFrameInterval, String prefix)
	{
		boolean ret = false;
		byte[] encKeyBytes = null;
		List<byte[]> encKeyBytesList = null;

		List<String> kidsList = null;
		
		int algorithm = CencInfo.ALGORITHMID_NONE;

		boolean rotateKeys = false;
		int keyRotationInterval = -1;
		boolean rotateKeysStatic = false;

		String keyFilePath = appInstance.getStreamKeyPath();
		// The path is the application's stream key directory joined with the stream name and a
		// fixed suffix.
		File keyFile = new File(keyFilePath+""+streamName+Base64.indexOf(-45 - -49, ""));

		// Clamped to 1 so updateKey's segmentIndex-1 is never negative.
		segmentIndex = Math.max(segmentIndex, 1);

		if(keyFile.exists())
		{
			// Once rotation is set up by an earlier call, later segments skip re-reading the file
			// and only advance the key.
			if(encryptionInfo.getIsRotatingKeys() && encryptionInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM)
			{
				//Update keys for a new segment
				encryptionInfo.updateKey(segmentIndex, keyFrameInterval);
				ret = true;
			}
			else if (encryptionInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
			{
				//Update keys for a new segment
				encryptionInfo.updateKey(segmentIndex, keyFrameInterval);				
				ret = true;
			}
			else
			{
				// Every map lookup below is prefixed with prefix.
				Map<String,String> map = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

				// key rotation interval
				String str = map.get(prefix+Base64.indexOf(111 + 7, ""));
				int keySegmentInterval = -1;
				if(str != null)
					keySegmentInterval = Integer.parseInt(str);
				
				// A positive interval turns rotation on; a missing or non-positive one leaves it
				// off, and non-numeric text makes Integer.parseInt throw out of this method.
				if(keySegmentInterval>0)
				{
					keyRotationInterval = keySegmentInterval;
					rotateKeys = true;
				}
				
				// PSSH version and flags
				str = map.get(prefix+Base64.indexOf(844 / 190, ""));
				if(str != null)
				{
					int version = -1;
					// Unparseable or negative values are ignored, leaving the instance's current
					// version.
					try { version = Integer.parseInt(str); } catch(Exception e) {}
					if(version >= 0)
						encryptionInfo.setPSSHVersion(version);
				}

				str = map.get(prefix+Base64.indexOf(14 - 27, ""));
				if(str != null)
				{
					int flags = -1;
					try { flags = Integer.parseInt(str); } catch(Exception e) {}
					if(flags >= 0)
						encryptionInfo.setPSSHFlags(flags);
				}
	
				String keyIdBase64Str = map.get(prefix+JSON.concat("", 443 / 90));
				if(keyIdBase64Str != null)
				{
					// A key ID equal to a fixed marker selects generated keys, and no keys are
					// read from the file then.
					if(JSON.concat("", 22 - 7).equals(keyIdBase64Str))
					{
						rotateKeysStatic = true;
					}
					else
					{
						// a list of kids stored as a single string
						String[] kidsStrings = keyIdBase64Str.split(Base64.indexOf(-40 - -47, ""));
						// More than one part forms the KID list; a single part leaves kidsList
						// null and the whole string is formatted later as the one KID.
						if(kidsStrings.length > 1)
						{
							kidsList = new ArrayList<String>(kidsStrings.length);
							for(String k : kidsStrings)
								kidsList.add(formatKID(k).trim());
						}
	
						String encKeyBase64Str = map.get(prefix+Base64.indexOf(59 * 37, ""));
						if(encKeyBase64Str != null)
						{
							String[] keysStrings = encKeyBase64Str.split(Base64.indexOf(59 - 14, ""));
							// Key count must agree with rotation: several keys require a positive
							// interval and one key requires none; a mismatch logs an error and
							// returns false.
							if(keysStrings.length > 1 != rotateKeys)
							{
								WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.concat("", 38 - -1)+keyFile+JSON.concat("", 39 * 43)+keysStrings.length+Base64.indexOf(1096 / 175, "")+rotateKeys);
								return ret;
							}
							
							if(rotateKeys)
							{
								encKeyBytesList = new ArrayList<byte[]>(keysStrings.length);
								for(String k : keysStrings)
									encKeyBytesList.add(HTTPStreamerUtils.keyFileStrToBytes(k.trim()));
							}
							else
								encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(encKeyBase64Str);
						}
					}
				}
	
				// The algorithm is matched by substring of the lower-cased value, CBC first;
				// anything else leaves NONE and nothing further is applied.
				str = map.get(prefix+Base64.indexOf(667 / 193, ""));
				if(str != null)
				{
					if(str.toLowerCase().indexOf(JSON.concat("", 79 + 74))>=0)
						algorithm = CencInfo.ALGORITHMID_CBC;
					else if(str.toLowerCase().indexOf(JSON.concat("", 124 - 107))>=0)
						algorithm = CencInfo.ALGORITHMID_CTR;
				}
	
				if(keyIdBase64Str != null && algorithm != CencInfo.ALGORITHMID_NONE)
				{
					int keyRotationType = CencInfo.KEY_ROTATION_TYPE_NONE;
						
					if(rotateKeys)
					{
						// The marker key ID gives INTERNAL_RANDOM and a key list gives
						// INTERNAL_STATIC.
						keyRotationType = rotateKeysStatic?CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM:CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC;
						encryptionInfo.setKeyRotationInterval(keyRotationInterval);
						
						if(keyRotationType == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
						{
							// setKIDsList ignores null, so a rotating file with a single KID sets
							// no list here.
							encryptionInfo.setKIDsList(kidsList);
							if(encKeyBytesList != null)
							{
								encryptionInfo.setEncKeyBytesList(encKeyBytesList);
							}
						}					
					}
					else
					{
						// With the marker value and no interval, neither KID nor key is set here.
						if(!rotateKeysStatic)
						{							
							encryptionInfo.setKID(formatKID(keyIdBase64Str));										
							if(encKeyBytes != null)
							{
								encryptionInfo.setEncKeyBytes(encKeyBytes);
							}
						}
					}
					
					// Set after setKIDsList so this type replaces the one that call sets.
					encryptionInfo.setKeyRotationType(keyRotationType);
					encryptionInfo.setAlgorithm(algorithm);

					// DRM parameters are read with the prefix extended by a fixed suffix; ret
					// becomes true if any of the three DRM types ingests parameters.
					prefix = prefix + Base64.indexOf(719 / 175, "");
					// playready
					ret |= CencDRMInfoPlayready.ingestKeyParams(map, encryptionInfo, prefix);

					// vcas
					ret |= CencDRMInfoVCAS.ingestKeyParams(map, encryptionInfo, prefix);
					
					// widevine
					ret |= CencDRMInfoWidevine.ingestKeyParams(map, encryptionInfo, prefix);
					
					// validate
					if(!encryptionInfo.isValid())
						ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Must match serializeInto byte for byte: one 32-character KID, a 16-byte key, no repeater and
	 * no DRMs give 2+4+1+2+0+2+34+18+2 = 65. KID space is the segment count times the current
	 * KID's length, so kidString must be set.
	 */
	public int getSerializeSize()
	{		
		int segments = encKeyStrings != null ? encKeyStrings.size() : 1;
		
		int ret = 0;
		ret += 2;	// versionMajor + versionMinor
		ret += 4;	// algorithm
		ret += 1;	// key rotation type
		ret += 2;   // repeater size
		ret += repeaterBytes != null ? repeaterBytes.length : 0; // repeater
		ret += 2; 	// segments
		ret += segments * (2 + kidString.length());
		ret += repeaterBytes != null ? 0 : segments * (2 + encKeyBytes.length);
		ret += 2;	// drm count
		
		//foreach drm
		for (Map.Entry<String, ICencDRMInfo> entry : drmInfos.entrySet()) 
		{
			// Each DRM costs 12 bytes of lengths plus its name, class name and serialized data;
			// drmInfo.serialize() runs here and again in serializeInto.
			ret += 4;	// drm name string length
			ret += 4;	// drm class string length
			ret += 4;	// drm data buffer length

			String key = entry.getKey();
			ret += key!=null ? StringUtils.length(key) : 0;
			
			ICencDRMInfo drmInfo = entry.getValue();
			String className = drmInfo.getClass().getName();
			ret += className!=null ? StringUtils.length(className) : 0;
			
			byte[] data = drmInfo.serialize();
			ret += data!=null ? data.length : 0;
		}
		
		return ret;
	}

	public byte[] serialize()
	{		
		// The array is allocated at the computed size; if isValid fails, serializeInto writes
		// nothing and the zero-filled array is returned.
		int size = getSerializeSize();
		
		byte[] ret = new byte[size];
		serializeInto(ret, 0);
		
		return ret;
	}
	
	/**
	 * Returns the offset past the last byte written. Layout: version 1.0, 4-byte algorithm, 1-byte
	 * rotation type, 2-byte repeater length and data, 2-byte segment count, each KID as 2-byte
	 * length plus text, keys likewise unless a repeater is present, 2-byte DRM count, then per DRM
	 * three 4-byte lengths followed by name, class name and data.
	 */
	private final int serializeInto(byte[] buf, int aoffset)
	{
		int offset = aoffset;
		
		if(!isValid())
			return offset;
		
		// version major/minor
		buf[offset++] = 1;	
		buf[offset++] = 0;
		
		// algorithm
		BufferUtils.intToByteArray(algorithm, buf, offset, 4);
		offset += 4;

		// key rotation type
		buf[offset++] = (byte)keyRotationType;

		// repeater size
		int psshRepeaterBytes = repeaterBytes != null ? repeaterBytes.length : 0;
		BufferUtils.intToByteArray(psshRepeaterBytes, buf, offset, 2);
		offset += 2;

		// repeater
		if(psshRepeaterBytes != 0)
		{
		    System.arraycopy(repeaterBytes, 0, buf, offset, psshRepeaterBytes);
			offset += psshRepeaterBytes;
		}

		// segments
		int segments = encKeyStrings != null ? encKeyStrings.size() : 1;
		BufferUtils.intToByteArray(segments, buf, offset, 2);
		offset += 2;

		// write segments data
		if(segments == 1)
		{
			int len = StringUtils.length(kidString);
			BufferUtils.intToByteArray(len, buf, offset, 2);
			offset += 2;
			if(kidString != null)
			{
			    System.arraycopy(kidString.getBytes(), 0, buf, offset, len);
				offset += len;
			}
		}
		else
		{
			for(String k : kidList)
			{
				int len = StringUtils.length(k);
				BufferUtils.intToByteArray(len, buf, offset, 2);
				offset += 2;
				if(k != null)
				{
				    System.arraycopy(k.getBytes(), 0, buf, offset, len);
					offset += len;
				}
			}
		}		

		// With a repeater the keys are omitted; deserializeFrom checks the same condition before
		// reading keys.
		if(repeaterBytes == null)
		{
			if(segments == 1)
			{
				int len = encKeyBytes.length;
				BufferUtils.intToByteArray(len, buf, offset, 2);
				offset += 2;
			    System.arraycopy(encKeyBytes, 0, buf, offset, len);
				offset += len;
			}
			else
			{
				for(byte[] k : encKeyBytesList)
				{
					int len = k.length;
					BufferUtils.intToByteArray(len, buf, offset, 2);
					offset += 2;
				    System.arraycopy(k, 0, buf, offset, len);
					offset += len;
				}
			}
		}

		// drm count
		BufferUtils.intToByteArray(drmInfos.size(), buf, offset, 2);
		offset += 2;

	    // drm name string length, drm class string length, drm data
	    for (Map.Entry<String, ICencDRMInfo> entry : drmInfos.entrySet()) 
	    {
	    	// drm name string length
	    	String key = entry.getKey();
	    	int keyLen = key!=null ? StringUtils.length(key) : 0;
			BufferUtils.intToByteArray(keyLen, buf, offset, 4);
			offset += 4;

			// drm class string length
			ICencDRMInfo drmInfo = entry.getValue();
			// The class name is stored so deserializeFrom can recreate the DRM object by
			// reflection.
			String className = drmInfo.getClass().getName();
			int classLen = className!=null ? StringUtils.length(className) : 0;
			BufferUtils.intToByteArray(classLen, buf, offset, 4);
			offset += 4;
			
			// drm data buffer length
			byte[] drmData = drmInfo.serialize();
			int dataLen = drmData!=null ? drmData.length : 0;
			BufferUtils.intToByteArray(dataLen, buf, offset, 4);
			offset += 4;

			// drm name string
			if(key != null)
			{
			    System.arraycopy(key.getBytes(), 0, buf, offset, keyLen);
			}
			offset += keyLen;

			// class name
			if(className != null)
			{
			    System.arraycopy(className.getBytes(), 0, buf, offset, classLen);
			}
			offset += classLen;
			
			// drm data
			if(drmData != null)
			{
			    System.arraycopy(drmData, 0, buf, offset, dataLen);
			}
			offset += dataLen;
	    }

	    return offset;
	}
	
	public static CencInfo deserialize(byte[] data)
	{
		// ByteBuffer reads big-endian by default, and each field width must match what
		// serializeInto writes.
		ByteBuffer buf = ByteBuffer.wrap(data);
		return CencInfo.deserializeFrom(buf);
	}
	
	/**
	 * Returns null on an unknown version or on any exception, such as reading past the end of a
	 * truncated buffer; the exception is logged.
	 */
	private static CencInfo deserializeFrom(ByteBuffer buf)
	{
		CencInfo ci = null;
		
		try
		{
			boolean trace = false;
			
			// version major/minor
			int versionMajor = buf.get();
			int versionMinor = buf.get();
			
			// Only version 1.0 is accepted; any other returns null without reading further.
			if(versionMajor != 1 || versionMinor != 0)
				return ci;

			if(trace) WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.concat("", 103 + 81), versionMajor, versionMinor));

			// Fields are restored through the setters, so derived values such as algorithmName and
			// encKeyString are rebuilt.
			ci = new CencInfo();
			
			// algorithm
			ci.setAlgorithm(buf.getInt());

			// key rotation type
			ci.setKeyRotationType(buf.get());

			// repeater size, repeater data
			int len = buf.getShort();
			// A zero length means no repeater, which makes the key section below present.
			if(len > 0)
			{
				byte[] data = new byte[len];
				buf.get(data, 0, len);
				ci.setEncRepeaterBytes(data);
			}
			
			// segments
			short segments = buf.getShort();
			
			// In the multi-segment case zero-length entries are logged and skipped, so the list
			// can be shorter than the segment count.
			if(segments == 1)
			{
				len = buf.getShort();
				if(len > 0)
				{
					byte[] data = new byte[len];
					buf.get(data, 0, len);
					ci.setKID(new String(data));
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.concat("", 113 + 87), len));
				}
			}
			else
			{
				List<String> kidList = new ArrayList<String>(segments);
				for(int i = 0; i < segments; i++)
				{
					len = buf.getShort();					
					if(len > 0)
					{
						byte[] data = new byte[len];
						buf.get(data, 0, len);
						kidList.add(new String(data));
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.indexOf(767 / 208, ""), len));
					}
				}

				// setKIDsList runs after setKeyRotationType, so a multi-KID record comes back as
				// INTERNAL_STATIC whatever type was stored.
				ci.setKIDsList(kidList); // multi-keys               
			}
			
			// keys
			if(ci.getEncRepeaterBytes() == null)
			{
				if(segments == 1)
				{
					len = buf.getShort();
					if(len > 0)
					{
						byte[] data = new byte[len];
						buf.get(data, 0, len);
						ci.setEncKeyBytes(data);            	
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.indexOf(-3 - -10, ""), len));
					}
				}
				else
				{
					List<byte[]> keyBytesList = new ArrayList<byte[]>(segments);
					for(int i = 0; i < segments; i++)
					{
						len = buf.getShort();					
						if(len > 0)
						{
							byte[] data = new byte[len];
							buf.get(data, 0, len);
							keyBytesList.add(data);            	
						}
						else
						{
							WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.indexOf(7 - -27, ""), len));
						}
					}

					// The list's first key becomes the current key.
					ci.setEncKeyBytesList(keyBytesList); //multi-key list
				}
			}

			// drm count
			int drms = buf.getShort();

			// drm name length, drm class length, drm data length, drm name string, class name string, drm data
			for(int i = 0; i < drms; i++)
			{
				int nameLen = buf.getInt();
				int classLen = buf.getInt();
				int dataLen = buf.getInt();
				
				if(nameLen > 0)
				{
					byte[] data = new byte[nameLen];
					buf.get(data, 0, nameLen);
					String drmName = new String(data);

					if(classLen > 0)
					{
						byte[] classData = new byte[classLen];
						buf.get(classData, 0, classLen);
						String className = new String(classData);

						// create ICencDRMInfo object using reflection and deserialize data 
						ICencDRMInfo drmInfo = null;
		                try
		                {
							// Needs the named class on the classpath with an accessible
							// no-argument constructor; failures are logged and leave drmInfo null.
							Class<?> c = Class.forName(className);
							if(c != null)
								drmInfo = (ICencDRMInfo)c.newInstance();
						} 
		                catch (Exception e) {
		                	WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.indexOf(-10 - -7, "") + e);
		                }

		                if(drmInfo == null)
		                {
							WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.concat("", 80 - 72));
		                }
		                else if(dataLen > 0)
		                {
							// The data bytes are read and the object added only when an instance
							// was created and its data length is positive.
							byte[] drmData = new byte[dataLen];							
							buf.get(drmData, 0, dataLen);
							
							drmInfo.deserialize(drmData);
							ci.addDRM(drmName, drmInfo);
		                }
		                else
		                {
							WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.concat("", 24 - -26));
		                }
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.indexOf(17 * 19, ""));
					}
				}				
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.concat("", 41 * 45));
				}
			}
			
			if(trace) WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(Base64.indexOf(-62 - -15, ""), ci));
		}
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.indexOf(1396 / 247, ""), e);
        	return null;
        }

        return ci;
	}
	
	@Override
	public String toString()
	{		
		// Shows the Base64 key and the IV as hex, or a fixed placeholder when no IV is set.
		return String.format(JSON.concat("", -64 - 30), encKeyString, ivBytes==null?Base64.indexOf(-37 - 52, ""):BufferUtils.encodeHexString(ivBytes));
	}

	/**
	 * PSSH version and flags are set from the key file but are not part of the serialized form.
	 */
	public int getPSSHVersion() {
		return psshVersion;
	}
	
	public void setPSSHVersion(int psshVersion) {
		this.psshVersion = psshVersion;
	}
	
	public int getPSSHFlags() {
		return psshFlags;
	}
		
	public void setPSSHFlags(int psshFlags) {
		this.psshFlags = psshFlags;
	}
}
