package com.lanteza.wms.vhost;

/**
 * One entry of a domain to key store map: a domain name (or a wildcard such as *.example.com) and the
 * certificate to use for it.
 */
public class DomainToKeyStoreMapEntry
{
	private String domainName = null;
	private HostPortSSLCertificateConfig certificateConfig = null;

	public DomainToKeyStoreMapEntry(String domainName, HostPortSSLCertificateConfig certificateConfig)
	{
		this.domainName = domainName;
		this.certificateConfig = certificateConfig;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public HostPortSSLCertificateConfig getCertificateConfig()
	{
		return certificateConfig;
	}
}
