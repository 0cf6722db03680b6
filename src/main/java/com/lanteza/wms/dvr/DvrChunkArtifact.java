/*
 * Holds a container name, an artifact name and a size, and joins the two names with the DVR file
 * system separator to form a path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(678 / 162, ""), container, artifact, size);
	}
}
