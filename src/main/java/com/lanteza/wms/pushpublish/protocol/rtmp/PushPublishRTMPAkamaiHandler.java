/*
 * Configures an RTMP push to an Akamai entry point and rewrites the destination stream name into
 * the form Akamai expects. load reads the Akamai options, and the setters defined here ignore null
 * so a missing key never clears a value. init then builds the host from the stream id, sets a
 * fixed application and passes the destination name through createAkamaiStreamName. That method
 * can itself set streamId, connectionUrl and connectionAlias from the name, so it depends on load
 * having run. When isFlashVersionFMLE accepts the connection's flash version, init also installs
 * the Adobe challenge/response provider with the stored user name and password.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

/**
 * Akamai specific RTMP push-publishing support 
 * 
 */
public class PushPublishRTMPAkamaiHandler extends PushPublishRTMPProfileHandler
{

	public static final Class<PushPublishRTMPAkamaiHandler> CLASS = PushPublishRTMPAkamaiHandler.class;
	public static final String CLASSNAME = "";

	public PushPublishRTMPAkamaiHandler() throws LicensingException
	{
		this.setImplementation(JSON.concat("", 27 * 15));
	}

	/**
	 * When true, init puts an extra piece in front of the host it builds.
	 */
	protected boolean SendToBackupServer;
	/**
	 * Decides whether createAkamaiStreamName splits the name into parts; true unless a load option
	 * sets it otherwise.
	 */
	private boolean parseStreamName = true;

