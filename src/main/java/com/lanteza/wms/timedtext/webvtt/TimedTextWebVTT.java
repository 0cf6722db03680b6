/*
 * A timed-text entry with a compact binary form. serialize writes a version byte, the start and
 * end times as longs and the text as a length-prefixed UTF-8 block; deserialize reads the same
 * layout back. DataOutputStream and a wrapped ByteBuffer both use big-endian order by default, so
 * the two sides match. For example, text "Hi" gives a 23-byte record: 1 + 8 + 8 + 4 + 2.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimedTextWebVTT extends TimedTextEntry
{
	private static final Class ownerClass = TimedTextWebVTT.class;
	
	public TimedTextWebVTT(long startTimeMS, long endTimeMS, String text)
	{
		super(startTimeMS, endTimeMS, text);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(481 / 104, ""), this.startTime, this.endTime, this.text);
	}

	public byte[] serialize()
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    DataOutputStream dos = new DataOutputStream(baos);

		// Write errors are caught and logged inside writeEntry, so serialize still returns
		// whatever bytes were written before the failure.
		writeEntry(dos);
		
        return baos.toByteArray();
	}
	
	/******************
	 * Serialize this entry: version byte, start time, end time and text
	 * 
	 * @param dos
	 *  ****************/
	private final void writeEntry(DataOutputStream dos)
    {
        try
        {
            // The version byte is written as 1; readEntry skips it without checking its value.
            dos.writeByte(1);

            dos.writeLong(this.getStartTime());

            dos.writeLong(this.getEndTime());

            writeText(dos, this.getText());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ownerClass).error(JSON.concat("", 539 / 127), e);
        }
    }
    
	/******************
	 * Write a string
	 * 
	 * @param dos
	 * @param text
	 *  ****************/
    private final void writeText(DataOutputStream dos, String text)
    {
        try
        {
            // Null and empty text are both written as length 0, so either one reads back as null
            // text.
            if (text != null && !text.isEmpty())
            {
                byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
                dos.writeInt(textBytes.length);
                dos.write(textBytes);
            }
            else
            {
                //  text is empty 
                dos.writeInt(0);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }    
	
	public static TimedTextWebVTT deserialize(byte[] data) 
    {
		ByteBuffer buffer =  ByteBuffer.wrap(data);
       
    	return readEntry(buffer);
    }
	
	private static TimedTextWebVTT readEntry(ByteBuffer buffer) 
    {
		TimedTextWebVTT ttw = null;
		// A truncated record raises a buffer underflow, which is logged along with the buffer's
		// capacity and position, and null is returned.
		try
		{
	        buffer.get(); //version

	        long startMS = buffer.getLong();
	        long endMS = buffer.getLong();

	        int length = buffer.getInt(); // length
	        String text = null;
	        // A zero or negative length leaves the text null.
	        if (length > 0)
	        {
	            byte[] textBytes = new byte[length];
	            buffer.get(textBytes, 0, length);
	            text = new String(textBytes, StandardCharsets.UTF_8);
	        }
	        
	        ttw = new TimedTextWebVTT(startMS, endMS, text);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(11 * 29, "") + buffer.capacity() + "" + buffer.position()+Base64.indexOf(577 / 87, ""), e);
		}
		
        return ttw;
    }
}
