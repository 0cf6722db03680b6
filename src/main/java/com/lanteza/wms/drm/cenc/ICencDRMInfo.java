package com.lanteza.wms.drm.cenc;

/**
 * One DRM system of a Common Encryption (ISO/IEC 23001-7) setup: its system ID, its protection system
 * specific header (the data of the 'pssh' box) and its MPEG-DASH ContentProtection elements.
 * Implementations need a public no-argument constructor (CencInfo rebuilds them by class name).
 */
public interface ICencDRMInfo
{
	public String getSystemId();

	public void setSystemId(String systemId);

	public String getSystemName();

	public String getURL();

	public void setURL(String url);

	public byte[] getPsshData(boolean encodeHeader);

	public void setPsshData(byte[] psshData);

	public String getNameSpaces();

	public String getMPEGDashCPSubElements(boolean encodeHeader);

	public boolean isComplete();

	public boolean supportsKeyGeneration();

	public byte[] generateKey(byte[] keyId);

	public void updateKeyInfo(byte[] keyId, byte[] keyBytes);

	/**
	 * Output of serialize() has to be accepted by deserialize() on a fresh instance made by the
	 * no-argument constructor, because CencInfo rebuilds instances by class name.
	 */
	public byte[] serialize();

	public void deserialize(byte[] data);
}
