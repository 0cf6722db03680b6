/*
 * Keeps a frame body as uninterpreted bytes, for frames whose contents are copied through
 * unchanged. serializeBody, deserializeBody and getBodySize all work on the same rawBytes array.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
    private byte[] rawBytes = null;

    public ID3V2FrameRawBytes(String id, int flags)
    {
        super(id, flags);
    }
    
    public ID3V2FrameRawBytes(String id)
    {
        super(id,0);
    }
    
    public int serializeBody(byte[] out, int pos)
    {
        int lpos = 0;
        try
        {
            // A null body writes nothing and returns 0, matching getBodySize.
            if (rawBytes != null)
            {
                System.arraycopy(rawBytes, 0, out, pos+lpos, rawBytes.length);
                lpos += rawBytes.length;
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(-23 - -21,""), ex);
        }
        return lpos;
    }

    public void deserializeBody(byte[] in, int pos, int endPos)
    {
    	// An empty range leaves rawBytes as it was instead of setting it to an empty array.
    	if (pos < endPos)
    	{
            int dataLen = endPos - pos;
            rawBytes = new byte[dataLen];
            System.arraycopy(in, pos, rawBytes, 0, dataLen);
        }
    }

    public int getBodySize()
    {
        return (rawBytes==null)?0:rawBytes.length;
    }
}
