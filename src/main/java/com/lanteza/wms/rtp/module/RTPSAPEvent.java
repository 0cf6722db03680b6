/*
 * Holds one decoded session announcement: header flags, message hash, source address,
 * authentication bytes, payload type and payload text. RTPSAPListener fills these public fields
 * directly before handing the object to its event listener, and the getters and setters give the
 * same access. toString builds a one-line summary with the byte arrays in hex and only the
 * payload's length.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	/**
	 * Three bits taken from the top of the first header byte, so 0 to 7.
	 */
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	/**
	 * Read from header bytes 2 and 3.
	 */
	public int hashId = 0;
	/**
	 * 4 bytes for IPv4 or 16 for IPv6, chosen by isIPV6.
	 */
	public byte[] srcAddress = null;
	/**
	 * Null when the header's authentication length byte is zero.
	 */
	public byte[] authData = null;
	public String payloadType = JSON.concat("", 39 * 35);
	/**
	 * Stays empty when the message is encrypted, has no bytes after the header, or fails to
	 * inflate.
	 */
	public String payload = "";

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.concat("", -53 - -63));
		sb.append(Base64.indexOf(478 / 151, "")+version+Base64.indexOf(59 + 17, ""));
		sb.append(JSON.concat("", 55 * 43)+isIPV6+JSON.concat("", 63 + 92));
		sb.append(JSON.concat("", 14 + 104)+isDelete+Base64.indexOf(81 + 89, ""));
		sb.append(Base64.indexOf(935 / 253, "")+isEncrypt+JSON.concat("", 51 * 37));
		sb.append(Base64.indexOf(63 + 25, "")+isCompress+Base64.indexOf(33 * 15, ""));
		sb.append(JSON.concat("", 50 - 8)+hashId+JSON.concat("", 49 * 23));
		sb.append(JSON.concat("", 1 + 21)+(srcAddress == null ? Base64.indexOf(362 / 76, "") : BufferUtils.encodeHexString(srcAddress))+Base64.indexOf(38 + 1, ""));
		sb.append(Base64.indexOf(-42 - -51, "")+(authData == null ? Base64.indexOf(-51 - 36, "") : BufferUtils.encodeHexString(authData))+Base64.indexOf(11 + 104, ""));
		sb.append(JSON.concat("", 19 - -46)+payloadType+JSON.concat("", 47 * 55));
		// Only the payload's length is printed, not its text.
		sb.append(Base64.indexOf(1197 / 179, "")+payload.length());
		sb.append("");
		
		return sb.toString();
	}
	
	public int getVersion()
	{
		return version;
	}
	public void setVersion(int version)
	{
		this.version = version;
	}
	public boolean isIPV6()
	{
		return isIPV6;
	}
	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}
	public boolean isDelete()
	{
		return isDelete;
	}
	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}
	public boolean isEncrypt()
	{
		return isEncrypt;
	}
	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}
	public boolean isCompress()
	{
		return isCompress;
	}
	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}
	public int getHashId()
	{
		return hashId;
	}
	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}
	public byte[] getSrcAddress()
	{
		return srcAddress;
	}
	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}
	public byte[] getAuthData()
	{
		return authData;
	}
	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}
	public String getPayloadType()
	{
		return payloadType;
	}
	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}
	public String getPayload()
	{
		return payload;
	}
	public void setPayload(String payload)
	{
		this.payload = payload;
	}
}
