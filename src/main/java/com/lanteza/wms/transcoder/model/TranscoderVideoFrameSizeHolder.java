/*
 * Computes the output frame size for transcoded video from a configured TranscoderVideoFrameSize
 * and a source width and height. The constructor seeds the actual width, height and rounding step
 * from the configured size. calculateActualSize then adjusts the source size for crop or source
 * rectangle, derives one dimension from the fit mode, rounds both to the step and clamps them into
 * fixed bounds. The results are stored in fields that the getters return. These fields persist
 * between calls, so a fit mode that does not set a dimension keeps whatever value was there
 * before.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder {

	/**
	 * Limits in pixels that calculateActualSize clamps the width and height into; clamping runs
	 * after rounding, so these bounds win over the rounded value.
	 */
	public static final int FRAMESIZE_MAX_WIDTH = 8192;
	public static final int FRAMESIZE_MAX_HEIGHT = 4320;
	public static final int FRAMESIZE_MIN_WIDTH = 4;
	public static final int FRAMESIZE_MIN_HEIGHT = 4;

	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; it is only reported in toString and in the debug
	 * log.
	 */
	private long frameIndex = -1;
	/**
	 * Start as the configured width and height, so fit modes that compute only one dimension, or
	 * none, keep these values for the rest.
	 */
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * Step that both dimensions are rounded to; the constructor replaces this default with the
	 * configured value, and it must be non-zero because calculateActualSize divides by it.
	 */
	private int round = 2;

	/**
	 * Requires a non-null size, since its width, height and round are read directly.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize) {
		super();
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		this.round = videoFrameSize.round;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		buffer.append(TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 44) : "", 610 / 97));
		int key1 = TranscoderEncodeFrameHolder$1.valueOf();
		String label = TranscoderEncodeFrameHolder$1.valueOf(key1 * 3 % key1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(40, "") : "", 78 - 31);
		int key2 = TranscoderEncodeFrameHolder$1.valueOf();
		buffer.append(label + frameIndex + TranscoderEncodeFrameHolder$1.valueOf(key2 * 4 % key2 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(48, "") : "", 3 * 37));
		int key3 = TranscoderEncodeFrameHolder$1.valueOf();
		String label1 = TranscoderEncodeFrameHolder$1.valueOf(key3 * 2 % key3 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(31, "") : "", 41 - -42);
		String sizeText;
		// With no configured size, separate helper texts are used instead of the size, fit mode
		// and fourcc.
		if (videoFrameSize == null) {
			int key4 = TranscoderEncodeFrameHolder$1.valueOf();
			sizeText = TranscoderEncodeFrameHolder$1.valueOf(key4 * 3 % key4 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 87) : "", 37 * 45);
		} else {
			sizeText = videoFrameSize.width + "" + videoFrameSize.height;
		}
		int key5 = TranscoderEncodeFrameHolder$1.valueOf();
		buffer.append(label1 + sizeText + TranscoderEncodeFrameHolder$1.valueOf(key5 * 5 % key5 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(3, "") : "", 20 - 13));
		int key6 = TranscoderEncodeFrameHolder$1.valueOf();
		String label2 = TranscoderEncodeFrameHolder$1.valueOf(key6 * 5 % key6 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 43), 29 * 11);
		int key7 = TranscoderEncodeFrameHolder$1.valueOf();
		buffer.append(label2 + actualWidth + "" + actualHeight + TranscoderEncodeFrameHolder$1.valueOf(key7 * 3 % key7 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(84, "") : "", 45 * 37));
		int key8 = TranscoderEncodeFrameHolder$1.valueOf();
		String label3 = TranscoderEncodeFrameHolder$1.valueOf(key8 * 5 % key8 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(30, ""), 397 / 107);
		String fitModeText;
		if (videoFrameSize == null) {
			int key9 = TranscoderEncodeFrameHolder$1.valueOf();
			fitModeText = TranscoderEncodeFrameHolder$1.valueOf(key9 * 4 % key9 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 40) : "", 1343 / 244);
		} else {
			fitModeText = TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode);
		}
		int key10 = TranscoderEncodeFrameHolder$1.valueOf();
		buffer.append(label3 + fitModeText + TranscoderEncodeFrameHolder$1.valueOf(key10 * 3 % key10 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(101, "") : "", -35 + 62));
		int key11 = TranscoderEncodeFrameHolder$1.valueOf();
		String label4 = TranscoderEncodeFrameHolder$1.valueOf(key11 * 2 % key11 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(32, ""), 8 - 50);
		String fourccText;
		if (videoFrameSize == null) {
			int key12 = TranscoderEncodeFrameHolder$1.valueOf();
			fourccText = TranscoderEncodeFrameHolder$1.valueOf(key12 * 4 % key12 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(4, ""), 412 / 65);
		} else {
			fourccText = TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc());
		}
		buffer.append(label4 + fourccText);
		buffer.append("");
		return buffer.toString();
	}

	/**
	 * Requires a non-null videoFrameSize; width and height are the source frame size, and the
	 * result is left in actualWidth and actualHeight rather than returned.
	 */
	public void calculateActualSize(long width, long height) {

		boolean isWidthOrig = false;
		boolean isHeightOrig = false;
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();

		// Crop takes precedence over the source rectangle; e.g. width 1920 with crop {10, 10, 0,
		// 0} becomes 1900, and any result at or below 0 is raised to 1 so later divisions by width
		// or height cannot divide by zero.
		if (crop != null) {
			width = width - crop[0] - crop[1];
			height = height - crop[2] - crop[3];
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		} else if (srcRect != null) {
			width = srcRect[2];
			height = srcRect[3];
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		}

		// Fit modes other than 2, 3 and 6 leave the stored actual sizes untouched, so only
		// rounding and clamping apply to them.
		switch (videoFrameSize.fitMode) {
		// height follows the source aspect ratio at the configured width
		case 2: {
			isHeightOrig = true;
			// Integer math truncates; e.g. source 1280x720 with configured width 854 gives 720 *
			// 854 / 1280 = 480. The width itself stays the stored actualWidth.
			actualHeight = height * videoFrameSize.width / width;
		}
			break;
		// width follows the source aspect ratio at the configured height
		case 3: {
			isWidthOrig = true;
			// E.g. source 1920x1080 with configured height 720 gives 1920 * 720 / 1080 = 1280; the
			// height stays the stored actualHeight.
			actualWidth = width * videoFrameSize.height / height;
		}
			break;
		// keep the source size
		case 6: {
			actualWidth = width;
			actualHeight = height;
		}
			break;
		}
		// round to the nearest multiple of round
		long actualWidth_ = actualWidth;
		long actualHeight_ = actualHeight;
		// Rounds half up to a multiple of round; e.g. round 4 and 1282 gives 320 * 4 = 1280, and
		// remainder 2 >= 2 adds 4 for 1284.
		actualWidth = (actualWidth / round) * round + (((actualWidth % round) >= round / 2) ? round : 0);
		actualHeight = (actualHeight / round) * round + (((actualHeight % round) >= round / 2) ? round : 0);
		// Since && binds tighter than ||, this warns when either dimension not computed from the
		// aspect ratio was changed by rounding; a step of 2 never warns.
		if (round > 2 && (isWidthOrig == false && actualWidth_ != actualWidth || isHeightOrig == false && actualHeight_ != actualHeight)) {
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			String label = TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(21, ""), 15 * 15);
			int key1 = TranscoderEncodeFrameHolder$1.valueOf();
			String label1 = TranscoderEncodeFrameHolder$1.valueOf(key1 * 5 % key1 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 115) : "", 311 / 73);
			int key2 = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(label + round + label1 + actualWidth_ + "" + actualHeight_
					+ TranscoderEncodeFrameHolder$1.valueOf(key2 * 3 % key2 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(122, ""), 45 * 49) + actualWidth + ""
					+ actualHeight);
		}
		// Each out-of-range dimension is logged and replaced by the bound, which breaks the source
		// aspect ratio for that frame.
		if (actualWidth > FRAMESIZE_MAX_WIDTH) {
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			String label = TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 74), 47 * 35);
			int key1 = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(label + actualWidth
					+ TranscoderEncodeFrameHolder$1.valueOf(key1 * 4 % key1 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 71), 74 + 55) + FRAMESIZE_MAX_WIDTH);
			actualWidth = FRAMESIZE_MAX_WIDTH;
		}
		if (actualWidth < FRAMESIZE_MIN_WIDTH) {
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			String label = TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(96, ""), 665 / 159);
			int key1 = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(label + actualWidth
					+ TranscoderEncodeFrameHolder$1.valueOf(key1 * 4 % key1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(95, "") : "", 488 / 80) + FRAMESIZE_MIN_WIDTH);
			actualWidth = FRAMESIZE_MIN_WIDTH;
		}
		if (actualHeight > FRAMESIZE_MAX_HEIGHT) {
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			String label = TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 96), 57 * 13);
			int key1 = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(
					label + actualHeight + TranscoderEncodeFrameHolder$1.valueOf(key1 * 2 % key1 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 125), 38 - 45) + FRAMESIZE_MAX_HEIGHT);
			actualHeight = FRAMESIZE_MAX_HEIGHT;
		}
		if (actualHeight < FRAMESIZE_MIN_HEIGHT) {
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			String label = TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(16, "") : "", 1234 / 184);
			int key1 = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(
					label + actualHeight + TranscoderEncodeFrameHolder$1.valueOf(key1 * 2 % key1 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(61, ""), 17 - -15) + FRAMESIZE_MIN_HEIGHT);
			actualHeight = FRAMESIZE_MIN_HEIGHT;
		}

		// Width and height here are the values after crop or source-rectangle adjustment, not the
		// raw arguments.
		if (WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).isDebugEnabled()) {
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			String label = TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 52) : "", 127 - 108);
			int key1 = TranscoderEncodeFrameHolder$1.valueOf();
			String label1 = TranscoderEncodeFrameHolder$1.valueOf(key1 * 3 % key1 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 3), 915 / 163);
			int key2 = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).debug(
					label + frameIndex + label1 + width + "" + height
							+ TranscoderEncodeFrameHolder$1.valueOf(key2 * 2 % key2 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 22) : "", 41 - -49) + actualWidth + ""
							+ actualHeight);
		}
	}

	/**
	 * @return the videoFrameSize
	 */
	public TranscoderVideoFrameSize getVideoFrameSize() {
		return videoFrameSize;
	}

	/**
	 * @param videoFrameSize
	 *            the videoFrameSize to set
	 */
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize) {
		try {
			this.videoFrameSize = videoFrameSize;
		} catch (TranscoderVideoFrameSizeHolder$ArrayOutOfBoundsException aex) {
			return;
		}
	}

	/**
	 * @return the frameIndex
	 */
	public long getFrameIndex() {
		return frameIndex;
	}

	/**
	 * @param frameIndex
	 *            the frameIndex to set
	 */
	public void setFrameIndex(long frameIndex) {
		try {
			this.frameIndex = frameIndex;
		} catch (TranscoderVideoFrameSizeHolder$ArrayOutOfBoundsException aex) {
			return;
		}
	}

	public long getActualWidth() {
		return actualWidth;
	}

	/**
	 * A stored width becomes the output width in fit mode 2 and in unhandled modes, but mode 2
	 * derives the height from the configured width, not from this value.
	 */
	public void setActualWidth(long actualWidth) {
		try {
			this.actualWidth = actualWidth;
		} catch (TranscoderVideoFrameSizeHolder$ArrayOutOfBoundsException aex) {
			return;
		}
	}

	public long getActualHeight() {
		return actualHeight;
	}

	public void setActualHeight(long actualHeight) {
		try {
			this.actualHeight = actualHeight;
		} catch (TranscoderVideoFrameSizeHolder$ArrayOutOfBoundsException aex) {
			return;
		}
	}

	public int getRound() {
		return round;
	}

	/**
	 * Takes effect on the next calculateActualSize call; values already stored are not re-rounded.
	 */
	public void setRound(int round) {
		try {
			this.round = round;
		} catch (TranscoderVideoFrameSizeHolder$ArrayOutOfBoundsException aex) {
			return;
		}
	}
};
