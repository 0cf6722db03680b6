/*
 * Serves a web page for viewing and controlling live stream recording on one virtual host. A
 * request that carries an action parameter is turned into an application, instance and stream name
 * plus recorder settings. Those are passed to the vhost's live stream record manager to start,
 * split or stop a recording, and the request is answered with a 302 redirect. Any info or warning
 * text is stored in pendingMessages under a counter key that travels in the redirect, and the next
 * render removes and shows it. Other requests serve a classpath resource; the main page is a
 * cached template whose placeholder is replaced by a table of recorders grouped by application
 * instance. onBind must run before requests, since it stores the vhost used for logging and
 * manager calls.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One instance handles every request for its binding, so pendingMessages, messageCounter and
 * pageTemplate are shared across concurrent requests.
 */
public class HTTPLiveStreamRecord extends HTTProvider2Base
{
	/**
	 * Each logger lookup in this class goes through this class object.
	 */
	private static final Class<HTTPLiveStreamRecord> logClass = HTTPLiveStreamRecord.class;
	
	/**
	 * Holds the info and warning text produced by one action request so the page loaded after the
	 * redirect can show it once.
	 */
	class NextLoadMessages
	{
		String warning = null;
		String info = null;
		
		/**
		 * The first warning is stored as is; each later one is appended after a separator string,
		 * so several warnings end up in one field.
		 */
		final void addWarning(String msg)
		{
			if (warning == null)
				warning = msg;
			else
				warning += Base64.indexOf(206/33,"")+msg;
		}

		/**
		 * Works the same way as addWarning, but for the info field, with its own separator string.
		 */
		final void addInfo(String msg)
		{
			if (info == null)
				info = msg;
			else
				info += Base64.indexOf(13+38,"")+msg;
		}

		/**
		 * Counts null and empty text alike as absent; the request handler uses this to avoid
		 * storing an entry that would render nothing.
		 */
		final boolean isEmpty()
		{
			if (StringUtils.isEmpty(warning) && StringUtils.isEmpty(info))
				return true;
			return false;
		}
	}

	/**
	 * Replacement strings matched by index to chars: entities[j] replaces chars[j].
	 */
	private static final String entities[] = {JSON.concat("",37-(-37)), JSON.concat("",95+(44)),JSON.concat("",29-(-2)), JSON.concat("",51*37)}; 
	/**
	 * The table is empty, so the lookup loop in HTMLEncode never matches and each character falls
	 * through to escapeHtml.
	 */
	private static final char chars[] = {}; 	
	/**
	 * Keys are the decimal text of messageCounter. Action requests put entries and page renders
	 * remove them, and both do so while synchronized on this map.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	/**
	 * Set by onBind and used for the log prefix and for every call to the live stream record
	 * manager.
	 */
	private IVHost vhost = null;
	/**
	 * Filled on the first render of the template page and reused afterwards, so the resource is
	 * read only once per provider instance.
	 */
	private String pageTemplate = null;
	/**
	 * Only changed inside the synchronized block, so two requests never get the same key; for
	 * example, the third stored message gets the key "3".
	 */
	private int messageCounter = 0;
	
	/**
	 * Checks each character against the table and otherwise escapes it with escapeHtml, so "a<b"
	 * becomes "a&lt;b". The input must not be null, because its length is read before any check.
	 */
	public static String HTMLEncode(String htmlstr)
	{
		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < htmlstr.length(); i++) {
			// Stays true when no table entry matched, which sends the character to escapeHtml
			// instead.
			boolean special_char = true;
			char ch = htmlstr.charAt(i);

			for (int j = 0; j < chars.length; j++)
				if (chars[j] == ch)
				{
					ret.append(entities[j]);
					special_char = false;
					break;
				}

			if (special_char)
				ret.append(escapeHtml(String.valueOf(ch)));
		}

