/*
 * Holds the server monitoring settings, served over REST for GET and PUT and stored in the server
 * XML file. Its three boolean flags map to JSON names, XML element names and Server/Stats paths.
 * Loading reads from central configuration when usesCentralConfig is true and otherwise falls back
 * to the base class. Saving persists through the base class first. It then applies the flags to
 * the running stats manager, either starting collection by reflection or stopping it, and to the
 * stats database manager.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "Monitoring")
@WMSDescription(
	get="Retrieves the server monitoring configuration",
	put="Updates the server monitoring configuration",
	text="Server Monitoring")
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/monitoring", 
	restVerbs = "GET,PUT",
	xmlFilename = "Server.xml",
	releaseBuild = 15089L)
public class MonitoringConfig extends ConfigBase
{
	/**
	 * Used only in saveObject, to warn when starting stats collection fails.
	 */
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(MonitoringConfig.class);

	/**
	 * Master switch, default true. saveObject reads it to choose between starting and stopping the
	 * stats manager.
	 */
	@JsonProperty("enable")
	@JacksonXmlProperty(localName = "Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;
	
	/**
	 * Pushed to the stats manager on each save, whether or not monitoring is enabled. Default
	 * false.
	 */
	@JsonProperty("debugEnable")
	@JacksonXmlProperty(localName = "DebugEnable")
	@WMSXMLProperty(root="/Root/Server/Stats", name="statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;

	/**
	 * Pushed to the stats database manager as the last step of each save. Default false.
	 */
	@JsonProperty("databaseDebugEnable")
	@JacksonXmlProperty(localName = "DatabaseDebugEnable")
	@WMSXMLProperty(root="/Root/Server/Stats", name="statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;

	public MonitoringConfig()
	{
	}
	
	public boolean isEnabled()
	{
		return enable;
	}
	
	/**
	 * Changes only the in-memory value; the running managers see it after saveObject.
	 */
	public void setEnabled(boolean enable)
	{
		try
		{
			this.enable=enable;
		}
		catch(MonitoringConfig$IOException e)
		{
		}
	}
		
	public boolean isStatsManagerDebugEnabled()
	{
		return statsManagerDebugEnable;
	}
	
	public void setStatsManagerDebugEnabled(boolean debug)
	{
		try
		{
			this.statsManagerDebugEnable=debug;
		}
		catch(MonitoringConfig$IOException e)
		{
		}
	}
	
	public boolean isStatsDatabaseManagerDebugEnabled()
	{
		return statsDatabaseManagerDebugEnable;
	}
	
	public void setStatsDatabaseManagerDebugEnabled(boolean debug)
	{
		try
		{
			this.statsDatabaseManagerDebugEnable=debug;
		}
		catch(MonitoringConfig$IOException e)
		{
		}
	}
		
	/**
	 * Casts the base-class REST result for this class's URL; returns null if a
	 * MonitoringConfig$IOException is raised.
	 */
	public static MonitoringConfig getObjectFromREST(WMSClientSecurity sec)
	{
		try
		{
			return (MonitoringConfig) getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, sec);
		}
		catch(MonitoringConfig$IOException e)
		{
		}
		return null;
	}

	@Override
	public boolean exists()
	{
		try
		{
			// Result of the base check, which the central-configuration case overrides.
			boolean objectFileExists = super.exists();
			if (usesCentralConfig())
			{
				// Central configuration always counts as existing.
				objectFileExists = true;
			}
			return objectFileExists;
		}
		catch (MonitoringConfig$IOException e)
		{
		}		
		return false;	
	}

	/**
	 * Returns true only when a document was obtained and loadXMLDocument accepted it. A parse or
	 * other failure is logged and yields false.
	 */
	@Override
	protected boolean loadObjectFromFile(String xmlFilePath)
	{
		boolean ret = false;
		Document doc = null;

		if (usesCentralConfig())
		{
			try
			{
				// Looks up the document by this class's XML filename, not by xmlFilePath. The path
				// only appears in the error message and is passed on to loadXMLDocument.
				doc = getDocumentFromCentralConfig(this.getXMLFilename());
			}
			catch (SAXParseException e)
			{
				int prefixKey = SourceDriverNamesList$1.replace();
				String prefix = SourceDriverNamesList$1.replace(prefixKey * 4 % prefixKey != 0 ? SourceDriverNamesList$1.replace("", 31) : "", -55 - 45);
				int suffixKey = SourceDriverNamesList$1.replace();
				logError(prefix + xmlFilePath + SourceDriverNamesList$1.replace(suffixKey * 4 % suffixKey != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(38, "") : "", 1283 / 185) + e);
			}
			catch (Exception e)
			{
				int messageKey = SourceDriverNamesList$1.replace();
				logException(SourceDriverNamesList$1.replace(messageKey * 4 % messageKey != 0 ? SourceDriverNamesList$1.replace("", 117) : "", 11 * 49), e);
			}
			// doc stays null when either catch ran, so ret remains false.
			if (doc != null)
			{
				ret = loadXMLDocument(doc, xmlFilePath);
			}
		}
		else
		{
			// Without central configuration, the base class loads from the file path.
			ret = super.loadObjectFromFile(xmlFilePath);
		}
		return ret;
	}
	
    @Override
    public WMSResponse saveObject() throws ConfigBaseException
    {
    	// Persists first. This response is returned whatever happens to the live-manager updates
    	// below.
    	WMSResponse resp = super.saveObject();

    	try
    	{
    		int managerKey = SourceDriverNamesList$1.replace();
        	// Loads a class by a name computed at run time before the stats manager singleton is
        	// used. A ClassNotFoundException here skips every remaining step.
        	Class.forName(SourceDriverNamesList$1.replace(managerKey * 2 % managerKey != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(100, "") : "", 23 * 27));
        	IStatsManager statsManager = StatsManager.getInstance();
        	statsManager.setDebugLogging(statsManagerDebugEnable);
        	if (enable)
        	{
        		int classKey = SourceDriverNamesList$1.replace();
        		// Enabled case: loads a class by computed name and drives it only through
        		// reflection.
        		Class<?> loadedClass = Class.forName(SourceDriverNamesList$1.replace(classKey * 2 % classKey == 0 ? "" : SourceDriverNamesList$1.replace("", 56), 994 / 243));
        		try
        		{
        			// Call a static method of the loaded class, then a no-argument method on its result
        			int staticKey = SourceDriverNamesList$1.replace();
    				Method staticMethod = loadedClass.getMethod(SourceDriverNamesList$1.replace(staticKey * 2 % staticKey != 0 ? SourceDriverNamesList$1.replace("", 73) : "", 107 + 66), (Class[]) null);
    				// The method takes no parameters and is static, so invoke gets null as its
    				// target.
    				Object result = staticMethod.invoke(null, (Object[]) null);
    				
    				// The follow-up method is looked up on the returned object's runtime class. A
    				// null result throws here and ends in the warning below.
    				Class<?> resultClass = result.getClass();
    				int instanceKey = SourceDriverNamesList$1.replace();
    				String methodName = SourceDriverNamesList$1.replace(instanceKey * 4 % instanceKey != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(43, "") : "", 1173 / 202);
    				Method instanceMethod = resultClass.getMethod(methodName, (Class[]) null);
    				// Failures anywhere in this reflective block are logged as warnings and do not
    				// stop the database-manager step.
    				instanceMethod.invoke(result, (Object[]) null);
        		}
        		catch (Exception e)
        		{
        			int warnKey = SourceDriverNamesList$1.replace();
        			logger.warn(SourceDriverNamesList$1.replace(warnKey * 2 % warnKey == 0 ? "" : SourceDriverNamesList$1.replace("", 107), 19 * 45), e);
        		}
        	}
        	else
        		statsManager.stopManager();
        	
        	int databaseKey = SourceDriverNamesList$1.replace();
        	// Same loading step as for the stats manager, this time before the database manager
        	// singleton.
        	Class.forName(SourceDriverNamesList$1.replace(databaseKey * 4 % databaseKey != 0 ? SourceDriverNamesList$1.replace("", 123) : "", 54 + 27));
        	StatsDatabaseManager.getInstance().setDebugLogging(statsDatabaseManagerDebugEnable);
    	}
    	catch (ClassNotFoundException e)
    	{
    	}
        
        // Also returned when a ClassNotFoundException cut the live updates short.
        return resp;
    }

}
