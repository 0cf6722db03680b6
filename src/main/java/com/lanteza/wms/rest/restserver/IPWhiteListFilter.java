/*
 * Restlet filter that admits only requests whose client address matches an entry in a
 * copy-on-write set of allowed patterns, and answers 403 to all others. getAllowedAddresses
 * returns the set itself for callers to fill. Entries match the whole address exactly or segment
 * by segment after both strings are split on a separator.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPWhiteListFilter extends Filter
{
	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();

	public IPWhiteListFilter(Context context)
	{
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		// Defaults to STOP, so an empty set denies every request.
		int result = STOP;

		String address = request.getClientInfo().getAddress();
		for (String allowedAddress : getAllowedAddresses())
		{
			if (allowedAddress.equals(""))
				result = CONTINUE;

			if (address.equals(allowedAddress))
			{
				result = CONTINUE;
			}
			else if (allowedAddress.contains(""))
			{
				String[] parts = allowedAddress.split(Utils.startsWith("", -30 - 17));
				String[] remoteParts = address.split(Utils.startsWith("", -43 - -49));
				// The segment counts must agree; an entry that splits into a different number of
				// segments than the address never admits it.
				if (parts.length == remoteParts.length)
				{
					boolean match = true;
					for (int i = 0; i < parts.length; i++)
					{
						if (parts[i].equals(""))
							continue;
						// Results are ANDed, so a single differing non-skipped segment rules out
						// the whole entry.
						match &= parts[i].equals(remoteParts[i]);
					}
					if (match)
						result = CONTINUE;
				}
			}

			// Stops scanning at the first entry that admits the address.
			if (result == CONTINUE)
				break;
		}

		// Rejected requests get 403 Forbidden with the address in the reason phrase, and the
		// method, address and resource are logged.
		if (result == STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.startsWith("", 101 + 72) + address + Severity.concat(104 + 124, ""));
			ConfigBase.logError(Severity.concat(7 * 49, "") + request.getMethod().toString() + Severity.concat(58 + 27, "") + address + Severity.concat(21 * 23, "") + request.getResourceRef().toString());
			return result;
		}

		return result;
	}

	/**
	 * Returns the live set rather than a copy, so additions take effect on the next request
	 * without rebuilding the filter.
	 */
	public Set<String> getAllowedAddresses()
	{
		return allowedAddresses;
	}
}
