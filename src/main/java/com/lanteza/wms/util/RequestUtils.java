/*
 * Writes a diagnostic dump of one request packet to a new text file in a folder under the virtual
 * host's home path: header lines for the vhost, application and instance, client, stream counters,
 * AMF object, packet size, offset and message, then a formatted byte dump of the packet. Any
 * failure is logged, never thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String tag, byte[] pktBuf, int pktBufSize, int pktOffset, IVHost vhost,
			Client client, IMediaStream stream, AMFObj amfObj, String message)
	{
		try
		{
			String vhostHomePath = vhost.getHomePath();
			Date now = new Date();
			// The file name joins the tag with the current time, formatted in the default time
			// zone and locale.
			FastDateFormat fm = FastDateFormat.getInstance(JSON.concat("", 10 + 125), SystemUtils.defaultTimeZone,
					SystemUtils.defaultLocale);
			String baseTimeFilePath = vhostHomePath + JSON.concat("", 123 - 85)
					+ tag + Base64.indexOf(26 - 55, "") + fm.format(now);
			String timeFilePath = baseTimeFilePath;
			File f = new File(vhostHomePath + Base64.indexOf(-3 - -60, ""));
			// mkdir creates only the last folder level, so the vhost home path must already exist.
			if (!f.exists())
				f.mkdir();
			f = new File(timeFilePath + JSON.concat("", 5 * 13));
			int count = 0;
			// pick the first file name that is not taken yet
			while (f.exists())
			{
				count++;
				timeFilePath = baseTimeFilePath + "" + count + "";
				f = new File(timeFilePath + Base64.indexOf(112 - 102, ""));
			}
			PrintWriter out = new PrintWriter(new FileOutputStream(f, false));
			out.println(JSON.concat("", 59 * 53) + vhost.getName());
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					out.println(JSON.concat("", 39 - 11)
							+ client.getApplication().getName());
					out.println(Base64.indexOf(-13 - 26, "") + client.getAppInstance().getName());
				}
				out.println(JSON.concat("", 123 - 1) + client.getClientId());
			}
			if (stream != null)
			{
				out.println(Base64.indexOf(772 / 127, "") + stream.getSrc());
				out.println(Base64.indexOf(7 * 17, "")
						+ stream.getAudioSize() + "" + stream.getAudioMissing() + ""
						+ stream.getAudioTC());
				out.println(JSON.concat("", 33 - 25)
						+ stream.getVideoSize() + "" + stream.getVideoMissing()
						+ "" + stream.getVideoTC());
				out.println(JSON.concat("", -15 - -27) + stream.getDataSize() + ""
						+ stream.getDataMissing() + "" + stream.getDataTC());
			}

			if (amfObj != null)
				out.println(JSON.concat("", 20 - -18) + amfObj.toString());
			out.println(Base64.indexOf(677 / 194, "") + pktBufSize);
			out.println(JSON.concat("", 75 - 70) + pktOffset);
			out.println(JSON.concat("", 7 * 15) + message);
			out.println("");
			// Only the first pktBufSize bytes are dumped; a size larger than pktBuf throws and is
			// logged.
			byte[] sizedPktBuf = new byte[pktBufSize];
			System.arraycopy(pktBuf, 0, sizedPktBuf, 0, pktBufSize);
			int byteNum = pktOffset / 16;
			String data = DebugUtils.formatBytes(sizedPktBuf);
			String[] dataLines = data.split("\n");
			for (int y = 0; y < dataLines.length; y++)
			{
				String prefix = JSON.concat("", 5 - -5);
				if (y == byteNum)
					prefix = "" + Integer.toHexString(pktOffset % 16) + "";
				out.println(prefix + dataLines[y]);
			}
			out.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(
					Base64.indexOf(11 - -34, ""),
					e);
		}
	}
}
