/*
 * Models a recommended buffer size frame with a fixed 8-byte body: a 3-byte buffer size, a 1-byte
 * embedded flag and a 4-byte offset to the next tag. serializeBody writes the three fields in that
 * order through BufferUtils. deserializeBody reads them back in the same order, stopping at the
 * first field that would pass endPos. getBodySize always reports 8, whatever the field values.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
    /**
     * These defaults stay in place for any field that deserializeBody cannot read because the body
     * is too short.
     */
    private int bufferSize = 10000;
    private byte embeddedFlag = 0x00;
    private long offsetToNextTag = 0;

    public ID3V2FrameRecommendedBufferSize(String id, int flags)
    {
        super(id, flags);
    }
    
    public ID3V2FrameRecommendedBufferSize()
    {
        // Uses a fixed frame id with flags 0.
        super(Base64.indexOf(37*23,""),0);
    }

    public int serializeBody(byte[] out, int pos)
    {
        int lpos = 0;
        try
        {
            // buffer size
            BufferUtils.intToByteArray(bufferSize, out, pos+lpos, 3);
            // The layout is positional: the buffer size sits at offset 0, the flag at 3 and the
            // offset at 4, so every field has a fixed width.
            lpos += 3;
            
            // embedded flag
            out[pos+lpos] = (byte)(embeddedFlag & 0xff);
            lpos++;
            
            // offset to next tag
            BufferUtils.longToByteArray(offsetToNextTag, out, pos+lpos, 4);
            lpos += 4;
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(66+91,""), ex);
        }
        return lpos;
    }

    public void deserializeBody(byte[] in, int pos, int endPos)
    {
        try
        {
            // Each field is read only if its bytes fit before endPos. For example, a 5-byte body
            // sets bufferSize and embeddedFlag but leaves offsetToNextTag unchanged.
            if (pos + 3 <= endPos)
            {
                // buffer size
                this.bufferSize = BufferUtils.byteArrayToInt(in, pos, 3);
                pos += 3;
                
                if (pos + 1 <= endPos)
                {
                    // embedded flag
                    this.embeddedFlag = (byte)(in[pos] & 0xff);
                    pos += 1;
                    
                    if (pos + 4 <= endPos)
                    {
                        // offset to next tag
                        this.offsetToNextTag = BufferUtils.byteArrayToLong(in, pos, 4);
                        pos += 4;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(5*15,""), ex);
        }
    }

    public int getBodySize()
    {
        // 3 + 1 + 4 = 8, the widths written by serializeBody.
        return 3+1+4;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public byte getEmbeddedFlag()
    {
        return embeddedFlag;
    }

    public void setEmbeddedFlag(byte embeddedFlag)
    {
        this.embeddedFlag = embeddedFlag;
    }

    public long getOffsetToNextTag()
    {
        return offsetToNextTag;
    }

    public void setOffsetToNextTag(long offsetToNextTag)
    {
        this.offsetToNextTag = offsetToNextTag;
    }
}
