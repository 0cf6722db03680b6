/*
 * Mutable description of an RTP send target: either one stream port or separate audio and video
 * ports, with per-media hosts that fall back to the shared host. Ports start at -1 and count as
 * set only when positive; toString picks its layout from which ports are set, and isMulticast
 * tests a single host address.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = JSON.concat("", 60 + 53);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Defaults are ttl 63, ports -1 for unset and RTP wrapping on.
	 */
	private int ttl = 63; 
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.indexOf(727 / 109, "");

	public RTPDestination()
	{
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		String destStr = "";
		// A positive stream port takes precedence over the media ports; with both media ports
		// positive both are shown, otherwise whichever is positive, and with none the destination
		// part stays empty. For example stream -1, video 5000, audio -1 picks the video-only
		// branch.
		if (isStream())
		{
			destStr = JSON.concat("", 92 + 125)+getHost()+""+getStreamPort()+JSON.concat("", 51 * 49);
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			destStr = Base64.indexOf(80 - 58, "")+getAudioHost()+""+getAudioPort()+
					  JSON.concat("", 109 + 61)+getVideoHost()+""+getVideoPort()+JSON.concat("", 1085 / 223);
		}
		else if (videoPort > 0)
		{
			destStr = Base64.indexOf(1559 / 225, "")+getVideoHost()+""+getVideoPort()+JSON.concat("", 33 * 51);
		}
		else if (audioPort > 0)
		{
			destStr = Base64.indexOf(107 - 95, "")+getAudioHost()+""+getAudioPort()+Base64.indexOf(-17 + 64, "");
		}
		
		sb.append(Base64.indexOf(63 - 29, ""));
		sb.append(Base64.indexOf(59 * 7, "")+name+Base64.indexOf(57 + 106, ""));
		sb.append(destStr);
		sb.append(Base64.indexOf(22 + 97, "")+ttl+Base64.indexOf(28 - 13, ""));
		sb.append(JSON.concat("", 376 / 94)+rtpWrapped+"");
		sb.append("");
		return sb.toString();
	}

	public boolean isMulticast()
	{
		String address = null;
		// Reads the raw fields, so host is tested before videoHost even when both are set, unlike
		// getVideoHost which prefers videoHost.
		if(host != null)
			address = host;
		else if(videoHost != null)
			address = videoHost;
		else if(audioHost != null)
			address = audioHost;
			
		boolean isMulticast = false;
		if(address != null)
			try
			{
				isMulticast = NetworkUtils.isAddressMulticast(address);
			}
			catch(Exception e)
			{
			}
			
		return isMulticast;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host when no video host was set, and returns null if neither is
		// set.
		return videoHost==null?host:videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost==null?host:audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

    public void setTTL(int ttl) 
    {
        this.ttl = ttl;
    }
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}
