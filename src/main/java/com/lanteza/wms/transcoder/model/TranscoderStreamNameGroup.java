/*
 * Keeps a named set of transcoder output renditions and publishes it as one MediaStreamMapGroup in
 * the application's stream map. The object is set up with init, which expands streamName, drops
 * members whose destinations are unusable and switches the lifecycle to ACTIVE. After that, send
 * drops members with unaccepted codecs and registers the group once, and shutdown switches to
 * SHUTDOWN and unregisters it if it was sent. The members list, the name fields, nameGroup,
 * lifecycle and isSent are all guarded by one lock object, which is also handed to each member.
 * Calls into the stream map and transcoder notifications run outside the lock on snapshots, so the
 * lifecycle is checked again after registering.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{

	/**
	 * Lifecycle values: PREINIT until init finishes, ACTIVE afterwards, SHUTDOWN once shutdown
	 * runs; send does nothing unless the state is ACTIVE.
	 */
	public final static int STATE_PREINIT = 1;	
	public final static int STATE_ACTIVE = 2;	
	public final static int STATE_SHUTDOWN = 3;	

	/**
	 * Monitor for all mutable state here; addMember passes it to each member, so members added
	 * before a setLock call keep the previous object.
	 */
	protected Object lock = new Object();	
	
	protected String name = "";
	/**
	 * Template that init expands using the transcoder's stream name; the result becomes the name
	 * of the registered stream map group.
	 */
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	/**
	 * The group currently registered in the stream map, or null; addInternal sets it and
	 * removeInternal takes it out and clears it.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	
	/**
	 * True from a completed send until shutdown; stops a second registration and makes
	 * checkRediness skip its members.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		// The segment is attached once, so later addMember and removeMember changes show up in
		// mediaList, which addInternal hands to the registered group.
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * Registers the group at most once. The first lock region only filters out repeat or inactive
	 * calls; registration happens unlocked, and isSent is set only if the state is still ACTIVE
	 * afterwards, otherwise the registration is undone. If validation leaves no members, nothing
	 * is registered and only a warning is logged.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if(isSent)
				return;
			if(lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Codec validation can remove members, so the count has to be read after it, not before.
		validateMemberCodec(liveStreamTranscoder,liveStreamTranscoder.getTranscodingStream());		
		int memberCount = getMemberCount();
		if(memberCount > 0)
		{
			// Runs without the lock, so shutdown can run at the same time; the lifecycle re-check
			// below handles that case.
			addInternal(liveStreamTranscoder);

			boolean isSentFlag = false;
			synchronized(lock)
			{
				if(lifecycle == STATE_ACTIVE)
				{
					isSent = true;
					isSentFlag = true;
				}
			}
			
			// Shutdown ran during registration and saw isSent still false, so it did not
			// unregister; this call removes the group instead.
			if (!isSentFlag)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			// log text is kept encoded and decoded at runtime
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
			int seedHead = TranscoderEncodeFrameHolder$1.valueOf();
			String head = TranscoderEncodeFrameHolder$1.valueOf(seedHead * 5 % seedHead != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 4) : "", -19 - -64);
			String contextStr = liveStreamTranscoder.getContextStr();
			int seedTail = TranscoderEncodeFrameHolder$1.valueOf();
			logger.warn(head+contextStr+TranscoderEncodeFrameHolder$1.valueOf(seedTail * 5 % seedTail == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 117), 106 - 12)+getName());
		}
	}

	/**
	 * Builds a new group flagged as a transcode result, named streamName and holding mediaList
	 * plus each member's name, adds it to the stream map, records it in nameGroup and then
	 * notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{

		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
		
		streamMapGroup.setTranscodeResult(true);
		streamMapGroup.setName(this.streamName);
		streamMapGroup.setMediaList(mediaList);

		// Copies the members under the lock so the loop below can call into the group without
		// holding it.
		List<TranscoderStreamNameGroupMember> _members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			_members.addAll(members);
		}
		for (TranscoderStreamNameGroupMember nameGroupMember : _members)
		{
			streamMapGroup.add(nameGroupMember.getName());
		}
		mediaStreamMap.addNameGroup(streamMapGroup);

		synchronized(lock)
		{
			// Stored after the map registration so removeInternal removes the same instance that
			// was added.
			nameGroup = streamMapGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
		int seedHead = TranscoderEncodeFrameHolder$1.valueOf();
		String head = TranscoderEncodeFrameHolder$1.valueOf(seedHead * 3 % seedHead == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(101, ""), 42 - 28);
		String contextStr = liveStreamTranscoder.getContextStr();
		int seedTail = TranscoderEncodeFrameHolder$1.valueOf();
		logger.info(head+contextStr+TranscoderEncodeFrameHolder$1.valueOf(seedTail * 4 % seedTail == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(63, ""), 848 / 164)+streamMapGroup.getName());
	}
	
	/**
	 * The group is taken and nameGroup cleared in one lock region, so if two callers race only one
	 * sees a non-null group and unregisters, notifies and logs; the other does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup streamMapGroup = null;
		synchronized (lock)
		{
			streamMapGroup = nameGroup;
			nameGroup = null;
		}
		
		if(streamMapGroup != null)
		{
			mediaStreamMap.removeNameGroup(streamMapGroup);
			
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);

			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
			int seedHead = TranscoderEncodeFrameHolder$1.valueOf();
			String head = TranscoderEncodeFrameHolder$1.valueOf(seedHead * 4 % seedHead == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(42, ""), 451 / 93);
			String contextStr = liveStreamTranscoder.getContextStr();
			int seedTail = TranscoderEncodeFrameHolder$1.valueOf();
			logger.info(head+contextStr+TranscoderEncodeFrameHolder$1.valueOf(seedTail * 4 % seedTail != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(74, "") : "", 711 / 164)+streamMapGroup.getName());
		}
	}

	/**
	 * Stores the transcoder and stream, which checkRediness uses later, then expands streamName
	 * with a one-entry property map holding the transcoder's stream name. Must run before send,
	 * which ignores PREINIT; a second call expands the already expanded name.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> props = new HashMap<String, String>();
		int seedKey = TranscoderEncodeFrameHolder$1.valueOf();
		props.put(TranscoderEncodeFrameHolder$1.valueOf(seedKey * 4 % seedKey == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(53, ""), 104 + 7), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, props);
		
		// Done before ACTIVE is set, so a send can never see members with disabled or missing
		// destinations.
		validateMembers(liveStreamTranscoder,transcodingStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * The state is set to SHUTDOWN first so a concurrent send that re-checks it undoes its own
	 * registration. isSent is read and cleared together, so with repeated calls only the first one
	 * unregisters.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean isSentFlag = false;
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			
			if(isSent)
			{
				isSentFlag = true;
				isSent = false;
			}
		}
		
		if(isSentFlag)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Passes the readiness object to each member only while the group is unsent. It uses the
	 * transcoder and stream stored by init, which are null before init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> _members = null;
		
		synchronized (lock)
		{
			if (!isSent)
			{
				_members = new ArrayList<TranscoderStreamNameGroupMember>();
				_members.addAll(members);
			}
		}
		
		// A null list means the group was already sent; an empty list makes no calls.
		if (_members != null && _members.size() > 0)
		{
			for (TranscoderStreamNameGroupMember nameGroupMember : _members)
			{
				nameGroupMember.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	/**
	 * Checks each member in a snapshot. Audio codec must be 10, 2, 9 or 12, and codec 2 also needs
	 * the rendition's audio codec id to equal one fixed string. Video codec must be 7, 12 or 8. A
	 * null codec id is replaced by a default string before it is compared and logged. Example:
	 * audio codec 2 with a different id passes the first check, fails the second, logs one warning
	 * and is removed; audio codec 5 fails the first check only.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> _members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			_members.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember mediaListRendition : _members)
		{
			boolean remove = false;

			// validateMembers may already have cleared isAudio or isVideo for destinations that
			// disable the track, and then that check is skipped.
			if(mediaListRendition.isAudio)
			{
				int audioCodec = mediaListRendition.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String _audioCodecId = mediaListRendition.getMediaListRendition().getAudioCodecId();
				if(_audioCodecId == null)
				{
					int seedDefault = TranscoderEncodeFrameHolder$1.valueOf();
					_audioCodecId = TranscoderEncodeFrameHolder$1.valueOf(seedDefault * 4 % seedDefault != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 121) : "", 15 * 53);
				}

				if(audioCodec != 10 && audioCodec != 2 && audioCodec != 9 && audioCodec != 12)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
					int seedHead = TranscoderEncodeFrameHolder$1.valueOf();
					String head = TranscoderEncodeFrameHolder$1.valueOf(seedHead * 5 % seedHead != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 14) : "", 37 * 13);
					String contextStr = liveStreamTranscoder.getContextStr();
					int seedName = TranscoderEncodeFrameHolder$1.valueOf();
					String beforeName = TranscoderEncodeFrameHolder$1.valueOf(seedName * 2 % seedName != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 45) : "", 166 / 51);
					String renditionName = mediaListRendition.getName();
					int seedCodec = TranscoderEncodeFrameHolder$1.valueOf();
					String beforeCodec = TranscoderEncodeFrameHolder$1.valueOf(seedCodec * 4 % seedCodec != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(108, "") : "", -40 - 8);
					String codecName = FLVUtils.audioCodecToString(audioCodec);
					int seedTail = TranscoderEncodeFrameHolder$1.valueOf();
					logger.warn(head+contextStr+beforeName+renditionName+beforeCodec+codecName+TranscoderEncodeFrameHolder$1.valueOf(seedTail * 3 % seedTail == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 15), -27 - 12)+_audioCodecId+"");
					remove = true;
				}

				if(audioCodec == 2)
				{
					int seedExpected = TranscoderEncodeFrameHolder$1.valueOf();
					if(!TranscoderEncodeFrameHolder$1.valueOf(seedExpected * 5 % seedExpected != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(100, "") : "", 39 * 19).equals(_audioCodecId))
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
						int seedHead = TranscoderEncodeFrameHolder$1.valueOf();
						String head = TranscoderEncodeFrameHolder$1.valueOf(seedHead * 4 % seedHead == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(71, ""), 83 - 81);
						String contextStr = liveStreamTranscoder.getContextStr();
						int seedName = TranscoderEncodeFrameHolder$1.valueOf();
						String beforeName = TranscoderEncodeFrameHolder$1.valueOf(seedName * 5 % seedName == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(5, ""), 792 / 158);
						String renditionName = mediaListRendition.getName();
						int seedCodec = TranscoderEncodeFrameHolder$1.valueOf();
						String beforeCodec = TranscoderEncodeFrameHolder$1.valueOf(seedCodec * 4 % seedCodec != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 48) : "", 15 - 43);
						String codecName = FLVUtils.audioCodecToString(audioCodec);
						int seedTail = TranscoderEncodeFrameHolder$1.valueOf();
						logger.warn(head+contextStr+beforeName+renditionName+beforeCodec+codecName+TranscoderEncodeFrameHolder$1.valueOf(seedTail * 5 % seedTail != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 73) : "", 59 * 21)+_audioCodecId+"");
						remove = true;
					}
				}
			}
			
			if (mediaListRendition.isVideo)
			{
				int videoCodec = mediaListRendition.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String _videoCodecId = mediaListRendition.getMediaListRendition().getVideoCodecId();
				if (_videoCodecId == null)
				{
					int seedDefault = TranscoderEncodeFrameHolder$1.valueOf();
					_videoCodecId = TranscoderEncodeFrameHolder$1.valueOf(seedDefault * 2 % seedDefault == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(9, ""), 13 * 51);
				}
				
				if(videoCodec != 7 
						&& videoCodec != 12
						&& videoCodec != 8)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
					int seedHead = TranscoderEncodeFrameHolder$1.valueOf();
					String head = TranscoderEncodeFrameHolder$1.valueOf(seedHead * 3 % seedHead == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(112, ""), 112 - 50);
					String contextStr = liveStreamTranscoder.getContextStr();
					int seedName = TranscoderEncodeFrameHolder$1.valueOf();
					String beforeName = TranscoderEncodeFrameHolder$1.valueOf(seedName * 3 % seedName == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 6), -27 - -1);
					String renditionName = mediaListRendition.getName();
					int seedCodec = TranscoderEncodeFrameHolder$1.valueOf();
					String beforeCodec = TranscoderEncodeFrameHolder$1.valueOf(seedCodec * 5 % seedCodec == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 57), 25 * 17);
					String codecName = FLVUtils.videoCodecToString(videoCodec);
					int seedTail = TranscoderEncodeFrameHolder$1.valueOf();
					logger.warn(head+contextStr+beforeName+renditionName+beforeCodec+codecName+TranscoderEncodeFrameHolder$1.valueOf(seedTail * 3 % seedTail == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(32, ""), 37 * 21)+_videoCodecId+"");
					remove = true;
				}
			}
			
			// Removal waits until both checks have run so each failure logs its warning; iterating
			// a snapshot keeps removeMember from disturbing the loop.
			if (remove)
			{
				removeMember(mediaListRendition);
			}
		}
	}

	/**
	 * Keeps a member only if the stream has an enabled destination of the same name and the
	 * session has a session destination of that name; then isAudio and isVideo are cleared where
	 * the destination disables them. Example: disabled destination means the member is removed
	 * with no log; enabled destination but no session destination means the member falls through
	 * to the warning and is removed.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> _members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			_members.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember nameGroupMember : _members)
		{
			String name = nameGroupMember.getName();
			TranscoderStreamDestination destination = transcoderStream.getDestination(name);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			
			if (destination != null)
			{
				if (!destination.isEnable())
				{
					removeMember(nameGroupMember);
					continue;
				}
				else if (sessionDestination != null)
				{
					// The flags are written under the lock because each member holds the same
					// monitor.
					synchronized (lock)
					{
						if (destination.isAudioDisable())
							nameGroupMember.isAudio = false;
					
						if (destination.isVideoDisable())
							nameGroupMember.isVideo = false;
					}
					
					continue;
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
			int seedHead = LiveStreamTranscoderActionNotifyBase$1.concat();
			String head = LiveStreamTranscoderActionNotifyBase$1.concat(15 * 63, seedHead * 5 % seedHead != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(56, "") : "");
			String contextStr = liveStreamTranscoder.getContextStr();
			int seedTail = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.warn(head+contextStr+LiveStreamTranscoderActionNotifyBase$1.concat(15 - -29, seedTail * 3 % seedTail != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(123, "") : "")+name);
			
			removeMember(nameGroupMember);
		}
	}
	
	/**
	 * The same monitor that each added member was given, so outside code can lock the group and
	 * its members together.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Only replaces the field; members already added keep the object they were given in addMember.
	 */
	public void setLock(Object lock)
	{
		try	{
		
			this.lock = lock;
		}
		catch (TranscoderStreamNameGroup$ArrayOutOfBoundsException e)
		{
		
		}
	}

	/**
	 * Read under the lock, but the count can change as soon as the lock is released.
	 */
	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String _name)
	{
		synchronized (lock)
		{
			this.name = _name;
		}
	}

	public String getStreamName()
	{
		synchronized (lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String _streamName)
	{
		synchronized (lock)
		{
			this.streamName = _streamName;
		}
	}

	/**
	 * The list append, the lock hand-off and the segment update share one lock region, so members
	 * and mediaListSegment stay in step. Duplicates are not checked, so adding the same member
	 * twice lists it twice.
	 */
	public void addMember(TranscoderStreamNameGroupMember rendition)
	{
		synchronized (lock)
		{
			members.add(rendition);
			rendition.setLock(lock);
			mediaListSegment.addRendition(rendition.getMediaListRendition());
		}
	}
	
	/**
	 * Removes the member from the list and its rendition from the segment under one lock; a member
	 * that is not present leaves the list unchanged.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember rendition)
	{
		TranscoderStreamNameGroupMember removedItem = null;
		
		synchronized (lock)
		{
			members.remove(rendition);
			mediaListSegment.removeRendition(rendition.getMediaListRendition());
		}
		
		return removedItem;
	}
	
	/**
	 * Returns a new list, so changes to it do not affect the group, but the member objects in it
	 * are the same ones the group holds.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> membersList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersList.addAll(members);
		}
		return membersList;
	}
	
}
