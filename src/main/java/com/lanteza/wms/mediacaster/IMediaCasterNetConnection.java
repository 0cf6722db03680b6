/*
 * Exposes the INetConnection that belongs to a media caster.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.INetConnection;

public interface IMediaCasterNetConnection
{
	public abstract INetConnection getNetConnection();
}
