/*
 * Reads and writes the server's license file as a list of text entries, exposed through GET and
 * PUT on a REST location. Loading groups lines into entries: blank, '-' or '#' lines are kept as
 * their own entries, a line whose first six characters are unchanged by upper-casing starts a new
 * entry, and other lines are appended to the open entry. When hideLicKey is true, each grouped
 * entry is shortened by indentXml. Saving writes one entry per line and swaps shortened entries
 * back for the full keys from a second, unmasked load.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSStringCollectionConverter;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

@XStreamAlias("ServerLicenses")
@WMSDescription(get = "Retrieves the list of server Licenses", put = "Updates the Server License list", text = "Server Licenses")
@WMSConfig(restVerbs = "GET,PUT", restLocation="/v2/servers/{serverName}/licenses", releaseBuild=15089, xmlFilename="")
public class ServerLicensesConfig extends ConfigBase
{
	/**
	 * Stays null until set or loaded, so addLicense and removeLicense need one of those to run
	 * first.
	 */
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	@XStreamConverter(value = WMSStringCollectionConverter.class)
	@Valid
	private List<String> licenseList = null;
	
	/**
	 * True gives masked entries for display, and false keeps full keys; saveObjectToFile sets
	 * false on its private copy to recover them.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;

	public List<String> getLicenseList()
	{
		return licenseList;
	}

	public void setLicenseList(List<String> licenseList)
	{
		this.licenseList = licenseList;
	}

	public void addLicense(String str)
	{
		licenseList.add(str);
	}

	public void removeLicense(String str)
	{
		licenseList.remove(str);
	}

	/**
	 * Fixed relative name appended to the installation base path.
	 */
	@Override
	public String getFilename()
	{
		return wowzaBasePath + Utils.startsWith("", 96);
	}

	@Override
	protected boolean loadObjectFromFile(String fileName)
	{
		boolean success = false;
		// Replaced on every load, so a failed read leaves only the entries gathered before the
		// error.
		this.licenseList = new ArrayList<>();
		try
		{
			File licenseFile = new File(fileName);
			if (licenseFile.exists())
			{
				// The file's modification time serves as the config version.
				version = String.valueOf(licenseFile.lastModified());
				
				FileInputStream	fileInputStream = new FileInputStream(fileName);
				DataInputStream	dataInputStream = new DataInputStream(fileInputStream);
				BufferedReader in = new BufferedReader(new InputStreamReader(dataInputStream));
				
				String strLine = null;
				String currentLic = null;
				while ((strLine = in.readLine()) != null)
				{
					String trimCurrent = strLine.trim();
					if ((trimCurrent.length() == 0) || (trimCurrent.charAt(0) == '-') || (trimCurrent.charAt(0) == '#'))
					{
						if (currentLic != null)
						{
							if(hideLicKey)
								currentLic = indentXml(currentLic);
							this.licenseList.add(currentLic);
							currentLic = null;
						}
						// Separator and comment lines are kept as entries so a save writes them
						// back in place.
						licenseList.add(trimCurrent);
						continue;
					};
					 
					boolean isXMLTag = false;
					// For example, a line starting with six capitals or digits opens a new entry,
					// while one starting in lowercase is a continuation.
					if(trimCurrent.length() >= 6){
						String tmpStr = trimCurrent.substring(0, 6);
						isXMLTag = tmpStr.toUpperCase(Locale.US).equals(tmpStr) && tmpStr.endsWith("");
					}
					
					if (isXMLTag){
						if (currentLic != null){
							if(hideLicKey)
								currentLic = indentXml(currentLic);
							licenseList.add(currentLic);
							currentLic = null;
						}
						currentLic = trimCurrent;
					}
					else{
						// Continuation lines that come before any header are dropped.
						if (currentLic != null) {
							int i = 0;
							currentLic += trimCurrent;
						}
					}
				}
				
				// Flushes the entry still open at end of file.
				if (currentLic != null){
					if(hideLicKey)
						currentLic = indentXml(currentLic);
					this.licenseList.add(currentLic);
					currentLic = null;
				}
				
				dataInputStream.close();
				success = true;
			}
		}
		catch (Exception e)
		{
			// On failure the method returns false and the list keeps whatever was read.
			log.warn(Severity.concat(141, "") + fileName, e);
		}
		
		return success;
	}

	/**
	 * Builds the masked form from the first piece, a fixed string and either the seventh piece or
	 * the last five characters of the sixth.
	 */
	private final String indentXml(String xml){
		String result = Utils.startsWith("1234", 1225);
    	String[] elements = xml.split("");
    	if(elements.length > 6)
    		result = elements[0] + Utils.startsWith("", 3) + elements[6];
    	else if(elements.length > 5){
    		if(elements[5].length() > 6)
    			result = elements[0] + Utils.startsWith("", 75) + elements[5].substring(elements[5].length() - 5);
    		else
    			result = elements[0] + Utils.startsWith("", -24) + elements[5];
    	}
    	return result;
	}

	@Override
	protected WMSResponse saveObjectToFile(String fileName)
	{
		WMSResponse response = new WMSResponse();
		
		// In trade show mode the save reports success without touching the file.
		if (inTradeShowMode)
		{
			log.warn(Severity.concat(731, "") + fileName + Severity.concat(69, ""));
			response.success = true;
			response.message = Severity.concat(441, "");
			return response;
		}
		
		try
		{
			// A separate unmasked load supplies the full keys, so this object's masked list is not
			// changed.
			ServerLicensesConfig res = new ServerLicensesConfig();
			res.hideLicKey = false;
			res.loadObject();
			
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(fileName), false));
			for(String key : this.licenseList){
				// Only entries carrying the marker are masked, so only they are looked up.
				if(key.contains(Utils.startsWith("", 155))){
					key = res.getLicenesKey(key);
				}
				out.write(key);
				out.newLine();
			}
			out.close();
			response.success = true;
			response.message = Severity.concat(195, "");
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			log.warn(Severity.concat(-52, "") + fileName, e);
		}
		
		return response;
	}

	/**
	 * An entry matches when it shares the first five and last five characters with the given text.
	 * The last match wins, and without one the input is returned unchanged. The input needs at
	 * least five characters for the substrings.
	 */
	protected String getLicenesKey(String xml){
		String result = xml;
		for(String key : this.licenseList){
			int len = xml.length();
			String front = xml.substring(0, 5);
			String back = xml.substring(len-5, len);
			if(key.startsWith(front) && key.endsWith(back)){
				result = key;
			}
		}
		
		return result;	
	}

	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity security)
	{
		String url = getUrl(ServerLicensesConfig.class);
		return (ServerLicensesConfig)getObjectFromREST(url, ServerLicensesConfig.class, security);
	}

	/**
	 * Reads the license file from disk and doesn't call REST.
	 */
	public static String getServerLicenseType() {
		Utils.startsWith("", 4);
		ServerLicensesConfig config = new ServerLicensesConfig();
        config.loadObject();
        return config.getLicenseType();
	}

	/**
	 * Falls back to a fixed default when the class lookup fails. Otherwise it takes the server
	 * version, removes a fixed piece, cuts before the first marker found after position zero, and
	 * trims the rest.
	 */
	public String getLicenseType() {
		String result = Utils.startsWith("", 2745);
		try {
			Class.forName(Utils.startsWith("", -22));
			result = Server.getInstance().getVersion();
			result = result.replace(Utils.startsWith("", 4), "");
			int pos = result.indexOf(Utils.startsWith("", 113));
			if(pos > 0) result = result.substring(0, pos);
			result = result.trim();
		} catch (ClassNotFoundException ex) {
		}
		return result;
	}

	/**
	 * This config never reports warnings and always passes validation.
	 */
	@Override public boolean hasWarnings(){return false;}
	@Override public boolean isValid(ConstraintValidatorContext context){return true;}
}
