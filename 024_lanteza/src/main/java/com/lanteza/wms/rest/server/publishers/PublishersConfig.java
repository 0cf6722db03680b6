/*
 * Exposes a server's publisher list as a REST resource that answers GET and POST, backed by a
 * password file kept below the server base path. A static cache, staticPublishers, is shared by
 * all instances and is reread from the file only when the file's last-modified time changes;
 * loadObject and getPublisher both refresh it before they read it. removePublisher and
 * updatePublisher rewrite the whole file line by line, and addPublisher appends one entry. In
 * trade-show mode, none of these three touch the file and they report success.
 */
package com.lanteza.wms.rest.server.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListStrings;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigStrings;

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

import org.apache.logging.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * Turning off all auto-detection means only explicitly annotated members, such as the publishers
 * field, are serialized.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "Publishers")
@WMSDescription(text = "Server Publishers", get = "Retrieves the list of server Publishers", post = "Adds a new Publisher to the list", postModel = "PublisherConfig")
@WMSConfig(restLocation="/v2/servers/{serverName}/publishers", xmlFilename="", restVerbs="GET,POST", releaseBuild=15089L)
public class PublishersConfig extends ConfigBase
{
	/**
	 * In JSON this is an array named publishers; in XML each entry is a bare Publisher element
	 * with no wrapping element around the list.
	 */
	@JsonProperty("publishers")
	@JacksonXmlProperty(localName = "Publisher")
	@JacksonXmlElementWrapper(useWrapping=false)
	public List<PublisherConfig> publishers = new ArrayList<PublisherConfig>();
	
	public List<PublisherConfig> getPublishers()
	{
		return publishers;
	}
	
	public void setPublishers(List<PublisherConfig> publishers)
	{
		this.publishers = publishers;
	}
	
	/**
	 * Shared by every instance and static method; it stays null until the first
	 * loadPublishPassword call creates it.
	 */
	public static List<PublisherConfig> staticPublishers = null;
	/**
	 * Last-modified time of the password file as last seen by loadPublishPassword; it starts at 0.
	 */
	protected static long staticVersion = 0;
	
	/**
	 * Refreshes the shared cache first, so the addAll below never receives a null list. It clears
	 * before copying so that repeated loads do not duplicate entries.
	 */
	@Override
	public boolean loadObject()
	{
		loadPublishPassword();
		
		publishers.clear();
		publishers.addAll(staticPublishers);
		
		return true;
	}
	
	// path of the publishers password file below the server base path
	private static String getPublishersFilePath()
	{
		int key = SourceDriverNamesListStrings.replace();
		return wowzaBasePath+SourceDriverNamesListStrings.replace(key * 4 % key != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(83, "") : "", 53 + 52);
	}
	
	/**
	 * Returns false for null. Both \n and \r are checked because readLine ends a line at either
	 * one, so an embedded break would split one entry across two lines.
	 */
	private static boolean hasLineBreak(String value)
	{
		return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
	}
	
	/**
	 * Decides whether to reread the file and, if so, rebuilds staticPublishers from it. The
	 * returned flag keeps its initial true.
	 */
	public static boolean loadPublishPassword()
	{
		boolean isLoaded = true;
		String filePath = getPublishersFilePath();
		
		boolean fileLoaded = false;

		// The first call creates the cache and reads the file without recording a timestamp, so
		// staticVersion is still 0. On the second call a file with time T differs from 0, and the
		// file is read again.
		if (staticPublishers == null)
		{
			staticPublishers = new ArrayList<PublisherConfig>();
			fileLoaded = true;
		}
		else
		{
			// An empty path or a missing file leaves the cache and staticVersion as they were.
			if (filePath != null && filePath.isEmpty() == false)
			{
				File f = new File(filePath);
				if (f.exists())
				{
					long oldVersion = staticVersion;
					staticVersion = f.lastModified();
					if (staticVersion != oldVersion)
						fileLoaded = true;
				}
				
			}
		}
		
		if (fileLoaded)
		{
			// The cache is cleared before reading. If the file cannot be opened, the cache stays
			// empty; if a read fails partway, it keeps only the entries read so far.
			staticPublishers.clear();
			
			FileInputStream fstream;
			try
			{
				fstream = new FileInputStream(filePath);
				
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				String line;
				while ((line = br.readLine()) != null)
				{
					if (!line.startsWith(""))
					{
						int key = TranscoderOverlayDecodeAppConfigStrings.valueOf();
						String[] lineparts = line.split(TranscoderOverlayDecodeAppConfigStrings.valueOf(61 + 26, key * 5 % key != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(27, "") : ""));
						
						// A line needs at least two parts: the first is the name and the second is
						// the password. Any further parts are ignored, and shorter lines are
						// skipped.
						if (lineparts.length >= 2)
						{
							PublisherConfig password = new PublisherConfig();
							password.setName(lineparts[0]);
							password.setPrivatePassword(lineparts[1]);
							staticPublishers.add(password);
						}
					}
				}
				
				fstream.close();
			}
			catch (FileNotFoundException e)
			{
				int key = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				log.warn(TranscoderOverlayDecodeAppConfigStrings.valueOf(37 * 45, key * 5 % key == 0 ? "" : SourceDriverNamesListStrings.replace("", 25)) + filePath, e);
			}
			catch (IOException e)
			{
				int key = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				log.warn(TranscoderOverlayDecodeAppConfigStrings.valueOf(-14 - 40, key * 4 % key == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(58, "")) + filePath, e);
			}	
			
		}
		
		return isLoaded;
	}
	
