/*
 * Serializes a describe-job into a JSON request and passes that same JSON, with a server id, to
 * three plugin functions on a U30 transcoder bean. A serialization failure is logged and stops the
 * method before any plugin call. PipelineLoad holds per-stage load figures and an encoder count,
 * and nothing in this file fills it.
 */
package com.lanteza.wms.transcoder.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.xilinx.xrm.proxy.XrmRequest;
import com.lanteza.wms.xilinx.xrm.proxy.Xrmdescribe_job;

public class U30Helper
{
	private static final Class<U30Helper> LOG_CLASS = U30Helper.class;

	public static void computeLoad(Xrmdescribe_job currentJob, TranscoderVideoU30MXBean u30Transcoder, long serverID)
	{
		// A new mapper is built on every call, so nothing is shared between concurrent calls.
		ObjectMapper mapper = new ObjectMapper();
		String json = "";

		try
		{
			json = mapper.writeValueAsString(new XrmRequest(currentJob));
		}
		catch (JsonProcessingException e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(931, key * 2 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 116)));
			// Returning here means no plugin function is ever called with the empty initial JSON.
			return;
		}

		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		// Each of the three calls gets the identical JSON and server id; only the function name
		// differs, and they always run in this order.
		u30Transcoder.execPluginFunc(LiveStreamTranscoderActionNotifyBase$1.concat(4, key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 56)), json, serverID);
		int scalerKey = LiveStreamTranscoderActionNotifyBase$1.concat();
		u30Transcoder.execPluginFunc(LiveStreamTranscoderActionNotifyBase$1.concat(123, scalerKey * 3 % scalerKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 33)), json, serverID);
		int encoderKey = LiveStreamTranscoderActionNotifyBase$1.concat();
		u30Transcoder.execPluginFunc(LiveStreamTranscoderActionNotifyBase$1.concat(561, encoderKey * 2 % encoderKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 95)), json, serverID);
	}

	/**
	 * Public mutable fields that default to zero until a caller sets them.
	 */
	public static class PipelineLoad
	{
		public int decoderLoad;
		public int scalerLoad;
		public int encoderLoad;
		public int lookaheadLoad;
		public int encoderCount;
	}
}
