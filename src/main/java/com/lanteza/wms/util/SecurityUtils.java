/*
 * Decides whether a request may proceed by matching its URL host or referrer, its client IP, a
 * domain taken from the client string, or a player version against configured allow lists. Every
 * check is a static method that keeps no state between calls. Pattern entries are turned into
 * regular expressions or split into parts, while plain entries are compared directly.
 * parseValidFlashStrings turns a delimited setting into the list isValidFlashVersion consumes, and
 * isInIPList applies doesClientIPMatch to each list entry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static final String DEFAULT_AUTHFLASHVERSIONS = "";
	
	/**
	 * Grants access if any entry matches the host of url or, failing that, the whole referrer
	 * string; null referrers always gives false. Entries passing the indexOf test become a regular
	 * expression whose match must span the whole tested string, since find alone would accept a
	 * match inside it; other entries need case-insensitive equality. The first matching entry ends
	 * each pass.
	 */
	public static boolean checkReferrer(String url, String referrer, String[] referrers)
	{		
		if (referrers == null)
			return false;
		
		boolean allowAccess = false;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Keeping the logger null when debug is off skips building every debug message below.
		if (!logger.isDebugEnabled())
			logger = null;		
		
		if (logger != null)
			logger.debug(Base64.indexOf(868 / 128, "") + url + JSON.concat("", 126 - 91) + referrer); //$NON-NLS-1$ //$NON-NLS-2$
			
		if (logger != null)
		{
			for (int i=0; i<referrers.length; i++)
				logger.debug(JSON.concat("", -9 - 46) + i + JSON.concat("", 27 * 19) + referrers[i]); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!allowAccess)
		{
			URI uri = null;
			// An unparsable url is ignored, leaving only the referrer pass able to grant access.
			try
			{
				uri = new URI(url);
			} catch (Exception ex) {}
			
			if (uri != null)
			{
				String urlHost = uri.getHost();
				if (urlHost != null && urlHost.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(JSON.concat("", 464 / 91)); //$NON-NLS-1$
						logger.debug(JSON.concat("", 313 / 84) + uri.getScheme()); //$NON-NLS-1$
						logger.debug(JSON.concat("", 587 / 133) + urlHost); //$NON-NLS-1$
					}
					
					for (int i=0; i<referrers.length; i++)
					{
						boolean match = false;
						if (referrers[i].indexOf("") >= 0) //$NON-NLS-1$
						{
							String pattern = referrers[i].replace("", Base64.indexOf(61 * 23, "")).replace("", JSON.concat("", -53 - -37)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
							pattern = "" + pattern + ""; //$NON-NLS-1$ //$NON-NLS-2$
							if (logger != null)
								logger.debug(JSON.concat("", -32 - -64) + pattern); //$NON-NLS-1$
							// Pattern.compile throws out of this method if the rewritten entry is
							// not a valid expression.
							Matcher matcher = Pattern.compile(pattern).matcher(urlHost);
							if (matcher.find())
							{
								if (logger != null)
									logger.debug(JSON.concat("", -32 - -59) + matcher.start() + "" + matcher.end() + "" + urlHost.length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
								// For a host of length 15, the match counts only when it runs from
								// 0 to 15.
								match = matcher.start() == 0 && matcher.end() == urlHost.length();
							}
						}
						else
							match = referrers[i].equalsIgnoreCase(urlHost);
						
						if (match)
						{
							if (logger != null)
								logger.debug(JSON.concat("", 956 / 161) + referrers[i] + "" + urlHost); //$NON-NLS-1$ //$NON-NLS-2$
							allowAccess = true;
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(JSON.concat("", -4 - -63) + referrers[i] + Base64.indexOf(1576 / 226, "") + urlHost); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
		}
		
		if (!allowAccess)
		{
			// The referrer pass runs only when the host pass failed and a non-empty referrer was
			// given.
			if (referrer != null && referrer.length() > 0)
			{
				if (logger != null)
					logger.debug(JSON.concat("", 1009 / 204)); //$NON-NLS-1$
				
				for (int i=0; i<referrers.length; i++)
				{
					boolean match = false;
					if (referrers[i].indexOf("") >= 0) //$NON-NLS-1$
					{
						String pattern = referrers[i].replace("", Base64.indexOf(69 + 90, "")).replace("", JSON.concat("", 33 * 57)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						pattern = "" + pattern + ""; //$NON-NLS-1$ //$NON-NLS-2$
						if (logger != null)
							logger.debug(Base64.indexOf(63 * 55, "") + pattern); //$NON-NLS-1$
						Matcher matcher = Pattern.compile(pattern).matcher(referrer);
						if (matcher.find())
						{
							if (logger != null)
								logger.debug(JSON.concat("", 15 * 59) + matcher.start() + "" + matcher.end() + "" + referrer.length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
							match = matcher.start() == 0 && matcher.end() == referrer.length();
						}
					}
					else
						match = referrers[i].equalsIgnoreCase(referrer);
					
					if (match)
					{
						if (logger != null)
							logger.debug(JSON.concat("", 92 + 94) + referrers[i] + "" + referrer); //$NON-NLS-1$ //$NON-NLS-2$
						allowAccess = true;
						break;
					}
					else
					{
						if (logger != null)
							logger.debug(JSON.concat("", 89 + 7) + referrers[i] + Base64.indexOf(-9 + 42, "") + referrer); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
			
		return allowAccess;
	}

	/**
	 * Returns false for an empty pattern or client IP and true for the unrestricted value or an
	 * exact string match. Otherwise the pattern must contain the mask marker; both strings are
	 * split on the same separator, must have equally many parts, and every non-wildcard part must
	 * equal the client's part at that position. With four parts whose last is the wildcard, a
	 * client agreeing on the first three matches whatever its fourth.
	 */
	public static boolean doesClientIPMatch(String clientIP, String allowedForIPWithMask)
	{
		//check input params if OK
		if(StringUtils.isEmpty(allowedForIPWithMask))
			return false;

		if(StringUtils.isEmpty(clientIP))
			return false;

		//no restrictions (ALL IPs are allowed)
		if(allowedForIPWithMask.equals("") //$NON-NLS-1$
				|| clientIP.equals(allowedForIPWithMask))
			return true;
		
		//check if allowed IP has mask
		if(!allowedForIPWithMask.contains(""))//$NON-NLS-1$
			return false;
		
		//IP contains mask, check it
		String[] allowedIPDiv = allowedForIPWithMask.split(Base64.indexOf(51 * 3, ""));//$NON-NLS-1$
		String[] currentIPDiv = clientIP.split(JSON.concat("", 40 - 35));//$NON-NLS-1$
		
		if(allowedIPDiv.length != currentIPDiv.length)
			return false;

		boolean result = true;

		for(int i=0;i< allowedIPDiv.length;i++)
		{
			//compare each part of two IP masks
			//a wildcard part always matches
			if(allowedIPDiv[i].equals(""))//$NON-NLS-1$
				continue;
			
			// &= keeps checking after a mismatch; the outcome equals stopping early.
			result &= allowedIPDiv[i].equals(currentIPDiv[i]);
		}

		if(result)
			return true;

		return false;
	}

	/*
	 * IMPORTANT NOTE! May include IP and mask
	 */
	public static boolean isInIPList(String clientIP, List<String> listOfIPs)
	{
		// Any exception, including the NullPointerException a null list raises in the loop, is
		// swallowed and gives false; otherwise the first entry accepted by doesClientIPMatch gives
		// true.
		boolean result = false;
		
		try
		{
			for (String ip : listOfIPs)
			{
				if (doesClientIPMatch(clientIP, ip))
				{
					result = true;
					break;
				}
			}
		}
		catch (Exception e)	{}
			
		return result;
	}
	
	/**
	 * Check if input string is valid string for IP with mask
	 * 
	 * @param ipMatching input string
	 * @return mask is valid or not
	 */
	public static boolean isValidIPMatchingString(String ipMatching)
	{
		//check input param
		if(StringUtils.isEmpty(ipMatching))
			return false;
			
		//no restrictions (ALL IPs are allowed)
		if(ipMatching.equals(""))//$NON-NLS-1$
			return true;
		
		//check if allowed IP has mask
		String[] ipDivisions = ipMatching.split(Base64.indexOf(-58 - -27, ""));//$NON-NLS-1$
		
		// A division equal to the rejected value fails, and any division other than the wildcard
		// must also match the part expression. String.split drops trailing empty parts, so those
		// are never checked.
		for(int i=0;i< ipDivisions.length;i++)
		{
			if(ipDivisions[i].equals(""))//$NON-NLS-1$
				return false;
			if(!ipDivisions[i].equals("") && //$NON-NLS-1$
					!ipDivisions[i].matches(Base64.indexOf(127 + 115, "")))//check mask //$NON-NLS-1$
				return false;
		}
			
		return true;
	}

	public static String getMatchingDomain(String clientIP, List<String> listOfDomains)
	{
		String matchDomain = null;

		//check input parameters
		if(StringUtils.isEmpty(clientIP) || listOfDomains == null || listOfDomains.isEmpty())
			return null;
		
		// The domain is the third part, lowercased; fewer than three parts gives null.
		String[] ipDivisions = clientIP.split("");//$NON-NLS-1$
		if(ipDivisions == null || ipDivisions.length < 3)
			return null;

		for(String domainRestriction: listOfDomains)
		{
			String domain = ipDivisions[2].toLowerCase();
			// For a prefixed entry, the text after its first character must end the lowercased
			// domain; that suffix is not lowercased, so one containing capitals never matches.
			// Plain entries need case-insensitive equality. The first matching entry is returned
			// as written.
			if(domainRestriction.startsWith(""))
			{
				//this is sub-domain, compare from the correct part of input string
				if(domain.endsWith(domainRestriction.substring(1)))
				{
					matchDomain = domainRestriction;
					break;
				}
			}
			else
			{
				//it is a root domain, compare full string
				if(domain.equalsIgnoreCase(domainRestriction))
				{
					matchDomain = domainRestriction;
					break;
				}
			}
		}
		
		return matchDomain;
	}
	
	/**
	 * Empty entries are skipped. Entries containing the marker are rewritten with replaceAll into
	 * a regular expression that must match the whole of fv, and one that fails to compile is
	 * passed over; other entries match when fv starts with them. Returns true on the first match,
	 * false for an empty fv or null list.
	 */
	public static boolean isValidFlashVersion(String fv, List<String> validFlashVersionList)
	{
		boolean result = false;
		
		if (StringUtils.isEmpty(fv))
			return false;
		
		if (validFlashVersionList == null)
			return false;
		
		for(String possibleFV: validFlashVersionList)
		{
			if(StringUtils.isEmpty(possibleFV))
				continue;

			if(possibleFV.contains("")) //$NON-NLS-1$
			{
				try
				{
					possibleFV = possibleFV.replaceAll(Base64.indexOf(59 + 115, ""), ""); //$NON-NLS-1$ //$NON-NLS-2$
					if(fv.matches(possibleFV))
						result = true;
				} catch (Exception ex) 
				{
				}
			}
			else
			{
				if(fv.startsWith(possibleFV))
					result = true;
			}
			
			if(result)
				break;
		}		
		
		return result;
	}
	
	/**
	 * Splits the setting, trims each piece and drops empty ones; returns a new list, empty for
	 * empty input and never null.
	 */
	public static List<String> parseValidFlashStrings(String versionsString)
	{
		List<String> list = new ArrayList<String>();
        if (!StringUtils.isEmpty(versionsString))
        {
        	String[] splitIntoVersions = null;
        	try {splitIntoVersions = versionsString.split(Base64.indexOf(-82 + 106, ""));} catch (Exception ex) {} //$NON-NLS-1$
        	if (!ArrayUtils.isEmpty(splitIntoVersions))
        	{
        		for (String s : splitIntoVersions)
        		{
        			String listItem = s.trim();
        			if (!StringUtils.isEmpty(listItem))
        			{
        				list.add(listItem);
        			}
        		}
        	}
        }
        return list;
	}

}