	/**
	 * Deletes every line whose first field equals name, so duplicate entries all go. The shared
	 * cache is not touched here; a later loadPublishPassword sees the changed modification time
	 * and reloads.
	 */
	public static WMSResponse removePublisher(String name)
	{
		WMSResponse resp = new WMSResponse();
		// Trade-show mode logs a warning and reports success without reading or writing the file.
		if (inTradeShowMode)
		{
			int key = SourceDriverNamesListStrings.replace();
			log.warn(SourceDriverNamesListStrings.replace(key * 5 % key != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(76, "") : "", 47 * 3));
			resp.success = true;
			int messageKey = SourceDriverNamesListStrings.replace();
			resp.message = SourceDriverNamesListStrings.replace(messageKey * 2 % messageKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(62, ""), 64 + 86);
			return resp;
		}

		try
		{
			FileInputStream fstream = new FileInputStream(getPublishersFilePath());

			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			 List<String> lines = new ArrayList<String>();
			while ((line = br.readLine()) != null)
			{
				boolean keepLine = true;
				if (!line.startsWith(""))
				{
					int key = SourceDriverNamesListStrings.replace();
					String[] lineparts = line.split(SourceDriverNamesListStrings.replace(key * 4 % key != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(118, "") : "", 62 + 52));
					if (lineparts.length >= 2)
					{
						if (lineparts[0].equals(name))
						{
							keepLine = false;
						}
					}
				}
				// Lines that are kept, including ones that did not split into two parts, are
				// written back unchanged.
				if (keepLine)
					lines.add(line);
			}
			fstream.close();

			// Opening with append false truncates the file. Lines are joined with newlines and no
			// trailing newline is written, which addPublisher depends on.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), false));
			boolean firstLine = true;
			for (String s : lines)
			{
				if (!firstLine)
					out.newLine();
				firstLine = false;
				out.write(s);
			}
			out.close();
			
			resp.success = true;
			int key = SourceDriverNamesListStrings.replace();
			resp.message = SourceDriverNamesListStrings.replace(key * 2 % key == 0 ? "" : SourceDriverNamesListStrings.replace("", 112), 17 * 39);
		}
		catch (Exception e)
		{
			resp.message = e.getMessage();
			int key = SourceDriverNamesListStrings.replace();
			log.warn(SourceDriverNamesListStrings.replace(key * 3 % key != 0 ? SourceDriverNamesListStrings.replace("", 83) : "", 57 * 57), e);
		}
		
		return resp;
	}
	
