/*
 * Builds, serializes, parses and verifies STUN messages: a 20-byte header (type, body length,
 * magic cookie, 12-byte transaction id) followed by type-length-value attributes. Callers
 * construct a message, append attributes through the add methods, then call serialize to get wire
 * bytes. The integrity and fingerprint helpers serialize the message as it stands and append an
 * attribute computed over those bytes, so each covers only attributes added before it. One lock
 * guards the attribute list in every instance method that reads or changes it, while the static
 * helpers work directly on raw packet buffers.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
	private static final Class<STUNMessage> loggerClass = STUNMessage.class;
	public static final int STUN_BINDING_REQUEST = 0x001;
	public static final int STUN_BINDING_INDICATION = 0x011;
	public static final int STUN_BINDING_RESPONSE = 0x101;
	public static final int STUN_BINDING_ERROR_RESPONSE = 0x111;

	public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;
	public static final int STUN_ATTR_USERNAME = 0x0006;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;
	public static final int STUN_ATTR_ERROR_CODE = 0x0009;
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x00A;
	public static final int STUN_ATTR_REALM = 0x0014;
	public static final int STUN_ATTR_NONCE = 0x0015;
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;
	public static final int STUN_ATTR_SOFTWARE = 0x8022;
	public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;
	public static final int STUN_ATTR_FINGERPRINT = 0x8028;
	public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xFF00;

	public static final int STUN_ATTR_PRIORITY = 0x0024;
	public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;
	public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
	public static final int STUN_ATTR_ICE_CONTROLLING = 0x802A;

	/**
	 * Header layout: 2 bytes type, 2 bytes body length, 4 bytes magic cookie, then
	 * TRANSACTIONID_SIZE bytes of transaction id.
	 */
	public static final int HEADER_SIZE = 20;
	public static final int TRANSACTIONID_SIZE = 12;
	/**
	 * Checked byte by byte in isSTUNMessage and used as the XOR key for mapped addresses; its top
	 * 16 bits, 0x2112, mask the port.
	 */
	public static final int MAGIC_COOKIE = 0x2112A442;
	
	public static final String HMAC_SHA1_ALGORITHM = "";
	public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554E;

	public static final int ADDRESS_FAMILY_IPV4 = 0x01;
	public static final int ADDRESS_FAMILY_IPV6 = 0x02;
	
	/**
	 * Placed in the top 8 bits of the value written by addAttributePriority.
	 */
	public static final int ICE_TYPE_PREFERENCE_PRFLX = 110;
	
	/**
	 * Kept in insertion order, which is the order serialize writes the attributes.
	 */
	protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	
	protected Object lock = new Object();

	protected int msgType = 0;
	protected byte[] transactionId = null;

	protected SecureRandom rnd = new SecureRandom();
	
	public STUNMessage()
	{
		initTransactionId();
	}

	public STUNMessage(int msgType)
	{
		this.msgType = msgType;
		initTransactionId();
	}

	/**
	 * Copies at most 12 bytes of the given id; a shorter id leaves the remaining bytes zero, and a
	 * null id falls through to a random one in initTransactionId.
	 */
	public STUNMessage(int msgType, byte[] transactionId)
	{
		this.msgType = msgType;
		if (transactionId != null)
		{
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transactionId.length));
		}
		initTransactionId();
	}

	/**
	 * Fills the id only when none was supplied, so an id passed to the constructor is never
	 * overwritten.
	 */
	private final void initTransactionId()
	{
		if (transactionId == null)
		{
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);
		}
	}
	
	/**
	 * Returns a snapshot taken under the lock, so callers can iterate it while other threads add
	 * attributes.
	 */
	public List<STUNMessageAttribute> getAttributes()
	{
		List<STUNMessageAttribute> ret = new ArrayList<STUNMessageAttribute>();
		synchronized(lock)
		{
			ret.addAll(attributes);
		}
		return ret;
	}
	
	/**
	 * Header size plus each attribute's own length; serialize sizes its buffer from this, so every
	 * attribute's getLength must match the bytes its serialize writes.
	 */
	public int getLength()
	{
		int length = HEADER_SIZE;
		synchronized(lock)
		{
			for(STUNMessageAttribute attr : attributes)
			{
				length += attr.getLength();
			}
		}
		return length;
	}

	public byte[] serialize()
	{
		byte[] ret = null;
		try
		{
			// getLength takes the same lock again, which works because Java monitors are
			// reentrant, and holding the lock keeps the size and the writes consistent.
			synchronized(lock)
			{
				ret = new byte[getLength()];
				int pos = 0;
				// Only the low 10 bits of the type are written, matching the mask applied in
				// parseSTUNMessage.
				BufferUtils.intToByteArray(msgType & 0x3FF, ret, pos, 2);
				pos += 2;
				// The length field counts only the attribute bytes after the 20-byte header.
				BufferUtils.intToByteArray(ret.length - HEADER_SIZE, ret, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(MAGIC_COOKIE, ret, pos, 4);
				pos += 4;
				System.arraycopy(transactionId, 0, ret, pos, transactionId.length);
				pos += transactionId.length;
				for(STUNMessageAttribute attr : attributes)
				{
					pos = attr.serialize(ret, pos);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(36 - -10, ""), e);
		}
		return ret;
	}
	
	public void addAttribute(int attrType, byte[] attrData)
	{
		STUNMessageAttribute msgAttr = new STUNMessageAttribute(attrType, attrData);
		synchronized(lock)
		{
			attributes.add(msgAttr);
		}
	}

	public void addAttribute(int attrType)
	{
		STUNMessageAttribute msgAttr = new STUNMessageAttribute(attrType);
		synchronized(lock)
		{
			attributes.add(msgAttr);
		}
	}
	
	/**
	 * Hashes the message as serialized now, then appends the result as the integrity attribute;
	 * any attribute added later is not covered.
	 */
	public void addAttributeMessageIntegrity(byte[] password)
	{
		try
		{
			SecretKeySpec secret = new SecretKeySpec(password, JSON.concat("", 253 / 56));
			Mac sha1_hmac = Mac.getInstance(Base64.indexOf(-40 - -35, ""));
			sha1_hmac.init(secret);
			byte[] hmacData = serialize();
			// The length field is raised by 24 (4-byte attribute header plus 20-byte value) before
			// hashing, so the hashed header already counts the attribute about to be appended; for
			// example a body of 32 becomes 56.
			int lengthWithIntegrity = BufferUtils.byteArrayToInt(hmacData, 2, 2);
			lengthWithIntegrity += 24;
			BufferUtils.intToByteArray(lengthWithIntegrity, hmacData, 2, 2);
			addAttribute(STUNMessage.STUN_ATTR_MESSAGE_INTEGRITY, sha1_hmac.doFinal(hmacData));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 47 * 15), e);
		}
	}

	/**
	 * Computes the fingerprint over everything added so far, so it should be the final attribute,
	 * added after addAttributeMessageIntegrity.
	 */
	public void addAttributeFingerprint()
	{
		try
		{
			byte[] fpData = serialize();
			int lengthWithFP = BufferUtils.byteArrayToInt(fpData, 2, 2);
			// Adds 8 (4-byte attribute header plus 4-byte CRC) so the checksummed length includes
			// the fingerprint attribute itself.
			lengthWithFP += 8;
			BufferUtils.intToByteArray(lengthWithFP, fpData, 2, 2);
			CRC32 crc = new CRC32();
			crc.update(fpData);
			long fingerPrint = crc.getValue();
			fingerPrint ^= STUN_FINGERPRINT_XOR_VALUE; // run xor on CRC-32 value
			byte[] stunFP = new byte[4];
			// Keeps the low 4 bytes of the XORed CRC value as the attribute payload.
			BufferUtils.longToByteArray(fingerPrint, stunFP, 0, stunFP.length);
			addAttribute(STUN_ATTR_FINGERPRINT, stunFP);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 83 + 52), e);
		}
	}

	public void addAttributeUsername(String username)
	{
		try
		{
			// Uses the platform default charset to turn the username into bytes.
			addAttribute(STUNMessage.STUN_ATTR_USERNAME, username.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(9 - -41, ""), e);
		}
	}

	public void addAttributeICEControlled(byte[] transactionId)
	{
		try
		{
			addAttribute(STUNMessage.STUN_ATTR_ICE_CONTROLLED, transactionId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 37 - 17), e);
		}
	}

	public void addAttributeICEControlling(byte[] transactionId)
	{
		try
		{
			addAttribute(STUNMessage.STUN_ATTR_ICE_CONTROLLING, transactionId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 1036 / 188), e);
		}
	}

	public void addAttributePriority(int priority)
	{
		try
		{
			// Type preference goes in the top byte and the low 24 bits of the argument fill the
			// rest; for example a priority of 0x12345678 gives 0x6E345678.
			int prio = ICE_TYPE_PREFERENCE_PRFLX;
			prio <<= 24;
			prio |= (priority & 0x00FFFFFF);
			addAttribute(STUNMessage.STUN_ATTR_PRIORITY, BufferUtils.intToByteArray(prio));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(79 + 58, ""), e);
		}
	}
	
	public void addAttributeMappedAddress(SocketAddress address, boolean isXOR)
	{
		try
		{
			// Any other SocketAddress type is ignored and no attribute is added.
			if (address instanceof InetSocketAddress)
			{
				InetSocketAddress inetAddress = (InetSocketAddress)address;
				byte[] arrAddr = inetAddress.getAddress().getAddress();
				int port = inetAddress.getPort();
				if (arrAddr == null)
					return;
				int addressFamily = ADDRESS_FAMILY_IPV4;
				// Addresses longer than 4 bytes are treated as IPv6, giving a 20-byte payload
				// instead of 8.
				if (arrAddr.length > 4)
					addressFamily = ADDRESS_FAMILY_IPV6;
				int addrSize = addressFamily == ADDRESS_FAMILY_IPV6 ? 16 : 4;
				byte[] addrData = new byte[addrSize + 4];
				int pos = 0;
				if (isXOR)
				{
					// For example port 5000 (0x1388) XOR 0x2112 gives 0x329A.
					port ^= (MAGIC_COOKIE >>> 16);
					byte[] magicCookie = BufferUtils.intToByteArray(MAGIC_COOKIE);
					switch(addressFamily)
					{
					case ADDRESS_FAMILY_IPV4:
						for(int i = 0; i < Math.min(magicCookie.length, arrAddr.length); i++)
						{
							// Modifies arrAddr in place; it is not read again except by the copy
							// into addData below.
							arrAddr[i] ^= magicCookie[i];
						}
						break;
					case ADDRESS_FAMILY_IPV6:
						int j;
						for(j = 0; j < Math.min(magicCookie.length, arrAddr.length); j++)
						{
							arrAddr[j] ^= magicCookie[j];
						}
						int k = 0;
						// remaining address bytes are xored with the transaction id
						for(; j < arrAddr.length; j++)
						{
							arrAddr[j] ^= transactionId[k++];
						}
						break;
					}
				}
				BufferUtils.intToByteArray(addressFamily, addrData, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(port, addrData, pos, 2);
				pos += 2;
				// Payload is family (2 bytes), port (2 bytes), then the possibly XORed address
				// bytes.
				System.arraycopy(arrAddr, 0, addrData, pos, Math.min(arrAddr.length, addrSize));
				if (isXOR)
					addAttribute(STUNMessage.STUN_ATTR_XOR_MAPPED_ADDRESS, addrData);
				else
					addAttribute(STUNMessage.STUN_ATTR_MAPPED_ADDRESS, addrData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(2 + 63, ""), e);
		}
	}
	
	public static boolean isSTUNMessage(byte[] buffer, int offset, int length)
	{
		boolean ret = false;
		if (length >= HEADER_SIZE)
		{
			// Compares bytes 4 to 7 with the magic cookie; callers must pass a buffer holding at
			// least offset + 8 bytes.
			if ((buffer[offset + 4] & 0xFF) == 0x21 &&
					(buffer[offset + 5] & 0xFF) == 0x12 &&
					(buffer[offset + 6] & 0xFF) == 0xA4 &&
					(buffer[offset + 7] & 0xFF) == 0x42)
			{
				// Accepts only when the given length is exactly the header's body length plus 20;
				// a trailing or missing byte makes it fail.
				if (length == BufferUtils.byteArrayToInt(buffer, offset + 2, 2) + HEADER_SIZE)
					ret = true;
			}
		}
		return ret;
	}

	public static STUNMessage parseSTUNMessage(byte[] buffer, int offset, int length)
	{
		// Parsing does not check the magic cookie; callers can use isSTUNMessage first.
		if (length < HEADER_SIZE)
			return null;
		int msgType = BufferUtils.byteArrayToInt(buffer, offset, 2) & 0x03FF;
		byte[] transactionId = new byte[TRANSACTIONID_SIZE];
		System.arraycopy(buffer, offset + 8, transactionId, 0, transactionId.length);
		STUNMessage msg = new STUNMessage(msgType, transactionId);
		int pos = HEADER_SIZE;
		// Stops when fewer than 4 bytes remain for an attribute header.
		while(pos + 4 <= length)
		{
			int attrType = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
			pos += 2;
			int attrSize = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
			pos += 2;
			// A truncated attribute ends parsing, keeping the attributes read so far.
			if (pos + attrSize > length)
				break;
			byte[] attrData = null;
			// Zero-length attributes such as use-candidate are stored with null data.
			if (attrSize > 0)
			{
				attrData = new byte[attrSize];
				System.arraycopy(buffer, offset + pos, attrData, 0, attrData.length);
			}
			msg.addAttribute(attrType, attrData);
			// Skips the value plus padding to the next 4-byte boundary; for example size 5
			// advances by 8.
			pos += (attrSize + (attrSize % 4 == 0 ? 0 : 4 - (attrSize % 4)));
		}
		
		return msg;
	}

	/**
	 * Maps the four known message types to display names; any other value returns a default name.
	 */
	public static String messageTypeToName(int type)
	{
		switch(type)
		{
		case STUNMessage.STUN_BINDING_REQUEST:
			return Base64.indexOf(9 * 17, "");
		case STUNMessage.STUN_BINDING_INDICATION:
			return JSON.concat("", 13 * 5);
		case STUNMessage.STUN_BINDING_RESPONSE:
			return JSON.concat("", 523 / 127);
		case STUNMessage.STUN_BINDING_ERROR_RESPONSE:
			return Base64.indexOf(58 - 17, "");
		}
		return JSON.concat("", 11 - -4);
	}
	
	/**
	 * Same lookup for attribute types, with a default name for unknown types.
	 */
	public static String attributeTypeToName(int type)
	{
		switch(type)
		{
		case STUNMessage.STUN_ATTR_MAPPED_ADDRESS:
			return Base64.indexOf(596 / 156, "");
		case STUNMessage.STUN_ATTR_XOR_MAPPED_ADDRESS:
			return JSON.concat("", 1102 / 185);
		case STUNMessage.STUN_ATTR_USERNAME:
			return Base64.indexOf(-23 - -25, "");
		case STUNMessage.STUN_ATTR_MESSAGE_INTEGRITY:
			return JSON.concat("", 526 / 145);
		case STUNMessage.STUN_ATTR_ERROR_CODE:
			return Base64.indexOf(232 / 46, "");
		case STUNMessage.STUN_ATTR_UNKNOWN_ATTRIBUTES:
			return Base64.indexOf(6 - 44, "");
		case STUNMessage.STUN_ATTR_SOFTWARE:
			return JSON.concat("", 35 + 107);
		case STUNMessage.STUN_ATTR_ALTERNATE_SERVER:
			return Base64.indexOf(71 + 86, "");
		case STUNMessage.STUN_ATTR_FINGERPRINT:
			return JSON.concat("", 122 + 91);
		case STUNMessage.STUN_ATTR_RETRANSMIT_COUNT:
			return Base64.indexOf(57 * 23, "");
		case STUNMessage.STUN_ATTR_PRIORITY:
			return Base64.indexOf(842 / 128, "");
		case STUNMessage.STUN_ATTR_USE_CANDIDATE:
			return JSON.concat("", 412 / 75);
		case STUNMessage.STUN_ATTR_ICE_CONTROLLED:
			return Base64.indexOf(1361 / 196, "");
		case STUNMessage.STUN_ATTR_ICE_CONTROLLING:
			return Base64.indexOf(439 / 117, "");
		case STUNMessage.STUN_ATTR_REALM:
			return Base64.indexOf(-17 - -35, "");
		case STUNMessage.STUN_ATTR_NONCE:
			return Base64.indexOf(1398 / 223, "");
		}
		return Base64.indexOf(103 + 31, "");
	}

	/**
	 * Returns true unless an integrity or fingerprint attribute is present and fails to match; a
	 * packet with neither passes, and scanning continues after a mismatch.
	 */
	public static boolean isSTUNMessageValid(byte[] packet, int offset, int size, String password)
	{
		boolean ret = true;
		int pos = HEADER_SIZE;
		while (pos + 4 <= size)
		{
			int attrType = BufferUtils.byteArrayToInt(packet, offset + pos, 2);
			pos += 2;
			int attrSize = BufferUtils.byteArrayToInt(packet, offset + pos, 2);
			pos += 2;
			if (pos + attrSize > size)
				break;
			byte[] attrData = new byte[attrSize];
			System.arraycopy(packet, offset + pos, attrData, 0, attrData.length);
			if (attrType == STUNMessage.STUN_ATTR_MESSAGE_INTEGRITY)
			{
				// This runs outside the try, so a null password throws when an integrity attribute
				// is present.
				byte[] passwordData = password.getBytes();
				try
				{
					SecretKeySpec secret = new SecretKeySpec(passwordData, Base64.indexOf(1312 / 211, ""));
					Mac mac = Mac.getInstance(JSON.concat("", 1042 / 174));
					mac.init(secret);
					// Hashes the bytes up to the start of this attribute's 4-byte header, matching
					// what addAttributeMessageIntegrity hashed.
					byte[] sourceMessageIntegrity = new byte[pos - 4];
					System.arraycopy(packet, offset, sourceMessageIntegrity, 0, sourceMessageIntegrity.length);
					int messageIntegrityLengthPos = 3;
					// Rewrites the length so the hashed header counts the message as ending right
					// after this attribute; the cast keeps only the low 8 bits, written into byte
					// 3.
					sourceMessageIntegrity[messageIntegrityLengthPos] = (byte)(pos + attrSize - STUNMessage.HEADER_SIZE);
					byte[] calculatedHash = mac.doFinal(sourceMessageIntegrity);
					if (Arrays.equals(calculatedHash, attrData))
					{
						WMSLoggerFactory.getLogger(loggerClass).debug(JSON.concat("", 368 / 69));
					}
					else
					{
						ret = false;
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(3 * 27, ""));
					}
				}
				catch(Exception e)
				{
					ret = false;
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-26 - 9, ""), e);
				}
			}
			else if (attrType == STUNMessage.STUN_ATTR_FINGERPRINT)
			{
				// Same range and length adjustment as the integrity check, but the CRC32 is XORed
				// with the fingerprint constant as in addAttributeFingerprint.
				byte[] sourceMessageIntegrity = new byte[pos - 4];
				System.arraycopy(packet, offset, sourceMessageIntegrity, 0, sourceMessageIntegrity.length);
				int messageIntegrityLengthPos = 3;
				sourceMessageIntegrity[messageIntegrityLengthPos] = (byte)(pos + attrSize - STUNMessage.HEADER_SIZE);
				CRC32 crc = new CRC32();
				crc.update(sourceMessageIntegrity);
				long chka = crc.getValue();
				chka ^= STUN_FINGERPRINT_XOR_VALUE; // run xor on CRC-32 value
				byte[] calculatedHash = BufferUtils.longToByteArray(chka, 4);
				if (Arrays.equals(calculatedHash, attrData))
				{
					WMSLoggerFactory.getLogger(loggerClass).debug(JSON.concat("", 556 / 84));
				}
				else
				{
					ret = false;
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(-48 - 20, ""));
				}
			}
			// Advances past the value and its padding, as in parseSTUNMessage.
			pos += (attrSize + (attrSize % 4 == 0 ? 0 : 4 - (attrSize % 4)));
		}
		return ret;
	}
}
