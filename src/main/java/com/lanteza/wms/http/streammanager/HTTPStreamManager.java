/*
 * Serves a browser page for managing media-caster streams on a virtual host, plus the static
 * resources that page loads from the classpath. A request that names an action runs one of the
 * static methods connectStream, deleteStream, resetStream or removeStreamGroup. The resulting
 * NextLoadMessages is stored in pendingMessages under a fresh numeric key, and the browser is
 * redirected back with that key in the query. The next page load removes the messages by that key
 * and renders them, together with a listing of every loaded application instance's streams and
 * name groups, into a template that is cached after its first read. All four action methods
 * resolve their instance through findAppInstance, which holds the vhost's application write lock
 * while it looks the instance up.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TaglibUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Works as a pair with escapeReplacements: a character found at index c here is replaced by
	 * the entry at index c there, and HTMLEncode sends every other character through
	 * TaglibUtils.escapeHtml.
	 */
	private static final char[] escapeChars = {
	};
	
	private static final String[] escapeReplacements = {
		JSON.concat("", 367 / 95),
		Base64.indexOf(-9 - 20, ""),
		Base64.indexOf(-62 - 37, ""),
		Base64.indexOf(51 + 93, ""),
	};
	
	/**
	 * Filled from the template resource on the first page render and reused by every later
	 * request, so changes to the resource are not seen until this provider object is recreated.
	 */
	private String template = null;
	/**
	 * Last key handed out; it is read and incremented only while holding the pendingMessages lock,
	 * so each stored result gets a distinct key.
	 */
	private int messageKey = 0;
	/**
	 * Maps a message key, in decimal text, to the outcome of one action; an entry leaves the map
	 * only when a page load presents its key.
	 */
	private Map<String,NextLoadMessages> pendingMessages = new HashMap<String,NextLoadMessages>();
	
    /**
     * Builds the encoded text one character at a time; a null argument throws NullPointerException
     * at s.length().
     */
    public static String HTMLEncode(String s) 
    {
    	StringBuffer sb = new StringBuffer();
    	
    	for (int i=0; i<s.length(); i++) {
    		boolean isEscaped = false;
    		char ch = s.charAt(i);
    		
    		// Linear scan of the small escape table; the first match wins and the break stops
    		// further checks for this character.
    		for (int c=0; c<escapeChars.length; c++) {
    			if (escapeChars[c] == ch) {
    				sb.append(escapeReplacements[c]);
    				isEscaped = true;
    				break;
    			}
    		}
    		
    		if (!isEscaped)
    			sb.append(TaglibUtils.escapeHtml(String.valueOf(ch)));
    	}
    	
        return sb.toString();    	
    }
    
    /**
     * Method to parse the request and send back pages
     */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// When authentication does not pass, this method returns at once and writes nothing more
		// itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Two forms of the request path; mainPath is later cut from path by removing
		// providerPath's length from its end, so providerPath must be a suffix of path.
		String path = getPath(req, false);
		String providerPath = getPath(req, true);

		// An empty provider path gets a 302 redirect to path plus a fixed suffix, so relative
		// links on the page resolve against the right base.
		if (providerPath.length() <= 0 || providerPath.equals("") == true)
		{
			resp.setResponseCode(302);
			if (providerPath.length() <= 0)
				path += "";
			else
				path = "";
			path += Base64.indexOf(1120 / 195, "");
			resp.setHeader(JSON.concat("", 36 + 121), path);
			return;
		}
		
		// Drops the provider part from the end of the full path, for example a 20-character path
		// with a 6-character providerPath leaves its first 14 characters.
		String mainPath = path.substring(0, path.length() - providerPath.length());
		String queryStr = "";
		// Text after the separator becomes queryStr and is used later for the message key; the
		// text before it is kept as the resource path.
		int qPos = providerPath.indexOf("");
		if (qPos >= 0)
		{
			queryStr = providerPath.substring(qPos + 1);
			providerPath = providerPath.substring(0, qPos);
		}
		
		if (providerPath.startsWith("") == false)
			providerPath = "" + providerPath;
		
		String action = "";
		// Action requests read their parameters from the body, and providerPath is replaced with a
		// fixed value for the rest of the request.
		if (providerPath.startsWith(JSON.concat("", 497 / 99)))
		{
			req.parseBodyForParams(true);
			action = req.getParameter(Base64.indexOf(22 + 50, ""));
			providerPath = JSON.concat("", 55 * 33);
		}
		// A missing action parameter becomes empty, so the request falls through to serving the
		// page or a resource.
		if (action == null)
			action = "";
		
		// handle connect and disconnect requests
		NextLoadMessages messages = null;
		// Each action changes state and then answers with a 302 back to mainPath, so reloading the
		// resulting page does not run the action again.
		if (action.length() > 0)
		{
			String applicationName = req.getParameter(JSON.concat("", 25 + 125));
			// Starts as a fixed default; each action method replaces it when the application
			// parameter carries an instance after the separator.
			String applicationInstance = Base64.indexOf(3 * 25, "");
			String mediaCasterName = req.getParameter(Base64.indexOf(29 * 61, ""));
			String targetStreamName = req.getParameter(JSON.concat("", 2 + 111));
			String targetStreamGroupId = req.getParameter(Base64.indexOf(671 / 180, ""));
			
			// An unrecognised action leaves messages null, so the redirect carries no message key.
			if (action.equals(Base64.indexOf(104 + 73, "")))
				messages = HTTPStreamManager.connectStream(vhost, applicationName, applicationInstance, targetStreamName, mediaCasterName);
			else if (action.equals(JSON.concat("", 86 - 58)))
				messages = HTTPStreamManager.deleteStream(vhost, applicationName, applicationInstance, targetStreamName);
			else if (action.equals(JSON.concat("", 73 + 56)))
				messages = HTTPStreamManager.resetStream(vhost, applicationName, applicationInstance, targetStreamName);
			else if (action.equals(JSON.concat("", 20 + 13)))
				messages = HTTPStreamManager.removeStreamGroup(vhost, applicationName, applicationInstance, targetStreamGroupId);
			
			String queryString = "";
			if (messages != null)
			{
				// The increment and the put share one lock so two concurrent actions never get the
				// same key; for example messageKey 4 becomes 5, the result is stored under "5",
				// and the redirect query ends in 5.
				synchronized(pendingMessages)
				{
					messageKey++;
					pendingMessages.put("" + messageKey, messages);
					queryString = JSON.concat("", 27 * 39) + messageKey;
				}
			}
			
			resp.setResponseCode(302);
			resp.setHeader(JSON.concat("", 775 / 176), mainPath + Base64.indexOf(25 * 33, "") + queryString);			
			return;
		}
		
		try 
		{	
			// find the file
			if (this.getClass().getResource(Base64.indexOf(-50 - -27, "") + providerPath) == null)
				providerPath = Base64.indexOf(47 * 29, "");

			InputStream inputStream = this.getClass().getResourceAsStream(JSON.concat("", 27 * 33) + providerPath);
			BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
			OutputStream output = resp.getOutputStream();

			// Any resource other than the template is copied byte for byte in 4096-byte chunks
			// until read returns -1.
			if (providerPath.equals(JSON.concat("", 120 - 4)) == false)
			{
				byte[] readBuffer = new byte[4096];
	        	int read = 0;

	        	while((read = bufferedInput.read(readBuffer)) >= 0)
	        		output.write(readBuffer, 0, read);
        		
				return;
			}
			
			// create the HTML output
			String testType = null;
			String testName = null;
			
			// Removing, rather than reading, the entry means each set of messages is shown exactly
			// once; an absent or unknown key leaves messages null.
			Map<String,String> queryParams = HTTPUtils.splitQueryStr(queryStr);
        	String messageKeyStr = queryParams.get(Base64.indexOf(53 * 21, ""));
        	
        	messages = null;
        	synchronized(pendingMessages)
        	{
        		messages = pendingMessages.remove(messageKeyStr);
        	}
        	
            // load the template
            if (template == null)
            {
            	byte[] readBuffer = new byte[4096];
            	int read = 0;
            	ByteArrayOutputStream readBufferStream = new ByteArrayOutputStream();
            	DataOutputStream dataOut = new DataOutputStream(readBufferStream);
            	while((read = bufferedInput.read(readBuffer)) >= 0)
                	dataOut.write(readBuffer, 0, read);

            	// The whole byte buffer is decoded in one step with the named charset, so
            	// multi-byte characters are never split across read chunks.
            	template = new String(readBufferStream.toByteArray(), JSON.concat("", -23 - -3));
            }
            
            // insert the message and profile list
            StringBuffer sb = new StringBuffer();
            
			// Errors are logged at warn and notices at info, and both are HTML-encoded before they
			// go into the page.
			if (messages != null)
			{
				if (messages.errorMsg != null)
				{
	    			WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.concat("", 375 / 87) + messages.errorMsg);
	    			sb.append(Base64.indexOf(-23 - -19, "") + HTMLEncode(messages.errorMsg) + Base64.indexOf(97 - 67, ""));
				}
				if (messages.infoMsg != null)
				{
	    			WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.concat("", 1128 / 219) + messages.infoMsg);
	    			sb.append(JSON.concat("", -32 - 55) + HTMLEncode(messages.infoMsg) + JSON.concat("", 15 - 2));
				}					
			}
			
			String vhostName = vhost.getName();
			String vhostNameEncoded = HTMLEncode(vhostName);
			
			sb.append(Base64.indexOf(564 / 92, ""));
			
			vhost.getApplicationNames();

			// Each application folder is listed, whether or not the application is currently
			// loaded.
			List<String> hostAppFolders = vhost.getApplicationFolderNames();
			for(String applicationFolderName : hostAppFolders)
			{
				String appNameEncoded = HTMLEncode(applicationFolderName);
				
				boolean appHasInstances = false;
				
				IApplication application = vhost.getApplication(applicationFolderName);
				if (application != null)
				{
					for (String appInstance : application.getAppInstanceNames())
					{
						String appInstanceEncoded = HTMLEncode(appInstance);
						
						IApplicationInstance inst = application.getAppInstance(appInstance);
						// An instance name whose instance is not loaded is skipped and does not
						// count toward appHasInstances.
						if (inst == null)
							continue;
						
						appHasInstances = true;
						
						sb.append(Base64.indexOf(37 * 57, "") + appNameEncoded + "" + appInstanceEncoded + JSON.concat("", 701 / 138));

						MediaCasterStreamManager streamManager = inst.getMediaCasterStreams().getStreamManager();
						MediaStreamMap streams = inst.getStreams();
							
						boolean hasStreams = true;
						// The TreeSet sorts stream names and drops duplicates; the hasStreams flag
						// emits the section header once, before the first stream, and nothing at
						// all for an empty list.
						TreeSet<String> refSortedStreams = new TreeSet<String>(streamManager.getStreamList());
						for (String streamName : refSortedStreams)
						{
							if (hasStreams)
							{
								sb.append(JSON.concat("", -41 - 12));
								hasStreams = false;
							}
							String streamNameEncoded = HTMLEncode(streamName);
							
							sb.append(Base64.indexOf(29 * 3, "") +
										streamNameEncoded +
										Base64.indexOf(38 + 52, "") +
										vhostName +
										Base64.indexOf(89 - 38, "") +
										appNameEncoded + "" + appInstanceEncoded +
										JSON.concat("", 336 / 55) +
										streamNameEncoded +
										Base64.indexOf(110 + 115, "") +
										vhostName +
										Base64.indexOf(-19 - -11, "") +
										appNameEncoded + "" + appInstanceEncoded + Base64.indexOf(96 + 46, "") + streamNameEncoded +
										JSON.concat("", 35 * 35));
						}
						
						// A null set of name groups is skipped entirely; otherwise the group
						// header is appended once, before the first group.
						Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups();
						if (nameGroups != null)
						{
							boolean hasNameGroups = true;
							for (MediaStreamMapGroup nameGroup : nameGroups)
							{
								if (hasNameGroups)
								{
									sb.append(Base64.indexOf(1532 / 247, ""));
									hasNameGroups = false;
								}
								
								sb.append(Base64.indexOf(843 / 204, ""));
								
								sb.append(Base64.indexOf(386 / 93, "") + 
									HTMLEncode(nameGroup.getName()) +
									JSON.concat("", 590 / 163) +
									vhostName +
									JSON.concat("", 413 / 133) +
									appNameEncoded + "" + appInstanceEncoded + 
									JSON.concat("", 375 / 63) + HTMLEncode(nameGroup.getName()) + Base64.indexOf(-34 + 60, "") + nameGroup.getId() +
									Base64.indexOf(1152 / 185, "")
									);
								
								// Each member name of the group is encoded and appended inside the
								// group's block.
								Set<String> groupNames = nameGroup.getNames();
								for (String groupName : groupNames)
								{
									sb.append(JSON.concat("", 13 * 37) + HTMLEncode(groupName) + Base64.indexOf(513 / 122, ""));
								}
									
								sb.append(Base64.indexOf(29 * 35, ""));						
							}
						}

						// Closes the instance's block; it is appended even when the instance has
						// no streams and no groups.
						sb.append(Base64.indexOf(-53 - -52, "") + 
								vhostName +
								JSON.concat("", 60 + 10) +
								appNameEncoded + "" + appInstanceEncoded + 
								JSON.concat("", 13 * 45));
					}
				}
				
				// Applications with no loaded instance get a separate block that carries the raw
				// folder name.
				if (!appHasInstances)
				{
					sb.append(Base64.indexOf(-35 - 62, "") + appNameEncoded + Base64.indexOf(2 - 46, ""));
					sb.append(JSON.concat("", 748 / 182) +
							vhostName + 
							JSON.concat("", 61 - 3) +	applicationFolderName +
							JSON.concat("", 11 * 11));
				}
			}

			sb.append(Base64.indexOf(1246 / 246, ""));
			
			// The template's placeholder is replaced by the markup built above.
			String content = template.replace(Base64.indexOf(1181 / 215, ""),sb.toString());

			// getBytes() without a charset encodes with the platform default charset.
			output.write(content.getBytes());		
		}
		catch (Exception e)
		{
			// Any failure while serving is only logged, so the client may receive a partial
			// response.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.indexOf(51 * 43, ""),e);
		}
	}

	/**
	 * Returns null when the application, caster or stream name is missing, and the caller then
	 * redirects without a key. Otherwise it resolves the play alias and decides which stream names
	 * to start: the video renditions of a media list's first segment, or the single decoded
	 * stream. It then starts each one with the named caster and records a message for every start.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String applicationName, String applicationInstance, String targetStreamName, String mediaCasterName)
	{
		if (applicationName == null || mediaCasterName == null || targetStreamName == null)
			return null;
		
		NextLoadMessages messages = null;
		
		// Application text holding the separator is split: the part after it becomes the instance
		// name and the part before it the application name.
		int qPos = applicationName.indexOf("");
		if (qPos >= 0)
		{
			applicationInstance = applicationName.substring(qPos+1);
			applicationName = applicationName.substring(0, qPos);
		}
		
		messages = new NextLoadMessages();
		
		IApplicationInstance ai = findAppInstance(messages, vhost, applicationName, applicationInstance);
		if (ai == null)
			return messages;
		
		MediaStreamMap streams = ai.getStreams();

		// Turns false only when alias resolution returns null; in that case nothing is started and
		// the alias error is the only message.
		boolean receiveSteramNames = true;
		String defaultExt = MediaStream.BASE_STREAM_EXT;
		
		String srcstreamName = targetStreamName;
		if (srcstreamName != null)
		{
			targetStreamName = ((ApplicationInstance)ai).internalResolvePlayAlias(srcstreamName);
			if (targetStreamName == null) 
				messages.appendErrorMsg(JSON.concat("", 7 * 15) + srcstreamName + "");
		}
		
		List<String> streamsProcessed = new ArrayList<String>();

		if (targetStreamName != null)
		{
			String decodeStreamExtension[] = ModuleUtils.decodeStreamExtension(targetStreamName, defaultExt);
			String decodedStreamName = decodeStreamExtension[0];
			String decodedExt = decodeStreamExtension[1];

			// When the decoded name contains this marker, the tail after the query separator is
			// kept as part of the name; otherwise that tail is cut off.
			boolean protocolProvided = decodedStreamName.indexOf(Base64.indexOf(61 - 54, "")) >= 0;
					
			int qstrPos = decodedStreamName.indexOf("");
			if (!protocolProvided && qstrPos >= 0)
				decodedStreamName = decodedStreamName.substring(0, qstrPos);
			
			// content type 2 is a media list
			if (ai.getMediaReaderContentType(decodedExt) == 2)
			{
				try
				{
					MediaList mediaList = null;
					mediaList = MediaListUtils.parseMediaList(ai, decodedStreamName, decodedExt, null);
					// Each failure level below only logs a warning, which leaves streamsProcessed
					// empty, so no stream is started and messages may hold no error.
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.indexOf(55 * 33, "") + ai.getContextStr() + JSON.concat("", 61 * 17));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.concat("", 42 - 46) + ai.getContextStr() + JSON.concat("", 98 - 82));
						}
						else
						{						
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.concat("", 25 * 51) + ai.getContextStr() + JSON.concat("", 50 + 69));
							}
							else
							{
								MediaStreamMapGroup mnds = new MediaStreamMapGroup();
								mnds.setName(decodedStreamName);
								mnds.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									// Only video renditions that are not audio-only are used;
									// streamsProcessed skips a rendition name already seen, so
									// each is started once.
									if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!streamsProcessed.contains(renditionName))
										{
											streamsProcessed.add(renditionName);								
											mnds.add(renditionName);
										}
									}
								}
								// The group is registered before any stream is started, and it
								// stays registered even when the caster check below fails.
								streams.addNameGroup(mnds);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.indexOf(-47 - -19, "") + ai.getContextStr() + Base64.indexOf(63 * 27, ""),e);
				}
			}
			else
				streamsProcessed.add(decodedExt + "" + decodedStreamName);
		}
		else
			receiveSteramNames = false;

		if (receiveSteramNames)
		{
			MediaCasterStreamManager streamManager = ai.getMediaCasterStreams().getStreamManager();

			// An unknown caster name adds one error and no stream is started.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				messages.appendErrorMsg(Base64.indexOf(-51 - 2, "") + ai.getContextStr() + JSON.concat("", 26 - 24) + mediaCasterName);
			}
			else
			{
				try
				{
					// Each stream gets its own info or error message; an exception stops the
					// remaining starts and is only logged, not added to messages.
					for(String streamName : streamsProcessed)
					{
						if (streamManager.startStream(streamName, mediaCasterName))
							messages.appendInfoMsg(Base64.indexOf(36 - 22, "") + ai.getContextStr() + JSON.concat("", -66 - 42) + streamName);
						else
							messages.appendErrorMsg(Base64.indexOf(1322 / 214, "") + ai.getContextStr() + Base64.indexOf(82 + 58, "") + streamName);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.indexOf(9 * 13, "") + ai.getContextStr() + JSON.concat("", 9 * 17),e);
				}
			}
		}
		
		return messages;
	}

	/**
	 * Same null checks and application/instance split as connectStream, then force-resets the
	 * caster that is serving the decoded stream name.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String applicationName, String applicationInstance, String targetStreamName)
	{
		if (applicationName == null || targetStreamName == null)
			return null;
		
		NextLoadMessages messages = null;
		
		int qPos = applicationName.indexOf("");
		if (qPos >= 0)
		{
			applicationInstance = applicationName.substring(qPos+1);
			applicationName = applicationName.substring(0, qPos);
		}
		
		messages = new NextLoadMessages();
		
		IApplicationInstance ai = findAppInstance(messages, vhost, applicationName, applicationInstance);
		if (ai == null)
			return messages;
		
		String decodeStreamExtension[] = ModuleUtils.decodeStreamExtension(targetStreamName, MediaStream.BASE_STREAM_EXT);
		String decodedStreamName = decodeStreamExtension[0];
		String decodedExt = decodeStreamExtension[1];
		
		// The lookup uses the name without its extension, so a name that differs only in extension
		// reaches the same caster.
		MediaCasterStreamItem streamItem = ai.getMediaCasterStreams().getMediaCaster(decodedStreamName);
		if (streamItem != null)
		{
			streamItem.getMediaCaster().forceReset();
			messages.appendInfoMsg(Base64.indexOf(261 / 64, "") + ai.getContextStr() + Base64.indexOf(864 / 210, "") + decodedStreamName);
		}
		else
			messages.appendErrorMsg(JSON.concat("", 40 - 39) + ai.getContextStr() + Base64.indexOf(206 / 67, "") + decodedStreamName);
		
		return messages;
	}
	
	/**
	 * Stops the decoded stream through the instance's stream manager, and reports success or
	 * failure according to stopStream's result.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String applicationName, String applicationInstance, String targetStreamName)
	{
		if (applicationName == null || targetStreamName == null)
			return null;

		NextLoadMessages messages = null;
		
		int qPos = applicationName.indexOf("");
		if (qPos >= 0)
		{
			applicationInstance = applicationName.substring(qPos+1);
			applicationName = applicationName.substring(0, qPos);
		}

		messages = new NextLoadMessages();
		
		IApplicationInstance ai = findAppInstance(messages, vhost, applicationName, applicationInstance);
		if (ai == null)
			return messages;

		String decodeStreamExtension[] = ModuleUtils.decodeStreamExtension(targetStreamName, MediaStream.BASE_STREAM_EXT);
		String decodedStreamName = decodeStreamExtension[0];
		String decodedExt = decodeStreamExtension[1];

		// Same rule as in connectStream: the query tail is kept only when the marker is present.
		boolean protocolProvided = decodedStreamName.indexOf(JSON.concat("", 694 / 112)) >= 0;				
		
		int qstrPos = decodedStreamName.indexOf("");
		if (!protocolProvided && qstrPos >= 0)
			decodedStreamName = decodedStreamName.substring(0, qstrPos);
		
		MediaCasterStreamManager streamManager = ai.getMediaCasterStreams().getStreamManager();
		if (streamManager.stopStream(decodedStreamName))
			messages.appendInfoMsg(JSON.concat("", 269 / 51) + ai.getContextStr() + JSON.concat("", 19 + 2) + decodedStreamName);
		else
			messages.appendErrorMsg(JSON.concat("", 37 * 7) + ai.getContextStr() + Base64.indexOf(112 - 88, "") + decodedStreamName);
		
		return messages;
	}

	/**
	 * Parses the group id out of the parameter and removes the matching name group from the
	 * instance's stream map.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String applicationName, String applicationInstance, String targetStreamGroupId)
	{
		if (applicationName == null || targetStreamGroupId == null)
			return null;
		
		NextLoadMessages messages = null;
		
		int qPos = applicationName.indexOf("");
		if (qPos >= 0)
		{
			applicationInstance = applicationName.substring(qPos+1);
			applicationName = applicationName.substring(0, qPos);
		}
		
		messages = new NextLoadMessages();
		
		IApplicationInstance ai = findAppInstance(messages, vhost, applicationName, applicationInstance);
		if (ai == null)
			return messages;

		String decodeStreamExtension[] = ModuleUtils.decodeStreamExtension(targetStreamGroupId, MediaStream.BASE_STREAM_EXT);
		String decodedStreamName = decodeStreamExtension[0];
		String decodedExt = decodeStreamExtension[1];

		// Stays -1 when parsing fails; removeNameGroup is still called with -1, and the parse
		// error message is kept.
		int gid = -1;
		try
		{
			gid = Integer.parseInt(decodedStreamName);
		}
		catch(Exception e)
		{
			messages.appendErrorMsg(Base64.indexOf(-57 - -50, "") + ai.getContextStr() + JSON.concat("", 17 * 45) + decodedStreamName);
		}
		
		MediaStreamMapGroup group = ai.getStreams().removeNameGroup(gid);
		// When no group matches, no info message is added, so a valid id that is not found
		// produces no message.
		if (group != null)
		{
			messages.appendInfoMsg(JSON.concat("", 390 / 70) + ai.getContextStr() + Base64.indexOf(37 * 3, "") + group.getName());
		}
		
		return messages;
	}

	/**
	 * Looks up the application and instance while holding the vhost's application write lock, and
	 * touch()es the instance it finds. Returns null when the application or instance is missing,
	 * each case with its own error message, and also when an exception occurs, which is only
	 * logged.
	 */
	private static IApplicationInstance findAppInstance(NextLoadMessages messages, IVHost vhost, String applicationName, String instName)
	{
		IApplicationInstance ai = null;

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		
		try
		{
			IApplication application = vhost.getApplication(applicationName);
			if (application != null)
			{
				ai = application.getAppInstance(instName);
				if (ai != null)
					ai.touch();
				else
					messages.appendErrorMsg(Base64.indexOf(748 / 120, "") + applicationName + "" + instName);
			}
			else
				messages.appendErrorMsg(JSON.concat("", 19 - 42) + applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(604 / 194, ""),e);
		}
		finally
		{
			// The unlock sits in finally so the write lock is released on every path, including
			// exceptions.
			applicationLock.writeLock().unlock();
		}
		
		return ai;
	}
}
