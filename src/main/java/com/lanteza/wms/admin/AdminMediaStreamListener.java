/*
 * Mirrors each media stream into the Modeler registry: on creation it registers the stream, its
 * media IO performance object, its properties and its player if one exists, and on destruction it
 * unregisters the same names. The base name combines the vhost, application, instance and a stream
 * identifier made from the stream's source, prefixed by its client id when it has a client. The
 * player entry depends on getPlayer at each moment, so a player present only at one of the two
 * calls is handled asymmetrically. All work is gated by the constructor's admin interface check,
 * and errors are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{

	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication applicationContext, IApplicationInstance applicationInstanceContext)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = applicationContext;
		this.applicationInstance = applicationInstanceContext;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(433/89,"").toLowerCase());
	}

	private final String buildStreamName(IMediaStream stream) 
	{
		// Concatenating with an empty string converts the source value to text.
		String streamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		// Streams without a client are named by their source alone. With a client, the id is
		// prepended with nothing in between: client id 7 and source 2 give "72".
		if(client != null)
		{
			streamName = client.getClientId()+""+streamName;
		}
		String objectName = Base64.indexOf(51+16,"")+vhost.getName();
		objectName += ""+JSON.concat("",27*51)+AdminUtils.encodeValue(application.getName());
		objectName += ""+JSON.concat("",60-46)+AdminUtils.encodeValue(applicationInstance.getName());
		// The stream identifier is appended without AdminUtils.encodeValue, unlike the application
		// and instance names.
		objectName += ""+JSON.concat("",884/137)+streamName;
		return objectName;
	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{ 
		try
		{
			if(enabled)
			{
				String streamName = buildStreamName(stream); 
				
				Registry.getRegistry(null, null).registerComponent(stream, streamName+JSON.concat("",1007/219), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamName+JSON.concat("",5+51), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamName+JSON.concat("",75-32), stream.getProperties().getClass().getName());
				// Only a player that already exists when the stream is created gets registered.
				IMediaStreamPlay player = stream.getPlayer();
				if(player != null)
				{
					Registry.getRegistry(null, null).registerComponent(player, streamName+Base64.indexOf(17+14,""), player.getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			// The exception is logged and swallowed, so any registrations made before the failure
			// stay in the registry.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.indexOf(127-118,""), e);
		}
	}
	@Override
	public void onMediaStreamDestroy(IMediaStream stream) 
	{ 
		try
		{
			if(enabled)
			{
				String streamName = buildStreamName(stream); 
				
				Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.indexOf(58-42,""));
				Registry.getRegistry(null, null).unregisterComponent(streamName+JSON.concat("",56-26));
				Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.indexOf(719/158,""));
				// The player is checked at destroy time, not looked up from what was registered at
				// creation.
				if(stream.getPlayer() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.indexOf(9*41,""));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.concat("",59*59), e);
		}
	}
}
