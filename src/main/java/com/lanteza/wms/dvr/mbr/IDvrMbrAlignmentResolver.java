package com.lanteza.wms.dvr.mbr;

/**
 * Builds (createAlignment) and extends (updateAlignment) the alignment of the stores of a playlist alignment.
 */
public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();

	/**
	 * Extends an alignment that createAlignment has already built.
	 */
	public void updateAlignment();
}
