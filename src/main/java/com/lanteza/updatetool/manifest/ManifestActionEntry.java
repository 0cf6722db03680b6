/*
 * Manifest entry naming a script file or a class to run, adding that name and a script flag to the
 * shared OS and minimum-version fields; its equals and toString extend the base class versions.
 */
package com.lanteza.updatetool.manifest;

public class ManifestActionEntry extends ManifestEntryBase
{
	private String fileOrClassName = null;
	private boolean scriptFile = false;

	public String getFileOrClassName()
	{
		return fileOrClassName;
	}
	
	public void setFileOrClassName(String name)
	{
		fileOrClassName = name;
	}
	
	public boolean isScriptFile() {
		return scriptFile;
	}

	public void setScriptFile(boolean isScript) {
		scriptFile = isScript;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		boolean retVal = true;
		
		if(obj != null && this.getClass().isAssignableFrom(obj.getClass()))
		{
			retVal &= super.equals(obj);
			
			// Only the name is compared here; scriptFile does not take part in equality.
			if(!fileOrClassName.equals(((ManifestActionEntry)obj).fileOrClassName))
				retVal = false;
		}
		else
			retVal = false;
		
		return retVal;
	}
	
	@Override
	public String toString() 
	{
    	StringBuilder sb = new StringBuilder(super.toString());
    	
    	sb.append((scriptFile ? " fileName: " : "baseClass: ") + fileOrClassName);
    	
    	return sb.toString();
	}
}
