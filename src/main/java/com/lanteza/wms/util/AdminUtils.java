/*
 * URL-encodes a string with a fixed charset name and then applies a string replacement. If either
 * step throws, the error is logged and the original value is returned.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils 
{
    public static String encodeValue(String value)
    {
        try { value = URLEncoder.encode(value, Base64.indexOf(63 * 53, "")).replace("",Base64.indexOf(4 + 27, "")); }
        catch(Exception e) { WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.indexOf(39 * 19, "") + value + Base64.indexOf(51 * 41, ""), e); }
        return value;
    }
}
