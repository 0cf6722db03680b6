/*
 * Models a user-defined text frame: an encoding byte, then a description string and a value
 * string, both in that encoding. serializeBody writes the three parts in that order, and
 * deserializeBody reads them in the same order, starting each string where the previous one ended.
 * getBodySize sums the same three parts, so the order and encoding must stay in step across all
 * three methods.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformationUserDefined extends ID3V2FrameBase
{
    private int textEncoding = 0x03;
    private String description = null;
    private String value = null;

    public ID3V2FrameTextInformationUserDefined(String id, int flags)
    {
        super(id, flags);
    }
    
    public ID3V2FrameTextInformationUserDefined(String id)
    {
        super(id, 0);
    }

    public ID3V2FrameTextInformationUserDefined()
    {
        // Uses a fixed frame id with flags 0.
        super(JSON.concat("",94+14),0);
    }
    
    public int serializeBody(byte[] out, int pos)
    {
        int lpos = 0;
        try
        {
            out[pos+lpos] = (byte)(textEncoding & 0xff);
            lpos += 1;

            // The description must come before the value, because deserializeBody takes the first
            // string as the description.
            lpos += serializeString(description, out, pos+lpos, textEncoding, true);
            lpos += serializeString(value, out, pos+lpos, textEncoding, true);
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("",113+113), ex);
        }
        return lpos;
    }

    public void deserializeBody(byte[] in, int pos, int endPos)
    {
        try
        {
        	// With fewer than 2 bytes in the range, encoding, description and value all keep their
        	// previous values.
        	if (pos + 1 < endPos)
        	{
                this.textEncoding = in[pos] & 0xff;
                pos+=1;

                // description
                DeserializeResult sr = deserializeString(in, pos, endPos, textEncoding);
                this.description = sr.value;
                int readChars = sr.bytesRead;
                pos += readChars;

                // value
                sr = deserializeString(in, pos, endPos, textEncoding);
                this.value = sr.value;
                readChars = sr.bytesRead;
                pos += readChars;
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("",45*23), ex);
        }
    }

    public int getBodySize()
    {
        // 1 encoding byte plus both strings, each sized with the same encoding and flag that
        // serializeBody uses.
        return 1+serializeStringLen(description, textEncoding, true)+serializeStringLen(value, textEncoding, true);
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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
