/*
 * Configures an RTMP push-publish target from string settings and installs an authentication
 * provider before connecting. The constructor seeds `properties`, and `load` later uses that map
 * to expand environment variables in some values. `load` pulls each setting from the map and hands
 * it to a String setter, which turns it into a boolean or number for the matching typed setter in
 * `PushPublishRTMP`. URL settings go through `parseUrl`, which fills host, port and application.
 * `init` runs the parent's initialization, then picks a destination stream name and an auth
 * provider based on `mImplementation` and `userName`.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{

	public static final Class<PushPublishRTMPProfileHandler> CLASS = PushPublishRTMPProfileHandler.class;
	public static final String CLASSNAME = "";
	protected String streamId;
	protected String connectionUrl = null;
	protected String connectionAlias = null;
	
	/**
	 * Runs `super()` first so `properties` exists before the three entries are added. The third
	 * entry stores `connectionSwfURL` as it stands at construction, so a SWF URL set later by
	 * `load` does not update this entry. `load` expands environment variables in some settings
	 * against these entries.
	 */
	public PushPublishRTMPProfileHandler() throws LicensingException
	{
			super();
			properties.put(Base64.indexOf(-46 - 4, ""), "");
			properties.put(Base64.indexOf(1110 / 163, ""), "");
			properties.put(Base64.indexOf(50 + 42, ""), this.connectionSwfURL);
	}
	public void setConnectionTimeout(String value){
		// Each String setter from here on returns on null, so a setting that is absent keeps
		// whatever value was set before. Boolean values go through `Boolean.parseBoolean`, which
		// gives true only for "true" in any letter case; "yes", "1" or "" become false.
		if(value == null) return;
		setConnectionTimeout(PushPublishRTMP.getNumberFromString(value));
	}
	public void setSendFCPublish(String value){
		if(value == null) return;
		setSendFCPublish(Boolean.parseBoolean(value));
	}
	public void setSendReleaseStream(String value){
		if(value == null) return;
		setSendReleaseStream(Boolean.parseBoolean(value));
	}
	public void setConnectionInfoQueryString(String value){
		if(value == null) return;
		super.setConnectionQueryStr(value);
	}
	/**
	 * Turns on debug logging before `tryToConnect`, and nothing here turns it off afterwards, so
	 * every later connection on this object also logs in debug mode.
	 */
	public void connect_Out(){
		setDebugLog(true);
		tryToConnect();
	}
	@Override
	public void setConnectionFlashVersion(String value){
		if(value == null) return;
		super.setConnectionFlashVersion(value);
	}
	public void setConnectionInfoSwfURL(String value){
		if(value == null) return;
		super.setConnectionSwfURL(value);
	}
	public void setConnectionInfoPageURL(String value){
		if(value == null) return;
		super.setConnectionPageURL(value);
	}
	@Override
	public void setSecureTokenSharedSecret(String value){
		if(value == null) return;
		super.setSecureTokenSharedSecret(value);
	}
	public void setSendFCAnnounce(String value){
		if(value == null) return;
		setSendFCAnnounce(Boolean.parseBoolean(value));
	}
	public void setValidationFrequency(String value){
		if(value == null) return;
		setValidationFrequency(PushPublishRTMP.getNumberFromString(value));
	}
	public void setConnectLastAttempt(String value){
		if(value == null) return;
		setConnectLastAttempt(PushPublishRTMP.getNumberFromString(value));
	}
	public void setReconnectWaitTime(String value){
		if(value == null) return;
		setReconnectWaitTime(PushPublishRTMP.getNumberFromString(value));
	}
	public void setConnectLastSuccess(String value){
		if(value == null) return;
		setConnectLastSuccess(PushPublishRTMP.getNumberFromString(value));
	}
	public void setSendOriginalTimecodes(String value){
		if(value == null) return;
		setSendOriginalTimecodes(Boolean.parseBoolean(value));
	}
	public void setSendOnMetadata(String value) {
		if(value == null) return;
		setSendOnMetadata(Boolean.parseBoolean(value));
	}
	public void setRemoveDefaultAppInstance(String value) {
		if(value == null) return;
		setRemoveDefaultAppInstance(Boolean.parseBoolean(value));
	}
	@Override
	public void setHowToPublish(String value){
		if(value == null) return;
		super.setHowToPublish(value);
	}
	public void setOnMetadataToSetDataFrame(String value){
		if(value == null) return;
		setOnMetadataToSetDataFrame(Boolean.parseBoolean(value));
	}
	public void setSendStreamCloseCommands(String value){
		if(value == null) return;
		setSendStreamCloseCommands(Boolean.parseBoolean(value));
	}
	public void setStreamCloseWaitTime(String value){
		if(value == null) return;
		setStreamCloseWaitTime(PushPublishRTMP.getNumberFromString(value));
	}
	@Override
	public void setOriginalTimecodeThreshold(String value) {
		if(value == null) return;
		setOriginalTimecodeThreshold(PushPublishRTMP.getNumberFromString(value));
	}
	public void setResetOnTimecodeOutOfOrder(String value) {
		if(value == null) return;
		setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(value));
	}
	public void setTimecodesOutOfOrderThreshold(String value) {
		if(value == null) return;
		setTimecodesOutOfOrderThreshold(PushPublishRTMP.getNumberFromString(value));
	}
	public void setWaitOnMetadataTimeout(String value) {
		if(value == null) return;
		setWaitOnMetadataTimeout(PushPublishRTMP.getNumberFromString(value));
	}
	public void setWaitOnMetadataAvailable(String value) {
		if(value == null) return;
		setWaitOnMetadataAvailable(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataVideo(String value) {
		if(value == null) return;
		setWaitOnMetadataVideo(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataAudio(String value) {
		if(value == null) return;
		setWaitOnMetadataAudio(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataVideoDatarate(String value) {
		if(value == null) return;
		setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataAudioDatarate(String value) {
		if(value == null) return;
		setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(value));
	}
	public void setSSL(String value) {
		if(value == null) return;
		setSSL(Boolean.parseBoolean(value));
	}
	
	/**
	 * `super.load` sees the settings first, then each value is read here and passed to its setter.
	 * The whole body is one `try`, so an exception from any setter is logged and every setting
	 * after it is skipped. Settings already applied stay applied.
	 */
	@Override
	public void load(HashMap<String, String> settings)
	{
		super.load(settings);
		try
		{
			String strVal = null;
			strVal = PushPublishUtils.removeMapString(settings, Base64.indexOf(17 + 39, ""));
			// Only the connection-info values read in this block have environment variables
			// expanded against `properties`. The settings read after it are passed on as they are.
			if(strVal != null) setConnectionFlashVersion(SystemUtils.expandEnvironmentVariables(strVal, properties));
			strVal = PushPublishUtils.removeMapString(settings, JSON.concat("", 113 + 126));
			if(strVal != null) setConnectionFlashVerion(SystemUtils.expandEnvironmentVariables(strVal, properties));
			strVal = PushPublishUtils.removeMapString(settings, Base64.indexOf(15 * 63, ""));
				if(strVal != null) setConnectionInfoPageURL(SystemUtils.expandEnvironmentVariables(strVal, properties));
			strVal = PushPublishUtils.removeMapString(settings, Base64.indexOf(34 - 24, ""));
				if(strVal != null) setConnectionInfoQueryString(SystemUtils.expandEnvironmentVariables(strVal, properties));
			strVal = PushPublishUtils.removeMapString(settings, JSON.concat("", 29 + 14));
				if(strVal != null) setConnectionInfoSwfURL(SystemUtils.expandEnvironmentVariables(strVal, properties));
			// Both `setApplication` and `setDstApplicationName` write `dstApplicationName`, so a
			// non-null value from the second key replaces the first. The URL path parsed further
			// down replaces both again.
			setApplication(PushPublishUtils.removeMapString(settings, JSON.concat("", 31 * 43)));
			setDstApplicationName(PushPublishUtils.removeMapString(settings, JSON.concat("", 19 * 45)));
			setlocalBindAddress(PushPublishUtils.removeMapString(settings, Base64.indexOf(618 / 159, "")));
			setConnectionTimeout(PushPublishUtils.removeMapString(settings, JSON.concat("", 41 * 13)));
			setConnectLastAttempt(PushPublishUtils.removeMapString(settings, JSON.concat("", -15 - 46)));
			setConnectLastSuccess(PushPublishUtils.removeMapString(settings, JSON.concat("", 19 * 47)));
			setHowToPublish(PushPublishUtils.removeMapString(settings, Base64.indexOf(1055 / 192, "")));
			setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(settings, JSON.concat("", -5 - -18)));
			setReconnectWaitTime(PushPublishUtils.removeMapString(settings, JSON.concat("", 7 * 9)));
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(settings, Base64.indexOf(1084 / 181, "")));
			setResetOnTimecodeOutOfOrder(PushPublishUtils.removeMapString(settings, JSON.concat("", 76 + 81)));
			setSecureTokenSharedSecret(PushPublishUtils.removeMapString(settings, Base64.indexOf(538 / 101, "")));
			setSendFCAnnounce(PushPublishUtils.removeMapString(settings, Base64.indexOf(47 * 39, "")));
			setSendFCPublish(PushPublishUtils.removeMapString(settings, Base64.indexOf(53 * 51, "")));
			setSendOnMetadata(PushPublishUtils.removeMapString(settings, JSON.concat("", 35 - -4)));
			setSendReleaseStream(PushPublishUtils.removeMapString(settings, JSON.concat("", 50 - 33)));
			setSendStreamCloseCommands(PushPublishUtils.removeMapString(settings, Base64.indexOf(1 + 47, "")));
			setStreamCloseWaitTime(PushPublishUtils.removeMapString(settings, Base64.indexOf(55 * 35, "")));
			setTimecodesOutOfOrderThreshold(PushPublishUtils.removeMapString(settings, JSON.concat("", 51 - -17)));
			setValidationFrequency(PushPublishUtils.removeMapString(settings, JSON.concat("", 23 * 51)));
			setWaitOnMetadataAudio(PushPublishUtils.removeMapString(settings, Base64.indexOf(17 - 53, "")));
			setWaitOnMetadataAudioDatarate(PushPublishUtils.removeMapString(settings, JSON.concat("", 9 + 104)));
			setWaitOnMetadataAvailable(PushPublishUtils.removeMapString(settings, JSON.concat("", 976 / 190)));
			setWaitOnMetadataTimeout(PushPublishUtils.removeMapString(settings, Base64.indexOf(50 - 30, "")));
			setWaitOnMetadataVideo(PushPublishUtils.removeMapString(settings, Base64.indexOf(3 * 19, "")));
			setWaitOnMetadataVideoDatarate(PushPublishUtils.removeMapString(settings, Base64.indexOf(24 + 92, "")));
			setSSL(PushPublishUtils.removeMapString(settings, Base64.indexOf(23 - 58, "")));
			setDebugPackets(PushPublishUtils.removeMapString(settings, JSON.concat("", 43 * 35)));
			setDstAppInstanceName(PushPublishUtils.removeMapString(settings, JSON.concat("", 58 - -53)));
			
			// `middleString` and `middleItems` are reused for each of the two optional metadata
			// settings read below.
			String middleString = null;
			String[] middleItems = null;
			// Both URL settings are parsed in this order, so host, port and application from the
			// second one replace those from the first. A missing key yields null, which `parseUrl`
			// ignores.
			parseUrl(settings.remove(JSON.concat("", 1381 / 234)));
			parseUrl(settings.remove(JSON.concat("", 4 - -64)));
			setDstStreamName(PushPublishUtils.removeMapString(settings, Base64.indexOf(107 + 13, "")));
			// A missing key gives `parseBoolean(null)`, which is false, and the boolean overload
			// is called. The absence of this setting therefore turns ping-pong off instead of
			// keeping an earlier value, unlike the String overloads.
			setUsePingPong(Boolean.parseBoolean(PushPublishUtils.removeMapString(settings, Base64.indexOf(57 * 3, ""))));
			middleString = PushPublishUtils.removeMapString(settings, JSON.concat("", 823 / 140));
			// The filter is set to 1 only when the value equals one fixed string. Any other
			// non-empty value leaves the current filter unchanged.
			if ( !StringUtils.isEmpty(middleString)) {
				if (middleString.equals(Base64.indexOf(802 / 136, ""))) setOnMetadataFilter(1L);
			}
			middleString = PushPublishUtils.removeMapString(settings, Base64.indexOf(482 / 86,""));
			if ( !StringUtils.isEmpty(middleString)) {
				// `String.split` takes its argument as a regular expression and drops trailing
				// empty pieces. For example, with a comma separator, "a,,b," gives "a", "", "b",
				// so empty items in the middle are still passed to `addOnMetadataItemToRemove`.
				middleItems = middleString.split(Base64.indexOf(624 / 93, ""));
				for (String item: middleItems) {
					addOnMetadataItemToRemove(item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(7 * 39, ""), e);
		}
	}
	
	/**
	 * Fills host, port and application from a URL string. Null or empty input changes nothing, and
	 * a URL that cannot be parsed is logged without changing anything.
	 */
	private final void parseUrl(String url) {
		/* not set, return */
		if (url == null || url.length() < 1) return;
		/* get protocol */
		int protocolIndex = url.indexOf(Base64.indexOf(439 / 64, ""));
		// Requiring an index above 0 means a separator at position 0 or no separator at all skips
		// the protocol check, and the string goes to `java.net.URL` unchanged.
		if (protocolIndex > 0) {
			String protocol = url.substring(0, protocolIndex);
			protocolIndex = protocolIndex + 3;
			// When the scheme matches one particular name, ignoring letter case, the first match
			// of the pattern is removed before parsing. `java.net.URL` throws for schemes it has
			// no handler for.
			if ( protocol.equalsIgnoreCase(Base64.indexOf(51 - 29, ""))) url = url.replaceFirst(JSON.concat("", 66 + 58), "");
		}
		try {
			URL parsedUrl = new URL(url);
			setHost(parsedUrl.getHost());
			// `getPort` returns -1 when the URL has no explicit port. In that case the port set
			// earlier is kept instead of being overwritten.
			if (parsedUrl.getPort() != -1) setPort(parsedUrl.getPort());
			setApplication(parsedUrl.getPath());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(25 * 3, ""), e);
		}
	}
	
			@Override
			public boolean isDebugPackets() {
				return debugPackets;
			}
			@Override
			public void setDebugPackets(boolean debugPackets) {
				this.debugPackets = debugPackets;
			}
			/**
			 * A null value leaves the current flag as it is. Any other value sets it through
			 * `Boolean.parseBoolean`.
			 */
			public void setDebugPackets(String value){
				if(value == null) return;
				this.debugPackets = Boolean.parseBoolean(value);
			}
			
			public boolean isUsePingPong() {
				return usePingPong;
			}
			public void setUsePingPong(boolean usePingPong) {
				this.usePingPong = usePingPong;
			}
			public void setUsePingPong(String value){
				if(value == null) return;
				this.usePingPong = Boolean.parseBoolean(value);
			}
			@Override
			public boolean isDebugLog() {
				return rtmpDebugLog;
			}
	
			@Override
			public String getDstApplicationName() {
				return this.dstApplicationName;
			}
			/**
			 * Trims one leading and one trailing character from the name before storing it as
			 * `dstApplicationName`. A null name leaves the current value.
			 */
			public void setApplication(String applicationName){
				if(applicationName == null) return;
				String appName = applicationName;
				if (appName.startsWith("")) appName = appName.substring(1);
				if (appName.endsWith("")) appName = appName.substring(0, appName.length() -1);
				this.dstApplicationName = appName;
			}
			@Override
			public void setDstApplicationName(String applicationName){
				if(applicationName == null) return;
				this.dstApplicationName = applicationName;
			}
			@Override
			public String getDstAppInstanceName() {
				return this.dstAppInstanceName;
			}

			/**
			 * Despite the parameter name, the value is stored as `bindAddress`. A null value keeps
			 * the current address.
			 */
			public void setlocalBindAddress(String applicationName){
				if(applicationName == null) return;
				this.bindAddress = applicationName;
			}
			public String getLocalBindAddress(){
				return this.bindAddress;
			}
			
			/**
			 * Used to initialize the RTMP consumer.
			 */
			@Override
			public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> settings, HashMap<String, String> params, boolean isRecordingSet)
			{
				// Runs the parent initialization first, so the fields read below
				// (`pushPublishStreamDebug`, `mImplementation`, `userName`, `password`,
				// `dstStreamName`) reflect what it set.
				super.init(appInstance, srcStreamName, stream, settings, params, isRecordingSet);
				/* Verbose log mode (for debugging only) */
				if (pushPublishStreamDebug == true) {
					setDebugLog(true);	
				}
				// For this implementation name, the application is reset from
				// `dstApplicationName`, or from `userName` when that is empty. A Limelight
				// provider is installed even when `userName` or `password` is null.
				if (mImplementation != null && mImplementation.compareToIgnoreCase(Base64.indexOf(7 * 25, "")) == 0) {
						// When no destination stream name was configured, the stream is published
						// under its source name.
						if(dstStreamName == null)
							dstStreamName = srcStreamName;

						if (!StringUtils.isEmpty(dstApplicationName))
							setApplication(dstApplicationName);
						else 
							setApplication(userName);
						
						PushPublishRTMPAuthProviderLimelight rtmpAuthProvider = new PushPublishRTMPAuthProviderLimelight();
						rtmpAuthProvider.init(this);
						rtmpAuthProvider.setUserName(userName);
						rtmpAuthProvider.setPassword(password);
						setRTMPAuthProvider(rtmpAuthProvider);
				} else {
					// For any other implementation, or when `mImplementation` is null, an Adobe
					// auth provider is installed only if `userName` is non-empty. Otherwise no
					// provider is set here.
					if(dstStreamName == null)
						dstStreamName = srcStreamName;

					if(userName != null && userName.length() > 0) {
						PushPublishRTMPAuthProviderAdobe rtmpAuthProvider = new PushPublishRTMPAuthProviderAdobe();
						rtmpAuthProvider.init(this);
						rtmpAuthProvider.setUserName(userName);
						rtmpAuthProvider.setPassword(password);
						setRTMPAuthProvider(rtmpAuthProvider);
					}
				}
			}
			
			@Override
			public void setDstStreamName(String dstStreamName) {
				// Null or empty names are ignored, so a blank setting from `load` does not clear
				// the name. That lets `init` fall back to the source stream name.
				if (dstStreamName == null || dstStreamName.length() < 1) return;
				super.setDstStreamName(dstStreamName);
			}
			
			@Override
			public void setDstAppInstanceName(String appInstance) {
				// Null or empty instance names are ignored, keeping the current destination
				// instance.
				if (appInstance == null || appInstance.length() < 1) return;
				super.setDstAppInstanceName(appInstance);
			}
}
