package com.lanteza.wms.transport.mpeg2;

/**
 * The adaptation field of an MPEG-2 transport stream packet (ISO/IEC 13818-1 2.4.3.4), as read
 * by MPEG2Packet.adaptationFieldRead. PCR and OPCR are split into their 90 kHz base and 27 MHz
 * extension.
 */
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	/**
	 * -1 until a PCR is read. The full value is base * 300 + extension; for example base 1 and
	 * extension 5 give 305 ticks of 27 MHz.
	 */
	public long pcrClock90 = -1;
	public long pcrClock27 = -1;
	public long opcrClock90 = -1;
	public long opcrClock27 = -1;

	public int splicCountdown = 0;
	public int privateDataLength = 0;
	public byte[] privateData = null;

	// adaptation field extension
	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;
}
