/*
 * Unchecked exception that adds no fields or constructors.
 */
package com.lanteza.wms.stats.utils;

public class StatsUtilsDateTime$Exception extends RuntimeException
{
}
