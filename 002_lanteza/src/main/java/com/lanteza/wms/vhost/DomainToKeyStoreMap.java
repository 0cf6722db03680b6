package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Map from the domain names a host port is reached under to the certificates (key stores) to use for
 * them. A name matches its own entry first, then the wildcard entries of its parent domains
 * (www.example.com: *.example.com, then *.com).
 */
public class DomainToKeyStoreMap
{
	private Map<String, DomainToKeyStoreMapEntry> entries = new HashMap<String, DomainToKeyStoreMapEntry>();

	public synchronized void addEntry(DomainToKeyStoreMapEntry entry)
	{
		entries.put(entry.getDomainName().toLowerCase(Locale.ENGLISH), entry);
	}

	public synchronized DomainToKeyStoreMapEntry findMatch(String domainName)
	{
		if (domainName == null)
			return null;

		String name = domainName.toLowerCase(Locale.ENGLISH);
		DomainToKeyStoreMapEntry entry = entries.get(name);
		if (entry != null)
			return entry;

		int index = name.indexOf('.');
		while (index >= 0)
		{
			entry = entries.get("*" + name.substring(index));
			if (entry != null)
				return entry;
			index = name.indexOf('.', index + 1);
		}
		return null;
	}
}
