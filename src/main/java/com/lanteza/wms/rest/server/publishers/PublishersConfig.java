/*
 * Lists the server's publishers over REST and keeps a static, process-wide cache of them parsed
 * from a publishers file under wowzaBasePath. loadPublishPassword fills or refreshes that cache
 * and reloads only when the file's last-modified time changes; getPublisher and loadObject call it
 * before reading the cache. addPublisher appends a line, while updatePublisher and removePublisher
 * read the whole file into memory and rewrite it. None of these edit the cache directly, so
 * changes appear at the next reload that sees a new timestamp.
 */
package com.lanteza.wms.rest.server.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publishers")
@WMSDescription(text = "Server Publishers", 
                 get = "Retrieves the list of server Publishers", 
                post = "Adds a new Publisher to the list",
           postModel = "PublisherConfig"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/publishers", restVerbs = "GET,POST", xmlFilename = "", releaseBuild = 15089)
public class PublishersConfig extends ConfigBase
{
	/**
	 * Written as repeated Publisher elements in XML. loadObject refills it from the static cache
	 * on each load.
	 */
	@JsonProperty("publishers")
	@XStreamImplicit(itemFieldName = "Publisher")
	public List<PublisherConfig>		publishers		= new ArrayList<PublisherConfig>();

	/**
	 * Shared by all instances. It stays null until the first loadPublishPassword call, which
	 * creates it, and callers iterate it directly after that call.
	 */
	@XStreamOmitField
	public static List<PublisherConfig> staticPublishers = null;
	
	/**
	 * The file's last-modified time seen at the previous check, or 0 before any check.
	 */
	@XStreamOmitField
	protected static long					staticVersion	= 0;
	
	public PublishersConfig()
	{
	}
		
	public List<PublisherConfig> getPublishers()
	{
		return publishers;
	}

	public void setPublishers(List<PublisherConfig> publishers)
	{
		this.publishers = publishers;
	}
	
	/**
	 * The list is refilled with references to the cached PublisherConfig objects. Both lists share
	 * the entries, but the list itself is this instance's own.
	 */
	@Override
	public boolean loadObject()
	{
		loadPublishPassword();
		publishers.clear();
		publishers.addAll(staticPublishers);
		return true;
	}

	
	private static String getPublishersFilePath()
	{
		// The file path is wowzaBasePath with a fixed suffix appended.
		return wowzaBasePath + Utils.startsWith("", 59 * 3);
	}
	
	public static boolean loadPublishPassword()
	{
		boolean success = true;
		String publishPasswordFile = getPublishersFilePath();
		boolean load = false;

		// The first call always loads and leaves staticVersion at 0. The second call therefore
		// finds a timestamp T different from 0 and loads once more; a third call with the file
		// unchanged finds T equal to T and skips the load.
		if (staticPublishers == null)
		{
			staticPublishers = new ArrayList<PublisherConfig>();
			load = true;
		}
		else
		{
			// reload only when the file has changed
			if (publishPasswordFile != null && !publishPasswordFile.isEmpty())
			{
				File f = new File(publishPasswordFile);
				if (f.exists())
				{
					long savedVersion = staticVersion;
					// The version is stored before reading. A read that fails is not retried until
					// the file's timestamp changes again.
					staticVersion = f.lastModified();
					if (staticVersion != savedVersion)
					{
						load = true;
					}
				}
			}
		}

		if (load)
		{
			// The cache is cleared before reading, so a failed or partial read leaves an empty or
			// partial list.
			staticPublishers.clear();
			try
			{
				FileInputStream fstream = new FileInputStream(publishPasswordFile);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				while ((strLine = br.readLine()) != null)
				{
					if (!strLine.startsWith(""))
					{
						// Each parsed line needs at least two fields, name then password. Fields
						// beyond the second are ignored.
						String[] pp = strLine.split(Utils.startsWith("", -26-24));
						if (pp.length >= 2)
						{
							PublisherConfig publisher = new PublisherConfig();
							publisher.setName(pp[0]);
							publisher.setPrivatePassword(pp[1]);
							staticPublishers.add(publisher);
						}
					}
				}
				fstream.close();
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file counts as success and leaves the cache empty. success is never
				// set to false anywhere, so the method returns true in every case.
				log.warn(Severity.concat(51 * 63, "") + publishPasswordFile, fnfe);
				success = true;
			}
			catch (IOException e)
			{
				log.warn(Severity.concat(1295 / 194, "") + publishPasswordFile, e);
			}
		}
		return success;
	}

	/**
	 * Copies every line except those whose first field equals pubName (all matches, not just the
	 * first), then rewrites the file. In trade-show mode it reports success without changing
	 * anything.
	 */
	public static WMSResponse removePublisher(String pubName)
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Severity.concat(814/143, ""));
			response.success = true;
			response.message = Utils.startsWith("", 55*25);
			return response;
		}	
		try
		{
			FileInputStream fstream = new FileInputStream(getPublishersFilePath());
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			List<String> list = new ArrayList<String>();

			while ((strLine = br.readLine()) != null)
			{
				boolean addLine = true;
				if (!strLine.startsWith(""))
				{
					String[] pp = strLine.split(Utils.startsWith("", 29-(-3)));
					if (pp.length >= 2 && pp[0].equals(pubName))
					{
						addLine = false;
					}
				}
				if (addLine)
					list.add(strLine);
			}
			fstream.close();

			// FileWriter is opened with append=false, so the file is replaced by the filtered
			// lines.
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), false));

			// Newlines go only between lines, so the rewritten file has no trailing newline.
			// addPublisher depends on this because it writes a newline before each new entry.
			boolean first = true;
			for (String line : list)
			{
				if (!first)
					writer.newLine();
				writer.write(line);
				first = false;
			}
			writer.close();
			response.success = true;
			response.message = Utils.startsWith("", 84+76);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			log.warn(Severity.concat(9 * 3, ""), e);
		}

		return response;
	}

	public static WMSResponse updatePublisher(PublisherConfig publisher)
	{
		WMSResponse response = new WMSResponse();
		
		if (inTradeShowMode)
		{
			log.warn(Severity.concat(37*63, ""));
			response.success = true;
			response.message = Severity.concat(25*39, "");
			return response;
		}	
		
		// A password containing CR or LF would split the entry across lines. It is refused by
		// returning the fresh, unfilled response.
		if (containsLineBreak(publisher.getPassword()))
		{
			return response;
		}
		
		try
		{
			FileInputStream fstream = new FileInputStream(getPublishersFilePath());
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			List<String> list = new ArrayList<String>();

			while ((strLine = br.readLine()) != null)
			{
				if (!strLine.startsWith(""))
				{
					String[] pp = strLine.split(Utils.startsWith("", 11-(-28)));
					if (pp.length >= 2 && pp[0].equals(publisher.getName()))
					{
						// The rebuilt line always uses a single space between name and password,
						// whatever separator the parsing split used.
						strLine = publisher.getName() + " " + publisher.getPassword();
					}
				}
				list.add(strLine);
			}
			fstream.close();

			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), false));

			boolean first = true;
			for (String line : list)
			{
				if (!first)
					writer.newLine();
				writer.write(line);
				first = false;
			}
			writer.close();
			response.success = true;
			response.message = Severity.concat(5*9, "");
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			log.warn(Severity.concat(-5-61, ""), e);
		}

		return response;
	}	
	
	public static WMSResponse addPublisher(PublisherConfig publisher)
	{
		WMSResponse response = new WMSResponse();
		
		if (inTradeShowMode)
		{
			log.warn(Severity.concat(3*25, ""));
			response.success = true;
			response.message = Severity.concat(1053/198, "");
			return response;
		}	
		
		// Empty names or passwords are refused. There is no check for an existing entry with the
		// same name, so a duplicate line can be appended; getPublisher then returns the first
		// match in file order.
		if (publisher.getName().length() == 0 || publisher.getPrivatePassword().length() == 0)
		{
			return response;
		}
		
		// A name is refused if it contains whitespace, since the entry is written as name, space,
		// password and the name must stay one field. A password is refused if it contains a line
		// break, which would split the entry.
		if (containsWhitespace(publisher.getName()) || containsLineBreak(publisher.getPrivatePassword()))
		{
			return response;
		}
		
		try
		{
			// Opened in append mode. The leading newLine separates the new entry from the last
			// existing line, which has no trailing newline after a rewrite.
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), true));
			writer.newLine();
			writer.write(publisher.name + " " + publisher.privatePassword);
			writer.close();
			response.success = true;
		}
		catch (IOException ioe)
		{
			response.message = ioe.getMessage();
			log.warn(Severity.concat(667 / 161, ""), ioe);
		}
		return response;		
	}
	
	
	private static boolean containsLineBreak(String value)
	{
		// Checks for both characters because BufferedReader.readLine ends a line at LF, CR or
		// CRLF. A null value counts as containing no line break.
		return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
	}
	
	private static boolean containsWhitespace(String value)
	{
		// A null value counts as containing no whitespace, so addPublisher relies on its length
		// checks above to reject null. Character.isWhitespace also matches tabs and other
		// separators, not just spaces.
		if (value == null)
			return false;
		for (int i = 0; i < value.length(); i++)
		{
			if (Character.isWhitespace(value.charAt(i)))
				return true;
		}
		return false;
	}
	
	public static PublisherConfig getPublisher(String pubName)
	{
		PublisherConfig publisher = null;
		
		// Refreshes the cache if the file changed, then scans it in file order and returns the
		// first exact, case-sensitive name match, or null if none matches.
		loadPublishPassword();
		
		for(PublisherConfig thisUser : staticPublishers)
		{
			if (thisUser.getName().equals(pubName))
			{
				publisher = thisUser;
				break;
			}
		}

		return publisher;
	}

	@Override
	public Representation post(Representation entity)
	{
		// POST is handled by a fresh PublisherConfig bound to this request. Its status is copied
		// back, and if it recorded an exception, that exception's XML replaces the response body.
		PublisherConfig publisher = new PublisherConfig();
		
		Representation result = publisher.post(entity, this.getRequest());

		this.setStatus(publisher.getStatus());
		
		if (publisher.currentException != null)
		{
			this.getResponse().setEntity(publisher.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return result;	
	}	
	
	public static PublishersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// Client-side fetch of the whole publisher list from the URL derived from this class's
		// REST location.
		return ((PublishersConfig)getObjectFromREST(ConfigBase.getUrl(PublishersConfig.class), PublishersConfig.class, clientSecurity));		
	}		
}
