/*
 * Gathers what an encoder needs to publish to one application: the server host and port, the
 * stream and instance names, a chosen publisher, and the camera and MPEG-TS form fields.
 * loadRESTObjects loads the application and builds the publisher choices from the virtual host's
 * publishers. loadUIData then sets the host from the REST server URL and preselects a publisher.
 * The remaining fields are form values with defaults, read and set only through their accessors,
 * and this class defines no commitUIData.
 */
package com.lanteza.wms.webapp.application.publishers;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublisherVhostConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;
import com.lanteza.wms.webapp.AdminUIHelper;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The publisher (encoder) pages of an application: the address an encoder publishes to
 * (rtmp://hostServer:hostPort/application/streamName), the publishers (users) it may sign in as,
 * and the fields of the encoder set-up forms (camera address and credentials, stream file name,
 * MPEG-TS port and the connection choices).
 */
public class ApplicationPublisherModel extends ApplicationModelBase
{
	/**
	 * Defaults shown in the form until the user or the page sets another value.
	 */
	public static final String DEFAULT_HOST_PORT = "1935";
	public static final String DEFAULT_STREAM_NAME = "myStream";
	public static final String DEFAULT_INSTANCE_NAME = "_definst_";

	/**
	 * Loaded only so that loadRESTObjects can base its result on it; this class has no accessor
	 * for it.
	 */
	protected ApplicationConfig appConfig = null;

	/**
	 * Filled by loadUIData from the REST server URL; it stays null when no host can be taken from
	 * that URL.
	 */
	protected String hostServer = null;
	protected String hostPort = DEFAULT_HOST_PORT;
	protected String streamName = DEFAULT_STREAM_NAME;
	/**
	 * Empty until loadUIData preselects the first publisher; a value the form posts back is kept.
	 */
	protected String publishUser = "";
	/**
	 * Publisher names for the select list, rebuilt on every loadRESTObjects call.
	 */
	protected List<String> publishUserOptions = new ArrayList<String>();

	protected String publishersStreamFileName = null;
	protected String instanceName = DEFAULT_INSTANCE_NAME;
	protected String driverName = null;
	protected String cameraIpAddress = null;
	protected String cameraUsername = null;
	protected String cameraPassword = null;
	protected String cameraPassword2 = null;
	protected boolean ptzEnabled = false;
	protected String mpegTsUdpPort = null;
	protected boolean encoderHaveIP = false;
	protected boolean encoderUseMpegTs = false;
	protected boolean streamCreateConnect = false;

	public ApplicationPublisherModel()
	{
	}

	public ApplicationPublisherModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	public String getHostServer()
	{
		return hostServer;
	}

	public void setHostServer(String hostServer)
	{
		this.hostServer = hostServer;
	}

	public String getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(String hostPort)
	{
		this.hostPort = hostPort;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getPublishUser()
	{
		return publishUser;
	}

	public void setPublishUser(String publishUser)
	{
		this.publishUser = publishUser;
	}

	public List<String> getPublishUserOptions()
	{
		return publishUserOptions;
	}

	public String getPublishersStreamFileName()
	{
		return publishersStreamFileName;
	}

	public void setPublishersStreamFileName(String publishersStreamFileName)
	{
		this.publishersStreamFileName = publishersStreamFileName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public void setDriverName(String driverName)
	{
		this.driverName = driverName;
	}

	public String getCameraIpAddress()
	{
		return cameraIpAddress;
	}

	public void setCameraIpAddress(String cameraIpAddress)
	{
		this.cameraIpAddress = cameraIpAddress;
	}

	public String getCameraUsername()
	{
		return cameraUsername;
	}

	public void setCameraUsername(String cameraUsername)
	{
		this.cameraUsername = cameraUsername;
	}

	public String getCameraPassword()
	{
		return cameraPassword;
	}

	public void setCameraPassword(String cameraPassword)
	{
		this.cameraPassword = cameraPassword;
	}

	public String getCameraPassword2()
	{
		return cameraPassword2;
	}

	public void setCameraPassword2(String cameraPassword2)
	{
		this.cameraPassword2 = cameraPassword2;
	}

	public boolean isPtzEnabled()
	{
		return ptzEnabled;
	}

	public void setPtzEnabled(boolean ptzEnabled)
	{
		this.ptzEnabled = ptzEnabled;
	}

	public String getMpegTsUdpPort()
	{
		return mpegTsUdpPort;
	}

	public void setMpegTsUdpPort(String mpegTsUdpPort)
	{
		this.mpegTsUdpPort = mpegTsUdpPort;
	}

	public boolean isEncoderHaveIP()
	{
		return encoderHaveIP;
	}

	public void setEncoderHaveIP(boolean encoderHaveIP)
	{
		this.encoderHaveIP = encoderHaveIP;
	}

	public boolean isEncoderUseMpegTs()
	{
		return encoderUseMpegTs;
	}

	public void setEncoderUseMpegTs(boolean encoderUseMpegTs)
	{
		this.encoderUseMpegTs = encoderUseMpegTs;
	}

	public boolean isStreamCreateConnect()
	{
		return streamCreateConnect;
	}

	public void setStreamCreateConnect(boolean streamCreateConnect)
	{
		this.streamCreateConnect = streamCreateConnect;
	}

	/**
	 * Loads the application (an unknown one fails with 404) and the publishers of its virtual
	 * host.
	 */
	@Override
	public boolean loadRESTObjects()
	{
		appConfig = ApplicationConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		// Reset before the fetch, so a failed or empty publishers lookup leaves an empty option
		// list instead of stale names.
		publishUserOptions = new ArrayList<String>();
		PublishersVhostConfig publishers = PublishersVhostConfig.getObjectFromREST(vhost, getClientSecurity());
		if (publishers != null && publishers.getPublishers() != null)
		{
			for (PublisherVhostConfig publisher : publishers.getPublishers())
				publishUserOptions.add(publisher.getPublisherName());
		}
		// The result depends only on the application; missing publishers do not fail the load.
		return appConfig != null;
	}

	/**
	 * The encoder publishes to the host the manager reaches the server on; the first publisher is
	 * preselected.
	 */
	@Override
	public boolean loadUIData()
	{
		boolean retVal = super.loadUIData();
		// loadOptions and the fields below are set even when super.loadUIData() failed, and that
		// failure is still returned at the end.
		loadOptions();
		try
		{
			hostServer = new URI(AdminUIHelper.getRESTServerURL()).getHost();
		}
		catch (Exception ex)
		{
			hostServer = null;
		}
		// Keeps a publisher that is already chosen; with no publishers the field stays as it was.
		if ((publishUser == null || publishUser.isEmpty()) && !publishUserOptions.isEmpty())
			publishUser = publishUserOptions.get(0);
		return retVal;
	}
}
