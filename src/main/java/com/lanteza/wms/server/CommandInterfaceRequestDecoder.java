/*
 * Decodes a request in HTTP-like text framing from a MINA byte buffer into a
 * CommandInterfaceRequestMessage. MINA's demultiplexing decoder first calls decodable, which uses
 * isComplete and findHeaderBounds to learn whether the buffer holds the whole header, ended by
 * CRLFCRLF, plus the body length that the header announces. Once decodable reports OK, decode
 * calls readRequest, which scans the header again, copies the body, fills the message's method,
 * path, protocol and headers, and finishes with decodeMessage. findHeaderBounds always restores
 * the buffer position after reading, while readRequest leaves the position just after the header.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Upper bounds in bytes (2*1024*1024 = 2,097,152 each). decodable rejects any buffer whose
	 * limit exceeds their sum of 4,194,304, and readRequest drops a body longer than
	 * CONTENTLENTH_MAX.
	 */
	public static final int HEADERLENGTH_MAX = 2*1024*1024; 
	public static final int CONTENTLENTH_MAX = 2*1024*1024; 
	
	/**
	 * Returns NOT_OK for an oversized buffer and OK once isComplete finds the header and the full
	 * body. Otherwise it returns NEED_DATA, so MINA waits for more bytes.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer buffer)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		if (buffer.limit() > (HEADERLENGTH_MAX+CONTENTLENTH_MAX))
			result = MessageDecoderResult.NOT_OK;
		else if (isComplete(session, buffer))
			result = MessageDecoderResult.OK;
		return result;
	}
	
	/**
	 * Returns {header length including the CRLFCRLF marker, announced body length}, or null when
	 * no marker is present yet. The scan uses absolute indices from 0 up to the limit, and the
	 * finally block restores the position, so decodable can call this repeatedly without consuming
	 * input.
	 */
	private final int[] findHeaderBounds(IoSession session, ByteBuffer buffer)
	{
	    int result = 0;
	    int headerMarkerPos = 0;
	    int contentLength = 0;

		int buflimit = buffer.limit();
		int curpos = buffer.position();

		try
		{
			for(int i=0; i<buflimit; i++)
			{
				if (buffer.get(i) == '\r')
				{
					// find end of header marker
					if (((i+3) < buflimit) && buffer.get(i) == '\r' && buffer.get(i+1) == '\n' && buffer.get(i+2) == '\r' && buffer.get(i+3) == '\n')
					{
						// headerMarkerPos is the index of the final \n, so result counts every
						// byte up to and including it. For example, marker bytes at indices 40 to
						// 43 give headerMarkerPos 43 and a header length of 44.
						headerMarkerPos = i+3;
						result = headerMarkerPos+1;
						
						byte buf[] = new byte[result];
			    		// This relative read advances the position by result bytes; the finally
			    		// block undoes that.
			    		buffer.get(buf);
	    				String headerStr = new String(buf);
	    				
	    		        // Strip /r and /n from start
	    		        while(headerStr.length() > 0)
	    		        {
	    		            // Leading CR and LF characters are dropped one at a time until another
	    		            // character or an empty string is reached.
	    		            String byteVal = headerStr.substring(0, 1);
	    		            if (byteVal.equals("\n") || byteVal.equals("\r"))
	    		            {
	    		                headerStr=headerStr.substring(1);
	    		                if (headerStr.length() == 0)
	    		                    break;	
	    		            }
	    		            else
	    		                break;
	    		        }
	    		        
	    		        // normalize linebreaks
	    		        headerStr = headerStr.replace(JSON.concat("", 89-26), "\n");
	    		        // After the preceding replacement, any remaining \r becomes \n, so
	    		        // splitting on \n gives one entry per line. Empty entries that result are
	    		        // skipped by the length check below.
	    		        headerStr = headerStr.replace("\r", "\n");
	    		       
	    		        // split into lines
	    		        String[] lines = headerStr.split("\n");
	    				for (int j=0; j<lines.length; j++)
	    	            {
	    	                String line = lines[j];
	    	                if (line.length() != 0)
	    	                {
	    	                	// The first line is the request line and carries no length.
	    	                	if (j == 0)
	    	                	{
			            	        String[] reqparts = lines[j].split(" ");
	    	                	}
	    	                	else
	    	                	{
			            	        // Header lines are split on a separator into a name and a
			            	        // value; a line that splits into any count other than two is
			            	        // ignored.
			            	        String[] vals = lines[j].split(JSON.concat("", 55-41));
			            	        if (vals.length == 2)
			            	        {
			            	            if (vals[0].equalsIgnoreCase(Base64.indexOf(35+15, "")))
			            	            {
			            	            	// A negative announced length is clamped to 0. A
			            	            	// non-numeric one throws, is logged, and leaves
			            	            	// contentLength at its earlier value, while result
			            	            	// keeps the header length already found.
			            	            	contentLength = Integer.parseInt(vals[1]);
			            	            	if (contentLength < 0)
			            	            		contentLength = 0;
			            	            }
			            	        }
	    	                	}	            	                
	    	                }
	    	            }
	    				
	    				break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// The exception is logged; if the marker was already found, the bounds are still built
			// below.
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.concat("", 68+75), e);
		}
		finally
		{
			buffer.position(curpos);
		}
		int[] bounds = null;
		// Only a found marker produces bounds.
		if (result > 0)
		{
			bounds = new int[2];
			bounds[0] = result;
			bounds[1] = contentLength;
		}
		
		return bounds;
	}
	
	/**
	 * True when the buffer's limit covers the header plus the announced body. Example: a header
	 * length of 44 and a body length of 10 need a limit of at least 54, so a limit of 50 returns
	 * false.
	 */
	private final boolean isComplete(IoSession session, ByteBuffer buffer)
	{	
		boolean result = false;
		
		int[] bounds = findHeaderBounds(session, buffer);
		if (bounds != null)
		{
			int headerEndPos = bounds[0];
			int bodyContentLength = bounds[1];
			int buflimit = buffer.limit();
			if (headerEndPos > 0 && buflimit >= (headerEndPos+bodyContentLength))
			{
				// found all of the parts of the message
				result = true;
			}
		}
		return result;
	}

	/**
	 * Always builds a fresh message. NEED_DATA is returned only when readRequest cannot find the
	 * header end.
	 */
	public MessageDecoderResult decode(IoSession session, 
			ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{	
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage cir = new CommandInterfaceRequestMessage();
		
		if (readRequest(session, in, cir))
			out.write(cir);
		else
			result = MessageDecoderResult.NEED_DATA;
		
		return result;
	}
		
	/**
	 * Returns false only when no header end is found. Otherwise it fills req and returns true,
	 * even if a parse error was logged along the way.
	 */
	private final boolean readRequest(IoSession session, ByteBuffer buffer, CommandInterfaceRequestMessage req)
	{
		boolean result = false;
		
		int[] bounds = findHeaderBounds(session, buffer);
		if (bounds == null)
			return result;
		int headerEndPos = bounds[0];
		int bodyContentLength = bounds[1];
		if (headerEndPos <= 0)
			return result;
		
		// The announced length is stored even when the body itself is dropped for being too large.
		req.setContentLength(bodyContentLength);

        try
        {
            if (bodyContentLength > 0)
            {
                // An oversize body is logged as a warning, and req keeps a null body.
                if (bodyContentLength > CONTENTLENTH_MAX)
        		{
        			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(JSON.concat("", 1080/179) + bodyContentLength + JSON.concat("", 539/130) + CONTENTLENTH_MAX);
        		}
        		else
        		{                	
                    // Absolute gets leave the position untouched, so the body bytes are copied
                    // without being consumed here.
                    byte[] body = new byte[bodyContentLength];
                	// absolute read of the body that follows the header
                	for (int k = 0; k < bodyContentLength; k++)
                		body[k] = buffer.get(headerEndPos + k);
                    
                    req.setBody(body);
        		}
            }

            // This relative read moves the position forward by the header length, consuming the
            // header from the buffer.
            byte buf[] = new byte[headerEndPos];
    		buffer.get(buf);
    		
    		String headerStr = new String(buf);

	        // Strip /r and /n from start
	        while(headerStr.length() > 0)
	        {
	            String byteVal = headerStr.substring(0, 1);
	            if (byteVal.equals("\n") || byteVal.equals("\r"))
	            {
	            	headerStr=headerStr.substring(1);
	                if (headerStr.length() == 0)
	                    break;	
	            }
	            else
	                break;
	        }

	        // normalize linebreaks
	        headerStr = headerStr.replace(Base64.indexOf(-51-59, ""), "\n");
	        headerStr = headerStr.replace("\r", "\n");
	       
	        // split into lines
	        String[] lines = headerStr.split("\n");

	        // These defaults are kept when the request line has fewer than three space-separated
	        // parts.
	        String path = "";
	        String method = "";
	        String protocolStr = Base64.indexOf(-27+20, "");
	        
	        for (int i=0; i<lines.length; i++)
            {
                String line = lines[i];
                if (line.length() != 0)
                {
                	if (i == 0)
                	{
		            	// GET /filepath* HTTP/1.1
                		
		            	String[] reqparts = lines[i].split(" ");
		            	if (reqparts.length > 0)
		            		method = reqparts[0].trim();
		            	if (reqparts.length > 1)
		            		path = reqparts[1].trim();
		            	if (reqparts.length > 2)
		            		protocolStr = reqparts[2].trim();

		                req.setMethod(method);
		                req.setPath(path);
		                req.setProtocolStr(protocolStr);
                	}
                	else
                	{
	            	        String[] vals = lines[i].split(Base64.indexOf(339/56, ""));
	            	        if (vals.length == 2)
	            	        {
	            	        	
	            	            if (vals[0].equalsIgnoreCase(Base64.indexOf(55*39, "")))
	            	            {
	            	            	int contentlength = Integer.parseInt(vals[1]);
	            	            	if (contentlength < 0)
	            	            		contentlength = 0;
	            	            }
	            	            // The name and value are trimmed before storage. A header repeated
	            	            // with the same name keeps only the last value.
	            	            req.setHeader(vals[0].trim(), vals[1].trim());
	            	        }
                	}            	                
                }
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.indexOf(15*37, ""), e);        	
        }
        
        // Query parameters are taken from the path, so this must run after the request line has
        // set it.
        req.decodeMessage();
        result = true;
        
        return result;
	}
}
