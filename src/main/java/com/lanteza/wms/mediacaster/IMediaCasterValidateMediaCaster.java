/*
 * Hooks for a validation pass over an application instance's media casters. A start call and a
 * stop call bracket a boolean verdict for each caster, and a separate boolean hook covers a reset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	public abstract void onValidateMediaCastersStart(IApplicationInstance appInstance);

	public abstract boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);

	public abstract void onValidateMediaCastersStop(IApplicationInstance appInstance);

	public abstract boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
