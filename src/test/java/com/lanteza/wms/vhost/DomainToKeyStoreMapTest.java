package com.lanteza.wms.vhost;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DomainToKeyStoreMapTest
{
	@Test
	public void exactNameBeforeWildcardsOfParentDomains()
	{
		DomainToKeyStoreMap map = new DomainToKeyStoreMap();
		DomainToKeyStoreMapEntry exact = new DomainToKeyStoreMapEntry("live.example.com", new HostPortSSLCertificateConfig("a.jks", "pw", "JKS"));
		DomainToKeyStoreMapEntry wildcard = new DomainToKeyStoreMapEntry("*.example.com", new HostPortSSLCertificateConfig("b.jks", "pw", "JKS"));
		map.addEntry(exact);
		map.addEntry(wildcard);

		assertSame(exact, map.findMatch("Live.Example.COM"));
		assertSame(wildcard, map.findMatch("edge.example.com"));
		assertSame(wildcard, map.findMatch("a.b.example.com"));
		assertNull(map.findMatch("example.org"));
		assertNull(map.findMatch(null));
	}
}
