/*
 * Resolves a name given within an application instance to another name, with one method for play
 * names and one for stream names.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public abstract String resolvePlayAlias(IApplicationInstance appInstance, String name);

	public abstract String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
