/*
 * Holds sequence parameter set and VUI values that are filled in elsewhere, and derives the
 * cropped frame size, display size, crop amounts and frame rate from them. postParse must run
 * after those fields are set, because every getter and toStringMetadata read only the derived
 * fields. Until then they report zero sizes and a zero frame rate. toString wraps the metadata
 * string and adds the NAL length size.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * Facts of an H.264 sequence parameter set (ITU-T H.264 7.3.2.1.1 and Annex E) as found in an avcC
 * codec config (ISO/IEC 14496-15 AVCDecoderConfigurationRecord).
 */
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	// avcC lengthSizeMinusOne + 1
	public int nalUnitLen = 4;

	// sequence parameter set
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int chromaFormatIDC = 1;
	public int separateColourPlaneFlag = 0;
	public int bitDepthLumaMinus8 = 0;
	public int bitDepthChromaMinus8 = 0;
	public int picWidthInMbsMinus1 = 0;
	public int picHeightInMapUnitsMinus1 = 0;
	public int frameMbsOnlyFlag = 1;
	public int frameCropLeftOffset = 0;
	public int frameCropRightOffset = 0;
	public int frameCropTopOffset = 0;
	public int frameCropBottomOffset = 0;

	// VUI
	public int sarWidth = 0;
	public int sarHeight = 0;
	/**
	 * postParse sets the frame rate to timeScale / (2 * numUnitsInTick), rounded to two decimals.
	 * For example, 60000 and 1001 give 29.97.
	 */
	public long numUnitsInTick = 0;
	public long timeScale = 0;

	// calculated values
	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int cropBottom = 0;
	public int width = 0;				// frame width after cropping
	public int height = 0;				// frame height after cropping
	public int displayWidth = 0;		// width scaled by the sample aspect ratio
	public int displayHeight = 0;
	/**
	 * Stays 0.0 unless both timing values are positive, and toStringMetadata then leaves the frame
	 * rate out.
	 */
	public double frameRate = 0.0;

	/**
	 * Computes the cropped frame size, display size and frame rate from the parsed syntax elements.
	 */
	public void postParse()
	{
		int subWidthC = 1;
		int subHeightC = 1;
		// With separate colour planes, each plane is coded like monochrome (type 0). Types 1 and 2
		// subsample chroma. Type 3 and other values keep 1x1 units.
		int chromaArrayType = this.separateColourPlaneFlag == 1 ? 0 : this.chromaFormatIDC;
		switch (chromaArrayType)
		{
			case 1:
				subWidthC = 2;
				subHeightC = 2;
				break;
			case 2:
				subWidthC = 2;
				subHeightC = 1;
				break;
			default:
				break;
		}

		int cropUnitX = chromaArrayType == 0 ? 1 : subWidthC;
		// Field coding (frameMbsOnlyFlag 0) doubles the vertical crop unit. Progressive 4:2:0
		// gives cropUnitY 2.
		int cropUnitY = (chromaArrayType == 0 ? 1 : subHeightC) * (2 - this.frameMbsOnlyFlag);

		this.cropLeft = this.frameCropLeftOffset * cropUnitX;
		this.cropRight = this.frameCropRightOffset * cropUnitX;
		this.cropTop = this.frameCropTopOffset * cropUnitY;
		this.cropBottom = this.frameCropBottomOffset * cropUnitY;

		int codedWidth = (this.picWidthInMbsMinus1 + 1) * 16;
		// Example: picWidthInMbsMinus1 119 gives 1920, and picHeightInMapUnitsMinus1 67 with
		// frameMbsOnlyFlag 1 gives 1088. A frameCropBottomOffset of 4 times a unit of 2 then
		// leaves height 1080.
		int codedHeight = (2 - this.frameMbsOnlyFlag) * (this.picHeightInMapUnitsMinus1 + 1) * 16;

		this.width = codedWidth - (this.cropLeft + this.cropRight);
		this.height = codedHeight - (this.cropTop + this.cropBottom);

		this.displayWidth = this.width;
		this.displayHeight = this.height;
		// Only the width is scaled, and the long cast keeps the product from overflowing. Example:
		// width 1440 with SAR 4:3 gives 1920.
		if (this.sarWidth > 0 && this.sarHeight > 0)
			this.displayWidth = (int)((this.width * (long)this.sarWidth) / this.sarHeight);

		// a tick is a field period: two ticks per frame
		if (this.numUnitsInTick > 0 && this.timeScale > 0)
			this.frameRate = Math.round((this.timeScale * 100.0) / (2.0 * this.numUnitsInTick)) / 100.0;
	}

	@Override
	public int getFrameWidth()
	{
		return this.width;
	}

	@Override
	public int getFrameHeight()
	{
		return this.height;
	}

	@Override
	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	@Override
	public int getProfile()
	{
		return this.profileIDC;
	}

	@Override
	public int getLevel()
	{
		return this.levelIDC;
	}

	@Override
	public double getFrameRate()
	{
		return this.frameRate;
	}

	@Override
	public int getCodec()
	{
		return 7;
	}

	@Override
	public int getNALUnitLen()
	{
		return this.nalUnitLen;
	}

	/**
	 * Short description used as the avc info string of stream metadata.
	 */
	public String toStringMetadata()
	{
		StringBuffer st = new StringBuffer();
		st.append("codec: H264, ");
		st.append("profile: " + H264Utils.profileIDCToString(this.profileIDC) + ", ");
		st.append("level: " + H264Utils.levelIDCToString(this.levelIDC) + ", ");
		st.append("frameSize: " + this.width + "x" + this.height + ", ");
		st.append("displaySize: " + this.displayWidth + "x" + this.displayHeight + ", ");
		if (this.frameRate > 0)
			st.append("frameRate: " + this.frameRate + ", ");
		if (this.cropLeft > 0 || this.cropRight > 0 || this.cropTop > 0 || this.cropBottom > 0)
			st.append("crop: l:" + this.cropLeft + " r:" + this.cropRight + " t:" + this.cropTop + " b:" + this.cropBottom + ", ");
		// Drops the trailing ", ". The buffer always ends with one, since the frame size and
		// display size entries are always appended.
		st.setLength(st.length() - 2);
		return st.toString();
	}

	@Override
	public String toString()
	{
		return "{H264CodecConfigInfo: " + toStringMetadata() + ", nalUnitLen: " + this.nalUnitLen + "}";
	}
}
