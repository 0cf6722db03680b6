/*
 * Runs a thumbnail request through an encoder taken from the virtual host's thumbnailer context,
 * then turns the resulting pixel buffer into a BufferedImage. generateThumbnail acquires an
 * encoder for the request, calls it with a fresh ThumbnailerResponse and releases it.
 * nativeImageToBufferedImage takes that response and builds the image.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;

public class ThumbnailerUtils
{
	private static final Class<ThumbnailerUtils> logClass = ThumbnailerUtils.class;

	public ThumbnailerUtils()
	{
	}

	public static ThumbnailerResponse generateThumbnail(IVHost vhost, ThumbnailerRequest thumbRequest)
	{
		ThumbnailerResponse result = new ThumbnailerResponse();
		// Starts at -1, so a missing context, a missing encoder or a thrown exception all return
		// null; only an encoder result of 0 returns the response.
		long errorCode = -1;
		ThumbnailerContext thumbContext = vhost.getThumbnailerContext();
		if (thumbContext != null)
		{
			ThumbnailerEncoder encoder = thumbContext.acquireEncoder(thumbRequest);
			if (encoder != null)
			{
				try
				{
					errorCode = encoder.generateThumbnail(thumbRequest, result);
				}
				catch (Exception e)
				{
					// The exception is logged, and control falls through to release the encoder.
					int key = TranscoderEncodeFrameHolder$1.valueOf();
					WMSLoggerFactory.getLogger(logClass).error(TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0
							? TranscoderEncodeFrameHolder$1.valueOf("", 114)
							: "", 43 * 7), e);
				}
				// Runs after the call whether it returned or threw an Exception, so the context
				// gets the encoder back.
				thumbContext.releaseEncoder(encoder);
			}
		}

		if (errorCode == 0)
			return result;
		else
			return null;
	}

	public static BufferedImage nativeImageToBufferedImage(ThumbnailerResponse response)
	{
		BufferedImage img = null;

		try
		{
			// Multiplication binds before the shift, so the bound is width*height*4 bytes: 320x240
			// needs 307200. If any check fails, null is returned.
			if (response.width > 0 && response.height > 0 && response.pictureData != null && response.pictureData.limit() >= response.width * response.height << 2)
			{
				img = new BufferedImage(response.width, response.height, BufferedImage.TYPE_INT_RGB);
				int width = response.width;
				int height = response.height;
				int[] rgb = new int[width * height];
				int i = 0, b = 0, pixel = 0;
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						pixel = 0x00;
						pixel |= (0xff);
						pixel <<= 8;
						// get(b) is absolute, so the buffer's position is ignored. Pixel i uses
						// bytes 4i to 4i+3, with byte 2 as red, byte 1 as green, byte 0 as blue
						// and byte 3 unused: bytes 10 20 30 40 (hex) give 0xFF302010.
						b = (i << 2) + 2;
						pixel |= ((int) (response.pictureData.get(b)) & 0xff);
						pixel <<= 8;
						b = (i << 2) + 1;
						pixel |= ((int) (response.pictureData.get(b)) & 0xff);
						pixel <<= 8;
						b = (i << 2) + 0;
						pixel |= ((int) (response.pictureData.get(b)) & 0xff);
						rgb[i] = pixel;
						i++;
					}
				}
				// Writes every row in one call, with a scanline stride equal to the width.
				img.setRGB(0, 0, response.width, response.height, rgb, 0, response.width);
			}
		}
		catch (Exception ex)
		{
			// The exception is logged; if it came after the BufferedImage was created, that image
			// is still returned.
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(-60 - -11,
					key * 4 % key == 0
					? ""
					: LiveStreamTranscoderActionNotifyBase$1.concat(33, "")),
					ex);
		}

		return img;
	}
}
