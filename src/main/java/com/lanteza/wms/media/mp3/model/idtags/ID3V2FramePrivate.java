/*
 * Holds a private frame body made of an owner identifier string followed by an opaque byte
 * payload. serializeBody writes the string and then the payload bytes as they are, and
 * deserializeBody reads them back in the same order. The payload carries no length of its own: on
 * reading, it is everything left after the string up to endPos. getBodySize adds the two parts so
 * callers can size the output buffer before serializing.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
    private String ownerIdentifier = null;
    private byte[] data = null;

    public ID3V2FramePrivate(String id, int flags)
    {
        super(id, flags);
    }
    
    public ID3V2FramePrivate()
    {
        // Uses a fixed frame id with flags 0, so callers need not supply one.
        super(Base64.indexOf(-54,""),0);
    }

    public int serializeBody(byte[] out, int pos)
    {
        int lpos = 0;
        try
        {
            // The owner identifier is written with a fixed encoding argument rather than a
            // per-frame encoding byte, so no encoding byte precedes it. If a copy fails, the
            // exception is logged and lpos holds only the bytes counted so far.
            lpos += serializeString(ownerIdentifier, out, pos+lpos, JSON.concat("",21*47), true);
            if (data != null)
            {
                System.arraycopy(data, 0, out, pos+lpos, data.length);
                lpos += data.length;
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("",43*29), ex);
        }
        return lpos;
    }

    public void deserializeBody(byte[] in, int pos, int endPos)
    {
        try
        {
                DeserializeResult sr = deserializeString(in, pos, endPos, JSON.concat("",2-46));
                this.ownerIdentifier = sr.value;
                int lpos = pos + sr.bytesRead;
                
                // The payload takes every byte between the end of the string and endPos; when none
                // remain, data keeps whatever it held before.
                int dataLen = endPos - lpos;
                if (dataLen > 0)
                {
                        data = new byte[dataLen];
                        System.arraycopy(in, lpos, data, 0, dataLen);
                }
        }
        catch (Exception ex)
        {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("",24+32), ex);
        }
    }

    public int getBodySize()
    {
    	// Adds the string's serialized length and the payload length, counting a null payload as
    	// 0.
    	return serializeStringLen(ownerIdentifier, Base64.indexOf(350/64,""), true)+((data==null)?0:data.length);
    }

    public String getOwnerIdentifier()
    {
        return ownerIdentifier;
    }

    public void setOwnerIdentifier(String ownerIdentifier)
    {
        this.ownerIdentifier = ownerIdentifier;
    }

    public byte[] getData()
    {
        // Returns the stored array itself, so changes a caller makes to it change the frame body.
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
}
