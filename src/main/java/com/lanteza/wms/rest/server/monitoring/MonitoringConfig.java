/*
 * Exposes the server's stats settings (an on/off switch and two debug-logging flags) as a REST
 * resource stored in Server.xml, read with GET and changed with PUT. The annotations bind each
 * boolean field to an XML location and a JSON name, and ConfigBase does the mapping. Loading reads
 * the central configuration document when usesCentralConfig() is true and reads from disk
 * otherwise. After the base class saves a PUT, saveObject passes the new flags to the running
 * stats managers and starts or stops monitoring to match the enable flag.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Monitoring")
@WMSDescription(text = "Server Monitoring", 
 get  = "Retrieves the server monitoring configuration",
 put  = "Updates the server monitoring configuration"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/monitoring", restVerbs = "GET,PUT", xmlFilename = "Server.xml", releaseBuild = 15089)
public class MonitoringConfig extends ConfigBase
{
	/**
	 * Used only by saveObject, to warn when the reflective start call on the listener class
	 * throws.
	 */
	private static final WMSLogger			log = WMSLoggerFactory.getLogger(MonitoringConfig.class);

	/**
	 * Defaults to true and is read from the text of the Stats/Enable element. On save it chooses
	 * between starting monitoring and stopping the stats manager.
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;
 	
	/**
	 * Stored as a named property under Stats, not as an element. Its value is passed to
	 * StatsManager.setDebugLogging on every save that reaches that step.
	 */
	@JsonProperty("debugEnable")
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;
	
	/**
	 * Stored as a property under Stats like the flag above, and passed to
	 * StatsDatabaseManager.setDebugLogging at the end of a save.
	 */
	@JsonProperty("databaseDebugEnable")
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;

	public MonitoringConfig()
	{
	}

	public boolean isEnabled()
	{
		return enable;
	}

	public void setEnabled(boolean enable)
	{
		this.enable = enable;
	}

	public boolean isStatsManagerDebugEnabled()
	{
		return this.statsManagerDebugEnable;
	}

	public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable)
	{
		this.statsManagerDebugEnable = statsManagerDebugEnable;
	}

	public boolean isStatsDatabaseManagerDebugEnabled()
	{
		return this.statsDatabaseManagerDebugEnable;
	}

	public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable)
	{
		this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
	}

	/**
	 * Client-side fetch: builds the URL from this class's REST location and casts the generic
	 * result of the base-class request.
	 */
	public static MonitoringConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		return ((MonitoringConfig) getObjectFromREST(ConfigBase.getUrl(MonitoringConfig.class), MonitoringConfig.class, clientSecurity));
	}	
	
	@Override
	public boolean exists()
	{
		// The base check still runs, but when central configuration is in use the resource is
		// reported as present whatever it returned.
		boolean exists = super.exists();
		
		if (usesCentralConfig())
		{
			return true;
		}
		return exists;
	}

	@Override
	protected boolean loadObjectFromFile(String fromDirectory)
	{
		boolean result = false;
		Document doc = null;
		// With central configuration the document comes from there, not from fromDirectory. Any
		// failure leaves doc null, so result stays false and loadXMLDocument is skipped.
		if (usesCentralConfig())
		{
			try
			{
				doc = getDocumentFromCentralConfig(getXMLFilename());
			}
			catch (SAXParseException spe)
			{
				// Parse errors get their own message, which includes the directory and the parser
				// exception. Other exceptions are logged with their stack trace below.
				logError(Utils.startsWith("", -29-25) + fromDirectory + Severity.concat(39 * 27, "") + spe);
			}
			catch (Exception e)
			{
				logException(Utils.startsWith("", 1250 / 248), e);
			}
			if (doc != null)
			{
				result = loadXMLDocument(doc, fromDirectory);
			}
		}
		else
		{
			result = super.loadObjectFromFile(fromDirectory);
		}

		return result;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The base class saves the configuration first. Its response is returned unchanged, so
		// nothing below, failed or not, changes the result of the PUT.
		WMSResponse response = super.saveObject();

		try
		{
			// Probes for a class by name. If it is absent, the ClassNotFoundException jumps to the
			// empty catch and every runtime update below is skipped.
			Class.forName(Severity.concat(37 * 13, ""));

			IStatsManager statsManager = StatsManager.getInstance();
			statsManager.setDebugLogging(statsManagerDebugEnable);

			// Gets the listener class by name, calls a no-argument static method on it (null
			// target) to get an instance, then calls a no-argument method on that instance. A
			// failure there is only logged, and the database-manager update below still runs.
			if (isEnabled())
			{
				Class<?> serverListenerAliveClass = Class.forName(Utils.startsWith("", 79 + 29));

				try
				{
					Object serverListenerAliveClassInstance = serverListenerAliveClass.getMethod(Utils.startsWith("", 120 + 82), (Class[]) null).invoke(null, (Object[]) null);

					serverListenerAliveClassInstance.getClass().getMethod(Utils.startsWith("", 17 * 55), (Class[]) null).invoke(serverListenerAliveClassInstance, (Object[]) null);
				}
				catch (Exception e)
				{
					log.warn(Severity.concat(38 - -28, ""), e);
				}
			}
			else
			{
				// Turning monitoring off stops the stats manager right away. The debug flag set
				// just above still applies.
				statsManager.stopManager();
			}

			// A second probe. If this class is missing, the stats manager changes above stay in
			// effect but the database manager's debug flag is not set.
			Class.forName(Severity.concat(-20 - 18, ""));

			IStatsDatabaseManager statsDatabaseManager = StatsDatabaseManager.getInstance();
			statsDatabaseManager.setDebugLogging(statsDatabaseManagerDebugEnable);
		}
		catch (ClassNotFoundException cnfe)
		{
			// stats classes are not available
		}

		return response;
	}
}
