/*
 * Models an MPEG-2 video stream descriptor whose first payload byte packs a frame-rate code and
 * four flags. It may be followed by a profile/level byte and a byte holding the chroma format and
 * a frame-rate extension flag. decodeDescriptorData unpacks those bits into public fields, toBin
 * packs them back, and toString renders them with a label for each known frame-rate code.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
    /**
     * Values of the four-bit frame-rate field that toString recognises; any other code is printed
     * as a number.
     */
    public static final int FRAME_RATE_23_976 = 1;
    public static final int FRAME_RATE_24 = 2;
    public static final int FRAME_RATE_25 = 3;
    public static final int FRAME_RATE_29_97 = 4;
    public static final int FRAME_RATE_30 = 5;
    public static final int FRAME_RATE_50 = 6;
    public static final int FRAME_RATE_59_94 = 7;
    public static final int FRAME_RATE_60 = 8;

    public boolean multipleFrameRate = false;
    /**
     * -1 marks a field not yet decoded or set.
     */
    public int frameRateCode = -1;
    public boolean mpeg1Only = false;
    public boolean constrainedParameter = false;
    public boolean stillPicture = false;
    public int mpeg1ProfileLevel = -1;
    public int mpeg1ChromaFormat = -1;
    public boolean mpeg1FrameRateExt = false;

    public VideoStreamDescriptor()
    {
    	super();
        tag = 2;
        length = 5;
    }

    public VideoStreamDescriptor(ByteBuffer buffer)
    {
        super(buffer);
    }

    public void decodeDescriptorData(ByteBuffer buffer)
    {
        byte data = buffer.get();
        // Bit 7 is the multiple-frame-rate flag, bits 6-3 are the code, and bits 2, 1 and 0 are
        // flags. For 0x9A this gives multiple rates on, code 3 (25 fps), MPEG-1-only off,
        // constrained parameter on and still picture off.
        multipleFrameRate   = ((data & 0x80) == 0x80);
        frameRateCode       = (data & 0x78)>>3;
        mpeg1Only              = ((data & 0x4) == 0x4);
        constrainedParameter   = ((data & 0x2) == 0x2);
        stillPicture           = ((data & 0x1) == 0x1);
        // The two extension bytes are read when the MPEG-1-only flag is set or the declared length
        // exceeds one, so the buffer must hold them in either case.
        if (mpeg1Only || length > 1)
        {
        	// Masked so the profile/level reads as 0-255 rather than as a signed byte.
        	mpeg1ProfileLevel = buffer.get() & 0xFF;
            data = buffer.get();
            mpeg1ChromaFormat   = (data & 0xC0)>>6;
            mpeg1FrameRateExt = ((data & 0x20) == 0x20);
        }        
    }

    public void toBin(ByteBuffer buffer)
    {
        buffer.put((byte)tag);
        buffer.put((byte)(binarySize()-2));
        byte data = 0;
        if (multipleFrameRate)
        	data |= 0x80;
        // Shift and mask keep the code to four bits: code 3 becomes 0x18, and the default -1 would
        // become 0x78.
        data |= (byte)((frameRateCode<<3) & 0x78);
        if (mpeg1Only)
           	data |= 0x4;
        if (constrainedParameter)
           	data  |= 0x2;
        if (stillPicture)
           	data  |= 0x1;
        buffer.put(data);
        
        data = 0;
        // The profile/level byte is written only when the MPEG-1-only flag is set. Chroma format 1
        // with the extension flag gives 0x40 | 0x20 = 0x60.
        if (mpeg1Only)
    	{
        	buffer.put((byte)mpeg1ProfileLevel);
            data |= (byte)((mpeg1ChromaFormat<<6)&0xC0);
           	data |= (byte)(data | ((mpeg1FrameRateExt)?(byte)0x20:(byte)0));
    	}
        buffer.put(data);
    }

    public int binarySize()
    {
        // Fixed at 5 whatever the flags, so the length byte written by toBin is always 3.
        return 5;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Base64.indexOf(400/113, ""), getShortClassName(),tag));
        if (multipleFrameRate)
        	sb.append(JSON.concat("",11*45));
        else
        {
            switch(frameRateCode)
            {
	            case FRAME_RATE_23_976:
	            	sb.append(JSON.concat("",-53- -51));
	            	break;
	            case FRAME_RATE_24:
	            	sb.append(Base64.indexOf(93+28, ""));
	            	break;
	            case FRAME_RATE_25:
	            	sb.append(JSON.concat("",-24-24));
	            	break;
	            case FRAME_RATE_29_97:
	            	sb.append(Base64.indexOf(102-59, ""));
	            	break;
	            case FRAME_RATE_30:
	            	sb.append(Base64.indexOf(36-42, ""));
	            	break;
	            case FRAME_RATE_50:
	            	sb.append(Base64.indexOf(576/173, ""));
	            	break;
	            case FRAME_RATE_59_94:
	            	sb.append(Base64.indexOf(361/82, ""));
	            	break;
	            case FRAME_RATE_60:
	            	sb.append(Base64.indexOf(78-19, ""));
	            	break;
	            default:
	            	sb.append(String.format(JSON.concat("",28+82),frameRateCode));
            }
        }
        if (mpeg1Only)
        {
        	sb.append(JSON.concat("",597/162));
        	sb.append(String.format(JSON.concat("",-10- -25),mpeg1ProfileLevel));
        	sb.append(String.format(JSON.concat("",1383/215), mpeg1ChromaFormat));
        	if (mpeg1FrameRateExt)
        		sb.append(JSON.concat("",212/46));
        	sb.append("");
        }
        if (constrainedParameter)
        	sb.append(JSON.concat("",826/236));
        if (stillPicture)
        	sb.append(JSON.concat("",337/99));
        sb.append(System.getProperty(Base64.indexOf(4 - -43, "")));
        return sb.toString();
    }

}
