package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The settings of a conversion run, as the converter classes pass them around (see DvrConverterControl).
 */
public class DvrConverterControlBase extends DvrConverterControl
{
	/**
	 * Adds no state or behaviour to DvrConverterControl.
	 */
	public DvrConverterControlBase(IApplicationInstance appInstance)
	{
		super(appInstance);
	}
}
