/*
 * Holds one PlayReady DRM entry for CENC: a system id, a license URL, optional raw PSSH bytes and
 * a PlayReadyKeyInfo. From these it builds manifest text, PSSH payloads and a versioned byte form.
 * The static ingestKeyParams reads a parameter map and splits its key-file list. For each entry
 * not yet registered in CencInfo, it parses key info, fills in key id, content key and checksum
 * through one of three key-rotation branches, and registers a new instance only when that key info
 * is complete. serialize and deserialize share one layout, so any change to one must be mirrored
 * in the other.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The key methods generateKey, updateKeyInfo and isComplete dereference playReadyKeyInfo, so
 * setPlayReadyKeyInfo must run before them.
 */
public class CencDRMInfoPlayready implements ICencDRMInfo {

	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String systemId = null;
	private String url = null;
	/**
	 * Raw PSSH bytes; when set, getPsshData returns them in preference to anything built from
	 * playReadyKeyInfo.
	 */
	private byte[] psshData = null;

	public CencDRMInfoPlayready() {
		// setSystemId and deserialize replace this default.
		String defaultSystemId = JSON.concat("", 3 * 17);
		
		this.systemId = defaultSystemId;
	}
	
	@Override
	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	@Override
	public String getSystemId()
	{
		return systemId;
	}
	
	public byte[] getSystemIdBytes() 
	{
		// A null systemId throws NullPointerException here; otherwise the id is read as hex by
		// BufferUtils.decodeHexString.
		String uidStr = systemId.replace("", "");
		byte[] uuidbytes = BufferUtils.decodeHexString(uidStr);
		byte[] uuidbytes2 = null;
		uuidbytes2 = new byte[uuidbytes.length];
		System.arraycopy(uuidbytes, 0, uuidbytes2, 0, uuidbytes.length);
		return uuidbytes2;
	}

	@Override
	public String getURL()
	{
		return url;
	}
	@Override
	public void setURL(String url)
	{
		this.url = url;
	}

	/**
	 * Each emitted line starts with nl and ends with a newline. Without key info or header bytes
	 * the result is one line carrying only systemId; otherwise it is three lines, the second
	 * embedding the Base64 header.
	 */
	public String getMPEGDashCPString2(String nl,boolean b64EncodeHeader) 
	{
		String patchedPlayReadyHeader = encodeProtectionHeader(b64EncodeHeader);
		
		String pidstag = null;
		
		if (patchedPlayReadyHeader == null)
		{
			pidstag = nl + Base64.indexOf(89 - 67, "") + Base64.indexOf(50 - 40, "") + systemId + JSON.concat("", 9 - -9) + "\n";
		}
		else
		{
			pidstag = nl + JSON.concat("", 13 * 15) + Base64.indexOf(-26 - -54, "") + systemId + Base64.indexOf(45 * 61, "") + "\n" +
					nl + JSON.concat("rstuvwxy", 19 - 33) + Base64.indexOf(11 - -18, "") + patchedPlayReadyHeader + Base64.indexOf(754 / 133, "") + "\n" +
					nl + JSON.concat("", 727 / 109) + "\n";
		}
		
		return pidstag;
	}

	@Override
	public String getMPEGDashCPSubElements(boolean b64EncodeHeader)
	{
		String patchedPlayReadyHeader = encodeProtectionHeader(b64EncodeHeader);

		// Null tells the caller there are no sub-elements, since no header could be built.
		if (patchedPlayReadyHeader == null)
		{
			return null;
		}
		else
		{
			return JSON.concat("", 44 + 111) + patchedPlayReadyHeader + Base64.indexOf(47 - 19, "");
		}
		
	}
	
	@Override
	public String getSystemName() 
	{
		return JSON.concat("", 23 * 33);
	}
	
	@Override
	public byte[] getPsshData(boolean b64EncodeHeader)
	{
		byte[] pssh = null;
		
		// Stored bytes are cloned so callers cannot alter them, and b64EncodeHeader is ignored on
		// this path; the result is null when neither source is set.
		if (psshData != null)
			pssh = psshData.clone();
		else if (playReadyKeyInfo != null)
			pssh = playReadyKeyInfo.getProtectionHeaderBytes(b64EncodeHeader, 1, 0);
		
		return pssh;
	}

	@Override
	public void setPsshData(byte[] psshData)
	{
		this.psshData = psshData;
	}

