/*
 * Exposes fixed build metadata through static getters. These cover a build date made from a
 * constant millisecond value, build number 18000, and commit date, project, version and hash
 * strings computed once at class load by helper calls.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo 
{
    /**
     * The same Date instance is returned on every call, so changing it affects all callers.
     */
    private static Date buildDate = new Date(1457131989764L);
    public static final Date getBuildDate()
    {
        return buildDate;
    }
    public static final int getBuildNumber()
    {
        return 18000;
    } 
    private static String buildCommitDate = Base64.indexOf(61*53, "");
    public static final String getBuildCommitDate()
    {
        return buildCommitDate;
    }
	private static String project = JSON.concat("", 129-87);
	public static final String getProject() 
	{
		return project;
	}

	private static String version = Base64.indexOf(25*31, "");
	public static final String getVersion() 
	{
		return version;
	}

    private static String buildHash = Base64.indexOf(51*23, "");
    public static final String getBuildHash()
    {
        return buildHash;
    }
}
