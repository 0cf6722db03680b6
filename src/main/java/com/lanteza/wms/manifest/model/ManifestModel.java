package com.lanteza.wms.manifest.model;

/**
 * A streaming manifest (playlist) that can be written out as text.
 */
public abstract class ManifestModel
{
	/**
	 * Returns the manifest in its text form.
	 */
	public abstract String getManifest();
}
