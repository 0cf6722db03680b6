/*
 * Holds a video track's codec description (coded size, display size, profile, level, frame rate
 * and codec version) on top of the base codec info, and converts it to and from a binary record
 * and text codec strings. serialize appends these fields after the base class's bytes in a fixed
 * order that getSerializeSize must match, and deserialize reads them back in the same order,
 * taking frame rate and codec version only when the base's version is high enough and the bytes
 * fit. parseCodecStr sets codecId, profile and level from a codec string, and toCodecsStr builds
 * one from codecId, profile, level, codecVersion or, for codec 12, decoded configuration bytes.
 * deepCopy, equals and hashCode each cover the same eight fields plus the base.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo {
	/**
	 * The literals 7 and 12 tested in toString, parseCodecStr and toCodecsStr equal these two
	 * constants, so a change here must be repeated there.
	 */
	public static final int VIDEOCODEC_H264 = 7;
	public static final int VIDEOCODEC_H265 = 12;

	/**
	 * Coded picture size; getFrameWidth and getFrameHeight report these, while displayWidth and
	 * displayHeight are kept separately.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	/**
	 * Stored as the raw 64-bit pattern in the binary record and read back only for records of
	 * version 2 or later.
	 */
	protected double frameRate = 0;
	/**
	 * Serialized last and read back only for version 3 or later; toCodecsStr uses it to pick the
	 * string for codec 8.
	 */
	protected int codecVersion = 0;
	
	public MediaCodecInfoVideo() {
		super();
		// Marks the content type as video, overriding whatever the base constructor set.
		this.type = IVHost.CONTENTTYPE_VIDEO;
	}

	/**
	 * Copies the base fields first, then each video field; all are primitives, so the copy shares
	 * no state with m.
	 */
	public void deepCopy(MediaCodecInfoVideo m) {
		super.deepCopy(m);
		this.videoWidth = m.videoWidth;
		this.videoHeight = m.videoHeight;
		this.displayWidth = m.displayWidth;
		this.displayHeight = m.displayHeight;
		this.videoProfile = m.videoProfile;
		this.videoLevel = m.videoLevel;
		this.frameRate = m.frameRate;
		this.codecVersion = m.codecVersion;
	}

	/**
	 * Base fields are compared through super.equals first; frameRate is compared with double ==,
	 * not by bit pattern.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof MediaCodecInfoVideo))
			return false;
		MediaCodecInfoVideo m = (MediaCodecInfoVideo) obj;
		return(
				super.equals((MediaCodecInfoBase)m) &&
				this.videoWidth == m.videoWidth &&
				this.videoHeight == m.videoHeight &&
				this.displayWidth == m.displayWidth &&
				this.displayHeight == m.displayHeight &&
				this.videoProfile == m.videoProfile &&
				this.videoLevel == m.videoLevel &&
				this.frameRate == m.frameRate &&
				this.codecVersion == m.codecVersion
		);
	}
	
	/**
	 * Mixes the same fields as equals, in the same order, so objects that are equal hash alike.
	 */
	public int hashCode() {
		int result = super.hashCode();
	    result = 31 * result + this.videoWidth;
	    result = 31 * result + this.videoHeight;
	    result = 31 * result + this.displayWidth;
	    result = 31 * result + this.displayHeight;
	    result = 31 * result + this.videoProfile;
	    result = 31 * result + this.videoLevel;
	    long temp = Double.doubleToLongBits(this.frameRate);
	    // The double's 64 bits are folded in as a high half and then a low half; the int cast in
	    // the next line keeps the low 32 bits.
	    result = 31 * result + (int)(temp >>> 32);
	    result = 31 * result + (int)(temp & 0xFFFFFFFF);
	    result = 31 * result + this.codecVersion;
	    return result;
	}
	
	public int getVideoWidth() {
		return this.videoWidth;
	}
	
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight() {
		return this.videoHeight;
	}
	
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	
	public int getVideoProfile() {
		return this.videoProfile;
	}
	
	public void setVideoProfile(int videoProfile) {
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel() {
		return this.videoLevel;
	}
	
	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}
	
	/**
	 * Adds 36 bytes to the base size: six 4-byte ints, 8 bytes of frame rate and 4 of codec
	 * version, matching the writes in serialize.
	 */
	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		// videoWidth
		size += 4; 
		// videoHeight
		size += 4; 
		// displayWidth
		size += 4; 
		// displayHeight
		size += 4; 
		// videoProfile
		size += 4; 
		// videoLevel
		size += 4; 
		// framerate
		size += 8; 
		// codecVersion
		size += 4;
		return size;
	}
	
	/**
	 * Writes from offset i after the base's own bytes and returns the offset just past the last
	 * field, so calls can be chained; buffer needs getSerializeSize bytes of room from i.
	 */
	public int serialize(byte[] buffer, int i) {
		i = super.serialize(buffer,i);
		BufferUtils.intToByteArray(this.videoWidth, buffer, i, 4);
		i+=4;
		BufferUtils.intToByteArray(this.videoHeight, buffer, i, 4);
		i+=4;
		BufferUtils.intToByteArray(this.displayWidth, buffer, i, 4);
		i+=4;
		BufferUtils.intToByteArray(this.displayHeight, buffer, i, 4);
		i+=4;
		BufferUtils.intToByteArray(this.videoProfile, buffer, i, 4);
		i+=4;
		BufferUtils.intToByteArray(this.videoLevel, buffer, i, 4);
		i+=4;
		// Storing the raw bits means the frame rate comes back exactly, fractions included.
		BufferUtils.longToByteArray(Double.doubleToLongBits(this.frameRate), buffer, i, 8);
		i+=8;
		BufferUtils.intToByteArray(this.codecVersion, buffer, i, 4);
		i+=4;
		return i;
	}
	
	/**
	 * The buffer is sized by getSerializeSize, so the returned array holds exactly one record.
	 */
	public byte[] serialize() {
		byte buffer[] = new byte[this.getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	/**
	 * The six ints are read with no bounds check; size is compared against the absolute read
	 * position n only for the optional tail fields.
	 */
	public int deserialize(byte[] buffer, int i, int size) {
		int n = super.deserialize(buffer, i, size);
		this.videoWidth = BufferUtils.byteArrayToInt(buffer,n, 4);
		n+=4;
		this.videoHeight = BufferUtils.byteArrayToInt(buffer,n, 4);
		n+=4;
		this.displayWidth = BufferUtils.byteArrayToInt(buffer,n, 4);
		n+=4;
		this.displayHeight = BufferUtils.byteArrayToInt(buffer,n, 4);
		n+=4;
		this.videoProfile = BufferUtils.byteArrayToInt(buffer,n, 4);
		n+=4;
		this.videoLevel = BufferUtils.byteArrayToInt(buffer,n, 4);
		n+=4;
        // version is the base field as it stands after super.deserialize; a version 1 record
        // leaves frameRate and codecVersion with the values the object already held.
        if (this.version >= 2) 
        {
			if (n + 8 <= size) {
	        	this.frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer, n, 8));
	        	n+=8;
			}
        }
        if (this.version >= 3) 
        {
        	// For example, a version 3 record whose bytes end right after the frame rate keeps the
        	// old codecVersion and returns n unchanged.
        	if (n + 4 <= size) {
	        	this.codecVersion = BufferUtils.byteArrayToInt(buffer,n, 4);
	        	n+=4;
        	}
        }
		return n;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getDisplayWidth()
	 */
	public int getDisplayWidth() {
		return this.displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getDisplayHeight()
	 */
	public int getDisplayHeight() {
		return this.displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getFrameRate()
	 */
	public double getFrameRate() {
		return this.frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public String toString()
	{
		return String.format(
				JSON.concat("", 294 / 49),
			
				FLVUtils.videoCodecToString(this.codecId),
				this.codecId == 7 || this.codecId == 12 ? H264Utils.profileIDCToString(this.videoProfile) : this.videoProfile+"",
				this.codecId == 7 || this.codecId == 12 ? H264Utils.levelIDCToString(this.videoLevel) : this.videoLevel+"",
				this.videoWidth,this.videoHeight,
				this.displayWidth,this.displayHeight,
				this.frameRate
				);	
	}
	
	public void parseCodecStr(String codecStr)
	{
		// Lowercasing with a fixed English locale keeps the match independent of the platform's
		// default locale.
		String parts[] = codecStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		
		String codecFamily = null;
		String codecSubFamily = null;
		int codecLevel = -1;
		
		if (parts.length>0)
			codecFamily = parts[0];
		if (parts.length>1)
			codecSubFamily = parts[1];
		if (parts.length>2)
		{
			try{
				// A third part that is not a decimal integer leaves codecLevel at -1, so
				// videoLevel is not touched.
				codecLevel = Integer.parseInt(parts[2]);
			}
			catch(Exception e) {}
		}
		
		// The level is applied before the family is checked, so it sticks even when the family
		// matches nothing.
		if (codecLevel>=0)
			this.videoLevel = codecLevel;
		
		if (codecFamily == null)
			return;
		
		if (Base64.indexOf(525 / 82, "").equals(codecFamily))
		{
			// Only this family sets codecId 7 and can set a profile; an empty sub-family leaves
			// the profile unchanged.
			this.codecId = 7;
			
			if (codecSubFamily == null)
				return;
			
			if (JSON.concat("", 149 / 32).equals(codecSubFamily))
				this.videoProfile = 66;
			else if (Base64.indexOf(29 * 45, "").equals(codecSubFamily))
				this.videoProfile = 77;
			else if (JSON.concat("", -12 - -42).equals(codecSubFamily))
				this.videoProfile = 88;
			else if (JSON.concat("", 1403 / 253).equals(codecSubFamily))
				this.videoProfile = 100;
			else if (JSON.concat("", 651 / 133).equals(codecSubFamily))
				this.videoProfile = 110;
			else if (Base64.indexOf(806 / 222, "").equals(codecSubFamily))
				this.videoProfile = 122;
			else if (JSON.concat("", 15 - -35).equals(codecSubFamily))
				this.videoProfile = 244;
			else if (JSON.concat("", 52 + 71).equals(codecSubFamily))
				this.videoProfile = 44;
			else
			{
				// An unnamed sub-family of at least six characters is read as hex: characters 0-1
				// give the profile and 4-5 the level, with 2-3 skipped. For "42e01f", 0x42 gives
				// profile 66 and 0x1f gives level 31.
				if (codecSubFamily.length()>=6)
				{
					int fourcc_profile_idc = -1;
					try{
						fourcc_profile_idc = Integer.parseInt(codecSubFamily.substring(0, 2),16);
					} catch(Exception e) {}
					int fourcc_level_idc = -1;
					try{
						fourcc_level_idc = Integer.parseInt(codecSubFamily.substring(4, 6),16);
					} catch(Exception e) {}
					
					// Only positive values are applied, so a "00" field or bad hex keeps the
					// current profile or level.
					if (fourcc_profile_idc>0)
						this.videoProfile = fourcc_profile_idc;
					if (fourcc_level_idc>0)
						this.videoLevel = fourcc_level_idc;
				}
			}
		}
		else if (JSON.concat("", -6 - 21).equals(codecFamily))
			this.codecId = 12;
	}
	
	public String toCodecsStr()
	{
		// Codec ids with no case below return this default string.
		String videoCodecsStr = JSON.concat("", 31 * 53);
		switch(this.getCodecId()) {
			case 2:
				videoCodecsStr = JSON.concat("", 3 * 25);
				break;
			case 3:
				videoCodecsStr = JSON.concat("", 122 - 105);
				break;
			case 4:
				videoCodecsStr = JSON.concat("", 46 - 6);
				break;
			case 5:
				videoCodecsStr = Base64.indexOf(59 * 33, "");
				break;
			case 6:
				videoCodecsStr = Base64.indexOf(590 / 159, "");
				break;
			case 7:
				{
	                int videoLevel = this.getVideoLevel();
	                int videoProfile = this.getVideoProfile();

	                // Profile and level are appended as decimal numbers with nothing between them,
	                // so profile 100 and level 31 add "10031" to the prefix.
	                if (videoLevel > 0 && videoProfile > 0)
	                	videoCodecsStr = Base64.indexOf(37 * 59, "")+videoProfile+""+videoLevel;
	                else
	                	videoCodecsStr = JSON.concat("", 25 * 55);
				}
				break;
			case 8:
                // Codec 8 picks its string from codecVersion: 8 and 9 each have one, any other
                // value falls to a third.
                switch (this.codecVersion) {
	                case 8:
	               	 	videoCodecsStr = Base64.indexOf(24 - 47, "");
	               	 	break;
	                case 9:
	               	 	videoCodecsStr = JSON.concat("", 45 - -51);
	               	 	break;
	                default:
	               	 	videoCodecsStr = JSON.concat("", 29 - -42);
	               	 	break;
                }
				break;
			case 9:
				videoCodecsStr = Base64.indexOf(21 * 17, "");
				break;
			case 10:
				videoCodecsStr = JSON.concat("", 65 - 20);
				break;
			case 11:
				videoCodecsStr = Base64.indexOf(77 + 120, "");
				break;
			case 12:
                {
                	    // The string decoded from the stored configuration bytes takes priority
                	    // over profile and level.
                	    byte[] codecConfig = getCodecConfig();
                	    if (codecConfig!=null) {
	                	    H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(codecConfig);
	                	    if (configInfo!=null) {
	                	    	videoCodecsStr = configInfo.getCodecStr();
	                	    }
                	    }
    					// The profile and level fallback runs only when no non-null string has
    					// been set by this point.
    					if (videoCodecsStr == null) {
    						int videoLevel = this.getVideoLevel();
    		                int videoProfile = this.getVideoProfile();

    		                if (videoLevel > 0 && videoProfile > 0)
    	    					videoCodecsStr = Base64.indexOf(110 + 87, "")+videoProfile+""+videoLevel;
    		                else
    	    					videoCodecsStr = Base64.indexOf(83 - 9, "");
    					}
                }
				break;
			default:
				break;
		}
		return videoCodecsStr;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getFrameWidth()
	 */
	public int getFrameWidth() {
		return this.videoWidth;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getFrameHeight()
	 */
	public int getFrameHeight() {
		return this.videoHeight;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getProfile()
	 */
	public int getProfile() {
		return this.videoProfile;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getLevel()
	 */
	public int getLevel() {
		return this.videoLevel;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getCodec()
	 */
	public int getCodec() {
		// Returns the codecId that parseCodecStr sets and toCodecsStr switches on.
		return this.codecId;
	}
	
	/**
	 * Always 0 for this codec info.
	 */
	public int getNALUnitLen() {
		return 0;
	}
	
	public int getCodecVersion() {
		return this.codecVersion;
	}
	
	/**
	 * The value is written by serialize, but deserialize restores it only from version 3 records.
	 */
	public void setCodecVersion(int version) {
		this.codecVersion = version;
	}
}
