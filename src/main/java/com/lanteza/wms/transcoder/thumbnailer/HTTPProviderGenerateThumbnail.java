/*
 * Serves a still image of a stream over HTTP. After authentication it reads the query string,
 * resolves an application, an instance and a stream on the virtual host, and passes that stream's
 * last key frame to ThumbnailerUtils with the requested size, fit mode and optional crop. The
 * decoded image is encoded by ImageIO in the requested format and kept as a byte array. Each
 * failure along the way logs and leaves that array null, and one closing step either writes the
 * bytes with a header built from the MIME type or answers 404.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPProviderGenerateThumbnail extends HTTProvider2Base
{
	/**
	 * Logger class for the request-handling warnings; the two outer catch blocks log under
	 * HTTPTranscoderThumbnail instead.
	 */
	private static final Class<HTTPProviderGenerateThumbnail> logClass = HTTPProviderGenerateThumbnail.class;
	/**
	 * Passed as the first argument to every string lookup, and also used as the separator in index
	 * searches, splits and log concatenation.
	 */
	private static final String emptyValue = "";

	public HTTPProviderGenerateThumbnail()
	{
		super();
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns at once and writes no response itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Stays null unless an image is fully encoded; the final step turns null into a 404.
		byte[] thumbnailBytes = null;
		
		// Defaults that hold unless the query string overrides them.
		String mimeType = TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 1166 / 170);
		String frameSizeFitMode = TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 780 / 169);
		
		// Stays null unless a crop parameter with at least four parts is supplied.
		int[] inputCrop = null;
		
		try
		{
			String queryString = req.getQueryString();
			if (queryString == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 59 * 45));
			}
			else
			{
				// leaving this block skips to the response, which answers 404 when no thumbnail was made
				handleRequest:
				{
					// Each lookup below that cannot be satisfied logs a warning and breaks out, so
					// the request ends in 404.
					Map<String, String> queryStringMap = HTTPUtils.splitQueryStr(queryString);
					
					String streamName = queryStringMap.get(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 39 * 63));
					if (streamName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 63 * 35));
						break handleRequest;
					}
					
					
					String appName = queryStringMap.get(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, -1 - 40));
					if (appName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 1524 / 251));
						break handleRequest;
					}
					
					// Two different keys can set the fit mode; when both are present the second
					// check runs last and wins.
					if (queryStringMap.containsKey(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 113 + 57)))
						frameSizeFitMode = queryStringMap.get(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 623 / 201));
					if (queryStringMap.containsKey(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 604 / 141)))
						frameSizeFitMode = queryStringMap.get(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 41 * 11));
					
					if (queryStringMap.containsKey(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 29 * 15)))
						mimeType = queryStringMap.get(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 194 / 35));
					// A key that is present but has no value leaves mimeType null here, so a
					// fallback is applied before trimming and lower-casing.
					if (mimeType == null)
						mimeType = TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 224 / 58);
					mimeType = mimeType.trim().toLowerCase();
					// Maps one spelling of the type onto another, so later comparisons only need
					// to handle one form.
					if (mimeType.equals(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 43 * 39)))
						mimeType = TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 19 * 35);
					
					
					int width = 0;
					int height = 0;
					String sizeString = queryStringMap.get(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 29 * 3));
					if(sizeString != null) {
						int idx = sizeString.indexOf(emptyValue);
						// Parse errors are swallowed; a dimension that fails to parse stays 0, and
						// both stay 0 when no size is given.
						try
						{
							width = Integer.parseInt(sizeString.substring(0, idx));
							height = Integer.parseInt(sizeString.substring(idx + 1));
						}
						catch (Exception localException)
						{
						}
					}
					
					
					if(queryStringMap.containsKey(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 46 + 72))) {
						String cropStr = queryStringMap.get(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 99 - 34));
						if(cropStr != null) {
							String[] cropSplit = cropStr.split(emptyValue);
							// Only the first four parts are read and extra parts are ignored; with
							// fewer than four, no crop is applied at all.
							if(cropSplit.length >= 4) {
								inputCrop = new int[4];
								for(int i=0; i<4; i++) {
									int v = -1;
									try
									{
										v = Integer.parseInt(cropSplit[i].trim());
									}
									catch (Exception localException)
									{
									}
									// Zero, negative and unparsable entries leave that slot at its
									// default 0, so for example the parts 10, x, -5, 20 give the
									// crop 10, 0, 0, 20.
									if(v>0) {
										inputCrop[i] = v;
									}
								}
							}
						}
					}
					
					
					String applicationName = appName;
					String applicationInstanceName = TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 15 * 57);
					int idx = applicationName.indexOf(emptyValue);
					// The name is split only when the separator appears after the first character;
					// otherwise the whole value is the application name and the default instance
					// name is used.
					if (idx > 0)
					{
						applicationInstanceName = applicationName.substring(idx + 1);
						applicationName = applicationName.substring(0, idx);
					}
					
					IApplication app = vhost.getApplication(applicationName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 28 - 45) + applicationName);
						break handleRequest;
					}
					
					IApplicationInstance appInstance = app.getAppInstance(applicationInstanceName);
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 633 / 109) + applicationName + emptyValue + applicationInstanceName);
						break handleRequest;
					}
					
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 55 - -14) + applicationName + emptyValue + applicationInstanceName + TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 41 * 17) + streamName);
						break handleRequest;
					}
					
					// This key frame is the only packet given to the thumbnailer; without one no
					// image can be made, so the request ends.
					AMFPacket lastKeyFrame = stream.getLastKeyFrame();
					if(lastKeyFrame==null) {
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 13 * 5) + applicationName + emptyValue + applicationInstanceName + emptyValue + streamName + TranscoderEncodeFrameHolder$1.valueOf(emptyValue, -6 - 36));
						break handleRequest;
					}

					
					int frameSizeFitModeId = TranscoderStreamUtils.frameSizeFitModeToId(frameSizeFitMode);
					// An unknown fit mode is not fatal: it is logged and replaced by id 1.
					if(frameSizeFitModeId<=0) {
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 30 - -16) + applicationName + emptyValue + applicationInstanceName + emptyValue + streamName + TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 37 * 57) + frameSizeFitMode);
						frameSizeFitModeId = 1;
					}
					
					// Width and height may still be 0 here when no usable size was supplied.
					ThumbnailerRequest thumbnailerRequest = new ThumbnailerRequest(stream, width, height, frameSizeFitModeId);
					thumbnailerRequest.addPacket(lastKeyFrame);
					if(inputCrop!=null) {
						thumbnailerRequest.setCrop(inputCrop);
					}
					
					// A null response is logged but not thrown, so the request still ends in 404.
					ThumbnailerResponse thumbnailerResponse = ThumbnailerUtils.generateThumbnail(vhost, thumbnailerRequest);
					if (thumbnailerResponse == null) {
						WMSLoggerFactory.getLogger(logClass).warn(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 61 - -34) + applicationName + emptyValue + applicationInstanceName + emptyValue + streamName + TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 33 * 11));
					}
					else {
						
						// A null image skips encoding without logging, again leaving
						// thumbnailBytes null.
						BufferedImage thumbnailImage = ThumbnailerUtils.nativeImageToBufferedImage(thumbnailerResponse);
						if(thumbnailImage!=null) {
							
							WMSLoggerFactory.getLogger(logClass).info(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 23 * 31) + applicationName + emptyValue + applicationInstanceName + emptyValue + streamName + TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 37 * 19) + mimeType + TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 21 * 47) + thumbnailImage.getWidth() + emptyValue + thumbnailImage.getHeight());
							try
							{
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// One MIME value is passed to ImageIO under a different format
								// name; every other value is used as the format name directly.
								String formatName = mimeType.equals(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 921 / 172)) ? TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 37 + 125) : mimeType;
								ImageIO.write(thumbnailImage, formatName, baos);
								synchronized(this)
								{
									thumbnailBytes = baos.toByteArray();
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 7 * 59) + applicationName + emptyValue + applicationInstanceName + emptyValue + streamName + TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 54 - -39), e);
							}
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Catches unexpected errors from parsing and lookups so that the response step below
			// always runs.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 409 / 106), e);
		}
		
		try
		{
			if (thumbnailBytes != null)
			{
				// The header value is built from the normalized mimeType, which matches the format
				// that was encoded.
				resp.setHeader(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 448 / 139), TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 43 * 57) + mimeType);
				resp.getOutputStream().write(thumbnailBytes);
			}
			else {
				// Every failure path ends here, including a missing query string, an unknown
				// stream, a missing key frame and a failed encode.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// An error while writing the header or the body is only logged; the response may by
			// then be partly written.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(TranscoderEncodeFrameHolder$1.valueOf(emptyValue, 388 / 74), e);
		}
	}
}
