package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps stream names to Verimatrix resources (by default from a map file).
 */
public interface IVerimatrixStreamToResourceMapper
{
	/**
	 * ModuleDRMVerimatrix calls setMapPath and setDelimiter before init, so init can rely on both.
	 */
	public void init(IApplicationInstance appInstance);

	public String getMapPath();

	public void setMapPath(String mapPath);

	public void setDelimiter(String delimiter);

	public void loadMapFile();

	public boolean mapFileChanged();

	// null when the stream is not mapped
	public VerimatrixResourceToStream streamToResource(String streamName);
}
