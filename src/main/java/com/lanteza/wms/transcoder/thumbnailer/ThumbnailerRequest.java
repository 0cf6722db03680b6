/*
 * Collects the settings and compressed video frames for one thumbnail decode. The constructor sets
 * the source stream and a clamped output size. addPacket or addPackets then turns each AMF video
 * packet into a ThumbnailerRequestPacket that holds only the frame payload, keeps it in both
 * packetList and the packets array, and records the codec of the last frame accepted. The other
 * fields are decoder and output options with defaults, changed through plain setters, and
 * ThumbnailerUtils.generateThumbnail hands the finished request to an encoder.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailerRequest
{
	private static final Class<ThumbnailerRequest> logClass = ThumbnailerRequest.class;
	private static final String className = "ThumbnailerRequest";

	/**
	 * Also the default format of ThumbnailerResponse.
	 */
	public static final int FORMAT_RGBA = 0x01;
	/**
	 * Inclusive bounds that setWidth and setHeight clamp to.
	 */
	public static final int WIDTH_MIN = 16;
	public static final int WIDTH_MAX = 7680;
	public static final int HEIGHT_MIN = 16;
	public static final int HEIGHT_MAX = 4320;

	/**
	 * Supplies codec configuration packets for codecs 7 and 12; while it is null, addPacket
	 * accepts nothing.
	 */
	protected IMediaStream stream = null;

	/**
	 * Overwritten by addPacket with the codec id of each accepted packet, so it reflects the
	 * latest one.
	 */
	protected int codec = 0;
	/**
	 * The options from here on are stored exactly as given, with no range checks; only width and
	 * height are clamped.
	 */
	protected int codecVersion = 0;
	protected int implementation = 0;
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 1;
	/**
	 * Four values, all zero by default; setCrop stores the caller's array itself, so later changes
	 * to it show through getCrop.
	 */
	protected int[] crop = new int[4];
	protected int format = FORMAT_RGBA;
	protected int gpuid = -1;
	protected int deinterlace = 1;
	protected int cpuNum = -1;
	protected int smpMode = -1;
	protected int output8Bit = 0;
	protected int mvPrecision = -1;
	protected int dpbSize = -1;
	protected int ec = -1;
	protected int loopFilter = 1;
	protected int accMode = -1;

	/**
	 * packets is rebuilt from this list after each accepted packet, so both hold the same frames
	 * in arrival order; packets stays null until the first frame is accepted.
	 */
	protected List<ThumbnailerRequestPacket> packetList = new ArrayList<ThumbnailerRequestPacket>();
	protected ThumbnailerRequestPacket packets[] = null;

	/**
	 * Goes through the setters, so size is clamped: new ThumbnailerRequest(s, 8, 5000, 1) stores
	 * 16 by 4320.
	 */
	public ThumbnailerRequest(IMediaStream stream, int width, int height, int fitMode)
	{
		this.stream = stream;
		setWidth(width);
		setHeight(height);
		setFitMode(fitMode);
	}

	/**
	 * Adds a frame only when a payload can be built; packets of other codecs, codec 7 or 12
	 * packets with no config at their timecode, and codec 10 or 11 packets of five bytes or fewer
	 * are dropped without error.
	 */
	public void addPacket(AMFPacket packet)
	{
		if (this.stream == null)
			return;
		
		int videoCodec = FLVUtils.getVideoCodec(packet);
		long absoluteTimecode = packet.getAbsTimecode();
		// The composition offset from FLVUtils is stored with the frame as its timecode offset.
		long compositionOffset = FLVUtils.getPtsOffSetFromDts(packet);
		ByteBuffer packetBuf = null;
		
		// codecs 7 and 12: rebuild the frame using the stream's codec config
		if (videoCodec == 7 || videoCodec == 12)
		{
			// The configuration in effect at this frame's own timecode is used, so a mid-stream
			// config change applies from the right frame.
			AMFPacket videoCodecConfig = this.stream.getVideoCodecConfigPacket(absoluteTimecode);
			if (videoCodecConfig != null)
			{
				CupertinoTransportStreamVideoFrameContext tsVideoFrameContext = new CupertinoTransportStreamVideoFrameContext();
				byte codecConfigBuf[] = videoCodecConfig.getData();
				int codecConfigBufLen = codecConfigBuf.length;
				switch(videoCodec)
				{
				case 7:
					// The first five bytes of the config packet are skipped, and the rest is read
					// as the decoder configuration record, both split into parts and decoded; the
					// codec 12 case does the same with the H.265 utilities.
					tsVideoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigBuf, 5, codecConfigBufLen-5);
					tsVideoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(codecConfigBuf, 5, codecConfigBufLen-5);
					break;
				case 12:
					tsVideoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(codecConfigBuf, 5, codecConfigBufLen-5);
					tsVideoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(codecConfigBuf, 5, codecConfigBufLen-5);
					break;
				}
				// prepareVideoFrame returns the frame as ordered fragments plus their total
				// fragSize, which sizes the direct buffer exactly before the fragments are copied
				// in.
				CupertinoTransportStreamVideoFrameResult tsVideoFrameResult = CupertinoTransportStreamUtils.prepareVideoFrame(tsVideoFrameContext, packet);
				packetBuf = ByteBuffer.allocateDirect(tsVideoFrameResult.fragSize);
				int offsetPos = 0;
				for(PacketFragment packetFragment : (List<PacketFragment>)(List)tsVideoFrameResult.pendingFragments)
				{
					byte buf[] = packetFragment.getBuffer();
					int idx = packetFragment.getOffset();
					int len = packetFragment.getLen();
					packetBuf.put(buf, idx, len);
					offsetPos += len;
				}
				// flip sets the limit to the bytes written and the position to zero, so the buffer
				// reads from its start.
				packetBuf.flip();
			}
		}
		// codecs 10 and 11: copy the data after the 5-byte header
		else if (videoCodec == 11 || videoCodec == 10)
		{
			byte packetBufRaw[] = packet.getData();
			int packetBufRawLen = packetBufRaw.length;
			if (packetBufRawLen > 5)
			{
				packetBuf = ByteBuffer.allocateDirect(packetBufRawLen-5);
				packetBuf.put(packetBufRaw, 5, packetBufRawLen-5);
			}
		}

		if (packetBuf != null)
		{
			// The packet's type becomes the frame type.
			ThumbnailerRequestPacket transcoderRequestPacket = new ThumbnailerRequestPacket(packetBuf, packet.getType(), absoluteTimecode, compositionOffset);
			this.packetList.add(transcoderRequestPacket);
			this.packets = this.packetList.toArray(new ThumbnailerRequestPacket[this.packetList.size()]);
			this.codec = videoCodec;
		}
	}

	/**
	 * Adds in list order through addPacket; rejected packets are skipped without notice.
	 */
	public void addPackets(List<AMFPacket> packets)
	{
		try
		{
			for(AMFPacket packet : packets)
			{
				addPacket(packet);
			}
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		try
		{
			this.codec = codec;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getCodecVersion()
	{
		return codecVersion;
	}

	public void setCodecVersion(int codecVersion)
	{
		try
		{
			this.codecVersion = codecVersion;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		try
		{
			this.implementation = implementation;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getWidth()
	{
		return width;
	}

	/**
	 * Clamps to WIDTH_MIN..WIDTH_MAX: 8 becomes 16, 10000 becomes 7680, and 640 stays 640.
	 */
	public void setWidth(int width)
	{
		if(width < WIDTH_MIN)
			width = WIDTH_MIN;
		if(width > WIDTH_MAX)
			width = WIDTH_MAX;

		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Clamps the same way: 10 becomes 16 and 5000 becomes 4320.
	 */
	public void setHeight(int height)
	{
		if(height < HEIGHT_MIN)
			height = HEIGHT_MIN;
		if(height > HEIGHT_MAX)
			height = HEIGHT_MAX;

		this.height = height;
	}
	
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		try
		{
			this.crop = crop;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getFormat()
	{
		return format;
	}

	public void setFormat(int format)
	{
		try
		{
			this.format = format;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getGpuid()
	{
		return gpuid;
	}

	public void setGpuid(int gpuid)
	{
		try
		{
			this.gpuid = gpuid;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getCpuNum()
	{
		return cpuNum;
	}

	public void setCpuNum(int cpuNum)
	{
		try
		{
			this.cpuNum = cpuNum;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getSmpMode()
	{
		return smpMode;
	}

	public void setSmpMode(int smpMode)
	{
		try
		{
			this.smpMode = smpMode;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getMvPrecision()
	{
		return mvPrecision;
	}

	public void setMvPrecision(int mvPrecision)
	{
		try
		{
			this.mvPrecision = mvPrecision;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getDpbSize()
	{
		return dpbSize;
	}

	public void setDpbSize(int dpbSize)
	{
		try
		{
			this.dpbSize = dpbSize;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getEc()
	{
		return ec;
	}

	public void setEc(int ec)
	{
		try
		{
			this.ec = ec;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(int deinterlace)
	{
		try
		{
			this.deinterlace = deinterlace;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getOutput8Bit()
	{
		return output8Bit;
	}

	public void setOutput8Bit(int output8Bit)
	{
		try
		{
			this.output8Bit = output8Bit;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}
	
	public int getLoopFilter()
	{
		return loopFilter;
	}

	public void setLoopFilter(int loopFilter)
	{
		try
		{
			this.loopFilter = loopFilter;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getAccMode()
	{
		return accMode;
	}

	public void setAccMode(int accMode)
	{
		try
		{
			this.accMode = accMode;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		try
		{
			this.fitMode = fitMode;
		}
		catch(ThumbnailerRequestException ex)
		{
		}
	}

}
