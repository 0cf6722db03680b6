/*
 * Exposes, over REST GET and PUT, the stream map file of one application, whose path is held in
 * that application's XML settings. On load, the base class reads the XML first. loadXMLNode then
 * expands environment variables in the path through pathMap and parses each line of the file into
 * a BuyDRMStreamMapConfig, sorted by its order. On save, the base class writes the XML, then
 * saveObjectToFile rewrites the whole map file from the current list. The list is shared state
 * between the two: a load clears and refills it, and a save writes it back in order.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSDescription(text="Application BuyDRMStreamMaps", get="Retrieves the BuyDRM stream mapfile for the specified Application", put="Updates the BuyDRM stream mapfile for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/buydrmmapfile", restVerbs="GET,PUT", xmlFilename="Application.xml", releaseBuild=15089)
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * One line of the map file: a stream name plus three IDs, positioned by order.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;
		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;
		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;

		@XStreamOmitField
		protected boolean removed;

		public BuyDRMStreamMapConfig()
		{
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public String getKeyID()
		{
			return keyID;
		}

		public void setKeyID(String keyID)
		{
			this.keyID = keyID;
		}

		public String getContentID()
		{
			return contentID;
		}

		public void setContentID(String contentID)
		{
			this.contentID = contentID;
		}

		public String getMediaID()
		{
			return mediaID;
		}

		public void setMediaID(String mediaID)
		{
			this.mediaID = mediaID;
		}

		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}

		/**
		 * Sorts ascending by order, with equal orders comparing as 0. Collections.sort is stable,
		 * so tied entries keep their list order.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig o)
		{
			if (this.order > o.order)
				return 1;
			else if (this.order < o.order)
				return -1;
			return 0;
		}
	}
	
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root="/Root/Application",name="drmBuyDRMStreamNameMapFile", defaultValue="")
	protected String drmBuyDRMStreamNameMapFile;
	
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();	

	/**
	 * Returns the live list rather than a copy, so callers' changes affect what the next save
	 * writes.
	 */
	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}
	
	public String getDrmBuyDRMStreamNameMapFile()
	{
		return drmBuyDRMStreamNameMapFile;
	}

	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile)
	{
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	public BuyDRMStreamMapsConfig()
	{
	}

	public BuyDRMStreamMapsConfig(String serverName, String vhost)
	{
		super(serverName, vhost);
	}

	@Override
	public boolean loadXMLNode(Node node, String path)
	{
		if (super.loadXMLNode(node, path))
		{
			setPathMap();
			// The path is expanded with the server and vhost values from pathMap. It is recomputed
			// below if the query parameter overrides it.
			String drmBuyDRMStreamNameMapFile2 = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile, pathMap);

			if (this.queryParam != null)
			{
				// A query parameter starting with the matched prefix replaces the configured path:
				// its first nine characters are dropped and the rest becomes the path. The field
				// itself is overwritten, so a later save targets that path too.
				if (this.queryParam.toLowerCase().startsWith(Severity.concat(14 + 76, "")))
				{
					this.drmBuyDRMStreamNameMapFile = this.queryParam.substring(9);
					drmBuyDRMStreamNameMapFile2 = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile, pathMap);
				}
			}
			// Cleared before reading, so a reload replaces entries instead of appending. If the
			// path is empty or the file is missing, the list stays empty.
			buyDRMStreamMapList.clear();

			if (drmBuyDRMStreamNameMapFile2 != null && !drmBuyDRMStreamNameMapFile2.isEmpty())
			{
				try
				{
					File f = new File(drmBuyDRMStreamNameMapFile2);
					if (f.exists())
					{
						// The file's last-modified time in milliseconds, as text, becomes the
						// config version.
						this.version=f.lastModified()+"";
						FileInputStream fstream = new FileInputStream(drmBuyDRMStreamNameMapFile2);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String line;
						int count = 0;
						while ((line = br.readLine()) != null)
						{
							String[] parts = line.split("");
							// Lines that do not split into exactly two parts are skipped and
							// consume no order number.
							if (parts.length == 2)
							{
								// Strips the first and last character of the second part, so
								// "xabcy" becomes "abc".
								parts[1] = parts[1].substring(1, parts[1].length() - 1);
								BuyDRMStreamMapConfig buyDRMStreamMapConfig = new BuyDRMStreamMapConfig();
								buyDRMStreamMapConfig.streamName = parts[0];
								// Orders count only accepted lines. With three lines where the
								// second is malformed, the entries get orders 0 and 1.
								buyDRMStreamMapConfig.order = count++;
								String[] parts2 = parts[1].split("");
								for(int i=0; i<parts2.length; i++)
								{
									String[] parts3 = parts2[i].split("");
									// Name/value pairs that do not split into two are ignored. If
									// a name repeats, the later value wins.
									if (parts3.length==2)
									{
										// The name is lowercased and trimmed, so key matching
										// ignores case and surrounding spaces; the value is kept
										// untrimmed.
										String name = parts3[0].toLowerCase().trim();
										if (name.equals(Utils.startsWith("", 31 - -46)))
											buyDRMStreamMapConfig.keyID = parts3[1];
										if (name.equals(Utils.startsWith("", 51 + 29)))
											buyDRMStreamMapConfig.contentID = parts3[1];
										if (name.equals(Utils.startsWith("", -9 - -31)))
											buyDRMStreamMapConfig.mediaID = parts3[1];
									}

								}

								buyDRMStreamMapList.add(buyDRMStreamMapConfig);
							}
						}
						in.close();
						// The list is sorted so it follows order, which matches file order after a
						// fresh read.
						Collections.sort(buyDRMStreamMapList);
						return true;
					}
				}
				catch (FileNotFoundException e)
				{
					log.warn(Severity.concat(37 * 51, "") + path,e);
				}
				catch (IOException e)
				{
					log.warn(Severity.concat(39 * 5, "") + path,e);
				}
			}

		}
		// Reached when the base load fails, no path is set, the file does not exist, or reading
		// throws.
		return false;
	}

	@Override
	protected WMSResponse saveObjectToFile(String path)
	{
		WMSResponse response = null;

		// In trade-show mode, success is reported but neither the XML nor the map file is written.
		if (inTradeShowMode)
		{
			log.warn(Severity.concat(3 * 61, "") + path + Utils.startsWith("", 366 / 86));
			response = new WMSResponse();
			response.success = true;
			response.message = Severity.concat(1381 / 210, "");
			return response;
		}

		// The map file is touched only after the base XML save succeeds.
		response = super.saveObjectToFile(path);
		if (response.isSuccess())
		{
			setPathMap();
			String drmBuyDRMStreamNameMapFile2 = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile, pathMap);

			// A null saveFieldList means every field is saved. Otherwise the map file is rewritten
			// only when the matched field name is listed.
			if (this.saveFieldList == null || this.saveFieldList.contains(Severity.concat(25 * 57, "")))
			{
				if (drmBuyDRMStreamNameMapFile2 != null && !drmBuyDRMStreamNameMapFile2.isEmpty() && response.isSuccess())
				{
					response.success = true;
		
					// Sorting first makes the written line order follow each entry's order value.
					Collections.sort(buyDRMStreamMapList);
		
					try
					{
						// Append is false, so the file is truncated and fully rewritten from the
						// list.
						BufferedWriter out = new BufferedWriter(new FileWriter(new File(drmBuyDRMStreamNameMapFile2), false));
						for (BuyDRMStreamMapConfig buyDRMStreamMapConfig : buyDRMStreamMapList)
						{
							// String concatenation writes a null ID as the text "null".
							String line = buyDRMStreamMapConfig.streamName 
									+ Utils.startsWith("", 967 / 252) 
									+ Severity.concat(44 + 69, "") + buyDRMStreamMapConfig.keyID +"" 
									+ Severity.concat(396 / 70, "") + buyDRMStreamMapConfig.contentID +"" 
									+ Severity.concat(21 * 29, "") + buyDRMStreamMapConfig.mediaID +"";
		
							out.write(line);
							out.newLine();
						}
						out.close();
		
						response.success = true;
						response.message = Utils.startsWith("", -7 - 4);
					}
					catch (Exception e)
					{
						// The exception text becomes the response message. The success flag is
						// left as the base save set it.
						response.message = e.getMessage();
						log.warn(Utils.startsWith("", 63 - -29) + path,e);
					}
				}
			}
		}

		return response;
	}


	/**
	 * Adds no checks beyond the base class.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

    public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity wmsClientSecurity)
    {
    	// Passes an empty id, so no suffix is appended to the URL.
    	return getObjectFromREST(serverName, vhostName, "",  wmsClientSecurity);
    }

    public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String drmSystemId,  WMSClientSecurity wmsClientSecurity)
    {
		// Fills the path placeholders with the server and vhost names so ConfigBase.getUrl can
		// build the REST address.
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Severity.concat(929 / 157, ""), serverName);
		pathMap.put(Utils.startsWith("", 372 / 124), vhostName);
		String url = ConfigBase.getUrl(pathMap, BuyDRMStreamMapsConfig.class);

		// A non-empty id is URL-encoded and appended. If the encoding name is unsupported, a
		// warning is logged and the request goes out without the suffix.
		if (drmSystemId != null && !drmSystemId.isEmpty())
		{
			try
			{
				url += "" + URLEncoder.encode(drmSystemId, Utils.startsWith("", 374 / 82));
			}
			catch (UnsupportedEncodingException e)
			{
				log.warn(Utils.startsWith("", 41 * 29) + drmSystemId, e);
			}
		}		
		return (BuyDRMStreamMapsConfig) ConfigBase.getObjectFromREST(url, BuyDRMStreamMapsConfig.class, wmsClientSecurity);
    }
}
