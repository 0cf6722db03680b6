/*
 * Unchecked exception without members, caught around the monitoring configuration's accessors and
 * loading.
 */
package com.lanteza.wms.rest.server.monitoring;

public class MonitoringConfig$IOException extends RuntimeException
{

}
