/*
 * Checks the health of media caster streams on each validation pass and force-resets the casters
 * whose streams fail. The validator registers itself as a stream listener when it is built.
 * onValidateMediaCaster runs a per-stream MediaStreamMonitor, created lazily from this object's
 * tolerance and timeout settings, and records failing casters in badStreams.
 * onValidateMediaCastersStop then drains that set, optionally widens it to every name linked
 * through the stream map's name groups, resets those casters and drops their monitors so the next
 * pass starts fresh. monitors and badStreams each have their own lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	/**
	 * Default settings copied into each new MediaStreamMonitor. A setter below changes only
	 * monitors created afterwards, because an existing monitor keeps the values it was built with
	 * until it is removed.
	 */
	protected int streamStartTimeout = 20000;
	protected int streamTimeout = 12000;
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;
	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;
	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;
	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;
	/**
	 * When true, a failing caster whose key belongs to a name group causes every caster reachable
	 * through linked groups to be reset. When false, only the failing casters themselves are
	 * reset.
	 */
	protected boolean resetNameGroups = true;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream. Entries are added by getOrCreateMonitor and removed when the stream
	 * is destroyed or its caster is reset.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters whose monitor reported a state other than 0 or 1 during the current pass.
	 * onValidateMediaCaster adds to it and onValidateMediaCastersStop empties it.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		// Registering here is what makes onMediaStreamDestroy fire, so a monitor does not outlive
		// its stream.
		appInstance.getStreams().addMediaStreamListener(this);
	}

	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		// With debugLog set, every configured value is logged along with the application context;
		// otherwise only a single short line is written.
		if(debugLog)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.indexOf(328/52,"")+streamStartTimeout);
			sb.append(Base64.indexOf(15+115,"")+streamTimeout);
			sb.append(JSON.concat("",57*15)+videoStartTimeout);
			sb.append(JSON.concat("",105-71)+videoTimeout);
			sb.append(Base64.indexOf(51*39,"")+audioStartTimeout);
			sb.append(Base64.indexOf(34- -16,"")+audioTimeout);
			sb.append(Base64.indexOf(1241/182,"")+videoTCToleranceEnable);
			sb.append(Base64.indexOf(381/63,"")+videoTCPosTolerance);
			sb.append(Base64.indexOf(118+9,"")+videoTCNegTolerance);
			sb.append(Base64.indexOf(-10-13,"")+audioTCToleranceEnable);
			sb.append(JSON.concat("",555/178)+audioTCPosTolerance);
			sb.append(JSON.concat("",2-54)+audioTCNegTolerance);
			sb.append(Base64.indexOf(442/99,"")+dataTCToleranceEnable);
			sb.append(JSON.concat("",9-62)+dataTCPosTolerance);
			sb.append(Base64.indexOf(13-5,"")+dataTCNegTolerance);
			sb.append(JSON.concat("",-53- -41)+avSyncToleranceEnable);
			sb.append(Base64.indexOf(1344/230,"")+avSyncTolerance);
			sb.append(Base64.indexOf(8- -46,"")+resetNameGroups);
			logger.info(JSON.concat("",95-30)+appInstance.getContextStr()+JSON.concat("",103+93)+sb.toString());
		}
		else
			logger.info(JSON.concat("",9*59)+appInstance.getContextStr()+JSON.concat("",424/63));
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		removeMonitor(stream);
	}
	
	/**
	 * Takes the monitor out under the map lock and logs outside it. A log line is written only
	 * when an entry existed, so destroying an unmonitored stream stays silent. Returns the removed
	 * monitor or null.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized (monitors)
		{
			monitor = monitors.remove(stream);
		}
		
		if (monitor != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(Base64.indexOf(36- -36,"")+appInstance.getContextStr()+""+stream.getName()+"");
		}
		
		return monitor;
	}

	/**
	 * Looks up or builds the stream's monitor inside one synchronized block, so two concurrent
	 * callers for the same stream end up sharing a single monitor.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		boolean isCreated = false;
		MediaStreamMonitor monitor = null;
		synchronized (monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				isCreated = true;
				
				monitor = new MediaStreamMonitor();
				
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				
				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);
				
				if(debugLog)
					monitor.debugLog = true;
				
				// The monitor is initialised before it is put into the map, so a lookup from
				// another thread never returns one that is not yet set up.
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}

		// The creation is logged only after the lock is released, which keeps logging out of the
		// critical section.
		if (isCreated)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(Base64.indexOf(37+20,"")+appInstance.getContextStr()+""+stream.getName()+"");
		}
		
		return monitor;
	}
	
	/**
	 * Builds the key as extension followed by stream name. When the caster has no stream, it falls
	 * back to a default name and the base stream extension.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = JSON.concat("",19*11);
		String streamExt = MediaStream.BASE_STREAM_EXT;

		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		
		return streamExt+""+streamName;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	
	/**
	 * Returns true only when the caster type is 1 or the caster has no stream. Every monitored
	 * stream yields false, whatever its health state.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean valid = true;
		
		// Casters of type 1 are skipped entirely: no monitor is created and they are never
		// collected as bad.
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				// Each call advances the monitor before its state is read, so the health state
				// reflects this pass.
				monitor.monitor();
				
				int healthState = monitor.getHealthState();
				// State 1 leaves the caster as it is. State 0 additionally marks the stream as
				// running. Any other state logs the state name and key and queues the caster for
				// reset at the end of the pass.
				if (healthState == 1)
				{
					valid = false;
				}
				else if (healthState == 0)
				{
					valid = false;
					mediaCaster.setStreamRunning(true);
				}
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
					logger.info(Base64.indexOf(1683/250,"")+appInstance.getContextStr()+Base64.indexOf(19*39,"")+MediaStreamMonitor.healthStateToName(healthState)+JSON.concat("",-62- -18)+getStreamKey(mediaCaster));
	
					valid = false;
					// badStreams has its own lock because the stop hook reads and clears it.
					synchronized (badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
			}
		}
		
		return valid;
	}

	/**
	 * Runs after all casters have been validated. Failing casters are collected under the
	 * badStreams lock, and the resets happen after the lock is released, so forceReset never runs
	 * while the lock is held.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> resetSet = null;
		Set<MediaStreamMapGroup> nameGroups = null;
		Set<String> nameSet = null;
		
		MediaStreamMap streams = appInstance.getStreams();
		
		synchronized (badStreams)
		{
			// With nothing queued, both collections stay null and the method does nothing further.
			if (badStreams.size() > 0)
			{
				if (resetNameGroups)
				{
					for (IMediaCaster mediaCaster : badStreams)
					{
						// A caster without a stream can be neither grouped nor keyed by name, so
						// it is dropped when the set is cleared and is not reset.
						if (mediaCaster.getStream() == null)
							continue;
						
						// A key with no name groups is reset on its own. Otherwise every name in
						// each of its groups is gathered for the expansion below.
						Set<MediaStreamMapGroup> groups = streams.getNameGroups(getStreamKey(mediaCaster));
						if (groups == null)
						{
							if (resetSet == null)
								resetSet = new HashSet<IMediaCaster>();
							resetSet.add(mediaCaster);
						}
						else
						{
							for (MediaStreamMapGroup group : groups)
							{
								if (nameGroups == null)
								{
									nameGroups = new HashSet<MediaStreamMapGroup>();
									nameSet = new HashSet<String>();
								}
								
								nameGroups.add(group);
								nameSet.addAll(group.getNames());
							}
						}
					}
				}
				else
				{
					// Copies the set before badStreams is cleared, so the resets below work on a
					// snapshot.
					resetSet = new HashSet<IMediaCaster>();
					resetSet.addAll(badStreams);
				}
				
				// Clearing the set here means a caster has to fail again in a later pass before it
				// is reset again.
				badStreams.clear();
			}
		}
		
		if (nameSet != null)
		{
			// expand to all names reachable through linked name groups
			int lastSize;
			do
			{
				// The loop repeats until a full pass adds no name. Iterating over a copy lets
				// nameSet grow while it is being walked. Example: a start of {A,B} where B's group
				// is {B,C} grows to size 3 on the first pass; the second pass adds nothing, so the
				// loop stops at {A,B,C}.
				lastSize = nameSet.size();
				for (String name : new HashSet<String>(nameSet))
				{
					Set<MediaStreamMapGroup> groups = streams.getNameGroups(name);
					if (groups == null)
						continue;
						
					for (MediaStreamMapGroup group : groups)
					{
						nameGroups.add(group);
						nameSet.addAll(group.getNames());
					}
				}
			}
			while (nameSet.size() != lastSize);
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for (String streamKey : nameSet)
			{
				String fullStreamName = streamKey;
				String appStreamExt = MediaStream.BASE_STREAM_EXT;
				String streamName = "";
				String streamExt = "";
				
				// Splits the key into its name (index 0) and extension (index 1), using the base
				// extension as the application default.
				String[] streamNameAry = ModuleUtils.decodeStreamExtension(fullStreamName, appStreamExt);
				streamName = streamNameAry[0];
				streamExt = streamNameAry[1];
				
				String streamNameAlias = null;
				boolean isTokenedStreamName = streamName.indexOf(Base64.indexOf(156/52,"")) >= 0;
				int idx = streamName.indexOf("");
				if( !isTokenedStreamName && idx >= 0)
				{
					streamNameAlias = streamName.substring(idx+1);
					streamName = streamName.substring(0,idx);
				}
				
				// A name with no registered caster item, or an item without a caster, is skipped
				// silently.
				MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.getMediaCaster(streamName);
				if(mediaCasterItem==null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				IMediaStream stream = mediaCaster.getStream();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				logger.info(JSON.concat("",21*29)+appInstance.getContextStr()+Base64.indexOf(11*21,"")+streamKey);
				// The reset comes first, and then the stream's monitor is dropped. The next
				// validation pass therefore builds a fresh monitor with the current settings
				// instead of reusing stale state.
				mediaCaster.forceReset();
				
				if (stream != null)
					removeMonitor(stream);
			}
		}
		
		// Casters that had no name groups, or all bad casters when name groups are not reset, are
		// reset one by one, and their monitors are dropped in the same way.
		if (resetSet != null)
		{
			for (IMediaCaster mediaCaster : resetSet)
			{
				IMediaStream stream = mediaCaster.getStream();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				logger.info(JSON.concat("",408/84)+appInstance.getContextStr()+Base64.indexOf(50-46,"")+getStreamKey(mediaCaster));
				mediaCaster.forceReset();
				
				if (stream != null)
					removeMonitor(stream);
			}
		}		
	}

	/**
	 * Always returns true and adds no condition of its own to a reset.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

	/*
	 * boiler plate getters and setters
	 */
	public int getStreamStartTimeout() {
		return streamStartTimeout;
	}

	public void setStreamStartTimeout(int streamStartTimeout) {
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable() {
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable) {
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance() {
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance) {
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance() {
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance) {
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable() {
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable) {
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance() {
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance) {
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance() {
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance) {
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable() {
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable) {
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance() {
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance) {
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance() {
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance) {
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable() {
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable) {
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance() {
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance) {
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout() {
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout) {
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout() {
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout) {
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout() {
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout) {
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout() {
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout) {
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups() {
		return resetNameGroups;
	}

	public void setResetNameGroups(boolean resetNameGroups) {
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
}
