package com.lanteza.wms.certificate;

/**
 * Common base of the certificate holders (CertificateHolderX509 holds an X.509 certificate and its key pair).
 */
public abstract class CertificateHolderBase
{
}
