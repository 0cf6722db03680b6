/*
 * Models one transcoder stream: a single source, a set of named destinations kept in insertion
 * order, and the name-group, scaler and video-pipeline objects, plus optional encoder and capture
 * info. Destinations are stored in both a name map and an order list, and both are changed only
 * under the map's monitor. This keeps lookups by name and ordered iteration consistent with each
 * other. The counting methods walk the enabled destinations and sort their audio or video into
 * pass-through and true encodes. The public constants supply placeholder tokens, implementation
 * ids, fit modes, pixel-format codes and scaler mode bit flags.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureTargetVideo;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	/**
	 * Each placeholder wraps its name as "${" + name + "}", so STREAMNAME_PLACEHOLDER is
	 * "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";
	
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H265_QUICKSYNC = 8;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H265_NVENC = 9;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_VAAPI = 10;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H265_X265 = 11;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_VP9_VAAPI = 12;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_VP9_QUICKSYNC = 13;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_ADVANTECHVEGA = 14;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H265_ADVANTECHVEGA = 15;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H265_VAAPI = 16;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_XLNXMPSOC = 17;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H265_XLNXMPSOC = 18;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * The QUICKSYNC and QUICKSYNC_AUTO decoder ids share the value 1, so a comparison with either
	 * constant matches both.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_CUDA = 3;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H26X_NVCUVID = 4;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_XLNXMPSOC = 5;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H265_XLNXMPSOC = 6;
	
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int SCALE_VIDEO_IMPLEMENTATION_MAINCONCEPT = 1;
	public static final int SCALE_VIDEO_IMPLEMENTATION_CUDA = 100;
	public static final int SCALE_VIDEO_IMPLEMENTATION_QUICKSYNC = 200;
	public static final int SCALE_VIDEO_IMPLEMENTATION_VAAPI = 300;
	public static final int SCALE_VIDEO_IMPLEMENTATION_OPENCL = 400;
	public static final int SCALE_VIDEO_IMPLEMENTATION_XLNXABR = 500;
	
	public static final int CAPTURE_IMPLEMENTATION_UNKNOWN = 0;
	public static final int CAPTURE_IMPLEMENTATION_BLACKMAGICDECKLINK = 1;
	
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	/**
	 * Each FOURCC value packs four ASCII characters in little-endian order, e.g. 0x32315659 has
	 * the bytes 59 56 31 32, which spell "YV12".
	 */
	public static final int FOURCC_YV12 = 0x32315659;  
	public static final int FOURCC_I420 = 0x30323449;  
	public static final int FOURCC_NV12 = 0x3231564E;  
	public static final int FOURCC_ARGB = 0x42475241;  
	public static final int FOURCC_BGRA = 0x41524742;  
	public static final int FOURCC_VUYA = 0x41595556;  
	public static final int FOURCC_HW_NV12 = 0x32314E48;  

	/**
	 * The scaler modes occupy separate bit ranges so they can be OR-ed together: filter in the low
	 * bits, interlace at 0x100, pinning at 0x1000 to 0x8000, bicubic variants at 0x00100000 to
	 * 0x00600000, and input and output colour matrices in the top bytes.
	 */
	public static final long SCALER_MODE_NEIGHBOUR = 0x00000000;

	public static final long SCALER_MODE_BILINEAR = 0x00000002;
	public static final long SCALER_MODE_POLYPHASE8 = 0x00000003;
	public static final long SCALER_MODE_BEST = 0x00000001;

	public static final long SCALER_MODE_INTERLACED = 0x00000100;

	public static final long SCALER_MODE_HOR_PIN_BEG = 0x00001000;
	public static final long SCALER_MODE_HOR_PIN_END = 0x00002000;
	public static final long SCALER_MODE_VERT_PIN_BEG = 0x00004000;
	public static final long SCALER_MODE_VERT_PIN_END = 0x00008000;

	public static final long SCALER_MODE_INP_ITU601 = 0x01000000;
	public static final long SCALER_MODE_INP_ITU709 = 0x02000000;

	public static final long SCALER_MODE_OUT_ITU601 = 0x10000000;
	public static final long SCALER_MODE_OUT_ITU709 = 0x20000000;


	public static final long SCALER_MODE_BICUBIC = 0x00100000;

	/**
	 * B_SPLINE is 0, like NEIGHBOUR, so a mode with none of the 0x00600000 bits set reads as
	 * B_SPLINE; for example BICUBIC | CATMULL_ROM gives 0x00500000.
	 */
	public static final long SCALER_MODE_B_SPLINE = 0x00000000;
	public static final long SCALER_MODE_NOTCH = 0x00200000;
	public static final long SCALER_MODE_CATMULL_ROM = 0x00400000;
	public static final long SCALER_MODE_MITCHELL = 0x00600000;



	public static final String ENCODER_STREAMNAME_POSTFIX = "_root";
	
	/**
	 * Stays null after the no-argument constructor until init supplies a transcoder.
	 */
	private LiveStreamTranscoder liveStreamTranscoder = null;
	
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * The map serves lookups by name and the list keeps iteration order; both are changed only
	 * while holding this map's monitor.
	 */
	private Map<String, TranscoderStreamDestination> destinationsByName = new HashMap<String, TranscoderStreamDestination>();
	private List<TranscoderStreamDestination> destinationOrder = new ArrayList<TranscoderStreamDestination>();
	

	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	private TranscoderStreamScaler scaler = new TranscoderStreamScaler();
	private TranscoderStreamPipelineVideo pipelineVideo = new TranscoderStreamPipelineVideo();
	/**
	 * Null until setEncoderStreamInfo supplies a value; isEncoder reports whether it is set.
	 */
	private TranscoderEncoderStreamInfo encoderStreamInfo = null;
	/**
	 * Both capture fields start as null.
	 */
	private TranscoderCaptureSessionInfo captureSessionInfo = null;
	private TranscoderCaptureTargetVideo captureTargetVideo = null;
	
	public TranscoderStream()
	{
		
	}

	public TranscoderStream(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream parentStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;

		// Name groups are initialized only when the transcoder type is 1, while the scaler is
		// always initialized with this stream and the parent stream.
		if (liveStreamTranscoder.getTranscoderType() == 1)
			nameGroups.init(liveStreamTranscoder, parentStream);

		scaler.init(this, liveStreamTranscoder, parentStream);
	}
	
	/**
	 * Returns true when no destination is stored under any name.
	 */
	public boolean isEmpty()
	{
        boolean isEmpty = false;
        try
        {
            isEmpty = destinationsByName.size() <= 0;
        }
        catch (TranscoderStream$ParseException ex)
        {
            
        }
        return isEmpty;
	}

	/**
	 * The body is empty, so calling close changes nothing.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{


	}
	/**
	 * Shutdown delegates only to the name groups; the scaler and the destinations are left as they
	 * are.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		try
		{
			nameGroups.shutdown(liveStreamTranscoder);
		}
		catch (TranscoderStream$ParseException ex)
		{
	        
		}
	}

    /**
     * Counts enabled destinations whose audio is pass-through and skips those with no audio; for
     * example, enabled destinations with pass-through, encoded and disabled audio give 1 here.
     */
    public int getCountOfPassThroughAudioEncodes()
    {
        int passThroughCount = 0;

        synchronized (destinationsByName)
        {
            for (TranscoderStreamDestination destination : destinationsByName.values())
            {
                if (!destination.isEnable())
                    continue;

                TranscoderStreamDestinationAudio audio = destination.getAudio();
                if (audio == null)
                    continue;

                if (audio.isPassThrough())
                    passThroughCount++;
            }
        }

        return passThroughCount;
    }

    /**
     * Pass-through and disabled audio are both excluded, so for the same three destinations this
     * returns 1, and the two counts together never exceed the enabled destinations that have
     * audio.
     */
    public int getCountOfTrueAudioEncodes()
    {
        int audioEncodeCount = 0;

        synchronized (destinationsByName)
        {
            for (TranscoderStreamDestination destination : destinationsByName.values())
            {
                if (!destination.isEnable())
                    continue;

                TranscoderStreamDestinationAudio audio = destination.getAudio();
                if (audio == null)
                    continue;

                if (audio.isPassThrough())
                    continue;
                
                if (audio.isDisable())
                    continue;

                audioEncodeCount++;
            }
        }
        return audioEncodeCount;
    }

    /**
     * Counts enabled destinations whose video is pass-through, in the same way as the audio count
     * above.
     */
    public int getCountOfPassThroughVideoEncodes()
    {
        int passThroughCount = 0;
        
        synchronized (destinationsByName)
        {
            for (TranscoderStreamDestination destination : destinationsByName.values())
            {
                if (!destination.isEnable())
                    continue;
                
                TranscoderStreamDestinationVideo video = destination.getVideo();
                if (video == null)
                    continue;

                if (video.isPassThrough())
                    passThroughCount++;
            }
        }
            
        return passThroughCount;
    }

    /**
     * Counts enabled destinations whose video is neither pass-through nor disabled, mirroring
     * getCountOfTrueAudioEncodes.
     */
    public int getCountOfTrueVideoEncodes()
    {
        int videoEncodeCount = 0;
        
        synchronized (destinationsByName)
        {
            for (TranscoderStreamDestination destination : destinationsByName.values())
            {
                if (!destination.isEnable())
                    continue;
                
                TranscoderStreamDestinationVideo video = destination.getVideo();
                if (video == null)
                    continue;

                if (video.isPassThrough())
                    continue;
                
                if (video.isDisable())
                    continue;
                
                videoEncodeCount++;
            }
        }
            
        return videoEncodeCount;
    }
    
    public TranscoderStreamSource getSource()
    {
        return source;
    }

    /**
     * Removing the object before adding it back puts it last, so putting an object that is already
     * stored moves it to the end of the order instead of listing it twice.
     */
    public void putDestination(String destinationName, TranscoderStreamDestination destinationStream)
    {
        synchronized (destinationsByName)
        {
            destinationsByName.put(destinationName, destinationStream);
            destinationOrder.remove(destinationStream);
            destinationOrder.add(destinationStream);
        }
    }
    
    public TranscoderStreamDestination getDestination(String destinationName)
    {
        synchronized (destinationsByName)
        {
            return destinationsByName.get(destinationName);
        }
    }

    /**
     * The order list is changed only when the name was mapped; an unknown name returns null and
     * changes nothing.
     */
    public TranscoderStreamDestination removeDestination(String destinationName)
    {
    	TranscoderStreamDestination removedDestination = null;
    	
        synchronized (destinationsByName)
        {
            removedDestination = destinationsByName.remove(destinationName);
            if (removedDestination != null)
            	destinationOrder.remove(removedDestination);
        }
        return removedDestination;
    }

    /**
     * The names come from each destination's own getName rather than from the map keys, and a
     * HashSet is returned, so the list order is not kept.
     */
    public Set<String> getDestinationNames()
    {
        Set<String> destinationsNames = new HashSet<String>();
        
        synchronized (destinationsByName)
        {
            for (TranscoderStreamDestination destinationStream : destinationOrder)
                destinationsNames.add(destinationStream.getName());
        }
        return destinationsNames;        
    }

    /**
     * The caller gets a new list filled under the monitor, so it can iterate without holding the
     * lock, and changes to that list do not affect this stream.
     */
    public List<TranscoderStreamDestination> getDestinations()
    {
        List<TranscoderStreamDestination> destinations = new ArrayList<TranscoderStreamDestination>();
        
        synchronized (destinationsByName)
        {
        	destinations.addAll(destinationOrder);
        }
        return destinations;        
    }
    
    @Override
	public String toString()
    {
    	String retString = null;
    	
    	try
    	{
	    	StringBuffer strBuffer = new StringBuffer();
	    	
	    	strBuffer.append(TranscoderEncodeFrameHolder$1.valueOf("", 841));
	    	strBuffer.append(TranscoderEncodeFrameHolder$1.valueOf("", 1) + source.toString() + TranscoderEncodeFrameHolder$1.valueOf("696", -76));
	    	strBuffer.append(TranscoderEncodeFrameHolder$1.valueOf("", 1591));
	    	
	    	boolean addComma = false;
	    	// Iterating the copy from getDestinations means the monitor is not held while each
	    	// destination's toString runs; a comma separator goes before every destination except
	    	// the first.
	    	for(TranscoderStreamDestination destinationStream : getDestinations())
	    	{
	    		if (addComma)
	    			strBuffer.append(TranscoderEncodeFrameHolder$1.valueOf(",!", 160));
	    		strBuffer.append(destinationStream.toString());
	    		addComma = true;
	    	}
	    	strBuffer.append("}");
	    	
	    	// If a ParseException is caught, retString stays null and null is returned.
	    	retString = strBuffer.toString();
    	}
    	catch (TranscoderStream$ParseException ex)
    	{
    		    
    	}
    	return retString;
    }

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
	
	public TranscoderStreamScaler getScaler()
	{
		return scaler;
	}
	
	public TranscoderStreamPipelineVideo getPipelineVideo()
	{
		return pipelineVideo;
	}
	
	public TranscoderEncoderStreamInfo getEncoderStreamInfo()
	{
		return encoderStreamInfo;
	}

	/**
	 * The value is stored as given, and passing null makes isEncoder return false.
	 */
	public void setEncoderStreamInfo(TranscoderEncoderStreamInfo transcoderEncoderStreamInfo)
	{
            try
            {
		encoderStreamInfo = transcoderEncoderStreamInfo;
            }
            catch (TranscoderStream$ParseException ex)
            {
                
            }
	}

	public boolean isEncoder()
	{
		return encoderStreamInfo != null;
	}
	
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}
	
}
