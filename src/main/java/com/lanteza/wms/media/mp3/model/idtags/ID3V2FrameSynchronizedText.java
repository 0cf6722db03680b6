/*
 * Models a synchronized text frame: a 6-byte header of text encoding, 3-byte language, timestamp
 * format and content type, followed by a list of text descriptors, each a string and a 4-byte
 * timecode. serializeBody writes the header and then every descriptor in list order.
 * deserializeBody fills the header fields and rebuilds the list from the remaining bytes.
 * getBodySize reports 6 plus the size from getContentDescriptorsSize, which follows the same
 * per-descriptor rules as serializeBody.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
    /**
     * Content type codes that can be stored in contentType.
     */
    public static final int CONTENTTYPE_OTHER = 0x00;
    public static final int CONTENTTYPE_LYRICS = 0x01;
    public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
    public static final int CONTENTTYPE_MOVEMENT = 0x03;
    public static final int CONTENTTYPE_EVENTS = 0x04;
    public static final int CONTENTTYPE_CHORD = 0x05;
    public static final int CONTENTTYPE_TRIVIA = 0x06;
    public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
    public static final int CONTENTTYPE_URLIMAGES = 0x08;

    /**
     * Timestamp format codes; the default timeStampFormat of 0x02 is TIMESTAMPFORMAT_MILLISECONDS.
     */
    public static final int TIMESTAMPFORMAT_MPEG = 0x01;
    public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

    /**
     * The default encoding 0x03 is the value serializeBody writes first and then passes to every
     * descriptor string.
     */
    private int textEncoding = 0x03;
    private String language;
    private byte timeStampFormat = 0x02;
    private byte contentType = 0x00;

    /**
     * Both constructors create this list, so it is never null after construction.
     */
    private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = null;

    public ID3V2FrameSynchronizedText(String id, int flags)
    {
        super(id, flags);
        // The language defaults to a fixed string, and serializeBody later copies exactly 3 bytes
        // of it.
        language = Base64.indexOf(27 - -47,"");
        contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }
    
    public ID3V2FrameSynchronizedText()
    {
        super(Base64.indexOf(572/117,""),0);
        language = Base64.indexOf(-63 - -6,"");
        contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }

    public int serializeBody(byte[] out, int pos)
    {
        int lpos = 0;
        try
        {
            // text encoding
            out[pos+lpos] = (byte)(textEncoding & 0xff);
            lpos++;

            // language
            System.arraycopy(language.getBytes(), 0, out, pos+lpos, 3);
            lpos += 3;

            // timestamp format
            out[pos+lpos] = (byte)(timeStampFormat & 0xff);
            lpos++;

            // content type
            out[pos+lpos] = (byte)(contentType & 0xff);
            lpos++;

            // content descriptors
            if (contentDescriptors.size() > 0)
            {
                for(ID3V2FrameSynchronizedTextDescriptor desc : contentDescriptors)
                {
                    lpos += serializeString(desc.getValue(), out, pos+lpos, textEncoding, true);
                    BufferUtils.longToByteArray(desc.getTimecode(), out, pos+lpos, 4);
                    lpos += 4;
                }
            }
            else
            {
                out[pos+lpos] = 0;
                lpos++;
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(249/66,""), ex);
        }
        return lpos;
    }
    
    /**
     * Must give the same byte count serializeBody writes. For example, an empty list counts 1, the
     * lone zero byte.
     */
    private final int getContentDescriptorsSize()
    {
    	int size = 0;
        if (contentDescriptors.size() > 0)
        {
            for(ID3V2FrameSynchronizedTextDescriptor desc : contentDescriptors)
            {
        		size += serializeStringLen(desc.getValue(), textEncoding, true);
        		size += 4;
            }
        }
        else
        	size += 1;
    	return size;
    }

    public void deserializeBody(byte[] in, int pos, int endPos)
    {
        try
        {
            // Each header field is read only while bytes remain past it; if any check fails, the
            // later fields and the descriptor list are left as they were.
            if (pos + 1 < endPos)
            {
                // text encoding
                this.textEncoding = in[pos] & 0xff;
                pos += 1;

                if (pos + 3 < endPos)
                {
                    // language
                    this.language = BufferUtils.byteArrayToString(in, pos, 3);
                    pos += 3;

                    if (pos + 1 < endPos)
                    {
                        // timestamp format
                        this.timeStampFormat = (byte)(in[pos] & 0xff);
                        pos += 1;

                        if (pos + 1 < endPos)
                        {
                            // content type
                            this.contentType = (byte)(in[pos] & 0xff);
                            pos += 1;
                            
                            // content descriptors
                            contentDescriptors.clear();

                            // Each pass reads a string and then a timecode. When fewer than 4
                            // bytes remain after the string, the loop stops and drops that string.
                            // So the single zero byte written for an empty list yields no
                            // descriptor.
                            while (true)
                            {
                                DeserializeResult sr = deserializeString(in, pos, endPos, textEncoding);
                                String value = sr.value;
                                pos += sr.bytesRead;
                                
                                if (pos + 4 <= endPos)
                                {
                                    long timecode = BufferUtils.byteArrayToLong(in, pos, 4);
                                    pos += 4;

                                    contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
                                }
                                else
                                {
                                	break;
                                }
                            }                            
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(-32 - -43,""), ex);
        }
    }

    public int getBodySize()
    {
        // 6 counts 1 byte of encoding, 3 of language, 1 of timestamp format and 1 of content type.
        // With no descriptors the total is 6 + 1 = 7.
        return 6+getContentDescriptorsSize();
    }

    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding)
    {
        this.textEncoding = textEncoding;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public byte getTimeStampFormat()
    {
        return timeStampFormat;
    }

    public void setTimeStampFormat(byte timeStampFormat)
    {
        this.timeStampFormat = timeStampFormat;
    }

    public byte getContentType()
    {
        return contentType;
    }

    public void setContentType(byte contentType)
    {
        this.contentType = contentType;
    }

    public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
    {
        // Returns the live list, so adding to or removing from it changes what serializeBody
        // writes.
        return contentDescriptors;
    }
    
    public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc)
    {
        this.contentDescriptors.add(desc);
    }

    public void addContentDescriptor(long timecode, String value)
    {
        this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
    }
}
