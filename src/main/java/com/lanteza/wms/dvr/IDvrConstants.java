package com.lanteza.wms.dvr;

/**
 * Constants shared by the DVR classes.
 */
public interface IDvrConstants
{
	/**
	 * Time scales a DVR time can be given in: recording (DVR) time, source packet time or UTC wall clock time.
	 */
	public enum DvrTimeScale
	{
		/**
		 * DvrTimeScaleUtils passes requests in this scale, or with no scale, through unconverted.
		 */
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
