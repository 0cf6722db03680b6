/*
 * Builds a WebRTC command request from a JSON message received on a WebSocket session, then fills
 * gaps from the session's request URL. createCommandRequest parses the text into nested maps and
 * copies the command, direction, application, stream, session id, SDP and token entries onto the
 * request. Where the JSON gives no application or stream name, it falls back to the names in the
 * URL. setSessionContext is a separate call that attaches the socket, host port, requested domain
 * and remote address details, and getters expose the token values and domain.
 */
package com.lanteza.wms.webrtc.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.webrtc.http.HTTPWebRTCExchangeSessionInfo;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPParser$1;
import com.lanteza.wms.websocket.model.IWebSocketSession;

import java.util.Map;

public class WebRTCCommandRequest extends WebRTCCommandBase
{
	/**
	 * Only used to look up the logger when the JSON cannot be parsed.
	 */
	private static final Class<WebRTCCommandRequest> logClass = WebRTCCommandRequest.class;
	private static final String EMPTY_STRING = "";

	/**
	 * Null until setSessionContext copies the domain name the WebSocket client requested.
	 */
	private String originalRequestDomainName;
	/**
	 * The three token fields stay null unless the JSON carries a token object; they are filled
	 * only by createCommandRequest.
	 */
	private String secureTokenHash = null;
	private String secureTokenStartTime = null;
			
	private String secureTokenEndTime = null;

