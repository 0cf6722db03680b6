package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils {
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {
		TranscoderVODSession vodSession = null;
		IMediaStream stream = null;
		WMSProperties serverProperties = Server.getInstance().getProperties();
		int propertySeed = TranscoderEncodeFrameHolder$1.valueOf();
		if (serverProperties.containsKey(TranscoderEncodeFrameHolder$1.valueOf(propertySeed * 5 % propertySeed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(100, "\ud879\udf24") : "g}w`gwykzu\u007fyo/*35:0bbn>???Yjh:<", 43 * 51))) {
			stream = httpSession.getStream();
			if (stream != null) {
				String liveStreamTranscoderListName = stream.getLiveStreamTranscoderList();
				if (liveStreamTranscoderListName != null && liveStreamTranscoderListName.length() > 0) {
					LiveStreamTranscoderList liveStreamTranscoderList = appInstance.getVHost().getLiveStreamTranscoderList();
					int delimiterSeed = TranscoderEncodeFrameHolder$1.valueOf();
					String[] liveStreamTranscoderNames = liveStreamTranscoderListName.replace(",", "|").replace(";", "|").split(TranscoderEncodeFrameHolder$1.valueOf(delimiterSeed * 3 % delimiterSeed == 0 ? "\u0005#\u001d" : TranscoderEncodeFrameHolder$1.valueOf("Y|o+fh.lb~k3e`s7t|i;~t{qs!of$sobfmxdby.j~1v|fxwyl5", 8), 55 - -39));
					for (int t = 0; t < liveStreamTranscoderNames.length; t++) {
						String liveStreamTranscoderName = liveStreamTranscoderNames[t].trim();
						if (liveStreamTranscoderName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(liveStreamTranscoderName, stream)) {
							LiveStreamTranscoderItem liveStreamTranscoderDef = liveStreamTranscoderList.getLiveStreamTranscoderDef(liveStreamTranscoderName);
							if (liveStreamTranscoderDef != null && LiveStreamTranscoder.isTranscoderAvailable()) {
								ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderDef, 2);
								if (!(liveStreamTranscoder == null || liveStreamTranscoder.getLicenseHolder() == null)) {
									boolean isTemplateLoaded = false;
									if (liveStreamTranscoder.isTemplateLoaded()) {
										isTemplateLoaded = true;
									}
									if (isTemplateLoaded) {
										stream.putLiveStreamTranscoder(liveStreamTranscoderName, liveStreamTranscoder);
										vodSession = new TranscoderVODSession();
										vodSession.init(appInstance, httpSession, liveStreamTranscoder);
										break;
									}
									// No template loaded: release the transcoder that was just created
									try {
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									} catch (Exception e) {
										WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODSession.class);
										int valueOf = TranscoderEncodeFrameHolder$1.valueOf();
										logger.error(TranscoderEncodeFrameHolder$1.valueOf(valueOf * 4 % valueOf != 0 ? TranscoderEncodeFrameHolder$1.valueOf("Jh~l*ocyf/d~2{qg6ra|i;nxn~is.", 6) : "SzhdxobjjbG]WGpedqvt5oukkdnum_vnr|me|bP.", 40 + 95), e);
									}
								}
							}
						}
					}
				}
			}
		}
		return vodSession;
	}
}