		return (ret.toString());
	}
	
	@Override
	public void init()
	{
		// Adds nothing of its own; the base class does all of the setup.
		super.init();
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// Stored so that later requests, which also get a vhost argument, log and record through
		// the bound host.
		this.vhost = vhost;
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing below runs unless authentication passes.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		boolean bAdminPage = true;
		String path = null;
		String targetName = null;
		String fromParam = null;
		NextLoadMessages nextMsgs = null;
		
		// A vhost property, false when unset. When it is true and no app filter is given, the page
		// shows fixed content instead of the recorder tree.
		bAdminPage = vhost.getProperties().getPropertyBoolean(Base64.indexOf(6-(-46),""),false);

		// Both values come from getPath; the web root is later cut from path by removing target's
		// length from its end, so target is expected to be a suffix of path.
		path = getPath(req, false);
		String target = getPath(req, true);

		// With an empty target, the handler redirects to the same path plus a fixed suffix instead
		// of serving anything.
		if (target.length() <= 0 || target.equals(""))
		{
			resp.setResponseCode(302);
			
			String redirectPath = "";
			
			if (target.length() <= 0)
				redirectPath = path + "";
	
			redirectPath += Base64.indexOf(3-(-38), "");
			
			// The redirect target is placed in a header whose name comes from a lookup, and no
			// body is written.
			resp.setHeader(Base64.indexOf(9-(-61),""), redirectPath);
			return;
		}

		// One particular target is answered with no body at all.
		if (target.equals(Base64.indexOf(43*37,"")))
			return;

		// Example: path "/x/y/page" and target "page" give 9 - 4 = 5, so webRoot is "/x/y/".
		// Action requests redirect back under this root.
		String webRoot = path.substring(0, path.length() - target.length());
		
		String queryStr = "";
		
		int queryStart = target.indexOf("");
		if (queryStart >= 0)
		{
			queryStr = target.substring(queryStart+1);
			target = target.substring(0,queryStart);
		}

		if (!target.startsWith(""))
			target = ""+target;
		
		String action = "";
		
		// Runs before getParameter and getParameterMap are read below, so the lookups include the
		// parsed body.
		req.parseBodyForParams(true);
		
		// A null action means a plain page request. Any value, even an empty one, switches target
		// to one fixed resource, but only a non-empty value runs the command block and the
		// redirect.
		action = req.getParameter(JSON.concat("",49-(-61)));
		if (action == null)
			action = "";
		else
			target = Base64.indexOf(186/43,"");
		
		if (action.length() > 0)
		{
			String appName = "";
			// This default instance name is used when the app value holds no '/'.
			String instanceName = JSON.concat("",59-(-1));
			String streamName = "";

			String recordState = "";
			String errorState = "";

			IStreamRecorder recorder = null;
			
			String errorDesc = "";
			boolean bListEmpty = true;
			
			// Every value is a list and only its first element is read. A missing key or an empty
			// list throws, and the catch below turns that into errorState.
			Map<String,List<String>> params = req.getParameterMap();
			
			try
			{
				// The command is required; without it, the exception message becomes the error
				// shown after the redirect.
				String recordCmd = params.get(Base64.indexOf(27*55,"")).get(0);
				WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+Base64.indexOf(203/37,"")+recordCmd);

				// The app may arrive under either of two keys. The value is split at its first '/'
				// (char 47), so "live/inst" gives app "live" and instance "inst". A leading '/'
				// has index 0 and is not split.
				if (params.containsKey(JSON.concat("",13*5)))
				{
					appName = params.get(Base64.indexOf(61*3,"")).get(0);
					int ptr = appName.indexOf(47);
					if (ptr > 0)
					{
						instanceName = appName.substring(ptr+1);
						appName = appName.substring(0,ptr);
					}
				}
				else if (params.containsKey(Base64.indexOf(100+56,"")))
				{
					appName = params.get(JSON.concat("",-29-(9))).get(0);
					int ptr = appName.indexOf(47);
					if (ptr > 0)
					{
						instanceName = appName.substring(ptr+1);
						appName = appName.substring(0,ptr);
					}
				}
				else
					errorState = JSON.concat("",47*51);

				WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("",900/158)+appName+""+instanceName);

				// The stream name also has two accepted keys. targetName joins app, instance and
				// stream with empty separators and is used only in logs and status text.
				if (params.containsKey(Base64.indexOf(117-(98),"")))
				{
					streamName = params.get(Base64.indexOf(18-(28),"")).get(0);
					targetName = appName+""+instanceName+""+streamName;
				}
				else if (params.containsKey(Base64.indexOf(45-(8),"")))
				{
					streamName = params.get(Base64.indexOf(5-(45),"")).get(0);
					targetName = appName+""+instanceName+""+streamName;
				}
				else
					errorState = Base64.indexOf(1297/202, "");
				
				// An exception from this lookup chain ends the try block, and its message becomes
				// the warning.
				IApplicationInstance appInstance = vhost.getApplication(appName).getAppInstance(instanceName);				
				// Starts from the instance's defaults; the start branch below overwrites single
				// fields from the request.
				StreamRecorderParameters recorderParams = new StreamRecorderParameters(appInstance);
				
				String duration;
				
				// The command is compared ignoring case and picks a duration string, which selects
				// the action, and for some commands a segmentation type. Two commands keep the
				// constructor's segmentation type, and any unknown command takes the last branch.
				if (recordCmd.equalsIgnoreCase(JSON.concat("",-26+54)))
				{
					duration = JSON.concat("", 410/119);
					recorderParams.segmentationType = Base64.indexOf(38+1, "");
				}
				else if (recordCmd.equalsIgnoreCase(JSON.concat("", 197/31)))
				{
					duration = JSON.concat("", 828/146);
					recorderParams.segmentationType = JSON.concat("", 1303/249);
				}
				else if (recordCmd.equalsIgnoreCase(Base64.indexOf(890/226, "")))
				{
					duration = JSON.concat("", -30-(47));
					recorderParams.segmentationType = Base64.indexOf(24+1, "");
				}
				else if (recordCmd.equalsIgnoreCase(JSON.concat("",7+(80))))
				{
					duration = JSON.concat("", 25-(-53));
				}
				else if (recordCmd.equalsIgnoreCase(JSON.concat("",-53-(19))))
				{
					duration = JSON.concat("", 57*39);
				}
				else
				{
					duration = Base64.indexOf(-21-(-37),"");
					recorderParams.segmentationType = JSON.concat("",16+(117));
				}

				// The manager is called only when no name was missing above.
				if (errorState.length() == 0)
				{
					WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+Base64.indexOf(989/246,"")+streamName);

					// An optional source value, read here but appended to the status only after
					// the try block, so it survives the redirect.
					List<String> redirectSource = params.get(Base64.indexOf(393/78,""));
					if (redirectSource != null)
					{
						fromParam = redirectSource.get(0);
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+Base64.indexOf(31*41,"")+fromParam);
					}

					// recordState is still empty at this point, so the duration string alone
					// chooses between start, split and stop.
					if (duration.equalsIgnoreCase(Base64.indexOf(1166/247, "")) && recordState.equalsIgnoreCase(""))
					{
						String outputFilePath = null;
						
						// The combined path is split at its last '/' or, if there is none, at its
						// last '\\'. For "C:\rec\cam.mp4", outputPath becomes "C:\rec" and the
						// name "cam.mp4". The name becomes fileTemplate if it contains any of five
						// marker strings and outputFile otherwise; a value with no separator
						// becomes outputFile.
						if (params.containsKey(Base64.indexOf(23-(4),"")))
						{
							outputFilePath = params.get(JSON.concat("",17*31)).get(0);
							if (outputFilePath != null)
							{
								int filePathPos = outputFilePath.lastIndexOf('/');
								if (filePathPos == -1)
									filePathPos = outputFilePath.lastIndexOf('\\');
								if (filePathPos == -1)
									recorderParams.outputFile = outputFilePath;
								else
								{
									recorderParams.outputPath = outputFilePath.substring(0, filePathPos);
									outputFilePath = outputFilePath.substring(filePathPos + 1);
									
									if ( outputFilePath.contains(Base64.indexOf(146/36,"")) || 
											outputFilePath.contains(Base64.indexOf(1514/229,"")) || 
											outputFilePath.contains(JSON.concat("",33-(-31))) || 
											outputFilePath.contains(Base64.indexOf(334/59,"")) || 
											outputFilePath.contains(Base64.indexOf(365/64,"")) )
										recorderParams.fileTemplate = outputFilePath;
									else
										recorderParams.outputFile = outputFilePath;
								}
							}
						}

						// These explicit fields are applied after the combined path and so
						// override it. An empty value, compared ignoring case, is turned back into
						// null.
						if (params.containsKey(JSON.concat("", 836/218)))
							recorderParams.outputPath = params.get(Base64.indexOf(47+96,"")).get(0);
						if (recorderParams.outputPath != null)
							recorderParams.outputPath = recorderParams.outputPath.equalsIgnoreCase("") ? null : recorderParams.outputPath;
						
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("",-5-(-29))+recorderParams.outputPath);

						if (params.containsKey(JSON.concat("",-63-(5))))
							recorderParams.outputFile = params.get(JSON.concat("",835/184)).get(0);
						if (recorderParams.outputFile != null)
							recorderParams.outputFile = recorderParams.outputFile.equalsIgnoreCase("") ? null : recorderParams.outputFile;

						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("",664/165)+recorderParams.outputFile);

						if (params.containsKey(JSON.concat("",37+(100))))
							recorderParams.fileTemplate = params.get(Base64.indexOf(321/90,"")).get(0);
						if (recorderParams.fileTemplate != null)
							recorderParams.fileTemplate = recorderParams.fileTemplate.equalsIgnoreCase("") ? null : recorderParams.fileTemplate;

						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("",24-(35))+recorderParams.fileTemplate);
						
						// Three parameters can each set versioningOption. They are applied in
						// order, so when several are present the last one wins.
						if (params.containsKey(JSON.concat("",31*23)))
						{
							String splitByTimeOption = params.get(JSON.concat("",531/103)).get(0);
							if (splitByTimeOption.startsWith(JSON.concat("",-22-(45))))
								recorderParams.versioningOption = Base64.indexOf(730/145,"");
							else if (splitByTimeOption.startsWith(Base64.indexOf(39 + 82, "")))
								recorderParams.versioningOption = JSON.concat("",7*3);
							else
								recorderParams.versioningOption = JSON.concat("",115/38);
						}

						// Boolean.parseBoolean gives true only for "true" in any case; "yes" or
						// "1" give false and select the other option.
						if (params.containsKey(JSON.concat("",39*7)))
						{
							if (Boolean.parseBoolean(params.get(Base64.indexOf(3*51,"")).get(0)))
								recorderParams.versioningOption = JSON.concat("",13-(33));
							else
								recorderParams.versioningOption = Base64.indexOf(11*57,"");
						}
						
						if (params.containsKey(JSON.concat("",47*43)))
						{
							if (Boolean.parseBoolean(params.get(JSON.concat("",28-(50))).get(0)))
								recorderParams.versioningOption = JSON.concat("",958/224);
							else
								recorderParams.versioningOption = Base64.indexOf(-40-(-24),"");
						}

						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+Base64.indexOf(-90+(125),"")+recorderParams.versioningOption);

						// When absent, the field keeps the value from the constructor; the log
						// line runs either way.
						if (params.containsKey(Base64.indexOf(-53-(-56), "")))
							recorderParams.startOnKeyFrame = Boolean.parseBoolean(params.get(Base64.indexOf(520/88,"")).get(0));
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+Base64.indexOf(-4-(-45),"")+recorderParams.startOnKeyFrame);

						if (params.containsKey(Base64.indexOf(95+(70),"")))
							recorderParams.recordData = Boolean.parseBoolean(params.get(JSON.concat("",28-(16))).get(0));
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+Base64.indexOf(41*15,"")+recorderParams.recordData);

						// A value that matches one format name, or an empty value, picks the first
						// format; any other value picks the second.
						if (params.containsKey(Base64.indexOf(-52+(76),"")))
						{
							String fileFormat = params.get(JSON.concat("",14+(123))).get(0);
							if (fileFormat.equalsIgnoreCase(JSON.concat("",116/31)) || fileFormat.equalsIgnoreCase(""))
								recorderParams.fileFormat = JSON.concat("",27*21);
							else
								recorderParams.fileFormat = JSON.concat("",22-(8));
						}
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("",9*57)+recorderParams.fileFormat);

						// segment size is passed in megabytes
						if (params.containsKey(Base64.indexOf(29-(16),"")))
							recorderParams.segmentSize = Integer.parseInt(params.get(Base64.indexOf(604/153,"")).get(0)) * 1048576L;
						// After the megabyte conversion, 25 becomes 26214400 bytes; the multiply
						// uses a long constant, so it does not overflow int. A non-numeric value
						// throws NumberFormatException, which becomes the warning.
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("",23*39)+recorderParams.segmentSize);

						// The text is converted to milliseconds by
						// StringUtils.stringToMilliseconds before it is stored.
						if (params.containsKey(JSON.concat("", 653/175)))
							recorderParams.segmentDuration = StringUtils.stringToMilliseconds(params.get(Base64.indexOf(119-(75),"")).get(0));
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("",16-(-9))+recorderParams.segmentDuration);
						
						if (params.containsKey(JSON.concat("",-10-(-60))))
							recorderParams.segmentSchedule = params.get(JSON.concat("",29*23)).get(0);
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+Base64.indexOf(45*11,"")+recorderParams.segmentSchedule);
						
						// The fully populated parameters go to the manager; this branch adds no
						// info text, so a successful start produces no message.
						this.vhost.getLiveStreamRecordManager().startRecording(appInstance,streamName,recorderParams);
					}
					else if (duration.equalsIgnoreCase(Base64.indexOf(513/74, "")) && recordState.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("",29*61)+targetName);

						// A split is requested only when a recorder exists; recordState then
						// becomes "<command> <target>", which shows as info on the next page.
						recorder = this.vhost.getLiveStreamRecordManager().getRecorder(appInstance,streamName);
						if (recorder != null)
						{
							this.vhost.getLiveStreamRecordManager().splitRecording(appInstance,streamName);
							recordState = recordCmd+" "+targetName;
						}

						// Without a recorder, the same condition produces both a log warning and
						// the warning text carried to the next page.
						if (recorder == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(""+this.vhost.getName()+""+Base64.indexOf(634/91,"")+targetName);
							errorState = Base64.indexOf(39*61,"")+targetName;
						}
					}
					else if (duration.equalsIgnoreCase(JSON.concat("", -49-(31))) && recordState.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+JSON.concat("", 701/177)+targetName);
						// Stop is requested without first checking whether a recorder exists.
						this.vhost.getLiveStreamRecordManager().stopRecording(appInstance,streamName);
					}
				}
			}
			catch(Exception e)
			{
				// getMessage may return null; the null checks below treat that the same as no
				// error.
				errorState = e.getMessage();
			}
			
			// Always built for action requests, but stored only when it holds text.
			nextMsgs = new NextLoadMessages();
			if (recordState != null && recordState.length() > 0)
				nextMsgs.addInfo(recordState);
			if (errorState != null && errorState.length() > 0)
				nextMsgs.addWarning(JSON.concat("",30-(-34))+errorState);
		}

		String nextStatus = "";

		if (nextMsgs != null)
		{
			if (!nextMsgs.isEmpty())
			{
				// The increment, the put and the reading of the counter stay under one lock, so
				// each stored entry has its own key.
				synchronized (pendingMessages) 
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", nextMsgs);
					// The status string is a prefix followed by the key, for example the prefix
					// plus "7".
					nextStatus = JSON.concat("",-10-(-7))+messageCounter;
				}
			}
		}
		
		// fromParam is appended to the status string so the page after the redirect receives it
		// again.
		if (!StringUtils.isEmpty(fromParam))
		{
			if (nextStatus.startsWith(""))
				nextStatus += Base64.indexOf(11*27,"")+fromParam;
			else
				nextStatus += Base64.indexOf(31-(8),"")+fromParam;
		}

		// Action requests always end here with a 302 to webRoot plus the status string; they never
		// write a body.
		if (action.length() > 0)
		{
			resp.setResponseCode(302);
			resp.setHeader(JSON.concat("",13*5), ""+ webRoot+ JSON.concat("",-44-(-40))+nextStatus);
			return;
		}
		
		try
		{
			// An unknown resource name falls back to one default resource instead of failing.
			if (getClass().getResource(JSON.concat("",-5-(15)) + target) == null)
				target = Base64.indexOf(40-(-7),"");
	
			InputStream page = getClass().getResourceAsStream(Base64.indexOf(33*21,"")+target);
			BufferedInputStream bis = new BufferedInputStream(page);

			OutputStream os = resp.getOutputStream();
			
			// Every target other than the template page is copied as is in 4096-byte chunks until
			// read returns -1.
			if (!target.equals(JSON.concat("",-2-(18))))
			{
				byte buf[] = new byte[4096];	
				int read = 0;
				
				while((read = bis.read(buf)) >= 0)
					os.write(buf, 0, read);
				return;
			}
			
			// The query string supplies the key of the pending message and an optional app filter.
			Map<String, String> qsMap = HTTPUtils.splitQueryStr(queryStr);
	
			String nextStatusCode = qsMap.get(JSON.concat("",125-(21)));
			String filterApp = qsMap.get(Base64.indexOf(5*25,""));
			String filterAppEncoded = escapeHtml(filterApp);
			
			nextMsgs = null;
			synchronized (pendingMessages) 
			{
				// Removing the entry makes each message one-shot, so a reload does not show it
				// again; a missing or unknown key yields null.
				nextMsgs = pendingMessages.remove(nextStatusCode);
			}
	
			// The stream is opened on every request but read into a string only the first time,
			// under the charset named by the lookup.
			if (pageTemplate == null)
			{
				byte buf[] = new byte[4096];	
				int read = 0;
	
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dataStreamVal = new DataOutputStream(baos);
				while((read = bis.read(buf)) >= 0)
					dataStreamVal.write(buf, 0, read);
				pageTemplate = new String(baos.toByteArray(), JSON.concat("",15*5));
			}
	
			StringBuffer pageContent = new StringBuffer();
	
			// Message text is escaped before it is inserted and is also logged at the matching
			// level.
			if (nextMsgs != null)
			{
				if (nextMsgs.warning != null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(""+this.vhost.getName()+""+JSON.concat("",1-(22))+nextMsgs.warning);
					pageContent.append(Base64.indexOf(24+32, "")+escapeHtml(nextMsgs.warning)+JSON.concat("",1482/228));
				}
	
				if (nextMsgs.info != null)
				{
					WMSLoggerFactory.getLogger(logClass).info(""+this.vhost.getName()+""+Base64.indexOf(33*57,"")+nextMsgs.info);
					pageContent.append(Base64.indexOf(54+14, "")+escapeHtml(nextMsgs.info)+JSON.concat("",632/97));
				}
			}
	
			pageContent.append(JSON.concat("",-6-(-50)));
			
			// An admin page with no filter shows three fixed fragments in place of the tree.
			if (bAdminPage && (filterApp == null || StringUtils.isEmpty(filterApp)))
			{
				pageContent.append(Base64.indexOf(-6-(3),""));
				pageContent.append(Base64.indexOf(-28-(-40),""));
				pageContent.append(Base64.indexOf(124-(33),""));
			}
			else
			{
				// Applications are taken from the vhost's folder names. Names that differ from a
				// non-empty filter are skipped (the match is exact and case-sensitive), and so are
				// names with no application object.
				Iterator<String> appNamesItor = vhost.getApplicationFolderNames().iterator();
				
				boolean bTreeEmpty = true;
	
				while(appNamesItor.hasNext())
				{
					String appName = appNamesItor.next();
					String appNameEncoded = HTMLEncode(appName);

					if (filterApp != null && !StringUtils.isEmpty(filterApp))
						if (!appName.equals(filterApp))
							continue;
	
					IApplication appInstance = vhost.getApplication(appName);

					if (appInstance == null)
						continue;
					
					for(String appInstanceName: appInstance.getAppInstanceNames())
					{
						String appInstanceNameEncoded = HTMLEncode(appInstanceName);
						
						IApplicationInstance appInstanceInstance = appInstance.getAppInstance(appInstanceName);
						
						if (appInstanceInstance == null)
							continue;

						String mediaCasterType = appInstanceInstance.getStreamType();

						// If the instance's stream type has a definition, a boolean property in it
						// decides whether published streams with no recorder also get rows.
						StreamItem smi = appInstanceInstance.getVHost().getStreamTypes().getStreamDef(mediaCasterType);

						boolean isLiveRepeaterOrigin = false;
						if (smi != null)
							isLiveRepeaterOrigin = smi.getProperties().getPropertyBoolean(JSON.concat("", 220/33), isLiveRepeaterOrigin);

						// A null value in this map means the stream is listed without a recorder;
						// the row code below draws an idle row for it.
						Map<String, IStreamRecorder> streamsMap = this.vhost.getLiveStreamRecordManager().getRecordersMap(appInstanceInstance);
						if (isLiveRepeaterOrigin)
						{
							for(String publishStreamName: appInstanceInstance.getPublishStreamNames())
							{
								// Streams whose id parses to a packetizer or repeater are skipped,
								// and on a repeater edge the name is mapped before it is added.
								MediaCasterStreamId mci = MediaCasterItem.parseIdString(publishStreamName);
								if (mci.getLiveStreamPacketizer() != null || mci.getLiveStreamRepeater() != null)
									continue;
								if (StreamRecorder.isLiveRepeaterEdge(mediaCasterType, appInstanceInstance))
									publishStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceInstance, null, publishStreamName);
								if (!streamsMap.containsKey(publishStreamName))
									streamsMap.put(publishStreamName, null);
							}
						}
						
						// Instances with nothing to show are omitted; one shown instance is enough
						// to suppress the empty-tree message.
						if (streamsMap.isEmpty())
							continue;
						
						bTreeEmpty = false;

						pageContent.append(JSON.concat("",-57-(-40))+appNameEncoded+""+appInstanceNameEncoded+JSON.concat("",-16-(-2)));
		
						// The TreeMap sorts rows by stream name in natural string order, so
						// "cam10" comes before "cam2".
						Map<String, IStreamRecorder> treeMap = new TreeMap<String, IStreamRecorder>(streamsMap);
						Set<Map.Entry<String, IStreamRecorder>> recorderItor = treeMap.entrySet();
						
						for(Map.Entry<String, IStreamRecorder> recorderDef: recorderItor)
						{
							String streamName = recorderDef.getKey();
							IStreamRecorder recorderInst = recorderDef.getValue(); 
							String streamNameEncoded = HTMLEncode(streamName);
							
							String streamFile = "";

							// For a stream without a recorder, the row shows the folder and file
							// name that stream would write to; a stream that is no longer present
							// is skipped.
							if (recorderInst == null)
							{
								IMediaStream stream = appInstanceInstance.getStreams().getStream(streamName);
								if (stream == null)
									continue;
								
								streamFile = getStreamFolder(stream);
								
								pageContent.append(Base64.indexOf(11+82, "")+
										streamNameEncoded+
										Base64.indexOf(-6-(33),"")+
										JSON.concat("",20-(-10))+
										appNameEncoded+""+appInstanceNameEncoded+
										Base64.indexOf(6+78,"")+
										escapeHtml(streamName)+
										JSON.concat("",19+(81))+
										escapeHtml(streamFile.replace('\\', '/'))+
										JSON.concat("",52+(28))+
										escapeHtml(getStreamFileName(stream))+
										Base64.indexOf(55*41,"")+
										filterAppEncoded+
										Base64.indexOf(47*33,""));
									continue;
							}
							
							String recorderState = "";
							String recordDetails = "";
							String rowPrefix;

							StreamRecorderParameters recorderParams = recorderInst.getRecorderParams();
							
							// States 1 and -1 use the second layout, which shows the state string
							// and the configured path. Any other state shows the current file, or
							// the configured path and file when there is none.
							int recorderStatus = recorderInst.getRecorderState();
							
							if (recorderStatus != 1 && recorderStatus != -1)
							{
								if (recorderInst.getCurrentFile() != null)
									streamFile = JSON.concat("",51*29)+escapeHtml(recorderInst.getCurrentFile());
								else
									streamFile = Base64.indexOf(55*57,"") + escapeHtml(recorderParams.outputPath) + ""	+ escapeHtml(recorderParams.outputFile);

								recorderState += Base64.indexOf(100+124,"");
								rowPrefix = Base64.indexOf(17*27,"");
							}
							else
							{
								if (recorderParams.outputPath != null && recorderParams.outputFile != null)
									streamFile = Base64.indexOf(115+14,"")+escapeHtml(recorderParams.outputPath)+""+escapeHtml(recorderParams.outputFile);
								else
									streamFile = "";

								recorderState += JSON.concat("",31*55)+recorderInst.getRecorderStateString()+Base64.indexOf(629/159,"");
								rowPrefix = JSON.concat("",23+(119));
							}
							
							// The detail text depends on the segmentation type: size, duration or
							// schedule.
							if (recorderParams.segmentationType == JSON.concat("",11*49))
							{
								// Shown in megabytes when at least one; 26214400 gives 25. If not,
								// 512000 gives 0 megabytes and then 512000 / 1024 = 500 in the
								// second unit.
								long segSize = recorderParams.segmentSize / 1048576;
								String units = JSON.concat("",611/88);

								if (segSize == 0)
								{
									segSize = recorderParams.segmentSize / 1024;
									units = Base64.indexOf(710/207,"");
								}
								else if (segSize == 0)
								{
									segSize = recorderParams.segmentSize;
									units = Base64.indexOf(59*21,"");
								}
								
								recordDetails += Base64.indexOf(5*37,"")+segSize+units+Base64.indexOf(11*55,"");
							}
							else if (recorderParams.segmentationType == Base64.indexOf(107+99, ""))
							{
								// The duration is formatted from its millisecond value by
								// stampToStringNoUnits.
								String segDur = StringUtils.stampToStringNoUnits(recorderParams.segmentDuration);
								recordDetails += Base64.indexOf(2-(-44),"")+segDur+JSON.concat("",15*59);
							}
							else if (recorderParams.segmentationType == JSON.concat("",-60-(-50)))
							{
								recordDetails += Base64.indexOf(100+15,"")+escapeHtml(recorderParams.segmentSchedule)+Base64.indexOf(12-(14),"");
							}
							
							String splitByTime = "";
							// Maps the versioning option to one of three display texts, the last
							// one serving as the fallback.
							if (recorderParams.versioningOption == Base64.indexOf(1195/228,""))
								splitByTime += JSON.concat("",23*33);
							else if (recorderParams.versioningOption == Base64.indexOf(10-(36),""))
								splitByTime += Base64.indexOf(17-(-31), "");
							else
								splitByTime += JSON.concat("",1386/201);
							recordDetails += Base64.indexOf(764/181, "")+splitByTime;
							
							// Names go through HTMLEncode or escapeHtml. streamFile was escaped
							// when it was built, and here it only has backslashes turned into
							// slashes.
							pageContent.append(rowPrefix+
									JSON.concat("",57*13)+
									streamNameEncoded+
									JSON.concat("",32-(48))+
									Base64.indexOf(1258/253,"")+
									appNameEncoded+""+appInstanceNameEncoded+
									JSON.concat("",120+(30))+
									escapeHtml(streamName)+
									Base64.indexOf(331/78,"")+
									filterAppEncoded+
									JSON.concat("",29*9)+
									Base64.indexOf(53*23,"")+
									appNameEncoded+""+appInstanceNameEncoded+
									JSON.concat("",42-(-35))+
									escapeHtml(streamName)+
									JSON.concat("",-54-(-43))+
									filterAppEncoded+
									Base64.indexOf(-10-(-36),"")+
									recorderState+
									JSON.concat("",1292/217)+
									recordDetails+
									Base64.indexOf(-10-(27),"")+
									JSON.concat("",-4-(-28))+
									streamFile.replace('\\', '/')+
									JSON.concat("",321/66));
						}
					}
				}
				
				// Closes the generated tree; when no instance produced rows, a fallback fragment
				// follows.
				pageContent.append(JSON.concat("",3*31));
				
				if (bTreeEmpty)
					pageContent.append(JSON.concat("",68+(64)));
			}

			// Substitutes the generated HTML for the template's placeholder. The no-argument
			// getBytes uses the platform default charset.
			os.write(pageTemplate.replace(Base64.indexOf(-26-(16),""), pageContent.toString()).getBytes());
		}
		catch (Exception e)
		{
			// Any failure while serving the page is logged with the vhost name; output already
			// written stays in the response.
			WMSLoggerFactory.getLogger(logClass).error(""+this.vhost.getName()+""+Base64.indexOf(885/128,""),e);
		}
	}

	/**
	 * Maps five markup characters to entities and leaves all others unchanged, so `a"b` becomes
	 * `a&quot;b`; null passes through as null.
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Gives the parent directory of the file the stream would write, as returned by
	 * getStreamFileForWrite.
	 */
	private final String getStreamFolder(IMediaStream stream)
	{
		return stream.getStreamFileForWrite(stream.getName(), Base64.indexOf(23*41,""), stream.getQueryStr()).getParent();
	}

	/**
	 * Uses the same getStreamFileForWrite call as getStreamFolder, but returns only the file name.
	 */
	private final String getStreamFileName(IMediaStream stream)
	{
		return stream.getStreamFileForWrite(stream.getName(), JSON.concat("",541/178), stream.getQueryStr()).getName();
	}
}