	public static WebRTCCommandRequest createCommandRequest(String jsonStr, IWebSocketSession wsSession)
	{
		WebRTCCommandRequest commandRequest = new WebRTCCommandRequest();
		// The raw text is stored before parsing, so it is kept even when parsing fails.
		commandRequest.setJSONStr(jsonStr);

		// Stays null for null or unparsable input, which skips every JSON-driven step and leaves
		// only the URL-derived values.
		Map<String, Object> jsonEntries = null; 
		int keySeed;

		try
		{
			if (jsonStr != null)
			{
				ObjectMapper mapper = new ObjectMapper();
				// Lets the parser accept object field names written without quotes.
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
				// Reading into Map.class yields nested JSON objects as maps and numbers as boxed
				// numbers, which is what the later casts to Map and the toString calls rely on.
				jsonEntries = (Map<String, Object>) mapper.readValue(jsonStr, Map.class);
			}
		}
		catch(Exception err)
		{
			// A parse failure is logged and not rethrown, so a request object is still returned.
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			keySeed = WebRTCSDPParser$1.startsWith();
			logger.error(WebRTCSDPParser$1.startsWith(keySeed * 2 % keySeed == 0 ? "" : WebRTCMessageHandler$1.getChars(88, ""), 94 - 41), err);
		}

		if (jsonEntries != null)
		{
			commandRequest.setJSONEntries(jsonEntries);
			
			keySeed = WebRTCSDPParser$1.startsWith();
			String directionStr = (String)jsonEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 3 % keySeed != 0 ? WebRTCSDPParser$1.startsWith("", 31) : "", -41 - -2));
			keySeed = WebRTCSDPParser$1.startsWith();
			String command = (String) jsonEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 4 % keySeed != 0 ? WebRTCMessageHandler$1.getChars(19, "") : "", -32 - -4));
			keySeed = WebRTCSDPParser$1.startsWith();
			Map<String, Object> applicationEntries = (Map<String, Object>)jsonEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 4 % keySeed == 0 ? "" : WebRTCSDPParser$1.startsWith("", 34), 35 * 21));
			keySeed = WebRTCSDPParser$1.startsWith();
			Map<String, Object> localSDPEntries = (Map<String, Object>)jsonEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 4 % keySeed != 0 ? WebRTCMessageHandler$1.getChars(29, "") : "", 518 / 90));
			keySeed = WebRTCSDPParser$1.startsWith();
			Map<String, Object> tokenEntries = (Map<String, Object>)jsonEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 3 % keySeed == 0 ? "" : WebRTCMessageHandler$1.getChars(3, ""), 851 / 142));

			// When the entry is absent, whatever command the base class holds is left untouched.
			if (command != null)
			{
				commandRequest.setCommand(command);
			}
			if (directionStr != null)
			{
				// A direction given at the top level can be replaced below, because the SDP block
				// runs later and sets direction again from the SDP type.
				int direction = WebRTCCommands.directionStringToId(directionStr);
				commandRequest.setDirection(direction);
			}

			if (applicationEntries != null)
			{
				keySeed = WebRTCSDPParser$1.startsWith();
				String applicationName = (String)applicationEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 2 % keySeed != 0 ? WebRTCSDPParser$1.startsWith("", 22) : "", 5 * 13));

				if (applicationName != null)
				{
					final String origApplicationName = applicationName;

					keySeed = WebRTCSDPParser$1.startsWith();
					String appInstanceName = WebRTCSDPParser$1.startsWith(keySeed * 3 % keySeed == 0 ? "" : WebRTCSDPParser$1.startsWith("", 117), 17 * 39);

					final int appNameSlashPos = applicationName.indexOf(EMPTY_STRING);
	
					if (appNameSlashPos >= 0)
					{
						appInstanceName = origApplicationName.substring(appNameSlashPos + 1);
						applicationName = origApplicationName.substring(0, appNameSlashPos);
					}
					
					commandRequest.setApplicationName(applicationName);
					commandRequest.setAppInstanceName(appInstanceName);
				}

				keySeed = WebRTCSDPParser$1.startsWith();
				// Stored even when null; the URL fallback near the end can then supply a stream
				// name.
				String streamName = (String)applicationEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 5 % keySeed != 0 ? WebRTCMessageHandler$1.getChars(20, "") : "", 57 * 55));
				commandRequest.setStreamName(streamName);

				keySeed = WebRTCSDPParser$1.startsWith();
				String sessionId = (String)applicationEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 3 % keySeed == 0 ? "" : WebRTCSDPParser$1.startsWith("", 20), 392 / 114));
				// The session id is set only when present and different from the value it is
				// compared with, so the base class keeps its own id otherwise.
				if (sessionId != null)
				{
					keySeed = WebRTCSDPParser$1.startsWith();
					if (!sessionId.equals(WebRTCSDPParser$1.startsWith(keySeed * 2 % keySeed == 0 ? "" : WebRTCMessageHandler$1.getChars(123, ""), 14 + 57)))
					{
						commandRequest.setSessionId(sessionId);
					}
				}
			}


			// The SDP type sets both the SDP type and the direction from one converted id, so for
			// a request carrying both, the SDP-derived direction is the one kept.
			if (localSDPEntries != null)
			{
				keySeed = WebRTCSDPParser$1.startsWith();
				String type = (String)localSDPEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 3 % keySeed == 0 ? "" : WebRTCSDPParser$1.startsWith("", 76), 45 * 21));
				if (type != null)
				{
					int direction = WebRTCCommands.sdpTypeStringToId(type);
					commandRequest.setDirection(direction);
					commandRequest.setSDPType(direction);
				}

				keySeed = WebRTCSDPParser$1.startsWith();
				String sdpStr = (String)localSDPEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 3 % keySeed != 0 ? WebRTCSDPParser$1.startsWith("", 57) : "", 51 + 48));
				commandRequest.setSDPStr(sdpStr);
			}

			if (tokenEntries != null)
			{
				keySeed = WebRTCSDPParser$1.startsWith();
				if (tokenEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 4 % keySeed == 0 ? "" : WebRTCSDPParser$1.startsWith("", 108), 304 / 64)) == null)
				{
					// An absent end time is stored as null rather than as a string.
					commandRequest.secureTokenEndTime = null;
				}
				else
				{
					keySeed = WebRTCSDPParser$1.startsWith();
					// toString turns a numeric value into its decimal text, so 1500 in the JSON is
					// stored as "1500".
					commandRequest.secureTokenEndTime = tokenEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 2 % keySeed != 0 ? WebRTCSDPParser$1.startsWith("", 87) : "", 50 - 43)).toString();
				}

				keySeed = WebRTCSDPParser$1.startsWith();
				// The hash must be a JSON string, since the value is cast straight to String.
				String secureTokenHashStr = (String)tokenEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 3 % keySeed != 0 ? WebRTCSDPParser$1.startsWith("", 72) : "", 495 / 122));
				commandRequest.secureTokenHash = secureTokenHashStr;

				keySeed = WebRTCSDPParser$1.startsWith();
				if (tokenEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 4 % keySeed != 0 ? WebRTCMessageHandler$1.getChars(113, "") : "", 1058 / 161)) == null)
				{
					commandRequest.secureTokenStartTime = null;
				}
				else
				{
					keySeed = WebRTCSDPParser$1.startsWith();
					commandRequest.secureTokenStartTime = tokenEntries.get(WebRTCSDPParser$1.startsWith(keySeed * 3 % keySeed != 0 ? WebRTCMessageHandler$1.getChars(62, "") : "", 57 - 16)).toString();
				}
			}
		}
		
		// wsSession must be non-null here, because its request URL is read without a check; the
		// second argument is passed as true.
		DirectStreamingURL dsURL = new DirectStreamingURL(wsSession.getReqURL(), true);

		// The query string comes from the connection URL on every call, whatever the JSON held.
		commandRequest.setQueryStr(dsURL.getQueryStr());
		
		// Read after JSON processing so the fallbacks below see what the command supplied.
		String applicationNameFromCommand = commandRequest.getApplicationName();
		String sessionStreamName = commandRequest.getStreamName();
		
		if (!StringUtils.isEmpty(applicationNameFromCommand) && !applicationNameFromCommand.equals(WebRTCSDPParser$1.startsWith((keySeed = WebRTCSDPParser$1.startsWith()) * 5 % keySeed != 0 ? WebRTCMessageHandler$1.getChars(66, "") : "", 910 / 150))) {
			// the application named in the command is kept
		}
		else if (!dsURL.getAppName().equals(WebRTCSDPParser$1.startsWith((keySeed = WebRTCSDPParser$1.startsWith()) * 2 % keySeed != 0 ? WebRTCMessageHandler$1.getChars(83, "") : "", 36 - -54)))
		{
			commandRequest.setApplicationName(dsURL.getAppName());
			commandRequest.setAppInstanceName(dsURL.getAppInstanceName());
		}
		
		// The URL stream name is used only when the command's stream name is null or empty and the
		// URL one is not empty.
		if (StringUtils.isEmpty(sessionStreamName) && !dsURL.getStreamName().equals(EMPTY_STRING) )
		{
			commandRequest.setStreamName(dsURL.getStreamName());
		}		
		
		return commandRequest;
	}

	/**
	 * Copies connection details onto the request; it is not called by createCommandRequest, so a
	 * caller must invoke it to have the port, domain and addresses filled in.
	 */
	public void setSessionContext(IWebSocketSession wsSession, HTTPWebRTCExchangeSessionInfo sessionInfo)
	{
		try {
				// localPort is an inherited field and takes the port from the exchange session
				// info.
				localPort = sessionInfo.getHostPort();
				this.originalRequestDomainName = wsSession.getRequestedDomainName();
				
				String remoteIpAddress = wsSession.getRemoteIpAddress();
				// Null remote values are skipped, so any address already set on the request is
				// kept.
				if (remoteIpAddress != null)
					setRemoteIpAddress(remoteIpAddress);
				
				String remoteHost = wsSession.getRemoteHost();
				if (remoteHost != null)
					setRemoteHost(remoteHost);
				
				setWebSocketSession(wsSession);
		} 
		catch(WebRTCCommandRequest$ParseException ex) {}
	}
	
	public String getOriginalRequestDomainName()
	{
		return originalRequestDomainName;
	}

	public String getSecureTokenHash() {
		return secureTokenHash;
	}

	public String getSecureTokenStartTime() {
		return secureTokenStartTime;
	}

	public String getSecureTokenEndTime() {
		return secureTokenEndTime;
	}
	
}
