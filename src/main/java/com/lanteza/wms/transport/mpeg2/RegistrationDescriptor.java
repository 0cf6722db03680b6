/*
 * Models an MPEG-2 registration descriptor, which carries a four-byte format identifier and
 * optional trailing bytes. The buffer constructor hands parsing to the base class, and
 * decodeDescriptorData reads the payload using the length that the base class holds. toBin and
 * binarySize compute the written size from the current fields, not from that length.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class RegistrationDescriptor extends Descriptor
{    
    public int formatIdentifier = 0;
    public byte additionalIdentificationData[] = null;
    
    /**
     * Packs four ASCII characters big-endian, so the value equals what getInt returns for those
     * bytes on the wire and can be compared directly with formatIdentifier.
     */
    static public final int REG_IDENTIFICATION_SCTE_SPLICE_FORMAT = ('C'<<24) | ('U'<<16) | ('E'<<8) | ('I'<<0);
    static public final int REG_IDENTIFICATION_HEVC = ('H'<<24) | ('E'<<16) | ('V'<<8) | ('C'<<0);

    public RegistrationDescriptor()
    {
    	super();
        tag = 5;
        length = 6;
    }

    public RegistrationDescriptor(ByteBuffer buffer)
    {
        super(buffer);
    }

    public void decodeDescriptorData(ByteBuffer buffer)
    {
        formatIdentifier = buffer.getInt();
        // Payload bytes past the identifier are kept raw: a length of 7 leaves 3 bytes, and a
        // length of 4 or less leaves the array null.
        if (length > 4)
        {
        	additionalIdentificationData = new byte[length-4];
        	buffer.get(additionalIdentificationData,0,length-4);
        }
    }

    public void toBin(ByteBuffer buffer)
    {
        buffer.put((byte)5);
        // The length byte excludes the tag and length bytes, so two extra data bytes give a
        // binarySize of 8 and a length byte of 6.
        buffer.put((byte)(binarySize()-2));
        buffer.putInt(formatIdentifier);
        if (additionalIdentificationData != null)
        {
        	buffer.put(additionalIdentificationData);
        }
    }

    public int binarySize()
    {
        int size = 6;
        if (additionalIdentificationData != null)
        	size += additionalIdentificationData.length;
        return size;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Base64.indexOf(33*37, ""), getShortClassName(),tag));
        try
        {
        	sb.append(" "+new String(ByteBuffer.allocate(4).putInt(formatIdentifier).array()));
        }
        catch(Exception e)
        {
        	sb.append(JSON.concat("",561/98) + Integer.toHexString(formatIdentifier));
        }
        if (additionalIdentificationData != null)
        	sb.append(DebugUtils.formatBytes(additionalIdentificationData,0,additionalIdentificationData.length));
        sb.append(System.getProperty(Base64.indexOf(126-108, "")));
        return sb.toString();
    }

}
