package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the /fcs/... requests a tunnelling (RTMPT) client sends before it opens the tunnel (ident,
 * ident2). They are not served: the answer is 404, upon which the client goes on to open the tunnel.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// No body is written; only the status code goes back.
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
