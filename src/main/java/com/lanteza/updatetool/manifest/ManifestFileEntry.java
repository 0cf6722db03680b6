/*
 * Manifest entry for one file: where it comes from, where it goes and whether it is installed,
 * deleted or updated, plus a required flag. The file iterator filters on the action and source
 * file, and UpdateManifest's containsFile and removeFileEntry rely on equals.
 */
package com.lanteza.updatetool.manifest;

public class ManifestFileEntry extends ManifestEntryBase
{
	public static final String ACTION_INSTALL = "install";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_UPDATE = "update";

	private String destination = null;
	private String sourceFile = null;
	private String action = null;
	/**
	 * Boxed and defaulting to true, so an entry is required unless set otherwise; it may also be
	 * set to null.
	 */
	private Boolean required = true;

	public String getDestination()
	{
		return destination;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	public String getSourceFile()
	{
		return sourceFile;
	}

	public void setSourceFile(String sourceFile)
	{
		this.sourceFile = sourceFile;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public Boolean getRequired()
	{
		return required;
	}

	public void setRequired(Boolean required)
	{
		this.required = required;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retVal = true;

		if (obj != null && this.getClass().isAssignableFrom(obj.getClass()))
		{
			// Base fields first, then destination, source and action each compared null-safely:
			// both null or both equal. The required flag is not compared, so two entries differing
			// only in it are equal.
			retVal &= super.equals(obj);

			if (this.destination != null)
			{
				if (((ManifestFileEntry) obj).destination != null)
				{
					if (!destination.equals(((ManifestFileEntry) obj).destination))
						retVal = false;
				}
				else
					retVal = false;
			}
			else
			{
				if (((ManifestFileEntry) obj).destination != null)
					retVal = false;
			}

			if (this.sourceFile != null)
			{
				if (((ManifestFileEntry) obj).sourceFile != null)
				{
					if (!sourceFile.equals(((ManifestFileEntry) obj).sourceFile))
						retVal = false;
				}
				else
					retVal = false;
			}
			else
			{
				if (((ManifestFileEntry) obj).sourceFile != null)
					retVal = false;
			}

			if (this.action != null)
			{
				if (((ManifestFileEntry) obj).action != null)
				{
					if (!getAction().equals(((ManifestFileEntry) obj).action))
						retVal = false;
				}
				else
					retVal = false;
			}
			else
			{
				if (((ManifestFileEntry) obj).action != null)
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
		StringBuilder sb = new StringBuilder(super.toString());

		if (destination != null)
			sb.append(" Dest: " + destination);

		if (sourceFile != null)
			sb.append(" Src: " + sourceFile);

		// Action and required are printed even when null, unlike destination and source, which are
		// omitted.
		sb.append(" Action: " + action);
		sb.append(" Required: " + required);

		return sb.toString();
	}
}
