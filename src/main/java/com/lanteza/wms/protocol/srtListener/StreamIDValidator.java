package com.lanteza.wms.protocol.srtListener;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * Checks the stream ID an SRT caller sends to a listener of the virtual host. The stream ID is
 * either the SRT access control form "#!::r=app/stream,m=publish" (keys separated by commas;
 * r names the resource, m the mode "request" or "publish", "request" when absent) or the plain
 * resource "app/stream" or "app/instance/stream", which requests the stream.
 * validate returns 0 when the stream ID is accepted and the SRT rejection code otherwise.
 */
public class StreamIDValidator
{
	public static final String ACCESS_CONTROL_PREFIX = "#!::";
	public static final String MODE_REQUEST = "request";
	public static final String MODE_PUBLISH = "publish";
	public static final String DEFAULT_APPINSTANCE = "_definst_";

	public static final int ACCEPTED = 0;
	// SRT rejection codes of the predefined range (1000 + the HTTP status)
	public static final int REJECT_BAD_REQUEST = 1400;
	public static final int REJECT_NOT_FOUND = 1404;
	public static final int REJECT_BAD_MODE = 1405;

	private IVHost vhost = null;

	public StreamIDValidator(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * @param streamID stream ID sent by the caller
	 * @param action set to the mode ("request" or "publish") when accepted
	 * @param isTranscoderStream set to true when a published stream goes to a running application
	 * instance that transcodes its live streams
	 * @return 0 when accepted, else the rejection code
	 */
	public int validate(String streamID, String[] action, boolean[] isTranscoderStream)
	{
		// Null or blank stream IDs are rejected before any parsing.
		if (streamID == null || streamID.trim().length() == 0)
			return REJECT_BAD_REQUEST;

		String resource = null;
		String mode = MODE_REQUEST;
		streamID = streamID.trim();
		if (streamID.startsWith(ACCESS_CONTROL_PREFIX))
		{
			String[] entries = streamID.substring(ACCESS_CONTROL_PREFIX.length()).split(",");
			for (String entry : entries)
			{
				int eqPos = entry.indexOf('=');
				// Entries without '=' or with an empty key are skipped. A later r or m entry
				// overrides an earlier one.
				if (eqPos <= 0)
					continue;
				String key = entry.substring(0, eqPos).trim();
				String value = entry.substring(eqPos + 1).trim();
				// Keys are case sensitive. Only the value of m is lowercased, so m=PUBLISH is
				// accepted.
				if (key.equals("r"))
					resource = value;
				else if (key.equals("m"))
					mode = value.toLowerCase();
			}
		}
		else
			resource = streamID;

		if (!mode.equals(MODE_REQUEST) && !mode.equals(MODE_PUBLISH))
			return REJECT_BAD_MODE;

		// An access control ID with no r entry has no resource.
		if (resource == null)
			return REJECT_BAD_REQUEST;
		// Leading slashes are dropped, so "/app/stream" and "app/stream" are the same.
		while (resource.startsWith("/"))
			resource = resource.substring(1);

		// At most 3 parts, so in "app/inst/a/b" the stream name is "a/b".
		String[] parts = resource.split("/", 3);
		// "app" alone, an empty application name or an empty stream name is a bad request.
		if (parts.length < 2 || parts[0].length() == 0 || parts[parts.length - 1].length() == 0)
			return REJECT_BAD_REQUEST;

		String appName = parts[0];
		String appInstanceName = parts.length > 2 ? parts[1] : DEFAULT_APPINSTANCE;

		// The application must exist on the virtual host; it does not need to be loaded.
		if (vhost == null || !vhost.applicationExists(appName))
			return REJECT_NOT_FOUND;

		// The out values are written only on acceptance, and only into non-empty arrays.
		if (action != null && action.length > 0)
			action[0] = mode;
		if (isTranscoderStream != null && isTranscoderStream.length > 0)
			isTranscoderStream[0] = mode.equals(MODE_PUBLISH) && isTranscoding(appName, appInstanceName);

		return ACCEPTED;
	}

	private boolean isTranscoding(String appName, String appInstanceName)
	{
		// True only for a loaded application whose named instance is running and has a non-blank
		// transcoder list.
		if (!vhost.isApplicationLoaded(appName))
			return false;
		IApplication application = vhost.getApplication(appName);
		if (application == null)
			return false;
		List<String> instanceNames = application.getAppInstanceNames();
		if (instanceNames == null || !instanceNames.contains(appInstanceName))
			return false;
		IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
		if (appInstance == null)
			return false;
		String transcoderList = appInstance.getLiveStreamTranscoderList();
		return transcoderList != null && transcoderList.trim().length() > 0;
	}
}
