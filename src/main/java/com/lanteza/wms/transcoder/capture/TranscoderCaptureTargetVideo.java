/*
 * Holds requested output video settings for a capture target in public mutable fields covering
 * frame size, a four-slot crop array, key frame and frame rate settings, rotation and aspect
 * ratio. The getters and setters read and write these same fields with no checks, so code may use
 * either. clone makes an independent copy including a fresh crop array, while toString formats the
 * scalar fields after a prefix.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureTargetVideo 
{
	private final static Class<TranscoderCaptureTargetVideo> thisClass = TranscoderCaptureTargetVideo.class;

	/**
	 * These are distinct single bits, so they combine with |: DOWNSCALE|STRETCH is 0x0001|0x0004 =
	 * 5, and one is tested with (flags & SIZEFLAG_UPSCALE) != 0.
	 */
	public final static long SIZEFLAG_DOWNSCALE = 0x0001;
	public final static long SIZEFLAG_UPSCALE = 0x0002;
	public final static long SIZEFLAG_STRETCH = 0x0004;

	/**
	 * Also distinct bits (1 and 2), so both can be set at once, giving 3.
	 */
	public final static long RATEFLAG_AUTOADJFRAMERATEDIVISOR = 0x0001;
	public final static long RATEFLAG_SETFRAMERATEDIVISOR = 0x0002;

	/**
	 * Positions 0 to 3, one for each of the four slots of crop.
	 */
	public final static int CROP_LEFT = 0;
	public final static int CROP_RIGHT = 1;
	public final static int CROP_WIDTH = 2;
	public final static int CROP_HEIGHT = 3;

	public long width = 0;
	public long height = 0;
	/**
	 * Allocated with four slots here, but setCrop can replace it with any array, including null or
	 * a shorter one.
	 */
	public long crop[] = new long[4];
	public long sizeFlags = 0;

	public long keyFrameInterval = 0;
	public long frameRateTargetEnum = 0;
	public long frameRateTargetDen = 0;
	public long frameRateFlags = 0;
	public long frameRateDivisor = 0;

	/**
	 * The float literal is widened to the double field, and the value is 0.0 either way.
	 */
	public double frameRotation = 0.0f;
	public long frameCropAspectRatioWidth = 0;
	public long frameCropAspectRatioHeight = 0;
	public long frameAspectRatioMethod = 0;

	public TranscoderCaptureTargetVideo()
	{
		
	}
	
	/**
	 * Copies each scalar field and gives the copy its own four-slot crop array, so later changes
	 * to one object's crop entries do not reach the other.
	 */
	public TranscoderCaptureTargetVideo clone()
	{
		try 
		{
			TranscoderCaptureTargetVideo obj = new TranscoderCaptureTargetVideo();
			obj.width = this.width;
			obj.height = this.height;
			obj.sizeFlags = this.sizeFlags;
			obj.keyFrameInterval = this.keyFrameInterval;
			obj.frameRateTargetEnum = this.frameRateTargetEnum;
			obj.frameRateTargetDen = this.frameRateTargetDen;
			obj.frameRateFlags = this.frameRateFlags;
			obj.frameRateDivisor = this.frameRateDivisor;
			obj.frameRotation = this.frameRotation;
			obj.frameCropAspectRatioWidth = this.frameCropAspectRatioWidth;
			obj.frameCropAspectRatioHeight = this.frameCropAspectRatioHeight;
			obj.frameAspectRatioMethod = this.frameAspectRatioMethod;
			
			obj.crop = new long[4];
			long sourceCropList[] = this.crop;
			long destCropList[] = obj.crop;
			// Copies exactly four entries, the new array's length. If crop was set to null or to
			// fewer than four entries this throws, and the catch below does not handle that
			// exception.
			System.arraycopy(sourceCropList, 0, destCropList, 0, destCropList.length);
			
			return obj;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
		
		return null;
	}

	/**
	 * Fills the format with the prefix followed by twelve field values in declaration order. crop
	 * is not passed, so its entries never appear in the text.
	 */
	public String toString()
	{
		int formatKey = TranscoderEncodeFrameHolder$1.valueOf();
		String format = TranscoderEncodeFrameHolder$1.valueOf(formatKey * 5 % formatKey != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(18, "") : "", 98);
		int prefixKey = TranscoderEncodeFrameHolder$1.valueOf();
		String prefix = TranscoderEncodeFrameHolder$1.valueOf(prefixKey * 5 % prefixKey != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 3) : "", 247);
		return String.format(format,
				prefix,
				width, height, 
				sizeFlags, 
				keyFrameInterval, 
				frameRateTargetEnum, frameRateTargetDen, 
				frameRateFlags, frameRateDivisor, 
				frameRotation, 
				frameCropAspectRatioWidth, frameCropAspectRatioHeight, frameAspectRatioMethod);
	}

	public long getWidth()
	{
		return this.width;
	}

	/**
	 * Like the other setters here, it stores the value as given with no range check, so a zero or
	 * negative width is kept.
	 */
	public void setWidth(long width)
	{
		try 
		{
			this.width = width;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getHeight()
	{
		return this.height;
	}

	public void setHeight(long height)
	{
		try 
		{
			this.height = height;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getSizeFlags()
	{
		return this.sizeFlags;
	}

	public void setSizeFlags(long sizeFlags)
	{
		try 
		{
			this.sizeFlags = sizeFlags;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getKeyFrameInterval()
	{
		return this.keyFrameInterval;
	}

	public void setKeyFrameInterval(long keyFrameInterval)
	{
		try 
		{
			this.keyFrameInterval = keyFrameInterval;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getFrameRateTargetEnum()
	{
		return this.frameRateTargetEnum;
	}

	public void setFrameRateTargetEnum(long frameRateTargetEnum)
	{
		try 
		{
			this.frameRateTargetEnum = frameRateTargetEnum;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getFrameRateTargetDen()
	{
		return this.frameRateTargetDen;
	}

	public void setFrameRateTargetDen(long frameRateTargetDen)
	{
		try 
		{
			this.frameRateTargetDen = frameRateTargetDen;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getFrameRateFlags()
	{
		return this.frameRateFlags;
	}

	public void setFrameRateFlags(long frameRateFlags)
	{
		try 
		{
			this.frameRateFlags = frameRateFlags;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getFrameRateDivisor()
	{
		return this.frameRateDivisor;
	}

	public void setFrameRateDivisor(long frameRateDivisor)
	{
		try 
		{
			this.frameRateDivisor = frameRateDivisor;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public double getFrameRotation()
	{
		return this.frameRotation;
	}

	public void setFrameRotation(double frameRotation)
	{
		try 
		{
			this.frameRotation = frameRotation;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getFrameCropAspectRatioWidth()
	{
		return this.frameCropAspectRatioWidth;
	}

	public void setFrameCropAspectRatioWidth(long frameCropAspectRatioWidth)
	{
		try 
		{
			this.frameCropAspectRatioWidth = frameCropAspectRatioWidth;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getFrameCropAspectRatioHeight()
	{
		return this.frameCropAspectRatioHeight;
	}

	public void setFrameCropAspectRatioHeight(long frameCropAspectRatioHeight)
	{
		try 
		{
			this.frameCropAspectRatioHeight = frameCropAspectRatioHeight;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	public long getFrameAspectRatioMethod()
	{
		return this.frameAspectRatioMethod;
	}

	public void setFrameAspectRatioMethod(long frameAspectRatioMethod)
	{
		try 
		{
			this.frameAspectRatioMethod = frameAspectRatioMethod;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}

	/**
	 * Returns the internal array itself, so writes to the returned array change this object's
	 * crop.
	 */
	public long[] getCrop()
	{
		return this.crop;
	}

	/**
	 * Stores the caller's array reference rather than a copy. Later changes through either
	 * reference are shared, and clone copies from whatever array is held.
	 */
	public void setCrop(long[] crop)
	{
		try 
		{
			this.crop = crop;
		}
		catch(TranscoderCaptureTargetVideoException e)
		{
			
		}
	}
}