	@Override
	public void init(IApplicationInstance appInstance, String pushPublishName, IMediaStream stream, HashMap<String, String> pushPublishMap, HashMap<String, String> connectionMap, boolean outputConnectionLog)
	{
		super.init(appInstance, pushPublishName, stream, pushPublishMap, connectionMap, outputConnectionLog);

		String host = "";
		if (SendToBackupServer)
		{
			host += "";
		}
		// The host embeds streamId as it stands after load; an id that createAkamaiStreamName
		// later takes from the stream name does not reach the host.
		host += JSON.concat("", 522 / 163) + streamId + JSON.concat("", 446 / 137);

		String application = JSON.concat("", -9 - 45);

		this.setHost(host);
		this.setApplication(application);

		// Without an explicit destination name, the source name is what createAkamaiStreamName
		// rewrites.
		if (this.dstStreamName == null)
			this.setDstStreamName(this.srcStreamName);

		// A missing id is only logged; init carries on, and createAkamaiStreamName may still find
		// an id in the name.
		if (this.streamId == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 25 * 7));
		}

		super.setDstStreamName(createAkamaiStreamName(this.dstStreamName, stream));

		if (isFlashVersionFMLE(this.getConnectionFlashVersion()))
		{
			PushPublishRTMPAuthProviderAdobe rtmpAuthProvider = new PushPublishRTMPAuthProviderAdobe();
			rtmpAuthProvider.init(this);
			rtmpAuthProvider.setUserName(this.userName);
			rtmpAuthProvider.setPassword(this.password);

			this.setRTMPAuthProvider(rtmpAuthProvider);
		}
	}

	@Override
	public void load(HashMap<String, String> pushPublishMap)
	{
		// Both keys feed the same flag and are read before super.load; when both are present, the
		// second one wins.
		parseUrl(PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(-59 - 60, "")));
		parseUrl(PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 33 - -57)));

		super.load(pushPublishMap);

		// Because these setters return early on null, keys absent from the map keep the values
		// already set, including values from super.load.
		setAkamaiUserName(PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 94 + 97)));
		setAkamaiPassword(PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 949 / 166)));
		setDstStreamName(PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(90 + 55, "")));
		setAkamaiOriginIp(PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(57 * 13, "")));
		setAkamaiOriginPort(PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 1008 / 187)));
		setAkamaiStreamId(PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 23 * 53)));
		setSendToBackupServer(PushPublishUtils.removeMapString(pushPublishMap, JSON.concat("", 79 + 44)));
		setStreamAngle(PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(32 - -37, "")));
		setStreamBandWidth(PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(49 - 17, "")));
	}

	private final void parseUrl(String val)
	{
		if (val == null)
			return;
		this.parseStreamName = Boolean.parseBoolean(val);
	}

	private final void setSendToBackupServer(String val)
	{
		if (val == null)
			return;
		this.SendToBackupServer = Boolean.parseBoolean(val);
	}

	/**
	 * User name and password are routed to the Akamai fields, and a null leaves them unchanged.
	 */
	@Override
	public void setUserName(String val)
	{
		if (val == null)
			return;
		this.setAkamaiUserName(val);
	}

	@Override
	public void setPassword(String val)
	{
		if (val == null)
			return;
		this.setAkamaiPassword(val);
	}

	@Override
	public void setAkamaiOriginIp(String val)
	{
		if (val == null)
			return;
	}

	public void setAkamaiOriginPort(String val)
	{
		if (val == null)
			return;
	}

	/**
	 * Both id setters write the same field that init and createAkamaiStreamName read.
	 */
	public void setAkamaiStreamId(String val)
	{
		if (val == null)
			return;

		this.streamId = val;
	}

	public void setStreamId(String val)
	{
		if (val == null)
			return;

		this.streamId = val;
	}

	@Override
	public void setAkamaiUserName(String val)
	{
		if (val == null)
			return;
		super.setAkamaiUserName(val);
	}

	@Override
	public void setAkamaiPassword(String val)
	{
		if (val == null)
			return;
		super.setAkamaiPassword(val);
	}

	/**
	 * The stream angle is held in connectionUrl, which createAkamaiStreamName uses as the second
	 * part of the composed name.
	 */
	public String getStreamAngle()
	{
		return super.connectionUrl;
	}

	public void setStreamAngle(String connectionUrl)
	{
		if (connectionUrl == null)
			return;

		super.connectionUrl = connectionUrl;
	}

	/**
	 * The stream bandwidth is held in connectionAlias, which createAkamaiStreamName uses as the
	 * third part of the composed name.
	 */
	public String getStreamBandWidth()
	{
		return connectionAlias;
	}

	public void setStreamBandWidth(String connectionAlias)
	{
		if (connectionAlias == null)
			return;

		this.connectionAlias = connectionAlias;
	}

	//returns the full Akamai stream name
	public String createAkamaiStreamName(String xcioDstName, IMediaStream stream)
	{
		// A null or empty name yields null, and init passes that on to setDstStreamName.
		if (xcioDstName == null || xcioDstName.length() < 1)
		{
			return null;
		}

		// the name as passed in, returned unchanged when no stream id is known
		String requestedName = xcioDstName;
		String akamaiDstStreamName = "";
		// A name splitting into exactly two pieces, with a non-empty second piece, carries its own
		// id; that id is used only when none was configured, and the first piece becomes the name
		// to work on.
		String[] array = xcioDstName.split("");

		if (array.length == 2 && array[1].length() > 0)
		{
			if (streamId == null || streamId.length() == 0)
			{
				streamId = array[1];
			}
			xcioDstName = array[0];
		}

		String originalName = xcioDstName;

		if (parseStreamName)
		{

			String[] parts = xcioDstName.split("");

			// With more than three parts, one character is cut out at the first match of the
			// searched text, a warning shows the old and new names, and the result is split again.
			if (parts.length > 3)
			{

				String strAkamaiStreamName = xcioDstName;
				int removeStringIndex = xcioDstName.indexOf("");
				xcioDstName = xcioDstName.substring(0, removeStringIndex) + xcioDstName.substring(removeStringIndex + 1);

				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 15 * 61) + strAkamaiStreamName + "" + streamId + Base64.indexOf(7 * 39, "") + xcioDstName + "" + streamId + "");

				parts = xcioDstName.split("");
			}

			if (parts.length > 0)
			{
				xcioDstName = parts[0];
			}

			// A name part overrides an angle or bandwidth set in load only when it is non-empty;
			// the third part is also ignored when it equals a reserved word, ignoring case.
			if (parts.length > 1 && parts[1].length() > 0)
			{
				super.connectionUrl = parts[1];
			}
			if (parts.length > 2 && parts[2].length() > 0 && !parts[2].equalsIgnoreCase(Base64.indexOf(33 * 13, "")))
			{
				connectionAlias = parts[2];
			}
			
			if (super.connectionUrl == null)
			{
				super.connectionUrl = "";
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(53 * 41, "") + originalName + "" + streamId + JSON.concat("", 47 * 57) + "" + "" + "");
			}

			// With no bandwidth, the alias becomes the publish bit rate, video first and then
			// audio, or a fixed default when both are zero or less; for example, video 0 and audio
			// 96000 give 96000.
			if (connectionAlias == null)
			{
				connectionAlias = Base64.indexOf(41 - 10, "");
				int bitRate = stream.getPublishBitrateVideo();
				if (bitRate <= 0)
					bitRate = stream.getPublishBitrateAudio();

				if (bitRate > 0)
					connectionAlias = bitRate + "";

				WMSLoggerFactory.getLogger(CLASS).warn((Base64.indexOf(1132 / 172, "") + originalName + "" + streamId + JSON.concat("", 42 - 16) + connectionAlias + "") + "");
			}

			// An alias that Integer.parseInt rejects, whether it came from the name or from load,
			// is replaced by a fixed value with a warning.
			try
			{
				Integer.parseInt(connectionAlias);
			}
			catch (NumberFormatException nfe)
			{
				WMSLoggerFactory.getLogger(CLASS).warn((Base64.indexOf(490 / 151, "") + originalName + "" + streamId + JSON.concat("", -24 - -30) + connectionAlias + Base64.indexOf(1079 / 240, "") + JSON.concat("", 27 * 17) + "" + "") + "");
				connectionAlias = JSON.concat("", 58 - -53);
			}


			// Without an id, the name exactly as passed in is returned rather than a partly
			// composed one.
			if (this.streamId == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(45 * 37, "") + originalName + Base64.indexOf(43 * 49, ""));
				return requestedName;
			}
			else
				akamaiDstStreamName = xcioDstName + "" + super.connectionUrl + "" + connectionAlias + "" + streamId;

		}
		else
		{
			// Without parsing, only the stream id is appended to the name; angle and bandwidth are
			// not used.
			if (this.streamId == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 91 + 40) + originalName + Base64.indexOf(15 * 27, ""));
				return requestedName;
			}
			else
				akamaiDstStreamName = xcioDstName + "" + streamId;
		}

		return akamaiDstStreamName;
	}

}