	/**
	 * Rewrites the password of each line whose first field matches the publisher's name. For
	 * example, the lines "alice x" and "bob y", updated with bob and password z, become "alice x"
	 * and "bob z". If no line matches, the file is rewritten unchanged and success is still
	 * reported.
	 */
	public static WMSResponse updatePublisher(PublisherConfig publisher)
	{
		WMSResponse resp = new WMSResponse();
		if (inTradeShowMode)
		{
			int key = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			log.warn(TranscoderOverlayDecodeAppConfigStrings.valueOf(3 + 67, key * 3 % key != 0 ? SourceDriverNamesListStrings.replace("", 6) : ""));
			resp.success = true;
			int messageKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			resp.message = TranscoderOverlayDecodeAppConfigStrings.valueOf(33 * 11, messageKey * 4 % messageKey != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(9, "") : "");
			return resp;
		}
		
		// A name or password containing a line break would split the entry when the file is
		// reread, so the method returns before writing and leaves success unset.
		if (hasLineBreak(publisher.getName()) || hasLineBreak(publisher.getPassword()))
			return resp;
		
		try
		{
			FileInputStream fstream = new FileInputStream(getPublishersFilePath());

			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			List<String> lines = new ArrayList<String>();
			while ((line = br.readLine()) != null)
			{
				if (!line.startsWith(""))
				{
					int key = TranscoderOverlayDecodeAppConfigStrings.valueOf();
					String[] lineparts = line.split(TranscoderOverlayDecodeAppConfigStrings.valueOf(3 + 43, key * 2 % key != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(69, "") : ""));
					if (lineparts.length >= 2)
					{
						if (lineparts[0].equals(publisher.getName()))
						{
							// The replacement line always separates name and password with a
							// single space.
							line = publisher.getName()+" "+publisher.getPassword();
						}
					}
				}
				lines.add(line);
			}
			fstream.close();

			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), false));
			boolean firstLine = true;
			for (String s : lines)
			{
				if (!firstLine)
					out.newLine();
				firstLine = false;
				out.write(s);
			}
			out.close();
			
			resp.success = true;
			int key = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			resp.message = TranscoderOverlayDecodeAppConfigStrings.valueOf(110 + 38, key * 5 % key == 0 ? "" : SourceDriverNamesListStrings.replace("", 102));
		}
		catch (Exception e)
		{
			resp.message = e.getMessage();
			int key = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			log.warn(TranscoderOverlayDecodeAppConfigStrings.valueOf(344 / 56, key * 3 % key != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(89, "") : ""), e);
		}
		
		return resp;
	}

	/**
	 * Appends one entry without checking whether the name already exists. An empty name or private
	 * password, or one containing a line break, makes it return without writing and without
	 * setting success.
	 */
	public static WMSResponse addPublisher(PublisherConfig publisher)
	{
		WMSResponse resp = new WMSResponse();
		if (inTradeShowMode)
		{
			int key = SourceDriverNamesListStrings.replace();
			log.warn(SourceDriverNamesListStrings.replace(key * 3 % key == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(31, ""), 877 / 164));
			resp.success = true;
			int messageKey = SourceDriverNamesListStrings.replace();
			resp.message = SourceDriverNamesListStrings.replace(messageKey * 4 % messageKey == 0 ? "" : SourceDriverNamesListStrings.replace("", 93), 63 * 43);
			return resp;
		}

		if (publisher.getName().length() != 0 && publisher.getPrivatePassword().length() != 0 && !hasLineBreak(publisher.name) && !hasLineBreak(publisher.privatePassword))
		{

			try
			{
				// The file is opened in append mode.
				BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), true));
				// The removal and update paths leave the file without a trailing newline, so a
				// newline is written first to start a fresh line for the new entry.
				out.newLine();
				out.write(publisher.name + " " + publisher.privatePassword);
				out.close();
				
				resp.success = true;
			}
			catch (IOException e)
			{
				resp.message = e.getMessage();
				int key = SourceDriverNamesListStrings.replace();
				log.warn(SourceDriverNamesListStrings.replace(key * 4 % key != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(103, "") : "", 1209 / 192), e);
			}
		}
		
		return resp;
	}

	/**
	 * Refreshes the cache, then returns the first entry whose name equals the argument exactly. It
	 * returns null when there is no match or when a PublishersConfigException is thrown.
	 */
	public static PublisherConfig getPublisher(String name)
	{
		PublisherConfig publisherConfig = null;
		try
		{
			loadPublishPassword();
			for (PublisherConfig item : staticPublishers)
			{
				if (item.getName().equals(name))
				{
					publisherConfig = item;
					break;
				}
			}
		}
		catch (PublishersConfigException e)
		{
		}

		return publisherConfig;
	}

	
	/**
	 * Builds the URL from this class's REST location and fetches a deserialized PublishersConfig
	 * through the base class. It returns null if a PublishersConfigException is thrown.
	 */
	public static PublishersConfig getObjectFromREST(WMSClientSecurity security)
	{
		PublishersConfig config = null;
		String restUrl;
		try
		{
			restUrl = getUrl(PublishersConfig.class);
			config = (PublishersConfig)getObjectFromREST(restUrl, PublishersConfig.class, security);
		}
		catch (PublishersConfigException e)
		{
		}
		return config;
	}
	
	/**
	 * Delegates the POST body and the current request to a fresh PublisherConfig, then copies its
	 * status onto this response.
	 */
	@Override
	public Representation post( Representation entity )
	{
		PublisherConfig publisherConfig = new PublisherConfig();
		Representation ret = publisherConfig.post(entity, getRequest());
		setStatus(publisherConfig.getStatus());
		// When the delegate recorded an exception, the response body is replaced with that
		// exception's XML.
		if (publisherConfig.currentException!=null)
			getResponse().setEntity(publisherConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return ret;
	}
}