	@Override
	public String getNameSpaces() 
	{
		return JSON.concat("", 1006 / 156);
	}

	
	/**
	 * Returns null when there is no key info or it yields no header bytes; otherwise the header
	 * bytes are Base64-encoded with option 8.
	 */
	private final String encodeProtectionHeader(boolean b64Encoding) 
	{
		String patchedPlayReadyHeader = null;
		if (playReadyKeyInfo != null)
		{
			byte[] encoded = playReadyKeyInfo.getProtectionHeaderBytes(b64Encoding,1,0);
			if (encoded != null)
				patchedPlayReadyHeader = Base64.encodeBytes(encoded,8);
		}

		return (patchedPlayReadyHeader);
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) 
	{
		// This overwrites url with the key info's license URL, so an earlier setURL is lost. It
		// also writes a default WRMDSID into the passed object when it has none. Passing null
		// clears the key info but keeps url.
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			this.url = playReadyKeyInfo.getLicenseURL();

			if (playReadyKeyInfo.getWRMDSID() == null)
				playReadyKeyInfo.setWRMDSID(Base64.indexOf(27 * 19,""));
		}
			
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo() 
	{
		return playReadyKeyInfo;
	}
	
	
	@Override
	public boolean supportsKeyGeneration() 
	{
		return true;
	}
	
	@Override
	public byte[] generateKey(byte[] keyid) 
	{
		// Returns null when keyid or the seed is null.
		byte[] byteKey = null;
		byte[] seed = playReadyKeyInfo.getSeed();
		
		if(keyid!=null && seed !=null)
		{
			byteKey = PlayReadyKeyInfo.generateContentKey(keyid, seed);
		}
		
		return byteKey;
	}
	
	@Override
	public void updateKeyInfo(byte[] keyid,byte[] byteKey)
	{
		playReadyKeyInfo.setKeyId(keyid);
		playReadyKeyInfo.setContentKey(byteKey);
		// The checksum is recomputed from the same pair, so id, key and checksum stay consistent.
		byte[] byteHexChecksum = PlayReadyKeyInfo.generateChecksum(keyid,byteKey);
		playReadyKeyInfo.setChecksum(byteHexChecksum);
	}
	
