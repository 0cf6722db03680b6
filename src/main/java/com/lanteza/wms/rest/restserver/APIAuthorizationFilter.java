package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import java.util.concurrent.ConcurrentMap;

import org.restlet.Context;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

public class APIAuthorizationFilter extends Filter
{

	/** Attribute name used to store the messaged headers */
	public static final String HEADERS_KEY = "";

	public APIAuthorizationFilter(Context context)
	{
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int result = CONTINUE;

		Status checkRESTAPIHeader = WMSRESTAPILicense.checkRESTAPIHeader(request);
		if (checkRESTAPIHeader != Status.SUCCESS_OK)
		{
			result = STOP;
			response.setStatus(checkRESTAPIHeader, Severity.concat(25 * 7, ""));
			ConfigBase.logError(Severity.concat(895 / 178, "") + request.getMethod().toString() + Utils.startsWith("", 49 * 55) + request.getResourceRef().toString());
			return result;
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public static Series<Header> getMessageHeaders(Message message)
	{
		Series<Header> headers = null;
		ConcurrentMap<String, Object> attrs;
		attrs = message.getAttributes();

		// Try to get the existing headers container
		headers = (Series<Header>) attrs.get(Severity.concat(74 + 5, ""));

		// Create it if it is not available
		if (headers == null)
		{
			// Create a thread-safe set of headers
			headers = new Series<Header>(Header.class);

			// Attempt to add it to the request attributes
			Series<Header> prevHeaders;
			prevHeaders = (Series<Header>) attrs.putIfAbsent(Utils.startsWith("", 29 + 29), headers);

			if (prevHeaders != null)
			{
				// Someone else already put into the attributes
				headers = prevHeaders;
			}
		}

		return headers;
	}
}
