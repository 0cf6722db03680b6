package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	int requestTime = 1500;
	int requestInterval = 50;

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		int check = LiveStreamTranscoderActionNotifyBase$1.concat();
		requestTime = props.getPropertyInt(LiveStreamTranscoderActionNotifyBase$1.concat(1198 / 176, check * 3 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 19)), requestTime);
		int check1 = LiveStreamTranscoderActionNotifyBase$1.concat();
		requestInterval = props.getPropertyInt(LiveStreamTranscoderActionNotifyBase$1.concat(11 * 19, check1 * 5 % check1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(62, "") : ""), requestInterval);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		byte[] outBytes = null;
		int check = TranscoderEncodeFrameHolder$1.valueOf();
		String formatStr = TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(119, "") : "", 37 * 5);
		
		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
			int check1 = TranscoderEncodeFrameHolder$1.valueOf();
			logger.warn(TranscoderEncodeFrameHolder$1.valueOf(check1 * 3 % check1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(57, "") : "", 21 * 15));
		}
		else
		{
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);
			int check2 = TranscoderEncodeFrameHolder$1.valueOf();
			String streamName = paramMap.get(TranscoderEncodeFrameHolder$1.valueOf(check2 * 5 % check2 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(109, ""), 664 / 193));
			if (streamName == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
				int check3 = TranscoderEncodeFrameHolder$1.valueOf();
				logger.warn(TranscoderEncodeFrameHolder$1.valueOf(check3 * 5 % check3 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(69, ""), 77 + 48));
			}
			else
			{
				int check4 = TranscoderEncodeFrameHolder$1.valueOf();
				String appName = paramMap.get(TranscoderEncodeFrameHolder$1.valueOf(check4 * 4 % check4 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 52) : "", 29 * 21));
				if (appName == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
					int check5 = TranscoderEncodeFrameHolder$1.valueOf();
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf(check5 * 5 % check5 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 125), 5 * 29));
				}
				else
				{
					int check6 = TranscoderEncodeFrameHolder$1.valueOf();
					formatStr = paramMap.get(TranscoderEncodeFrameHolder$1.valueOf(check6 * 2 % check6 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 98) : "", 43 * 41));
					if (formatStr == null)
					{
						int check7 = TranscoderEncodeFrameHolder$1.valueOf();
						formatStr = TranscoderEncodeFrameHolder$1.valueOf(check7 * 4 % check7 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 73), 111 + 93);
					}

					formatStr = formatStr.trim().toLowerCase();
					int check8 = TranscoderEncodeFrameHolder$1.valueOf();
					if (formatStr.equals(TranscoderEncodeFrameHolder$1.valueOf(check8 * 3 % check8 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(125, "") : "", -55 - -8)))
					{
						int check9 = TranscoderEncodeFrameHolder$1.valueOf();
						formatStr = TranscoderEncodeFrameHolder$1.valueOf(check9 * 5 % check9 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(19, "") : "", 751 / 201);
					}

					int check10 = TranscoderEncodeFrameHolder$1.valueOf();
					String streamSizeStr = paramMap.get(TranscoderEncodeFrameHolder$1.valueOf(check10 * 5 % check10 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 36) : "", 108 + 118));
					int captureWidth = 0;
					int captureHeight = 0;

					if (streamSizeStr != null)
					{
						int idx = streamSizeStr.indexOf("");
						try
						{
							captureWidth = Integer.parseInt(streamSizeStr.substring(0, idx));
							captureHeight = Integer.parseInt(streamSizeStr.substring(idx + 1));
						}
						catch (Exception ex)
						{
						}
					}

					int check11 = TranscoderEncodeFrameHolder$1.valueOf();
					String instanceName = TranscoderEncodeFrameHolder$1.valueOf(check11 * 2 % check11 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 22) : "", -7 - -10);

					// "application/instance" form: split off the instance name
					int offset = appName.indexOf("");
					if (offset > 0)
					{
						instanceName = appName.substring(offset + 1);
						appName = appName.substring(0, offset);
					}

					IApplication appObj = vhost.getApplication(appName);
					if (appObj == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
						int check12 = TranscoderEncodeFrameHolder$1.valueOf();
						logger.warn(TranscoderEncodeFrameHolder$1.valueOf(check12 * 5 % check12 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 84), 102 + 11) + appName);
					}
					else
					{
						IApplicationInstance appInstance = appObj.getAppInstance(instanceName);
						if (appInstance == null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
							int check13 = TranscoderEncodeFrameHolder$1.valueOf();
							logger.warn(TranscoderEncodeFrameHolder$1.valueOf(check13 * 5 % check13 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 74) : "", 1283 / 200) + appName + "" + instanceName);
						}
						else
						{
							IMediaStream liveStream = appInstance.getStreams().getStream(streamName);
							if (liveStream == null)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
								int check14 = TranscoderEncodeFrameHolder$1.valueOf();
								String msgPrefix = TranscoderEncodeFrameHolder$1.valueOf(check14 * 4 % check14 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(114, ""), 29 * 45);
								int check15 = TranscoderEncodeFrameHolder$1.valueOf();
								logger.warn(msgPrefix + appName + "" + instanceName + TranscoderEncodeFrameHolder$1.valueOf(check15 * 3 % check15 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 102), -37 - -38) + streamName);
							}
							else
							{
								int check16 = TranscoderEncodeFrameHolder$1.valueOf();
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)liveStream.getLiveStreamTranscoder(TranscoderEncodeFrameHolder$1.valueOf(check16 * 3 % check16 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 90) : "", -14 - -45));
								if (liveStreamTranscoder == null)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
									int check17 = TranscoderEncodeFrameHolder$1.valueOf();
									String msgPrefix = TranscoderEncodeFrameHolder$1.valueOf(check17 * 2 % check17 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(65, ""), -40 - -26);
									int check18 = TranscoderEncodeFrameHolder$1.valueOf();
									logger.warn(msgPrefix + appName + "" + instanceName + "" + streamName + TranscoderEncodeFrameHolder$1.valueOf(check18 * 4 % check18 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 117) : "", 114 + 101));
								}
								else
								{
									TranscoderStream ts = null;
									ts = liveStreamTranscoder.getTranscodingStream();

									if (ts == null)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
										int check19 = TranscoderEncodeFrameHolder$1.valueOf();
										String msgPrefix = TranscoderEncodeFrameHolder$1.valueOf(check19 * 2 % check19 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 121), 154 / 34);
										int check20 = TranscoderEncodeFrameHolder$1.valueOf();
										logger.warn(msgPrefix + appName + "" + instanceName + "" + streamName + TranscoderEncodeFrameHolder$1.valueOf(check20 * 4 % check20 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(24, "") : "", 34 - 61));
									}
									else
									{
										TranscoderStreamSourceVideo vts = ts.getSource().getVideo();
										if (vts != null)
										{
											GrabResult grabResult = new GrabResult();
											grabResult.formatStr = formatStr;
											grabResult.contextStr = appName + "" + instanceName + "" + streamName;

											if (captureWidth > 0 && captureHeight > 0)
												vts.grabFrame(grabResult, captureWidth, captureHeight);
											else
												vts.grabFrame(grabResult);

											long lStartTime = System.currentTimeMillis();

											// poll for the grabbed frame until it arrives or requestTime runs out
											while (((System.currentTimeMillis() - lStartTime) <= requestTime)
													&& (outBytes = grabResult.getBytes()) == null)
											{
												try
												{
													Thread.sleep(requestInterval);
												}
												catch (Exception ignore)
												{
												}
											}
										}
										else
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
											int check21 = TranscoderEncodeFrameHolder$1.valueOf();
											String msgPrefix = TranscoderEncodeFrameHolder$1.valueOf(check21 * 5 % check21 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 107), 23 * 61);
											int check22 = TranscoderEncodeFrameHolder$1.valueOf();
											logger.warn(msgPrefix + appName + "" + instanceName + "" + streamName + TranscoderEncodeFrameHolder$1.valueOf(check22 * 5 % check22 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(27, ""), -41 - -46));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			if (outBytes != null)
			{
				int check23 = TranscoderEncodeFrameHolder$1.valueOf();
				String headerName = TranscoderEncodeFrameHolder$1.valueOf(check23 * 5 % check23 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(59, ""), 43 * 37);
				int check24 = TranscoderEncodeFrameHolder$1.valueOf();
				resp.setHeader(headerName, TranscoderEncodeFrameHolder$1.valueOf(check24 * 5 % check24 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 98) : "", 65 + 29) + formatStr.replaceAll("[\r\n]", ""));
				resp.getOutputStream().write(outBytes);
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
			int check25 = TranscoderEncodeFrameHolder$1.valueOf();
			logger.error(TranscoderEncodeFrameHolder$1.valueOf(check25 * 5 % check25 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 36) : "", 19 * 19), ex);
		}
	}

	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] outBytes = null;
		String formatStr;
		String contextStr;

		GrabResult()
		{
			int check = TranscoderEncodeFrameHolder$1.valueOf();
			formatStr = TranscoderEncodeFrameHolder$1.valueOf(check * 4 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(23, ""), 23 * 29);
			int check1 = TranscoderEncodeFrameHolder$1.valueOf();
			contextStr = TranscoderEncodeFrameHolder$1.valueOf(check1 * 4 % check1 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 40) : "", 270 / 52);
		}

		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
		{
			BufferedImage bufImage = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
			if (bufImage != null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
				int check = LiveStreamTranscoderActionNotifyBase$1.concat();
				String msgPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(58 - 11, check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 121));
				int check1 = LiveStreamTranscoderActionNotifyBase$1.concat();
				String formatLabel = LiveStreamTranscoderActionNotifyBase$1.concat(1476 / 212, check1 * 4 % check1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(29, "") : "");
				int check2 = LiveStreamTranscoderActionNotifyBase$1.concat();
				String sizeLabel = LiveStreamTranscoderActionNotifyBase$1.concat(21 + 68, check2 * 5 % check2 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 59) : "");
				int width = bufImage.getWidth();
				int height = bufImage.getHeight();
				int check3 = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.info(msgPrefix + contextStr + formatLabel + formatStr + sizeLabel + width + "" + height + LiveStreamTranscoderActionNotifyBase$1.concat(35 * 39, check3 * 3 % check3 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 3)) + videoFrame.getTimecode());

				try
				{
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					String imgFormat = formatStr;
					int check4 = LiveStreamTranscoderActionNotifyBase$1.concat();
					if (formatStr.equals(LiveStreamTranscoderActionNotifyBase$1.concat(19 * 33, check4 * 3 % check4 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 99))))
					{
						int check5 = LiveStreamTranscoderActionNotifyBase$1.concat();
						imgFormat = LiveStreamTranscoderActionNotifyBase$1.concat(-23 - 45, check5 * 2 % check5 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 78));
					}
					if (ImageIO.write(bufImage, imgFormat, os))
						synchronized (this)
						{
							outBytes = os.toByteArray();
						}
				}
				catch (Exception ex)
				{
					WMSLogger errorLogger = WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class);
					int check4 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String errorPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(-43 - -4, check4 * 3 % check4 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 17));
					int check5 = LiveStreamTranscoderActionNotifyBase$1.concat();
					errorLogger.error(errorPrefix + contextStr + LiveStreamTranscoderActionNotifyBase$1.concat(-56 + 89, check5 * 2 % check5 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(105, "") : ""), ex);
				}
			}
		}

		synchronized public byte[] getBytes()
		{
			return outBytes;
		}
	}
}
