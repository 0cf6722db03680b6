/*
 * Describes one capture rendition: frame size, frame rate in both double and two-long form, colour
 * space, scan type and a 3D flag, plus an id, name and flags. Instances are built with the
 * no-argument constructor and filled through public fields. TranscoderCaptureDeviceInfo keeps them
 * in its renditions list, matches them by id in findRenditionId and embeds their toString output
 * in its own.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceRenditionInfo
{
	private static final Class<TranscoderCaptureDeviceRenditionInfo> clazz = TranscoderCaptureDeviceRenditionInfo.class;
	private static final String className = "";
	/**
	 * TranscoderCaptureDeviceInfo.findRenditionId compares against this id. Duplicate ids are
	 * allowed, and the first one in list order wins.
	 */
	public long id = 0L;
	public String name = null;
	public long flags = 0L;
	public long videoFrameWidth = 0L;
	public long videoFrameHeight = 0L;
	/**
	 * The frame rate is stored twice, as this double and as the videoFrameRateEnum and
	 * videoFrameRateDen pair. Nothing here keeps them in step, and toString prints each one
	 * exactly as it was set.
	 */
	public double videoFrameRate = 0.0;
	public long videoFrameRateEnum = 0L;
	public long videoFrameRateDen = 0L;
	/**
	 * Defaults to CAPTURE_COLORSPACE_601 (1), and CAPTURE_COLORSPACE_709 (2) is the only other
	 * named value.
	 */
	public long videoColorSpace = TranscoderCaptureDeviceInfo.CAPTURE_COLORSPACE_601;
	/**
	 * A new rendition counts as progressive and not 3D until a caller changes these flags.
	 */
	public boolean videoProgressive = true;
	public boolean video3D = false;
	
	/**
	 * Leaves every field at its declared default, since no constructor takes values.
	 */
	public TranscoderCaptureDeviceRenditionInfo()
	{
		
	}

	
	/**
	 * Writes a header, then a label, value and separator for each field in declaration order,
	 * ending with video3D, which has a label but no trailing separator. Values use Java's string
	 * conversion, so a frame rate of 30 prints as 30.0 and a null name prints as null.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// labels and separators are decoded at runtime
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(102, "") : "", 53 * 55));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		String label = TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 21) : "", 87 - 78);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + id + TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(48, ""), 84 + 75));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(56, ""), 5 * 37);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + name + TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 80), -53 - -16));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(112, "") : "", 59 * 23);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + flags + TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 17) : "", 3 * 7));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(22, "") : "", 39 + 68);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + videoFrameWidth + TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 81), 43 * 55));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(63, ""), 334 / 85);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + videoFrameHeight + TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(12, ""), 1276 / 225));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(59, ""), 18 - 3);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + videoFrameRate + TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 106), 113 - 30));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(23, ""), 1564 / 226);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + videoFrameRateEnum + TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(26, ""), 1555 / 245));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(28, "") : "", -13 - -37);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + videoFrameRateDen + TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(70, ""), 17 * 59));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(118, ""), 29 * 3);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + videoColorSpace + TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 82), 15 * 45));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		label = TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(28, ""), 60 - 27);
		key = TranscoderEncodeFrameHolder$1.valueOf();
		sb.append(label + videoProgressive + TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 49), 39 * 39));

		key = TranscoderEncodeFrameHolder$1.valueOf();
		// The last value is appended with nothing after it, so the string ends right after video3D
		// and TranscoderCaptureDeviceInfo adds its own separator between renditions.
		sb.append(TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(112, "") : "", 154 / 36) + video3D);
		sb.append("");
		return sb.toString();
	}
}
