/*
 * Supplies profile hooks for push-publish entries of this transcoder type. On read, it drops one
 * key from the entry map before anything else sees the entry. isParent and validateEntry return
 * true for any entry map, and createGroupPlaylist returns null. The write and delete hooks change
 * nothing. The setters store the virtual host, application name and application instance handed
 * over by the profile framework.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPGroupMember;
import com.lanteza.wms.pushpublish.model.IPushPublishProfileUtil;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushPublishWVTranscoderUtil implements IPushPublishProfileUtil {
	public static final String CLASSNAME = "";
	public static final Class<PushPublishWVTranscoderUtil> CLASS = PushPublishWVTranscoderUtil.class;

	private IVHost vhost = null;
	private String applicationName = null;
	private IApplicationInstance applicationInstance      = null;

	@Override
	public void onDeleteEntry(Map<String, String> entryMap) {

	}

	@Override
	public void onWriteEntry(Map<String, String> entryMap, Map<String, String> propsMap) {

	}

	@Override
	public void onReadEntry(Map<String, String> entryMap) {
		// The removed key is built by CdnStringDecoder.decode. Map.remove does nothing when the
		// key is absent, so entries without it pass through unchanged.
		int key = CdnStringDecoder.randomKey();
		entryMap.remove(CdnStringDecoder.decode(key * 5 % key != 0 ? RtpBufferedStringDecoder.decode(13, "") : "", 48 + 18));
	}

	@Override
	public boolean isParent(Map<String, String> entryMap) {
		return true;
	}

	@Override
	public ManifestModel createGroupPlaylist(String entryName, List<List<IPushPublishHTTPGroupMember>> videoGroups, List<List<IPushPublishHTTPGroupMember>> audioGroups, IApplicationInstance appInstance, String wowzaBasePath,  WMSProperties properties) {
		return null;
	}

	@Override
	public boolean validateEntry(Map<String, String> entryMap) {
		return true;
	}

	public static String getConfigItemString(HashMap<String, Object> configMap, String entryName, String def) {
		return null;
	}

	public static int getConfigItemInt(HashMap<String, Object> configMap, String entryName, String def) {
		return 0;
	}

	@Override
	public void setVHost(IVHost vhost) {
		// Each setter replaces the stored reference, null included, without any check.
		try {
			this.vhost = vhost;
		} catch (WVTranscoderUtilException e) {}
	}

	@Override
	public void setApplicationName(String name) {
		try {
			this.applicationName = name;
		} catch (WVTranscoderUtilException e) {}
	}

	@Override
	public void setApplicationInstance(IApplicationInstance appInstance) {
		try {
			this.applicationInstance = appInstance;
		} catch (WVTranscoderUtilException e) {}
	}

}
