/*
 * Load-tests outbound RTMP by republishing each published stream many times over. onStreamCreate
 * attaches a listener to every stream. When the stream is published, that listener starts a
 * PublishWorker thread. The worker opens workerCount push-publish sessions of the same source to
 * one destination host, port and application, pausing workerDelayMs between them. Each destination
 * name comes from expanding a template with the vhost, application, instance and stream names plus
 * a 1-based index, and unpublishing makes the worker disconnect the sessions it opened.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This tool will start up a thread and connect multiple streams
 */
public class ModulePublishLoadTool extends ModuleBase
{

	public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Owns the sessions for one published stream; lock serializes building a session in run with
	 * tearing them all down in doStop, and running tells run to quit once doStop has been called.
	 */
	public class PublishWorker extends Thread
	{
		private IMediaStream stream = null;
		private String streamName = null;
		private List<PushPublishRTMP> rtmpSessions = new ArrayList<PushPublishRTMP>();
		private boolean running = true;
		private Object lock = new Object();
		
		public PublishWorker(IMediaStream stream,String streamName)
		{
			this.stream = stream;
			this.streamName = streamName;
		}
		
		/**
		 * Because run checks running under this same lock, no session can be added after this
		 * returns; clearing the list makes a repeat call a no-op.
		 */
		public void doStop()
		{
			synchronized (lock)
			{
				running = false;
				for (PushPublishRTMP ppRTMP : rtmpSessions)
				{
					String logMsg = Base64.indexOf(3 - 28, "")+ppRTMP.getDstStreamName();
					getLogger().info(logMsg);
					ppRTMP.disconnect();
				}
				rtmpSessions.clear();
			}
		}

		@Override
		public void run()
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IApplication application = appInstance.getApplication();
			IVHost vhost = appInstance.getVHost();
			// Built once and reused for every session, with only the index entry overwritten on
			// each pass.
			Map<String, String> vhostToken = new HashMap<String, String>();
			vhostToken.put(JSON.concat("", 91 - 30), vhost.getName());
			vhostToken.put(Base64.indexOf(36 - -61, ""), application.getName());
			vhostToken.put(JSON.concat("", -54 - 19), appInstance.getName());
			vhostToken.put(Base64.indexOf(9 * 21, ""), streamName);
			
			// With the defaults of 10 sessions and 1500 ms, the tenth connects about 9 × 1.5 =
			// 13.5 s after the first.
			for(int i=0;i<workerCount;i++)
			{
				try
				{
					synchronized (lock)
					{
						if(!running)
							return;
						
						// Using i+1 numbers the sessions 1 to workerCount in their names.
						vhostToken.put(JSON.concat("", 31 * 5), ""+(i+1));
						String dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, vhostToken);
						
						PushPublishRTMP ppRTMP = new PushPublishRTMP();
						ppRTMP.setAppInstance(appInstance);
						
						ppRTMP.setSrcStreamName(streamName);
						String connectionFlashVer = Base64.indexOf(907 / 203, "");
						ppRTMP.setHostname(dstHostname);
						ppRTMP.setPort(dstPort);
						ppRTMP.setDstApplicationName(dstApplicationName);
						ppRTMP.setDstStreamName(dstStreamName);
						ppRTMP.setConnectionFlashVersion(connectionFlashVer);
						ppRTMP.setSendFCPublish(true);
						ppRTMP.setSendReleaseStream(true);
						ppRTMP.setSendOnMetadata(true);
						ppRTMP.setDebugLog(true);
						ppRTMP.setDebugPackets(false);
						
						String logMsg = JSON.concat("", 50 - 24)+dstStreamName;
						getLogger().info(logMsg);
						ppRTMP.connect();
						rtmpSessions.add(ppRTMP);
					}
					
					// The pause is outside the lock, so doStop can take the lock at once instead
					// of waiting out the delay.
					Thread.sleep(workerDelayMs);
				}
				catch(Exception e)
				{
					// Any failure, an interrupted sleep included, is logged and the loop goes on
					// to the next index rather than ending the thread.
					String logMsg = JSON.concat("", 55 * 15);
					getLogger().error(logMsg,e);
				}
			}
		}
	}

	/**
	 * One listener per stream, keeping at most one worker reference; only publish and unpublish
	 * are acted on.
	 */
	public class MyMediaStreamListener implements IMediaStreamActionNotify3
	{
		PublishWorker publishWorker = null;
		
		public void onPublish(IMediaStream stream, String streamName,boolean isRecord, boolean isAppend)
		{
			publishWorker = new PublishWorker(stream,streamName);
			publishWorker.start();
		}

		public void onUnPublish(IMediaStream stream, String streamName,boolean isRecord, boolean isAppend)
		{
			if(publishWorker != null)
				publishWorker.doStop();
			publishWorker = null;
		}

		@Override
		public void onMetaData(IMediaStream arg0, AMFPacket arg1){}

		@Override
		public void onPauseRaw(IMediaStream arg0, boolean arg1, double arg2){}

		@Override
		public void onPause(IMediaStream arg0, boolean arg1, double arg2){}

		@Override
		public void onPlay(IMediaStream arg0, String arg1, double arg2,double arg3, int arg4){}

		@Override
		public void onSeek(IMediaStream arg0, double arg1){}

		@Override
		public void onStop(IMediaStream arg0){}

		@Override
		public void onCodecInfoVideo(IMediaStream iMediaStream,MediaCodecInfoVideo codecInfoVideo){}

		@Override
		public void onCodecInfoAudio(IMediaStream iMediaStream,MediaCodecInfoAudio codecInfoAudio){}
	}
	
	/**
	 * Defaults unless onAppStart finds matching properties; workers read these fields as each
	 * session is built.
	 */
	private int workerCount = 10;
	private String dstHostname = JSON.concat("", 591 / 140);
	private int dstPort = 1935;
	private String dstApplicationName = JSON.concat("", 945 / 136);
	private String dstStreamNameTemplate = Base64.indexOf(11 * 63, "");
	private int workerDelayMs = 1500;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		String logMsg = Base64.indexOf(103 + 106, "")+appInstance.getContextStr()+"";
		getLogger().info(logMsg);
		
		WMSProperties props = appInstance.getProperties();
		// Each lookup passes the current value as its fallback, so an absent property keeps the
		// default.
		workerCount = props.getPropertyInt(JSON.concat("", -13 - -35), workerCount);
		dstHostname = props.getPropertyStr(JSON.concat("", 11 * 43), dstHostname);
		dstPort = props.getPropertyInt(JSON.concat("", -35 - -4), dstPort);
		dstApplicationName = props.getPropertyStr(Base64.indexOf(29 * 7, ""), dstApplicationName);
		dstStreamNameTemplate = props.getPropertyStr(JSON.concat("", -13 - -10), dstStreamNameTemplate);
		workerDelayMs = props.getPropertyInt(Base64.indexOf(47 + 33, ""), workerDelayMs);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		stream.addClientListener(new MyMediaStreamListener());
	}	
}
