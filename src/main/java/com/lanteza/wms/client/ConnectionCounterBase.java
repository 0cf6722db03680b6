package com.lanteza.wms.client;

/**
 * Common base of the connection and licence counters (ConnectionCounter, ConnectionCounterSimple,
 * LicenseCounter); each keeps its own counts.
 */
public abstract class ConnectionCounterBase
{
}