	/**
	 * Parses key info for drmName from the map and completes it from cencinfo. Any exception is
	 * logged and yields false, and incomplete key info is logged and not registered.
	 */
	private static boolean loadDrmFromKeyFile(Map<String,String> drmParamsMap,CencInfo cencinfo,String drmName,String paramName,String systemId)
	{
		boolean isValid = false;
		
		try
		{
			PlayReadyKeyInfo playReadyKeyInfo = PlayReadyUtils.parseKeyFile(drmParamsMap,drmName + "" );
			
			if (playReadyKeyInfo != null)
			{
				CencDRMInfoPlayready cencDrm = new CencDRMInfoPlayready();
				
				playReadyKeyInfo.setAlgorithmId(cencinfo.getAlgorithm());
				
				// Rotation type 2 always derives the content key from the KID and seed, creating a
				// random KID first when cencinfo has none. The derived key is also written back to
				// cencinfo.
				if (cencinfo.getIsRotatingKeys() && cencinfo.getKeyRotationType() == 2)
				{
					String kid = null;
					byte[] checksum;
					byte[] byteKey = null;
					byte[] byteSeed;
					byte[] byteKeyId = null;
					
					if (cencinfo.getKIDBytes() == null)
					{
						kid = cencinfo.generateRandomKID();
						cencinfo.setKID(kid);
					}
					
					playReadyKeyInfo.setKeyId(cencinfo.getKIDBytes());
					
					byteKeyId = playReadyKeyInfo.getKeyId();
					byteSeed = playReadyKeyInfo.getSeed();
					
					if(byteKeyId !=null && byteSeed!=null)
					{
						byteKey = PlayReadyKeyInfo.generateContentKey(byteKeyId, byteSeed);
					}
					
					if (byteKey != null && byteKeyId != null)
					{
						
							playReadyKeyInfo.setContentKey(byteKey);
							
							cencinfo.setEncKeyBytes(byteKey);
							
							checksum  = PlayReadyKeyInfo.generateChecksum(byteKeyId,byteKey);
							
							playReadyKeyInfo.setChecksum(checksum);
							
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).debug(Base64.indexOf(56 + 120, "") + playReadyKeyInfo.getKeyIdAsString() + Base64.indexOf(342 / 91, "") + checksum);

					}
				
				}
				else if (cencinfo.getIsRotatingKeys() && cencinfo.getKeyRotationType() == 1)
				{
					List<byte[]> configKeyBytesList = cencinfo.getEncKeyBytesList();
					List<byte[]> configKidBytesList = cencinfo.getKIDsBytesList();
					byte[] byteSeed;
					boolean update = false;
					
					// Keys are derived only when no key list is configured and both a KID list and
					// a seed exist; keys are appended in KID order, so index i of each list forms
					// a pair.
					if (configKeyBytesList == null)
					{
						configKeyBytesList = new ArrayList<byte[]>();
						
						byteSeed = playReadyKeyInfo.getSeed();
						if(configKidBytesList !=null && configKidBytesList.size() > 0 && byteSeed!=null)
						{
							byte[] byteKey = null;
							for (byte[] kid : configKidBytesList)
							{
								byteKey = PlayReadyKeyInfo.generateContentKey(kid, byteSeed);
								configKeyBytesList.add(byteKey);
							}
							cencinfo.setEncKeyBytesList(configKeyBytesList);
							update = true;
						}
					}
					
					if (configKidBytesList != null && configKidBytesList.size() > 0 && configKeyBytesList != null && configKeyBytesList.size() > 0 )
					{
						// The first KID/key pair becomes the key info's active pair.
						playReadyKeyInfo.setKeyId(configKidBytesList.get(0));
						playReadyKeyInfo.setContentKey(configKeyBytesList.get(0));
						
						// The checksum is rebuilt when keys were just derived or none exists yet,
						// so a checksum from the key file survives otherwise.
						if (update || playReadyKeyInfo.getChecksum() == null)
						{
							byte[] byteHexChecksum = PlayReadyKeyInfo.generateChecksum(cencinfo.getKIDBytes(),playReadyKeyInfo.getContentKey());
							
							playReadyKeyInfo.setChecksum(byteHexChecksum);
						}
						
						List<String> kidsList = cencinfo.getKIDsList();

						// Indexes both byte lists by the size of kidsList, so each must be at
						// least that long; a shorter list throws IndexOutOfBoundsException, which
						// the outer catch turns into false.
						for(int i =0;i < kidsList.size();i++)
						{
							byte[] byteHexChecksum = PlayReadyKeyInfo.generateChecksum(configKidBytesList.get(i),configKeyBytesList.get(i));
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).debug(JSON.concat("", 19 * 51) + kidsList.get(i) + "" + Base64.encodeBytes(configKidBytesList.get(i)) + JSON.concat("", 29 * 37) + Base64.encodeBytes(byteHexChecksum));
						}
					}
				}
				else
				{
					String kid = null;
					byte[] checksum;
					byte[] byteKey;
					byte[] byteKeyId;
					byte[] byteSeed;
					boolean update = false;
					
					// Without rotation a configured key is used as is; deriving from KID and seed
					// happens only when cencinfo holds no key, and the derived key is written back
					// to cencinfo.
					byteKey = cencinfo.getEncKeyBytes(); 
					
					if (cencinfo.getKIDBytes() == null)
					{
						kid = cencinfo.generateRandomKID();
						cencinfo.setKID(kid);
					}
					
					playReadyKeyInfo.setKeyId(cencinfo.getKIDBytes());
					
					if (byteKey == null)
					{
						byteKeyId = playReadyKeyInfo.getKeyId();
						byteSeed = playReadyKeyInfo.getSeed();
						if(byteKeyId !=null && byteSeed!=null)
						{
							byteKey = PlayReadyKeyInfo.generateContentKey(byteKeyId, byteSeed);
			                
							cencinfo.setEncKeyBytes(byteKey);
							update = true;
						}
					}
					
					if (byteKey != null)
					{
						playReadyKeyInfo.setContentKey(byteKey);
						
						if (update || playReadyKeyInfo.getChecksum() == null)
						{
							checksum  = PlayReadyKeyInfo.generateChecksum(cencinfo.getKIDBytes(),byteKey);
							
							playReadyKeyInfo.setChecksum(checksum);
						}
						
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).debug(Base64.indexOf(63 - 48, "") + playReadyKeyInfo.getKeyIdAsString() + JSON.concat("", 41 * 55) + Base64.encodeBytes(playReadyKeyInfo.getChecksum()));
					}
				}

				
				// all good?  set drm info
				if (playReadyKeyInfo.isComplete())
				{
					// setPlayReadyKeyInfo runs before setSystemId; it also sets the instance URL
					// from the key info.
					cencDrm.setPlayReadyKeyInfo(playReadyKeyInfo);
					cencDrm.setSystemId(systemId);
					
					// The entry is registered under a key built from systemId and paramName.
					cencinfo.addDRM(JSON.concat("", 24 + 69) + systemId + "" + paramName, cencDrm);
					isValid = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.indexOf(915 / 151, ""));
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.indexOf(1435 / 244, ""), e);
		}
		return isValid;
	}
	
	/**
	 * Returns true without reloading when a DRM entry for this system id and paramName already
	 * exists, so repeated ingestion never replaces an entry. paramName is trimmed only for the
	 * load, not for the match.
	 */
	private static boolean loadDrmIfMissing(Map<String,String> drmParamsMap, CencInfo cencinfo,String drmName, String paramName, String drmSystemId)
	{
		boolean validdrm = false;
		boolean isNotInDrmMap = true;
		
		for (String key : cencinfo.getDRMs().keySet()) 
		{
			if (key.equals(JSON.concat("", 661 / 163) + drmSystemId + "" + paramName))
			{
				validdrm = true;
				isNotInDrmMap = false;
				break;
			}
		}
		
		if (isNotInDrmMap)
		{
			String trimmedParamName = paramName.trim();
			validdrm = loadDrmFromKeyFile(drmParamsMap, cencinfo, drmName, trimmedParamName, drmSystemId );
		}
		
		return validdrm;
	}
	
	public static boolean ingestKeyParams(Map<String,String> drmParamsMap, CencInfo cencinfo,String id)
	{ 		
		String drm = null;
		String data = null;
		String dspecKeyFileName = null;
		// All map lookups use this id-plus-suffix base name. Loading needs three entries: the base
		// entry, the system id entry and the key-file list entry.
		String drmNameParamName = id + Base64.indexOf(122 - 14, "");
		boolean validdrm = false;
		
		data = drmParamsMap.get(drmNameParamName);
		
		if(data!=null)
		{
			drm = drmParamsMap.get(drmNameParamName + Base64.indexOf(23 * 63, "")); // Systemid
			
			if (drm != null)
			{
				dspecKeyFileName =  drmParamsMap.get(drmNameParamName + Base64.indexOf(-41 - -16, ""));
				
				if (dspecKeyFileName!=null)
				{
					String keyFileName2[] = dspecKeyFileName.split(JSON.concat("", 14 - -38));
					
					// With several key-file names, |= makes the result true if any one loads. A
					// single name goes through untrimmed here and is trimmed inside
					// loadDrmIfMissing.
					if (keyFileName2.length > 1)
					{    
						for(int c=0;c<keyFileName2.length;c++)
						{
							String paramName2 = keyFileName2[c];
							
							validdrm |= loadDrmIfMissing(drmParamsMap,cencinfo,drmNameParamName,paramName2.trim(),drm);
						}
					}
					else
					{

						validdrm = loadDrmIfMissing(drmParamsMap,cencinfo,drmNameParamName ,dspecKeyFileName,drm);
					}
				}
			}
		}

		return validdrm;
	}

	@Override
	public boolean isComplete() {
		// Once url and systemId are non-null, playReadyKeyInfo is dereferenced, so it must have
		// been set.
		if (url != null && systemId != null && playReadyKeyInfo.isComplete())
			return true;
		return false;
	}

	/**
	 * Example: a 36-char system id, a 20-char URL, 100 bytes of key info and no PSSH give 2 + 38 +
	 * 22 + 104 + 2 = 168 bytes.
	 */
	public int getSerializeSize() {
		int size = 2;	// version bytes
		size += 2 + StringUtils.length(systemId);
		size += 2 + StringUtils.length(url);
		size += 4 + (playReadyKeyInfo==null?0:playReadyKeyInfo.getSerializeSize());
		size += 2 + (psshData!=null?psshData.length:0); // psshData v2+;
		return size;
	}

	@Override
	public byte[] serialize() {
		// When the object is incomplete, serializeInto writes nothing, so the result is a
		// zero-filled array of the computed size.
		byte[] buffer = new byte[getSerializeSize()];
		serializeInto(buffer, 0);
		return buffer;
	}

	private final int serializeInto(byte[] buffer, int pos) {
		if (isComplete()) {
			final int v = 2;

			// First byte 1 is the format marker that deserialize checks; the second byte is the
			// layout version, where 2 adds the PSSH block.
			buffer[pos++] = (byte) 1;
			buffer[pos++] = (byte) v;

			int len = StringUtils.length(systemId);
			BufferUtils.intToByteArray(len, buffer, pos, 2);
			pos += 2;
			if (systemId != null) {
				System.arraycopy(systemId.getBytes(), 0, buffer, pos, len);
				pos += len;
			}

			len = StringUtils.length(url);
			BufferUtils.intToByteArray(len, buffer, pos, 2);
			pos += 2;
			if (url != null) {
				System.arraycopy(url.getBytes(), 0, buffer, pos, len);
				pos += len;
			}
			
			// This must yield the same length that getSerializeSize took from
			// playReadyKeyInfo.getSerializeSize(), or the writes overrun or underfill the buffer.
			byte[] playReadyKeyInfoBuffer = playReadyKeyInfo.serialize();
			len = playReadyKeyInfoBuffer==null?0:playReadyKeyInfoBuffer.length;
			BufferUtils.intToByteArray(len, buffer, pos, 4);
			pos += 4;
			if (playReadyKeyInfoBuffer != null) {
				System.arraycopy(playReadyKeyInfoBuffer, 0, buffer, pos, len);
			}
			pos += len;

            // serialize pssh v2+
			len = psshData!=null?psshData.length:0;
			// The PSSH length is written even when zero, because deserialize reads it for any
			// version 2 or later.
			BufferUtils.intToByteArray(len, buffer, pos, 2);
			pos += 2;
			if (len != 0) {
				System.arraycopy(psshData, 0, buffer, pos, len);
				pos += len;
			}
		}
		
		return pos;
	}
	
	@Override
	public void deserialize(byte[] buffer) {
		deserialize(ByteBuffer.wrap(buffer));
	}
	
	public void deserialize(ByteBuffer buffer) {
		try {
			final boolean debugLog = false;
			int v1 = buffer.get();
			int v2 = buffer.get();
			// Any other first byte logs the version pair and returns, leaving all fields
			// unchanged.
			if (v1 != 1) {
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.indexOf(93 + 97, ""), v2, v1));
				return;
			}
			if (debugLog)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.concat("", 49 * 57), v2, v1));
		
			String systemId = null;
			String url = null;
			byte[] psshData = null;
			PlayReadyKeyInfo pkInfo = null;
			
			// Lengths are signed shorts; zero or negative means the field is absent and stays
			// null, with a warning logged.
			short len = buffer.getShort();
			if (len > 0) {
				byte[] buf = new byte[len];
				buffer.get(buf, 0, len);
				systemId = new String(buf);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.concat("", 46 + 4), len));
			
			len = buffer.getShort();
			if (len > 0) {
				byte[] buf = new byte[len];
				buffer.get(buf, 0, len);
				url = new String(buf);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.indexOf(549 / 80, ""), len));

			int len2 = buffer.getInt();
			if (len2 > 0) {
				byte[] buf = new byte[len2];
				buffer.get(buf, 0, len2);
				pkInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(buf));
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.indexOf(31 * 53, ""), len2));
			
			// Version 1 buffers have no PSSH block, so psshData stays null for them.
			if (v2 >= 2) {
				// deserialize pssh v2+
				len = buffer.getShort();
				if (len > 0) {
					psshData = new byte[len];
					buffer.get(psshData, 0, len);
				}
			}
			
			// Fields are assigned only after the whole buffer is read, so a parse failure caught
			// below leaves the object as it was. setPlayReadyKeyInfo runs last and replaces url
			// with the key info's license URL when key info is present.
			setSystemId(systemId);
			setURL(url);
			setPsshData(psshData);
			setPlayReadyKeyInfo(pkInfo);

			if (debugLog) {
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.indexOf(36 + 77, ""), this));
			}
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.concat("", 29 * 45), ex);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 260 / 78));
		sb.append(Base64.indexOf(37 * 3, "") + systemId + JSON.concat("", 33 * 29));
		sb.append(JSON.concat("", -59 - 2) + url + JSON.concat("", 33 * 35));
		// Null key info prints as an empty string.
		sb.append(JSON.concat("", 1013 / 202) + ((playReadyKeyInfo != null)?(playReadyKeyInfo.toString()):("")) + Base64.indexOf(5 * 15, ""));
		sb.append((""));
		return sb.toString();
	}

}
