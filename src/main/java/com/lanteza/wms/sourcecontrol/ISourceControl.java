package com.lanteza.wms.sourcecontrol;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlContext;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlInformation;

/**
 * This interface defines the contract that drivers must adhere to in order to be used by Wowza
 */
public interface ISourceControl
{
	public SourceControlContext createContext();
	public void setContext(SourceControlContext controlContext);
	public SourceControlContext getContext();

	public SourceControlInformation getSouceInformation();
	
	public ISourceControlSession createSourceControlSession(String streamName, IApplicationInstance appInstance);
}
