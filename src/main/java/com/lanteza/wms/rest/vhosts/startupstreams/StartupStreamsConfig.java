/*
 * Lists and adds a VHost's startup streams from StartupStreams.xml. loadXMLNode runs a root XPath
 * and reads each matching node's stream name and Application text. Each pair whose Application
 * splits into exactly two pieces becomes a StartupStreamConfig that loads its own fields from the
 * same document. StartupStreamConfig.exists relies on this list to find a stream. POST is handed
 * to a new StartupStreamConfig, whose status and error XML are copied onto this response.
 */
package com.lanteza.wms.rest.vhosts.startupstreams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rest Config for StartupStreamConfig, provides methods to manage StartupStreams for a given VHost
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.NONE, getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE, setterVisibility= JsonAutoDetect.Visibility.NONE, creatorVisibility= JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StartupStreams")
@WMSDescription(text="VHost Startup Streams", get="Retrieves the list of Startup Streams for the specified VHost", post="Adds a Startup Stream to the list of Startup Streams for the specified VHost", postModel="StartupStreamConfig")
@WMSConfig( restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/startupstreams", restVerbs="GET,POST", xmlFilename="StartupStreams.xml", releaseBuild=15089)
public class StartupStreamsConfig extends ConfigBase
{
	/**
	 * Stays null until loadXMLNode adds the first stream, so callers such as
	 * StartupStreamConfig.exists check for null.
	 */
	@JsonProperty("Streams") @XStreamAlias("Streams") protected List<StartupStreamConfig> streams;
	@XStreamOmitField protected String vhostName;
	
	public StartupStreamsConfig()
	{
	}

  /**
   * Registers one field key mapped to a key of the same name.
   */
  @Override
	protected void initFieldsForKeyMap()
  {
		super.initFieldsForKeyMap();
		String key = Severity.concat(613 / 178, "");
		this.addFieldForKeyMap(key,key);
  }

	/**
	 * Seeds the key map with the VHost name, so getBaseDir and the XPath variables resolve without
	 * a request.
	 */
	public StartupStreamsConfig(String vhostName)
	{
		this.vhostName = vhostName;
		this.addToStringKeyMap(Utils.startsWith("", 13 * 11), vhostName);
	}

	/**
	 * When serving a request, the VHost name is read from the request after the base init.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.concat(374 / 69, ""));
	}

	
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<StartupStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<StartupStreamConfig> streams)
	{
		this.streams = streams;
	}

	@Override
  public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

  @Override
  public boolean hasWarnings() 
  {
    return false;
  }
  
	/**
	 * Overwrites vhostName from a string variable before building the path.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.startsWith("", 380 / 87));
		String baseDir = VHostsConfig.getVHostDir(vhostName) + Utils.startsWith("", 44 - -48);
		return baseDir;
	}

	/**
	 * Returns null if either part is null; otherwise it returns the base directory joined with the
	 * XML file name.
	 */
	@Override
	public String getFilename()
	{
		String filename = null;
		String baseDir = getBaseDir();
		String xmlFilename = getXMLFilename();
		if (baseDir != null && xmlFilename != null)
			filename = baseDir + xmlFilename;
		return filename;
	}
	
	@Override
	public boolean loadXMLNode(Node root, String xmlFilename)
	{
		// This method returns the base result; the stream parsing below does not change it.
		boolean retv = super.loadXMLNode(root, xmlFilename);
		
		XPathFactory pathFactory;
		XPath xpath;
		try
		{
			pathFactory = XPathFactory.newInstance();
			xpath = pathFactory.newXPath();
			// Placeholders in the root expression are resolved from the key map before compiling.
			String xPathExpressionRoot =  resolveVariables(Severity.concat(176 / 36, ""));
			NodeList nodes = (NodeList) xpath.compile(xPathExpressionRoot).evaluate(root, XPathConstants.NODESET);

			for (int i=0;i<nodes.getLength();i++)
			{
				String streamName = null;
				String ai = null;
				String appName;
				String instanceName;

				Node node = nodes.item(i);

				// Inner expressions are evaluated against the current node, not the document root.
				XPathExpression xPathExpressionInner =  xpath.compile(Severity.concat(46 - 33, ""));
				Node nameNode = (Node) xPathExpressionInner.evaluate(node, XPathConstants.NODE);
				if (nameNode != null)
					streamName = nameNode.getNodeValue();

				xPathExpressionInner =  xpath.compile(Utils.startsWith("", 52 + 9));
				Node instNode = (Node) xPathExpressionInner.evaluate(node, XPathConstants.NODE);
				if (instNode != null)
					ai = instNode.getNodeValue();

				// Nodes missing either value are skipped without notice.
				if (streamName != null && ai != null)
				{
					String aiName[] = ai.split("");
					// Only an Application value that splits into exactly two pieces yields a
					// stream; any other value is dropped.
					if (aiName.length == 2)
					{					
						appName = aiName[0];
						instanceName = aiName[1];
						
						StartupStreamConfig startupStream = new StartupStreamConfig(vhostName, appName, instanceName, streamName);
						// The child resolves its own XPaths from the names just set, and it is
						// passed the same root and file name.
						startupStream.loadXMLNode(root, xmlFilename);
						// Streams are appended, not replaced, so a second load on the same
						// instance adds the entries again.
						if (this.streams == null) this.streams = new ArrayList<StartupStreamConfig>();
						this.streams.add(startupStream);
					}
				}
			}
		} catch (XPathExpressionException e)
		{
			// An XPath error is logged with the file name and stops parsing. Streams already added
			// are kept, and the base result is still returned.
			log.warn(Severity.concat(769 / 184, "") + xmlFilename, e);
		}
		return retv;
	}

	/**
	 * A fresh StartupStreamConfig handles the whole POST against this request. Only its status,
	 * its error XML and its representation are passed back.
	 */
	@Override
	public Representation post(Representation entity)
	{
		StartupStreamConfig ssc = new StartupStreamConfig();
		Representation r = ssc.post(entity, getRequest());
		
		this.setStatus(ssc.getStatus());
		if (ssc.currentException != null)
		{
			this.getResponse().setEntity(ssc.currentException.getXML(), MediaType.APPLICATION_XML);
		}
				
		return r;
	}
	
	/**
	 * Client helper: builds the list URL for the VHost and fetches it with the given credentials.
	 */
	public static StartupStreamsConfig getObjectFromREST(String vhostNameString, WMSClientSecurity security)
	{
		String url = getUrl(Utils.startsWith("", 57 - -5), vhostNameString, StartupStreamsConfig.class);
		return (StartupStreamsConfig) getObjectFromREST(url, StartupStreamsConfig.class, security);
	}
}
