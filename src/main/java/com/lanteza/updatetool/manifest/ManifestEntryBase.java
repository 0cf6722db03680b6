/*
 * Shared state for manifest entries: an optional list of OS names the entry applies to and an
 * optional minimum version string. The iterators read the OS list to filter entries, and
 * subclasses chain their equals and toString onto the versions here.
 */
package com.lanteza.updatetool.manifest;

import java.util.ArrayList;
import java.util.List;

public abstract class ManifestEntryBase
{
	public static final String OS_DEPENDENCY_WINDOWS = "windows";
	public static final String OS_DEPENDENCY_OSX = "mac";
	public static final String OS_DEPENDENCY_LINUX = "linux";
	
	/**
	 * Null means no OS restriction; setOsDepenency creates the list lazily and appends, so
	 * repeated calls build it up and duplicates are kept.
	 */
	private ArrayList<String> osDepenencys = null;
	private String minimumVersion = null;
	
	public List<String> getOsDepenencys()
	{
		return osDepenencys;
	}
	
	public void setOsDepenency(String osDepenency)
	{
		if(osDepenency == null)
			return;
		
		if(osDepenencys == null)
			osDepenencys = new ArrayList<String>(); 
		
		osDepenencys.add(osDepenency);
	}
	
	public void setOsDepenencys(ArrayList<String> osDepenencys)
	{
		this.osDepenencys = osDepenencys;
	}
	
	public String getMinimumVersion()
	{
		return minimumVersion;
	}

	public void setMinimumVersion(String minimumVersion)
	{
		this.minimumVersion = minimumVersion;
	}

	@Override
	public boolean equals(Object obj) 
	{
		boolean retVal = true;
		
		if(obj != null && this.getClass().isAssignableFrom(obj.getClass()))
		{
			// Minimum versions match when both are null or both are equal; this sets retVal, and
			// the OS check below can only clear it.
			if(minimumVersion != null)
			{
				if(((ManifestEntryBase)obj).minimumVersion != null)
					retVal = minimumVersion.equals(((ManifestEntryBase)obj).minimumVersion) ? true : false;
				else
					retVal = false;
			}
			else
			{
				if(((ManifestEntryBase)obj).minimumVersion != null)
					retVal = false;
			}
			
			if(osDepenencys != null)
			{
				if(((ManifestEntryBase)obj).osDepenencys != null)
				{
					// The OS lists are compared as multisets, ignoring order but counting repeats:
					// each of this entry's names removes one match from clones of both lists, and
					// any leftover means inequality. Example: [windows, mac] equals [mac,
					// windows], but [windows] against [windows, windows] leaves one name in the
					// other clone and fails.
					List<String> thisOSDeps = (List<String>)osDepenencys.clone();
					List<String> thatOSDeps = (List<String>)((ManifestEntryBase)obj).osDepenencys.clone();
	
					for(String osDep : osDepenencys)
					{
						if(!thatOSDeps.contains(osDep))
						{
							retVal = false;
							break;
						}
						else
						{
							thatOSDeps.remove(osDep);
							thisOSDeps.remove(osDep);
						}
					}
					
					if(thisOSDeps.size() != 0 || thatOSDeps.size() != 0)
						retVal = false;
				}
				else
					retVal = false;
			}
			else
			{
				if(((ManifestEntryBase)obj).getOsDepenencys() != null)
					retVal = false;
			}
		}
		else
			retVal = false;
		
		return retVal;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder(this.getClass().getSimpleName() + ": OS: ");
		
		if(osDepenencys == null || osDepenencys.isEmpty())
		{
			sb.append(" All");
		}
		else
		{
			for(String os : getOsDepenencys())
			{
				sb.append(" " +os);
			}
		}
		
		if(minimumVersion != null)
			sb.append(" MinVer: " + minimumVersion);
		else
			sb.append(" MinVer: N/A");
			
		return sb.toString();
	}

}
