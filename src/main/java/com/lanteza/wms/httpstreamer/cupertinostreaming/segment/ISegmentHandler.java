/*
 * Declares a single callback that writes one segment to an HTTP response, given request info, the
 * session, the request and an untyped chunk object.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface ISegmentHandler
{
	public class Exception extends RuntimeException
	{
	}

	public void writeSegment(HTTPStreamerAdapterCupertinoStreamer.RequestInfo ri, IHTTPStreamerSession httpSession, IHTTPRequest req, Object chunkObj, IHTTPResponse resp);
}
