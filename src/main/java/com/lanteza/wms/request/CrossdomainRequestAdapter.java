/*
 * Answers every request with the same fixed policy body, a success status and a text/xml content
 * type. Failures are logged and not thrown to the caller.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the crossdomain.xml request of a tunnelling (RTMPT) Flash client with a policy that lets
 * players from any domain use the tunnel.
 */
public class CrossdomainRequestAdapter
{
	private static final String CROSSDOMAIN_POLICY = "<?xml version=\"1.0\"?>\n"
		+ "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n"
		+ "<cross-domain-policy>\n"
		+ "\t<site-control permitted-cross-domain-policies=\"all\"/>\n"
		+ "\t<allow-access-from domain=\"*\" secure=\"false\"/>\n"
		+ "\t<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\n"
		+ "</cross-domain-policy>\n";

	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// Status and type are set before the body is written, so a failed write still leaves
			// them on the response.
			response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_SUCCESS);
			response.setContentType("text/xml");
			response.getOutputStream().write(CROSSDOMAIN_POLICY.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// Only logging happens here; the caller gets no error, and the response may be partly
			// written.
			WMSLoggerFactory.getLogger(CrossdomainRequestAdapter.class).error("CrossdomainRequestAdapter.service: " + e.toString(), e);
		}
	}
}
