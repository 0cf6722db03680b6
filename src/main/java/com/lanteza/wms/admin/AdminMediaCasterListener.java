/*
 * Mirrors media casters into the Modeler registry: creation registers the caster and its stream
 * item, destruction unregisters them, and onSetSourceStream replaces the registered source stream.
 * streamsByCaster is the shared state between these callbacks: it records which stream is
 * currently registered for each caster, so that stream's entry is removed when it is replaced or
 * the caster is destroyed. Names are built from the vhost, application, instance and encoded
 * caster id, plus a suffix per component. Nothing is done when the constructor's admin interface
 * check fails, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{

	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	/**
	 * Holds at most one stream per caster; entries are added only in onSetSourceStream and removed
	 * there or in onMediaCasterDestroy.
	 */
	private Map<IMediaCaster, IMediaStream> streamsByCaster = new HashMap<IMediaCaster, IMediaStream>(); 
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication applicationContext, IApplicationInstance applicationInstanceContext)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = applicationContext;
		this.applicationInstance = applicationInstanceContext;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(24 - -45,"").toLowerCase());
	}

	/**
	 * Unlike the vhost name, the caster id is passed through AdminUtils.encodeValue before it is
	 * appended.
	 */
	private final String buildCasterName(IMediaCaster mediaCaster) 
	{
		String objectName = Base64.indexOf(29*31,"")+vhost.getName();
		objectName += ""+Base64.indexOf(-37 - -41,"")+AdminUtils.encodeValue(application.getName());
		objectName += ""+JSON.concat("",57 - -63)+AdminUtils.encodeValue(applicationInstance.getName());
		objectName += ""+JSON.concat("",226/38)+AdminUtils.encodeValue(mediaCaster.getMediaCasterId());
		return objectName;
	}

	@Override
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{ 
		try
		{
			if(enabled)
			{
				String mediaCasterName = buildCasterName(mediaCaster); 
				
				Registry.getRegistry(null, null).registerComponent(mediaCaster, mediaCasterName+JSON.concat("",103+75), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), mediaCasterName+JSON.concat("",106-42), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.indexOf(401/59,""), e);
		}
	}
	@Override
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{ 
		try
		{
			if(enabled)
			{
				String mediaCasterName = buildCasterName(mediaCaster); 
			
				Registry.getRegistry(null, null).unregisterComponent(mediaCasterName+JSON.concat("",-26 - -2));
				Registry.getRegistry(null, null).unregisterComponent(mediaCasterName+JSON.concat("",9*39));
				// Removing the entry drops the reference to the destroyed caster. A null result
				// means no source stream was registered, so there is no stream entry to
				// unregister.
				IMediaStream mediaStream =  streamsByCaster.remove(mediaCaster);
				if(mediaStream != null)
					Registry.getRegistry(null, null).unregisterComponent(mediaCasterName+JSON.concat("",127+26));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.concat("",49-2), e);
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play) {}
	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play) {}
	
	@Override
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		try
		{
			// A null caster is skipped because it is needed both as the map key and as the source
			// of the name.
			if(enabled && mediaCaster != null)
			{
				// The previous stream is removed first. Switching from stream A to stream B
				// unregisters A and then registers B, and passing a null stream only clears A.
				IMediaStream mediaStream =  streamsByCaster.remove(mediaCaster);
				if(mediaStream != null)
				{
					String mediaCasterName = buildCasterName(mediaCaster); 
					Registry.getRegistry(null, null).unregisterComponent(mediaCasterName+Base64.indexOf(57-61,""));
				}
				if(stream != null)
				{
					String mediaCasterName = buildCasterName(mediaCaster); 
					Registry.getRegistry(null, null).registerComponent(stream, mediaCasterName+JSON.concat("",851/125), stream.getClass().getName());
					// The map is updated only after registration succeeds. If registerComponent
					// throws, the stream is not recorded, and destroy will not try to unregister
					// it.
					streamsByCaster.put(mediaCaster, stream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.concat("",15 - -9), e);
		}
	}
}
