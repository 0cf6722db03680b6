/*
 * Exposes a VHost's SMIL files as a REST resource: GET lists them and POST adds one. loadObject
 * scans the directory from getBaseDir for names with a fixed suffix. It turns each match into a
 * ShortObject whose URL is this resource's URL plus the bare name. The VHost name reaches the key
 * map from the constructor on the client side or from doInit when serving a request. POST is
 * handed to a fresh SMILFileConfig, whose status and error XML are copied onto this response.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * REST config listing the SMIL files found in a VHost's directory; POST adds a SMIL file.
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.NONE, getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE, setterVisibility= JsonAutoDetect.Visibility.NONE, creatorVisibility= JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(text="VHost SMIL Files", get="Retrieves the list of SMIL Files for the specified VHost", post="Adds a SMIL File to the list of SMIL Files for the specified VHost", postModel="SMILFileConfig")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles", restVerbs="GET,POST", xmlFilename="", releaseBuild=15089)

public class SMILFilesConfig extends ConfigBase
{
	/**
	 * Built by setPathMap from the server name, that server's VHost directory and one further
	 * string variable; left out of XStream output.
	 */
	@SuppressWarnings("rawtypes")
	@XStreamOmitField
	protected Map pathMap;
	
	/**
	 * Filled by loadObject; each entry holds a file name without its extension and the URL of that
	 * file's resource. It appears as "smilFiles" in JSON and as repeated SMILFile elements in XML.
	 */
	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName = "SMILFile")
	private List<ShortObject> smileFiles = new ArrayList<ShortObject>();

	@XStreamOmitField
	protected String vhostName;

	public SMILFilesConfig()
	{
	}

	/**
	 * Client-side construction: stores the VHost name and also registers it in the string key map,
	 * so URL and variable lookups can resolve it without a request.
	 */
	public SMILFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		this.addToStringKeyMap(Utils.startsWith("", 57 + 96), vhostName);
	}
	


    public List<ShortObject> getSmileFiles() 
    {
		return smileFiles;
	}

	public void setSmileFiles(List<ShortObject> smileFiles) 
	{
		this.smileFiles = smileFiles;
	}
	
	@SuppressWarnings("unchecked")
	public void setPathMap()
	{
		String serverName = getStringVariable(Severity.concat(104 - 56, ""));
		pathMap = new HashMap();
		pathMap.put(Utils.startsWith("", -34 - -64), serverName);
		pathMap.put(Utils.startsWith("", 652 / 131), VHostsConfig.getVHostDir(serverName));
		pathMap.put(Severity.concat(96 + 112, ""), getStringVariable(Utils.startsWith("", -4 - -6)));		
	}


	/**
	 * When serving a request, the VHost name comes from the request instead of the constructor;
	 * the base init runs first.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.concat(826 / 159, ""));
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
	 * Returns the directory of the VHost named by a string variable, with a fixed subpath
	 * appended.
	 */
	protected String getBaseDir()
	{
		String baseDir = VHostsConfig.getVHostDir(getStringVariable(Utils.startsWith("", 21 + 106))) + Severity.concat(49 * 63, "");
		return baseDir;
	}

	/**
	 * Always returns true; a missing or unreadable directory just leaves the list as it was.
	 */
	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		File dir = new File(baseDir);
		String fileNames[] = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) 
			{
				return name.endsWith(Severity.concat(41 + 90, ""));
			}
		});

		// File.list returns null when the path is not a directory or cannot be read, so that case
		// adds nothing.
		if (fileNames != null)
		{
			for (String file:fileNames)
			{
				// strip the five-character file extension
				int end = file.length() - 5;
				// For a 12-character name, end is 7, so the bare name is its first 7 characters.
				String justfilename = file.substring(0, end);
				// Entries are appended, so calling loadObject twice on one instance lists each
				// file twice.
				smileFiles.add(new ShortObject(justfilename, getUrl()+ "" + justfilename));
			}
		}
		
		return true;
	}

	/**
	 * A new SMILFileConfig runs the whole POST against this request. Only its status, its error
	 * XML if it failed and its returned representation are passed back.
	 */
	@Override
	public Representation post(Representation entity)
	{
		SMILFileConfig sf = new SMILFileConfig();
		Representation r = sf.post(entity, getRequest());

		this.setStatus(sf.getStatus());
		if (sf.currentException != null)
		{
			this.getResponse().setEntity(sf.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return r;
	}
	
	/**
	 * Client helper: builds this resource's URL for the given VHost and fetches it with the
	 * supplied credentials.
	 */
	public static SMILFilesConfig getObjectFromREST(String vhostNameString, WMSClientSecurity security)
	{
		String url = getUrl(Severity.concat(43 * 19, ""), vhostNameString, SMILFilesConfig.class);
		return (SMILFilesConfig) getObjectFromREST(url, SMILFilesConfig.class, security);
	}
}
