/*
 * Unchecked exception named in the empty catch blocks of VHostShortObject's setters.
 */
package com.lanteza.wms.rest.vhosts;

public class VHostShortObject$ParseException extends RuntimeException
{
}
