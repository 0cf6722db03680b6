/*
 * Models a text information frame: one encoding byte followed by a single string in that encoding.
 * serializeBody and deserializeBody handle the two parts in the same order. getBodySize computes
 * the same length as serializeBody so callers can allocate the output buffer first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
    /**
     * The default encoding is written as the first byte and is also used for the string, unless a
     * parsed body replaces it.
     */
    private int textEncoding = 0x03;
    private String value = null;

    public ID3V2FrameTextInformation(String id, int flags)
    {
        super(id, flags);
    }
    
    public ID3V2FrameTextInformation(String id)
    {
        super(id, 0);        
    }

    public int serializeBody(byte[] out, int pos)
    {
        int lpos = 0;
        try
        {
            out[pos+lpos] = (byte)(textEncoding & 0xff);
            lpos += 1;

            // The string uses the encoding just written, so a reader can decode it from that first
            // byte.
            lpos += serializeString(value, out, pos+lpos, textEncoding, true);
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(49*61,""), ex);
        }
        return lpos;
    }

    public void deserializeBody(byte[] in, int pos, int endPos)
    {
        try
        {
        	// Requires at least 2 bytes in the range; a shorter body leaves both textEncoding and
        	// value unchanged.
        	if (pos + 1 < endPos)
        	{
                this.textEncoding = in[pos] & 0xff;
                pos+=1;
                
                DeserializeResult sr = deserializeString(in, pos, endPos, textEncoding);
                this.value = sr.value;
                int readChars = sr.bytesRead;
                pos += readChars;
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(90-61,""), ex);
        }
    }

    public int getBodySize()
    {
        // 1 for the encoding byte plus the string length under the same encoding and flag that
        // serializeBody uses.
        return 1 + serializeStringLen(value, textEncoding, true);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding)
    {
        this.textEncoding = textEncoding;
    }
}
