/*
 * Loads and saves the Verimatrix stream-to-resource map file named by the
 * drmVerimatrixStreamToResourceMapperPath property, and presents its lines as a list of
 * VerimatrixStreamMapConfig entries. loadXMLNode first lets the base class read the XML. It then
 * expands the path, may take the filename from queryParam instead, and parses each line into a
 * stream name plus key/value properties. saveObjectToFile saves the XML through the base class,
 * and only if that succeeds does it rewrite the map file, one line per entry. Entries are sorted
 * by their order field, which loading assigns from line position.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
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
import com.lanteza.wms.rest.WMSXMLList;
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

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSDescription(text = "Application VerimatrixStreamMaps",  
get = "Retrieves the Verimatrix stream mapfile for the specified Application",
put = "Updates the Verimatrix stream mapfile for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/verimatrixmapfile", 
	restVerbs = "GET,PUT", xmlFilename="Application.xml" , releaseBuild = 15089)
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{

	/**
	 * May contain ${...} placeholders; loading and saving both expand it against pathMap before
	 * touching the file.
	 */
	@JsonProperty("filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath",	defaultValue = "")
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	/**
	 * Initialized so that loadXMLNode can call clear and add on it. The setter can still replace
	 * it with null.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@WMSXMLList(xpath = "", keyName = "", keyxpath = "")
	@XStreamImplicit(itemFieldName = "VerimatrixStreamMap")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();
	
	
	
	public String getDrmVerimatrixStreamToResourceMapperPath() {
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath) {
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}

	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList() {
		return verimatrixStreamMapList;
	}

	/**
	 * Stores the given list reference itself, so later changes the caller makes to that list show
	 * up here.
	 */
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList) {
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}

	public VerimatrixStreamMapsConfig()
	{
	}
	
	public VerimatrixStreamMapsConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public static VerimatrixStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity security)
	{
		// An empty application name means no name segment is appended.
		return getObjectFromREST(serverName, vhostName, "", security);
	}

	public static VerimatrixStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put(Severity.concat(59 * 43, ""), serverName);
		keys.put(Severity.concat(1319 / 191, ""), vhostName);

		String url = getUrl(keys, VerimatrixStreamMapsConfig.class);
		if (appName != null && !appName.isEmpty())
		{
			// The application name is URL-encoded. If the charset is rejected, a warning is logged
			// and the URL is fetched without the name.
			try
			{
				url += "" + URLEncoder.encode(appName, Utils.startsWith("", 59 + 39));
			}
			catch (UnsupportedEncodingException e)
			{
				log.warn(Utils.startsWith("", 14 + 123) + appName, e);
			}
		}

		return (VerimatrixStreamMapsConfig) getObjectFromREST(url, VerimatrixStreamMapsConfig.class, security);
	}
	
	@Override
	public boolean loadXMLNode(Node node, String filename){
			
		// Stays false unless the base load succeeds, the file exists and reading finishes without
		// an IOException.
		boolean retVal=false;
		if (super.loadXMLNode(node, filename))
		{
			// setPathMap runs first, because the expansion on the next line reads pathMap.
			setPathMap();
			
			String path=SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath,pathMap);
			// When queryParam starts with the given prefix, compared case-insensitively, the text
			// after its first nine characters replaces the stored path. A later save then writes
			// to that file.
			if(queryParam!=null && queryParam.toLowerCase().startsWith(Utils.startsWith("", 8 - -57)))
			{
				String filename1=queryParam.substring(9);
				drmVerimatrixStreamToResourceMapperPath=filename1;
				path= SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath,pathMap);
			}
			
			// The list is cleared even when no file can be read, so a missing file leaves an empty
			// list and a false result.
			verimatrixStreamMapList.clear();

			if (path!=null && !path.isEmpty()){
				try
				{
					File file=new File(path);
					if(file.exists()){
						// The version becomes the file's last-modified time in milliseconds, as
						// text.
						this.version=file.lastModified()+"";
						FileInputStream fstream = new FileInputStream(path);
						DataInputStream in = new DataInputStream(fstream);
						// No charset is passed to InputStreamReader, so the platform default
						// charset decodes the file.
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						// Only lines that are accepted advance idx, so order runs 0, 1, 2 and so
						// on over kept lines, and skipped lines leave no gaps.
						long idx=0;
						while ((strLine = br.readLine()) != null)
						{
							String smapparts[]=strLine.split("");
							// Lines that do not split into exactly two parts are skipped. The
							// second part loses its first and last characters; for example, a part
							// of 7 characters keeps characters 1 to 5.
							if(smapparts.length==2){
								smapparts[1]=smapparts[1].substring(1, smapparts[1].length()-1);
								VerimatrixStreamMapConfig sm=new VerimatrixStreamMapConfig();
								sm.streamName=smapparts[0]; sm.order=(int)(idx++);
								String streamproperties[]=smapparts[1].split("");
								for(int i=0;i<streamproperties.length;i++){
									String sparts[]=streamproperties[i].split("");
									// A property must split into exactly two pieces. Its key is
									// lowercased and trimmed, but its value is used untrimmed.
									if(sparts.length==2){
										String key=sparts[0].toLowerCase().trim();
										// A value that is not a number only loses that one
										// property; its field stays 0 and the rest of the line is
										// still read. Unknown keys are ignored, and a repeated key
										// keeps its last value.
										try
										{
											if(key.equals(Utils.startsWith("", 37 * 41)))
												sm.resID=sparts[1];
											if(key.equals(Severity.concat(99 + 84, "")))
												sm.posCount=Integer.parseInt(sparts[1]);
											if(key.equals(Severity.concat(976 / 208, "")))
												sm.keyInterval=Integer.parseInt(sparts[1]);
										}
										catch(NumberFormatException e){}
									}

								}
								verimatrixStreamMapList.add(sm);
							}
						}
						// Closing the DataInputStream also closes the FileInputStream beneath it.
						in.close();	
						// The entries already rise by order, and Collections.sort is stable, so
						// file order is kept.
						Collections.sort(verimatrixStreamMapList);
						retVal=true;
					}
				}
				catch (FileNotFoundException e)
				{
					// The warning names the XML filename, not the map path. The result stays
					// false, and after an IOException the list can hold the entries read so far.
					log.warn(Utils.startsWith("", 9 * 31) + filename, e);
				}
				catch (IOException e)
				{
					log.warn(Utils.startsWith("", 2 - -1) + filename, e);
				}

			}
		}
		return(retVal);
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response=new WMSResponse();
		// In trade-show mode nothing is written, yet success is still reported.
		if(inTradeShowMode){ 
			log.warn(Utils.startsWith("", 104 + 11)+filename+Severity.concat(791 / 224, ""));
			response.success=(true);
			response.message=Severity.concat(409 / 114, "");
			return (response);
		}
		// The map file is written only after the base save succeeds.
		response=super.saveObjectToFile(filename);
		if(response.isSuccess())
		{
			setPathMap();
			String path=SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath,pathMap);
			
			// A null saveFieldList means all fields are saved. Otherwise the map is written only
			// when the list contains the entry named by the Utils.startsWith call.
			if ((saveFieldList == null || saveFieldList.contains(Utils.startsWith("", -28 - -63))) && path != null && !path.isEmpty())
			{
				// Sorting first makes the file's line order follow the order values a client sent,
				// so changing order values reorders the file.
				Collections.sort(verimatrixStreamMapList);
				
				try
				{
					// Passing false to FileWriter truncates the file, so its whole content is
					// replaced.
					BufferedWriter out = new BufferedWriter(new FileWriter(new File(path), false));
					for (VerimatrixStreamMapConfig sm:verimatrixStreamMapList)
					{
						// Each line is built from the fixed separators plus the stream name,
						// resID, posCount and keyInterval, which are the parts loadXMLNode reads
						// back. A null resID is written as the text null.
						String line="";
						line+=sm.streamName;
						line+=Severity.concat(35 - 34, "");
						line+=Severity.concat(41 - 62, "")+sm.resID+"";
						line+=Utils.startsWith("", 53 * 13)+sm.posCount+"";
						line+=Utils.startsWith("", 105 + 72)+sm.keyInterval+"";
						out.write(line);
						out.newLine();
					}
					out.close();
					response.success=(true);
					response.message=Severity.concat(769 / 114, "");
				}
				catch (Exception e)
				{
					response.message=e.getMessage();
					log.warn(Severity.concat(19 - -5, "")+path, e);
				}
			}
		}
		return(response);
	}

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

	
	/**
	 * Holds one line of the map file; Comparable puts entries in ascending order of their order
	 * field.
	 */
	@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename="", releaseBuild = 15089)
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{
		/**
		 * XStream skips this field and it has no JSON property.
		 */
		@XStreamOmitField
		protected boolean removed;
		
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		
		@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;
		
		@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
		
		@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;


	
		public VerimatrixStreamMapConfig()
		{
		}
		
		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public String getResID() {
			return resID;
		}

		public void setResID(String resID) {
			this.resID = resID;
		}

		public int getPosCount() {
			return posCount;
		}

		public void setPosCount(int posCount) {
			this.posCount = posCount;
		}

		public int getKeyInterval() {
			return keyInterval;
		}

		public void setKeyInterval(int keyInterval) {
			this.keyInterval = keyInterval;
		}

		public boolean isRemoved() {
			return removed;
		}

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}

		/**
		 * Uses direct comparisons rather than subtraction, so extreme values cannot overflow. For
		 * example, order 2 against 5 gives -1, and two equal orders give 0.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig vsma)
		{
			if(this.order > vsma.order)
				return(1);
			else if(this.order < vsma.order)
				return(-1);
			return(0);
		}

	}

}
