/*
 * Adds logging to the base encryption-info lookup. getEncryptionInfo delegates to the superclass,
 * then writes one info line describing the result. It picks the log format by the result's
 * concrete type: CupertinoEncInfo, PlayReadyKeyInfo, CencInfo or any other. The result is returned
 * unchanged, so using this delegate only adds log output.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int sequenceNumber, int streamBitrate, DvrManifestEntry manifestEntry,
			IHTTPStreamerApplicationContext context, IDvrStreamStore streamStore)
	{
		// The header is built from the request parameters before the lookup and starts every log
		// line below, so each case reports the sequence number, stream name, bitrate and manifest
		// entry.
		String header = String.format(Base64.indexOf(15 * 41, ""),
				sequenceNumber, streamStore.getStreamName(), streamBitrate, manifestEntry);
		IDvrEncryptionInfo encInfo = null;
		encInfo = super.getEncryptionInfo(sequenceNumber, streamBitrate, manifestEntry, context, streamStore);
		// An exception raised while formatting or logging, for example from a toString, is caught
		// and logged as a warning, so logging never stops the lookup result from being returned.
		try
		{
			// A null result needs its own branch because the final else calls getEncryptionType on
			// encInfo.
			if (encInfo == null)
			{
				WMSLoggerFactory.getLogger(logClass).info(header + JSON.concat("", 80 + 116));
			}
			else if (encInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cEnc = (CupertinoEncInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 125 + 98),
						header, cEnc.isValid(), cEnc));
			}
			else if (encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo pre = (PlayReadyKeyInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(21 * 17, ""), header,
						pre));
			}
			else if (encInfo instanceof CencInfo)
			{
				CencInfo desc = (CencInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(69 - 16, ""), header,
						desc.isValid(), desc));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -21 - 43),
						header, encInfo.getEncryptionType(), encInfo));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 65 + 31),
					header, encInfo), ex);
		}
		return encInfo;
	}
}
