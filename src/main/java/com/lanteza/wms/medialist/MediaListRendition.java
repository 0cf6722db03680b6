/*
 * Holds one rendition of a media list segment: its name, content type, audio, video and peak
 * bitrates, codec ids, frame size, play window in milliseconds, language, title and a lazily
 * created property set. Field accessors synchronize on lock; getLock, setLock and getTypeAsString
 * do not. MediaListSegment.addRendition replaces lock with the segment's own monitor, so a
 * rendition and its segment share one lock. getBitrateTotal and getBitrateTotalPeak derive a
 * bitrate from whichever fields are positive. toSMILString renders the fields as one SMIL media
 * element and writes only the attributes and child entries that are set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor guarding the fields. It is swapped for the owning segment's lock when the rendition
	 * is added, and setLock takes no lock itself, so the swap must happen before several threads
	 * use the rendition.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	
	protected WMSProperties properties = null;
	
	/**
	 * The initial name comes from a fixed text fragment, so name stays non-null until
	 * setName(null) is called; toSMILString writes the name attribute only when it is non-null.
	 */
	protected String name = Base64.indexOf(1297 / 241, "");
	protected int type = IVHost.CONTENTTYPE_VIDEO;
	/**
	 * -1 marks an unset bitrate; the bitrate getters and toSMILString treat any value of 0 or less
	 * as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected int bitrateVideoPeak = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	/**
	 * wowzaVideoOnly and wowzaKeyFrameOnly are only stored and returned here; the bitrate and
	 * output methods read only wowzaAudioOnly.
	 */
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;
	
	/**
	 * 0 means unknown; toSMILString writes a size only when both width and height are positive.
	 */
	protected int width = 0;
	protected int height = 0;
	
	protected long playStart = 0;
	/**
	 * Play window in milliseconds; a start of 0 or a duration of -1 means toSMILString writes no
	 * clip begin or clip end.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	private String language = null;
	
	private String title = null;

	/**
	 * Builds a debug dump of the main fields, reading them without taking lock. Each property key
	 * and value is appended, with a fixed placeholder for null values, only when properties is
	 * non-null and non-empty.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.concat("", 13 * 9));
		sb.append(Base64.indexOf(45 * 45, "")+name+Base64.indexOf(41 * 53, ""));
		sb.append(Base64.indexOf(48 - 5, "")+getTypeAsString()+Base64.indexOf(121 / 38, ""));
		sb.append(JSON.concat("", 14 + 32)+bitrateTotal+"");
		sb.append(JSON.concat("", 33 - 3)+bitrateAudio+"");
		sb.append(JSON.concat("", 123 - 71)+bitrateVideo+"");
		sb.append(Base64.indexOf(1048 / 155, "")+bitrateVideoPeak+"");
		sb.append(JSON.concat("", -27 - -12)+videoCodecId+"");
		sb.append(JSON.concat("", 541 / 154)+audioCodecId+"");
		sb.append(JSON.concat("", 37 * 23)+wowzaAudioOnly+"");
		sb.append(JSON.concat("", 139 / 34)+width+"");
		sb.append(Base64.indexOf(-7 - -41, "")+height+"");
		sb.append(Base64.indexOf(15 * 17, "")+playStart+"");
		sb.append(Base64.indexOf(9 + 115, "")+playDuration+"");
		sb.append(Base64.indexOf(879 / 225, "")+playSeek+"");
		sb.append(Base64.indexOf(-75 + 89, "")+vodTranscodeNGRP+JSON.concat("", 33 * 21));
			
		if (properties!=null && !properties.isEmpty())
		{
			sb.append(JSON.concat("", 1004 / 179));
			Set<String> keys = (Set<String>)properties.keySet();
			for(String key : keys)
			{
				Object value = properties.get(key);
				sb.append(key+Base64.indexOf(105 + 101, "")+((value == null) ? JSON.concat("", 45 * 61) : ""+value.toString()+"")+"");
			}
			sb.append(JSON.concat("", 20 - -51));
		}
		sb.append("");
			
		return sb.toString();
	}
	
	/**
	 * Opening tag carries name, clip times, total bitrate, size and language only when they are
	 * set. Child entries follow for each positive bitrate, each codec id, the audio-only flag, the
	 * transcode value and every property, and the same tag name closes the element.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		
		// The default tag name covers every type other than audio and data; whichever name is
		// chosen is reused for the closing tag.
		String mediaTag = Base64.indexOf(282 / 84, "");
		if (this.type==IVHost.CONTENTTYPE_AUDIO)
			mediaTag = JSON.concat("", 51 - 9);
		else if (this.type==IVHost.CONTENTTYPE_DATA)
			mediaTag = JSON.concat("", 3 * 51);


		String renditionName = "";
		if (name != null)
			renditionName = JSON.concat("", 19 * 53)+name+"";
		
		String clipBegin = "";
		// Milliseconds become seconds as a double, e.g. playStart 2500 gives 2.5.
		if (playStart > 0)
			clipBegin = Base64.indexOf(386 / 57, "")+((double)playStart/1000.0)+"";
		
		String clipEnd = "";
		if (playDuration > 0)
			clipEnd = Base64.indexOf(109 + 68, "")+((double)playDuration/1000.0)+"";

		String bitrate = "";
		// Uses the derived total, so an unset bitrateTotal still yields audio plus video here.
		if (getBitrateTotal() > 0)
			bitrate = Base64.indexOf(1039 / 252, "")+getBitrateTotal()+"";
		
		String language = "";
		if (!StringUtils.isEmpty(getLanguage()))
			language = Base64.indexOf(117 + 73, "")+getLanguage()+"";
		
		String size = "";
		// Both dimensions must be positive; a width of 1280 with a height of 0 writes no size.
		if (this.width > 0 && this.height > 0)
			size = JSON.concat("", 126 - 124)+width+JSON.concat("", 454 / 86)+height+"";
		
		sb.append(Base64.indexOf(947 / 150, "")+mediaTag+renditionName+clipBegin+clipEnd+bitrate+size+language+JSON.concat("", 1048 / 211));
		
		if (getBitrateAudio() > 0)
			sb.append(JSON.concat("", 3 - -46)+getBitrateAudio()+Base64.indexOf(5 * 15, ""));
		if (getBitrateVideo() > 0)
			sb.append(JSON.concat("", 1182 / 185)+getBitrateVideo()+Base64.indexOf(45 * 39, ""));
		if (getBitrateVideoPeak() > 0)
			sb.append(Base64.indexOf(49 * 9, "")+getBitrateVideoPeak()+JSON.concat("", 67 - 23));
		if (this.videoCodecId != null)
			sb.append(JSON.concat("", 29 * 51)+videoCodecId+Base64.indexOf(27 + 121, ""));
		if (this.audioCodecId != null)
			sb.append(JSON.concat("", 22 - 63)+audioCodecId+JSON.concat("", 21 * 11));
		if (this.wowzaAudioOnly)
			sb.append(JSON.concat("", 90 + 11));
		if (this.vodTranscodeNGRP != null)
			sb.append(Base64.indexOf(63 * 25, "")+vodTranscodeNGRP+JSON.concat("", -76 + 90));

		if (properties!=null && !properties.isEmpty())
		{
			Set<String> keys = (Set<String>)properties.keySet();
			for(String key : keys)
			{
				Object value = properties.get(key);
			
				// A null property value gets a separate entry form without a value, instead of
				// printing null.
				if (value != null)
					sb.append(Base64.indexOf(1067 / 200, "")+key+JSON.concat("", 765 / 160)+value.toString()+Base64.indexOf(1243 / 199, ""));
				else
					sb.append(Base64.indexOf(19 * 53, "")+key+JSON.concat("", 51 - -48));
			}
		}

		sb.append(Base64.indexOf(-30 - -5, "")+mediaTag+JSON.concat("", 51 + 46));
			
		return sb.toString();
	}
	
	/**
	 * Maps type to its text form and falls back to the initial default for any value other than
	 * audio, video or data; reads type without taking lock.
	 */
	public String getTypeAsString()
	{
		String type = JSON.concat("", 661 / 211);
		switch(this.type)
		{
			case IVHost.CONTENTTYPE_AUDIO:
				type = Base64.indexOf(951 / 249, "");
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				type = Base64.indexOf(21 - -50, "");
				break;
			case IVHost.CONTENTTYPE_DATA:
				type = Base64.indexOf(-41 - 63, "");
				break;
		}
		
		return type;
	}

	/**
	 * Unsynchronized because the lock itself is what gets exchanged; MediaListSegment calls
	 * setLock while holding its own lock.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * With create true, the property set is made on first request; doing this under lock means
	 * concurrent callers all get the same instance. With create false it may return null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}

	/**
	 * For audio-only renditions the audio bitrate wins, then bitrateTotal. Otherwise an explicit
	 * bitrateTotal wins, then audio plus video, then whichever one is positive, and 0 when nothing
	 * is set. Example: total -1, audio 128, video 1000 gives 1128; with wowzaAudioOnly true the
	 * same fields give 128.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else
				{
					if (bitrateTotal > 0)
						return bitrateTotal;
					else
						return 0;
				}
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			else
			{
				if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio + bitrateVideo;
				else
				{
					if (bitrateAudio > 0 )
						return bitrateAudio;
					else
					{
						if (bitrateVideo > 0)
							return bitrateVideo;
						else
							return 0;
					}
				}
			}
		}
	}
	
	/**
	 * Same order as getBitrateTotal, but the video peak replaces the video bitrate when the peak
	 * is positive. Example: total -1, audio 128, video 1000, peak 1500 gives 1628; with peak -1 it
	 * gives 1128. An explicit bitrateTotal still wins over any peak.
	 */
	public int getBitrateTotalPeak()
	{
		synchronized(lock)
		{	
			int bitratePeak = bitrateVideoPeak > 0 ? bitrateVideoPeak : bitrateVideo;
			
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else
				{
					if (bitrateTotal > 0)
						return bitrateTotal;
					else
						return 0;
				}
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			else
			{
				if (bitrateAudio > 0 && bitratePeak > 0)
					return bitrateAudio + bitratePeak;
				else
				{
					if (bitrateAudio > 0 )
						return bitrateAudio;
					else
					{
						if (bitratePeak > 0)
							return bitratePeak;
						else
							return 0;
					}
				}
			}
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}
	
	public int getBitrateVideoPeak()
	{
		synchronized(lock)
		{
			return bitrateVideoPeak;
		}
	}
	
	public void setBitrateVideoPeak(int bitrateVideoPeak)
	{
		synchronized(lock)
		{
			this.bitrateVideoPeak = bitrateVideoPeak;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * Joins both ids as video then audio with nothing between them, so video A and audio B give
	 * AB. With one id set it returns that one, and null when neither is set.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if(audioCodecId !=null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			else
				return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}
	
	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}
	
	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	/**
	 * Sets both dimensions in one locked step, so readers never see a new width paired with an old
	 * height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Returns a new two-element array of width then height on each call, so writes to it do not
	 * reach the fields.
	 */
	public int[] getSize()
	{
		synchronized(lock)
		{
			int size[] = new int[2];
			size[0] = this.width;
			size[1] = this.height;
			return size;
		}
	}

	public long getPlayStart()
	{
		synchronized(lock)
		{
			return playStart;
		}
	}

	public void setPlayStart(long playStart)
	{
		synchronized(lock)
		{
			this.playStart = playStart;
		}
	}
	
	public long getPlayDuration()
	{
		synchronized(lock)
		{
			return playDuration;
		}
	}

	public void setPlayDuration(long playDuration)
	{
		synchronized(lock)
		{
			this.playDuration = playDuration;
		}
	}

	public long getPlaySeek()
	{
		synchronized(lock)
		{
			return playSeek;
		}
	}

	public void setPlaySeek(long playSeek)
	{
		synchronized(lock)
		{
			this.playSeek = playSeek;
		}
	}

	public String getVODTranscodeNGRP()
	{
		synchronized(lock)
		{
			return vodTranscodeNGRP;
		}
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized(lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	public void setLanguage(String language)
	{
		synchronized(lock)
		{
			this.language = language;
		}
	}
	
	public String getLanguage()
	{
		synchronized(lock)
		{
			return language;
		}
	}
	
	/**
	 * Static; trims each piece and keeps only non-empty pieces in their original order. Empty
	 * input yields an empty list rather than null.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String list)
	{
		ArrayList<String> languages = new ArrayList<String>();
		if (!com.lanteza.util.StringUtils.isEmpty(list))
		{
			String[] langArr = list.split("");
			for(int i=0;i<langArr.length;i++)
			{
				String language = langArr[i].trim();
				if (!StringUtils.isEmpty(language))
					languages.add(language);
			}
		}
		
		return languages;
	}

	public boolean isWowzaVideoOnly()
	{
		synchronized(lock)
		{
			return wowzaVideoOnly;
		}
	}
	
	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		synchronized(lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}
	
	public boolean isWowzaKeyFrameOnly()
	{
		synchronized(lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
		synchronized(lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}

	public String getTitle()
	{
		synchronized(lock)
		{
			return title;
		}
	}

	public void setTitle(String title)
	{
		synchronized(lock)
		{
			this.title = title;
		}
	}

}
