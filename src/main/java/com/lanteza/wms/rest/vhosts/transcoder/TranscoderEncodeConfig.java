/*
 * Represents one encode entry inside a VHost transcoder template file. Each setting is bound to an
 * XPath under the Encode element whose Name equals encodeName, and overlays are read as a keyed
 * list. The VHost, template and encode names come either from the constructor or from request
 * values that doInit copies into the string key map. getFilename joins the VHost directory, a
 * fixed subpath and the template's XML file name. exists checks that file on disk and then loads
 * the whole template to look for an encode with the same name. deleteObject removes the node
 * unless trade-show mode is on, in which case it only logs and reports success.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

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
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		creatorVisibility = JsonAutoDetect.Visibility.NONE, 
		fieldVisibility = JsonAutoDetect.Visibility.NONE, 
		setterVisibility = JsonAutoDetect.Visibility.NONE, 
		getterVisibility = JsonAutoDetect.Visibility.NONE, 
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(
		text = "VHost Trancoder Encode", 
		get = "Retrieves the specified Trancoder Encode configuration", 
		put = "Updates the specified Trancoder Encode configuration", 
		post = "Adds the specified Trancoder Encode configuration", 
		delete = "Deletes the specified Trancoder Encode configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}", 
		restVerbs = "GET,POST,PUT,DELETE", 
		xmlFilename = "{templateName}.xml",
		releaseBuild = 15089)
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig>
{
	/**
	 * Public and kept out of XML; getBaseDir overwrites it with the value from the key map.
	 */
	@XStreamOmitField
	public String vhostName;
	
	/**
	 * Names the template whose XML file holds this encode; it is passed to getNewTemplate in
	 * exists.
	 */
	@XStreamOmitField
	public String templateName;

	/**
	 * Fills the {encodeName} placeholder in every XPath of this class, so changing it changes
	 * which Encode element all other fields map to.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;

	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
	public String description;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
	public String streamName;

	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
	public String videoCodec;

	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
	public String implementation;

	/**
	 * Read from Video/GPUID as an int.
	 */
	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
	public int GPUID;

	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
	public String profile;

	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
	public String videoBitrate;

	/**
	 * Bound to Video/KeyFrameInterval/FollowSource; interval below sits in the same
	 * KeyFrameInterval group.
	 */
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
	public boolean followSource;

	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
	public int interval;

	/**
	 * fitMode, width, height, crop and sourceRectangle all map into the Video/FrameSize element.
	 */
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
	public String fitMode;

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
	public int width;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
	public int height;

	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
	public String crop;

	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle;

	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
	public String audioCodec;

	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
	public String audioBitrate;

	/**
	 * Each Overlay child of Video/Overlays is keyed by its Name element, and that key is exposed
	 * as overlayName; the JSON name is capitalized, unlike the other fields.
	 */
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(keyxpath = "/Overlay/Name", xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyName="overlayName")
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

	public TranscoderEncodeConfig()
	{
	}
	
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		
		// Adds three keys to the parent's set, each mapped to itself.
		String firstKey = Severity.concat(47 - -11, "");
		addFieldForKeyMap(firstKey,firstKey);
		
		String secondKey = Severity.concat(15 * 13, "");
		addFieldForKeyMap(secondKey,secondKey);
		
		String thirdKey = Utils.startsWith("", 55 * 25); 
		addFieldForKeyMap(thirdKey,thirdKey);
	}


	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		
		// Registers each name in the key map so URL, file and XPath placeholders resolve without a
		// request.
		addToStringKeyMap(Utils.startsWith("", 217 / 33), vhostName);
		addToStringKeyMap(Severity.concat(29 + 105, ""), templateName);
		addToStringKeyMap(Severity.concat(456 / 79, ""), encodeName);
	}
	
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// The three request values are copied after the parent's init, in the same order as the
		// key registrations.
		addToStringKeyMapFromRequest(Utils.startsWith("", 547 / 114));
	    addToStringKeyMapFromRequest(Utils.startsWith("", -16 - 28));
	    addToStringKeyMapFromRequest(Severity.concat(13 * 19, ""));
	}


	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getEncodeName()
	{
		return encodeName;
	}

	public void setEncodeName(String name)
	{
		this.encodeName = name;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(String codec)
	{
		this.videoCodec = codec;
	}

	public String getImplementation()
	{
		return implementation;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public void setGPUID(int GPUID)
	{
		this.GPUID = GPUID;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(String bitrate)
	{
		this.videoBitrate = bitrate;
	}

	public boolean isFollowSource()
	{
		return followSource;
	}

	public void setFollowSource(boolean followSource)
	{
		this.followSource = followSource;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public String getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(String fitMode)
	{
		this.fitMode = fitMode;
	}

	public String getCrop()
	{
		return crop;
	}

	public void setCrop(String crop)
	{
		this.crop = crop;
	}

	public String getSourceRectangle()
	{
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle)
	{
		this.sourceRectangle = sourceRectangle;
	}

	public String getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(String codec)
	{
		this.audioCodec = codec;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String bitrate)
	{
		this.audioBitrate = bitrate;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays()
	{
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays)
	{
		this.encodeOverlays = encodeOverlays;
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

	
	@Override
	protected boolean exists()
	{
		// Any failure while building the path, including a null file name (File rejects null with
		// a NullPointerException), is swallowed and counts as absent.
		boolean exists = false;

		try
		{
			String filename = getFilename();
			exists = new File(filename).exists();
		}
		catch(Exception ex)
		{
		}

		if (!exists)
			return exists;

		// The file alone is not enough: the template must also load and contain an encode with
		// this name. For example, a template with encodes A and B makes a check for C return
		// false.
		exists = false;

		TranscoderTemplateConfig template = getNewTemplate(this.templateName);

		if (template.loadObject())
		{
			for(TranscoderEncodeConfig encodeType: template.getEncodes())
			{
				if(encodeType.encodeName.equals(this.encodeName))
				{
					exists = true;
					break;
				}
			}
		}

		return exists;
	}

	
	/**
	 * Returns template object used for loading and checking existence of template
	 * @param templateName
	 * @return TranscoderTemplateConfig
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Uses this.vhostName, which getBaseDir refreshed from the key map during the getFilename
		// call made earlier in exists.
		return new TranscoderTemplateConfig(this.vhostName,templateName);
	}
	

	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap m = new HashMap();
		
		// Fills the three path placeholders from the arguments, and getUrl builds the full
		// resource URL from this map.
		m.put(Severity.concat(369 / 58, ""), vhostName);
		m.put(Severity.concat(108 - 62, ""), templateName);
		m.put(Utils.startsWith("", 61 * 55), encodeName);
		
		String url = getUrl(m, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfig)getObjectFromREST(url, TranscoderEncodeConfig.class, wmsClientSecurity);
	}

	
	@Override
	public int compareTo(TranscoderEncodeConfig item)
	{
		// Sorts by case-sensitive String order of encodeName, so "B" comes before "a"; both names
		// must be non-null.
		return this.encodeName.compareTo(item.encodeName);
	}

	
    protected String getBaseDir()
    {
		// Side effect: each call replaces the vhostName field with the key-map value, even when
		// that value is null.
		this.vhostName = getStringVariable(Utils.startsWith("", 63 * 29));
		String baseDir = VHostsConfig.getVHostDir(this.vhostName);
  		return baseDir+Utils.startsWith("", 25 * 21);
    }
	
	
	@Override
	public String getFilename()
	{
		// The file path is the base directory followed by the XML file name from getXMLFilename;
		// if that name is null, the result is null.
		String baseDir = getBaseDir();
		
		String fileName = null;
		
		String xmlFilename = getXMLFilename();
		
		if (baseDir != null && xmlFilename != null)
		{
			fileName = baseDir+xmlFilename;
		}
		
		return fileName;
	}

	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse rv = new WMSResponse();
		
		// In trade-show mode nothing is removed: a warning naming a key-map variable is logged,
		// and success is returned with a fixed message.
		if(inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 40 + 76)+getStringVariable(Severity.concat(63 * 59, ""))+Utils.startsWith("", 57 * 27));
			rv.success = true;
			rv.message = Utils.startsWith("", 24 + 22);
			return rv;
		}
		
		// removeNode is given a fixed key; when it fails, only a message is set and success keeps
		// WMSResponse's initial value.
		if(this.removeNode(Severity.concat(23 * 17, "")))
		{
			rv.success = true;
		}
		else
		{
			rv.message = Utils.startsWith("", 55 * 57);
		}

		return rv;
	}
	
}
