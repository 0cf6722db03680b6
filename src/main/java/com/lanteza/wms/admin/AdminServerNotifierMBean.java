package com.lanteza.wms.admin;

/**
 * Management interface of AdminServerNotifier: it exposes no attributes or operations, only the
 * licence limit notifications it broadcasts.
 */
public interface AdminServerNotifierMBean
{
}
