/*
 * Starts, stops and periodically cycles demo stream publishers on a media server, driven by
 * publisher entries read from server and virtual-host properties. When a virtual host initializes,
 * onVHostInit parses those entries into DemoPublisherConfig objects and registers them in
 * publisherMap, grouped by vhost name and then by an application/instance key. Later
 * application-instance create and destroy callbacks start or stop the publishers under the
 * matching key. A daemon ServerEventRunner polls publisherMap every 100 ms and fires due
 * CycleEvents, which stop a publisher after its duration and can restart it after a pause.
 * ServerPublisherMap and every VHostPublishersMap it creates share one lock object. onServerCreate
 * must run before onVHostInit because the latter reads properties through the stored server.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Registered as a server listener; it then adds itself as a vhost, application and
 * application-instance listener as each object appears, so one instance receives all of these
 * callbacks.
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	private static final Class<ServerListenerStreamDemoPublisher> selfClass = ServerListenerStreamDemoPublisher.class;
	
    /**
     * Shared by the listener callbacks, the event thread and the REST accessors, so every access
     * goes through its internal lock.
     */
    private ServerPublisherMap publisherMap = new ServerPublisherMap();
    /**
     * Created with the object but only started in onServerInit, and only stopped through doStop in
     * onServerShutdownStart.
     */
    private ServerEventRunner eventRunner = new ServerEventRunner();
    
    /**
     * Set in onServerCreate; onVHostInit dereferences it, so it must be set before any vhost
     * initializes.
     */
    private IServer server = null;
    
    /**
     * Event types for CycleEvent.eventType; VHostPublishersMap.processEvents switches on these two
     * values.
     */
    final static public int EVENTTYPE_STREAM_STOP = 1;
    final static public int EVENTTYPE_STREAM_START = 2;

    public void onServerCreate(IServer server)
	{
    	this.server = server;
    	
    	VHostSingleton.addVHostListener(this);
    }
    
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	/**
	 * Daemon status lets the JVM exit even if doStop is never called.
	 */
	public void onServerInit(IServer server)
	{
		eventRunner.setDaemon(true);
		eventRunner.setName(JSON.concat("", 626 / 162));
		eventRunner.start();
	}
    
    public void onServerShutdownStart(IServer server)
    {
    	eventRunner.doStop();
    }
	
	public void onServerShutdownComplete(IServer server)
	{
    	VHostSingleton.removeApplicationListener(this);
	}

	public void onVHostCreate(IVHost vhost)
	{
	}
	
	/**
	 * Application listening is added first so that instance-create callbacks for this vhost reach
	 * this listener. The rest runs in one try block, so a failure while parsing is logged and
	 * skips the remaining entries.
	 */
	public void onVHostInit(IVHost vhost)
	{
		vhost.addApplicationListener(this);
		
		try
		{
	        // The second lookup receives the first result as its default, so the second property
	        // wins when both are set.
	        String serverPublishersConfig = server.getProperties().getPropertyStr(JSON.concat("", -50 - 43), null);
	        serverPublishersConfig = server.getProperties().getPropertyStr(Base64.indexOf(-32 - -27, ""), serverPublishersConfig);

	        // Same two-property fallback as the server lookup, but read from this vhost's
	        // properties.
	        String vhostPublishersConfig = vhost.getProperties().getPropertyStr(Base64.indexOf(33 + 96, ""), null);
	        vhostPublishersConfig = vhost.getProperties().getPropertyStr(JSON.concat("", 57 * 51), vhostPublishersConfig);

            // Server entries come first and vhost entries are appended. A result that is still
            // empty is turned into null, so the warning branch below runs when neither source is
            // set.
            String publishersConfig = "";
            if(serverPublishersConfig!=null)
            {
            	if(publishersConfig.length()>0)
            		publishersConfig += "";
            	publishersConfig += serverPublishersConfig;
            }
            if(vhostPublishersConfig!=null)
            {
            	if(publishersConfig.length()>0)
            		publishersConfig += "";
            	publishersConfig += vhostPublishersConfig;
            }
            if(publishersConfig.length()<=0)
            	publishersConfig=null;
            
            if(publishersConfig==null)
            {
            	WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(7 + 126, ""));
            }
            else
            {
            	// The server-level entries are parsed again on every vhost init, so each vhost
            	// init adds them to publisherMap once more.
            	String[] vhostPublishers = publishersConfig.split(JSON.concat("", -55 - 36));
            	for(int i=0;i<vhostPublishers.length;i++)
            	{
            		String vhostPublisherConfig = vhostPublishers[i].trim();
            		if(vhostPublisherConfig.length()<=0)
            			continue;
            		
            		// A fresh config starts from the defaults in DemoPublisherConfig, and the
            		// options below only overwrite the fields they name.
            		DemoPublisherConfig pbc = new DemoPublisherConfig();
            		
            		// each publisher entry is a list of key/value options
            		String[] pbParts = vhostPublisherConfig.split(Base64.indexOf(-40 - -28, ""));
            		for(int c=0;c<pbParts.length;c++)
            		{
        	    		String opt = pbParts[c].trim();
        	    		if(opt.length()<=0)
        	    			continue;
        	    		
            			// Splits each option at position p into a key and a value, and trims both;
            			// options without a separator are ignored.
            			int p = opt.indexOf("");
            			if(p>=0)
            			{
            				String key = opt.substring(0, p).trim();
            				String value = opt.substring(p+1).trim();
            				if(key.equalsIgnoreCase(JSON.concat("", -36 - 12)))
            				{
            					// The first part becomes the application name. The instance name
            					// is replaced only when a second part exists, otherwise it keeps
            					// its default.
            					String[] appParts = value.split("");
            					pbc.appName = appParts[0];
            					if(appParts.length>1)
            						pbc.appInstName = appParts[1];
            				}
            				else if(key.equalsIgnoreCase(JSON.concat("", 808 / 151)))
            				{
            					pbc.vhostName = value;
            				}
            				else if(key.equalsIgnoreCase(JSON.concat("", 14 - -58)))
            				{
            					pbc.dstStream = value;
            				}
            				else if(key.equalsIgnoreCase(JSON.concat("", 3 + 69)))
            				{
            					pbc.srcStream = value;
            				}
            				else if(key.equalsIgnoreCase(Base64.indexOf(2 - 24, "")))
            				{
            					// Boolean options are true when the lowercased value begins with
            					// one of two accepted prefixes, and false otherwise.
            					pbc.sendOnMetadata = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""));
            				}
            				else if(key.equalsIgnoreCase(JSON.concat("", 767 / 254)))
            				{
            					// Either of these two keys can only switch playlist repeat off;
            					// nothing here turns it back on, since its default is already
            					// true.
            					if(value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
            						pbc.playlistRepeat = false;
            				}
            				else if(key.equalsIgnoreCase(JSON.concat("", -58 - -14)))
            				{
            					if(value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
            						pbc.playlistRepeat = false;
            				}
            				else if(key.equalsIgnoreCase(Base64.indexOf(944 / 159, "")))
            				{
            					try
            					{
            						// A value that is not a number is logged and the default of 80
            						// is kept.
            						pbc.timeBetweenItems = Integer.parseInt(value);
            					}
            					catch(Exception e)
            					{
            						WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 11 - 28)+value+JSON.concat("", 12 + 73),e);
            					}
            				}
            				else if(key.equalsIgnoreCase(JSON.concat("", 127 - 31)))
            				{
            					pbc.random = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""));
            				}
            				else if(key.equalsIgnoreCase(Base64.indexOf(3 * 31, "")))
            				{
            					try
            					{
            						// A value that cannot be parsed is logged and speed stays at
            						// 1.0.
            						pbc.speed = Double.parseDouble(value);
            					}
            					catch(Exception e)
            					{
            						WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(884 / 162, "")+value+Base64.indexOf(395 / 112, ""),e);
            					}
            				}
            				else if(key.equalsIgnoreCase(Base64.indexOf(751 / 130, "")))
            				{
				    			// Parsed with StringUtils.stringToMilliseconds. A negative result
				    			// (the default is -1) means no timed stop is scheduled.
				    			pbc.publishDuration = StringUtils.stringToMilliseconds(value);
            				}
            				else if(key.equalsIgnoreCase(Base64.indexOf(53 * 51, "")))
            				{
            					// Two different keys both set the pause between a timed stop and
            					// the following restart.
            					pbc.publishPauseTime = StringUtils.stringToMilliseconds(value);
            				}
            				else if(key.equalsIgnoreCase(Base64.indexOf(-30 - -64, "")))
            				{
            					pbc.publishPauseTime = StringUtils.stringToMilliseconds(value);
            				}
            				else if(key.equalsIgnoreCase(Base64.indexOf(73 + 84, "")))
            				{
            					pbc.publishRepeat = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""));
            				}
            				else
            				{
            					// Unrecognized keys are logged with the whole entry and then
            					// ignored.
            					WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 116 / 33)+vhostPublisherConfig+JSON.concat("", 219 / 47)+key);
            				}
            			}
            		}
            		
            		// The break leaves the entry loop, so an entry missing the application,
            		// destination or source also stops all entries after it from being registered.
            		if(pbc.appName==null)
            		{
            			WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(120 + 67, "")+vhostPublisherConfig+Base64.indexOf(3 - -30, ""));
            			break;
            		}
            		if(pbc.dstStream==null)
            		{
            			WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 31 * 19)+vhostPublisherConfig+JSON.concat("", 6 - 21));
            			break;
            		}
            		if(pbc.srcStream==null)
            		{
            			WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 1420 / 222)+vhostPublisherConfig+Base64.indexOf(-47 - -36, ""));
            			break;
            		}
            		
            		// Repeating needs a positive duration; otherwise there would be no stop event
            		// to start a cycle, so repeat is switched off with a warning.
            		if(pbc.publishRepeat && pbc.publishDuration <= 0)
            		{
            			pbc.publishRepeat = false;
            			WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 33 * 49)+vhostPublisherConfig+Base64.indexOf(55 * 57, ""));
            		}
            		
            		if(pbc.srcStream!=null)
            		{
            			// Splits the source into a name and an extension; the current srcExt,
            			// which starts as MediaStream.BASE_STREAM_EXT, is passed in as the
            			// fallback.
            			String[] fci = ModuleUtils.decodeStreamExtension(pbc.srcStream, pbc.srcExt);
            			pbc.srcStream = fci[0];
            			pbc.srcExt = fci[1];
            		}
            		
	            	String vhostName = pbc.vhostName;	
	            	// Built from the application and instance names. It must match getInstanceKey,
	            	// or onApplicationInstanceCreate will not find the publisher.
	            	String appInstanceKey = pbc.appName + "" + pbc.appInstName;
	            	DemoPublisher dp =  new DemoPublisher();
	            	dp.config = pbc;
	            	CycleEvent event = null;
	            	// The stop timer is measured from vhost init, not from publisher start. With
	            	// publishDuration 60000 the first stop fires at about now+60000, however late
	            	// the instance starts.
	            	if(dp.config.publishDuration >= 0)
	            	{
	            		event = new CycleEvent(EVENTTYPE_STREAM_STOP,vhostName,dp,System.currentTimeMillis()+dp.config.publishDuration);
	            	}
	            	publisherMap.addEntry(vhostName, appInstanceKey, dp, event);
            	}
            }
            
            // Only checks configured targets; a missing application instance produces a warning
            // and the publisher stays registered until an instance with that key is created.
            VHostPublishersMap vhostPublishers = publisherMap.get(vhost.getName());
            if(vhostPublishers!=null)
            {
	            Set<String> publisherKeys = vhostPublishers.keySet();
	            for(String publisherKey : publisherKeys)
	            {
                    String[] publisherKeyParts = publisherKey.split(JSON.concat("", -18 - 38));
                    if(publisherKeyParts.length!=2)
                    	continue;
                    String appName = publisherKeyParts[0];
                    String appInstanceName = publisherKeyParts[1];
                    if(getAppInstance(vhost, appName, appInstanceName) == null)
                    {
                    	WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(59 * 31, "")+appName+""+appInstanceName);
                    }
                }
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 25 - -53),e);
		}
	}
	
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	/**
	 * Publishers are stopped before the application listener is removed, so their streams are
	 * closed before this vhost stops reporting to the listener.
	 */
	public void onVHostShutdownComplete(IVHost vhost)
	{
		removeVHostPublishers(vhost);
        vhost.removeApplicationListener(this);
	}

	public void onVHostClientConnect(IVHost vhost,IClient client,RequestFunction function,AMFDataList params)
	{
	}
	
	/**
	 * getPublishers returns a copy, and an empty one when nothing matches, so starting streams
	 * does not iterate a list shared with the lock holders.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		IApplication app = appInstance.getApplication();
		try
		{
			String vhostName = vhost.getName();
			VHostPublishersMap vhostPublishers = publisherMap.get(vhostName);
			if(vhostPublishers == null)
				return;

			List<DemoPublisher> publishers = vhostPublishers.getPublishers(getInstanceKey(app, appInstance));
			if(publishers == null)
				return;
			
			for(DemoPublisher pb : publishers)
				startPublisher(appInstance, pb);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(18 - -51, ""),e);
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			IVHost vhost = appInstance.getVHost();
			IApplication app = appInstance.getApplication();
			String instanceKey = getInstanceKey(app, appInstance);
			VHostPublishersMap vhostPublishers = publisherMap.get(vhost.getName());
			if(vhostPublishers == null)
				return;
			
			// Unlike getPublishers, getDemoPublishers returns the map's own list or null, so this
			// iterates the stored list.
			List<DemoPublisher> publishers = vhostPublishers.getDemoPublishers(instanceKey);
			if(publishers == null)
				return;
	
			for(DemoPublisher pb : publishers)
				stopPublisher(pb);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 520 / 107),e);
		}
	}

	/**
	 * Registering on each application is what delivers the instance create and destroy callbacks
	 * used above.
	 */
	public void onApplicationCreate(IApplication app)
	{
		app.addApplicationInstanceListener(this);
	}

	public void onApplicationDestroy(IApplication app)
	{
		app.removeApplicationInstanceListener(this);
	}
	
	/**
	 * Must build the key exactly as onVHostInit does, because it is the lookup key into
	 * VHostPublishersMap.
	 */
	private final String getInstanceKey(IApplication app,IApplicationInstance appInstance)
	{
		return app.getName() + "" + appInstance.getName();
	}
	
	/**
	 * Removing the vhost entry first takes its pending CycleEvents out of the event thread's next
	 * snapshot; each publisher's stream is then closed.
	 */
	private final void removeVHostPublishers(IVHost vhost)
	{
		try
		{
			VHostPublishersMap vhostPublishers = this.publisherMap.remove(vhost.getName());
			if(vhostPublishers == null)
				return;
			
			Set<String> publisherKeys = vhostPublishers.keySet();
			for(String publisherKey : publisherKeys)
			{
				List<DemoPublisher> publishers = vhostPublishers.remove(publisherKey);
				if(publishers == null)
					continue;
				for(DemoPublisher pb : publishers)
					stopPublisher(pb);
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(84 + 52, ""), e);
		}
	}
	
	public IApplicationInstance getAppInstance(IVHost vhost, DemoPublisherConfig config)
	{
		return getAppInstance(vhost, config.appName ,config.appInstName);
	}
	
	/**
	 * Looks up the application and then its instance while holding the vhost's application write
	 * lock. It returns null when the application is missing or the lookup throws, and the lock is
	 * released in finally on every path.
	 */
	public IApplicationInstance getAppInstance(IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if(app != null)
				appInstance = app.getAppInstance(appInstanceName);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 665 / 132),e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return appInstance;
	}
	
	/**
	 * Rebuilds config.sources on each start, so a restart from a CycleEvent re-reads the playlist
	 * file and reshuffles it.
	 */
	private final void startPublisher(IApplicationInstance appInstance, DemoPublisher pb)
	{
		IVHost vhost = appInstance.getVHost();
		try
		{
			DemoPublisherConfig config = pb.config;
			
			if(config.srcStream!=null)
            {
            	config.sources.clear();
            	// When the extension matches, the source is treated as a list file under the
            	// source instance's stream storage path. If that instance or file is missing,
            	// sources stays empty and the stream below is still created with no items.
            	if(config.srcExt.equalsIgnoreCase(JSON.concat("", 121 + 88)))
            	{
        			IApplicationInstance srcAppInstance = getAppInstance(vhost, config);
        			if(srcAppInstance == null)
        			{
                    	WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 47 + 78)+config.appInstName);
        			}
        			else
        			{
                		String smilPath = srcAppInstance.getStreamStoragePath() + "" + config.srcStream;
                		File smilFile = new File(smilPath);
                		if(!smilFile.exists())
                		{
                			WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(59 + 53, "")+pb.label+JSON.concat("", 1129 / 241)+smilPath);
                		}
                		else
                		{
                			String playList = "";
                			BufferedReader br = null;
                			try
                			{
            	    			br = new BufferedReader(new FileReader(smilFile));
            	    			String line = null;
            	    			while((line=br.readLine())!=null)
            	    			{
            	    				// Lines are trimmed; lines rejected by the two skip checks are
            	    				// dropped, and every other line becomes one source item in
            	    				// file order.
            	    				line = line.trim();
            	    				if(line.startsWith(""))
            	    					continue;
            	    				if(line.length()==0)
            	    					continue;
            	    				config.sources.add(line);
            	    				
            	    				if(playList.length()>0)
            	    					playList += "";
            	    				playList += line;
            	    			}
                			}
                			catch(Exception e)
                			{
                				WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 19 * 29)+pb.label+JSON.concat("", 414 / 127)+smilPath+JSON.concat("", 63 * 29),e);
                			}
                			finally
                			{
                				FileUtils.closeQuietly(br);
                			}
                			WMSLoggerFactory.getLogger(selfClass).info(JSON.concat("", 68 + 32)+playList);
                		}
        			}
            	}
            	else
            	{
                	// Any other extension gives a single source item made from the extension and
                	// the stream name.
                	config.sources.add(config.srcExt + "" + config.srcStream);
            	}
            }
			
			// Shuffles by repeatedly removing a random index from the remaining list. For [a,b,c],
			// nextInt(3)=1 takes b, then nextInt(2)=0 takes a, and c is left, giving [b,a,c].
			if(config.random && config.sources.size()>0)
			{
				Random rnd = new Random(System.currentTimeMillis());
				List<String> newSources = new ArrayList<String>();
				while(config.sources.size()>0)
				{
					int p = rnd.nextInt(config.sources.size());
					String src = config.sources.remove(p);
					newSources.add(src);
				}
				config.sources = newSources;
			}
			
			try
            {	        			
        		// The stream is kept on the DemoPublisher so stopPublisher can close it later; a
        		// null result skips configuration and the log line.
        		pb.stream = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream);
        		if(pb.stream != null)
        		{
	        		pb.stream.setRepeat(config.playlistRepeat);
	        		// Without repeat the stream unpublishes after the last item instead of ending
	        		// and staying published.
	        		if(!config.playlistRepeat)
	        			pb.stream.setUnpublishOnEnd(true);
	        		pb.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);
	        		pb.stream.setSendOnMetadata(config.sendOnMetadata);
	        		pb.stream.setVODSpeed(config.speed);
	        		int src = 0;
	        		for(String source : config.sources)
	        		{
	        			// Items are queued in list order, and only the first play call passes true
	        			// as the last argument.
	        			pb.stream.play(source, 0, -1, (src==0));
	        			src++;
	        		}
	    			
		    		WMSLoggerFactory.getLogger(selfClass).info(JSON.concat("", 1728 / 249)+config.appName+Base64.indexOf(-34 - 39, "")+config.srcStream+JSON.concat("", 33 * 59)+config.dstStream+JSON.concat("", 27 * 57)+config.sendOnMetadata+JSON.concat("", -18 - -60)+config.playlistRepeat+(config.sources.size()>1?Base64.indexOf(1011 / 176, "")+config.timeBetweenItems:"")+(config.speed!=1.0?JSON.concat("", 7 - -50)+config.speed:"")+(config.publishDuration>=0?Base64.indexOf(1073 / 217, "")+config.publishDuration+Base64.indexOf(548 / 98, "")+config.publishPauseTime+Base64.indexOf(45 * 33, "")+config.publishRepeat:""));
			    }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 29 * 61)+pb.label+JSON.concat("", 27 + 81),e);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(19 * 29, ""),e);
		}
	}
	
	/**
	 * No-op when nothing is running. The stream field is cleared only after closeAndWait returns,
	 * so a failed close leaves it set.
	 */
	private final void stopPublisher(DemoPublisher pb)
	{
		if(pb.stream == null)
			return;

		WMSLoggerFactory.getLogger(selfClass).info(JSON.concat("", 17 - 8)+pb.stream.getPublisher().getAppInstance().getContextStr()+""+pb.stream.getName());   		
		try
		{
    		pb.stream.closeAndWait();
    		pb.stream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(-8 - -25, ""),e);
		}        		
	}
	
	/**
	 * Pairs a parsed config with the Stream created by startPublisher, which is null while
	 * stopped.
	 */
	public class DemoPublisher
	{
		Stream stream = null;
		String label = null;
		public DemoPublisherConfig config;
		
		public DemoPublisher()
		{
		}
	}
	
	/**
	 * Holds one vhost's publishers, keyed by the application/instance key, together with its
	 * pending CycleEvents.
	 */
	public class VHostPublishersMap
	{
		private HashMap<String, ArrayList<DemoPublisher>> publishersByApp = new HashMap<String, ArrayList<DemoPublisher>>();
		private List<CycleEvent> events = new ArrayList<CycleEvent>();
		private Object lock = new Object();		
		
		/**
		 * addEntry passes ServerPublisherMap's lock here, so both levels synchronize on the same
		 * object and nested locking is reentrant.
		 */
		public VHostPublishersMap(Object lock)
		{
			this.lock = lock;
		}

		public List<DemoPublisher> getDemoPublishers(String key)
		{
    		synchronized(lock)
    		{
    			return publishersByApp.get(key);
    		}
		}
		
		public void addDemoPublishers(String key, DemoPublisher publisher)
		{
    		synchronized(lock)
    		{
    			ArrayList<DemoPublisher> publishers = publishersByApp.get(key);
    			if(publishers == null)
    			{
    				publishers = new ArrayList<DemoPublisher>();
    				publishersByApp.put(key,publishers);
    			}
    			publishers.add(publisher);
    		}
		}

		public void clearDemoPublishers()
		{
    		synchronized(lock)
    		{
    			publishersByApp.clear();
    		}
		}
		
		public List<DemoPublisher> remove(String key)
		{
    		synchronized(lock)
    		{
    			return publishersByApp.remove(key);
    		}
		}
		
		/**
		 * Returns a copy, so callers such as removeVHostPublishers can remove entries while
		 * iterating it.
		 */
		public Set<String> keySet()
		{
			Set<String> ret = null;
			
    		synchronized(lock)
    		{
    			Set<String> publisherSet = publishersByApp.keySet();
    			if(publisherSet != null)
    			{
	    			ret = new HashSet<String>();
	    			ret.addAll(publisherSet);
    			}
    		}
			
			return ret;
		}
		
		public List<DemoPublisher> getPublishers(String key)
		{
			List<DemoPublisher> ret = new ArrayList<DemoPublisher>();
			
    		synchronized(lock)
    		{
    			List<DemoPublisher> publishers = publishersByApp.get(key);
    			if(publishers!=null)
    			{
	    			ret.addAll(publishers);
    			}
    		}
			
			return ret;
		}
		
		public void addEvent(CycleEvent event)
		{
    		synchronized(lock)
    		{
    			events.add(event);
    		}
		}

		/**
		 * Takes every event whose trigger time has passed out of the list under the lock, and
		 * returns null rather than an empty list when none are due.
		 */
		public List<CycleEvent> removeTriggeredEvents(long currentTime)
		{
			List<CycleEvent> triggeredEvents = null;
    		synchronized(lock)
    		{
	    		for(Iterator<CycleEvent> i=this.events.iterator();i.hasNext();)
	    		{
	    			CycleEvent ev = i.next();
	    			
	    			if(currentTime >= ev.triggerTime)
	    			{
	    				if(triggeredEvents == null)
	    					triggeredEvents = new ArrayList<CycleEvent>();
	    				triggeredEvents.add(ev);
	    				i.remove();
	    			}
	    		}
    		}
			
			return triggeredEvents;
    	}
    	
		/**
		 * Events run outside the lock because start and stop wait on streams. An event whose vhost
		 * or instance cannot be found is dropped, which ends that publisher's cycle.
		 */
		public void processEvents(long currentTime)
    	{
    		List<CycleEvent> triggeredEvents = removeTriggeredEvents(currentTime);
    		if(triggeredEvents == null)
    			return;
    		
    		for(CycleEvent ev : triggeredEvents)
    		{
    			IVHost vhost = VHostSingleton.getInstance(ev.vhostName); 
    			if(vhost==null)
    			{
    				WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(957 / 195, "")+ev.vhostName);
    				continue;
    			}
    			
    			IApplicationInstance appInstance = getAppInstance(vhost, ev.publisher.config);
    			if(appInstance == null)
    			{
    				WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(45 * 53, "")+ev.publisher.config.appName+""+ev.publisher.config.appInstName);
    				continue;
    			}
    			
    			// a stop may schedule the next start after the pause, a start schedules the next stop
    			switch(ev.eventType)
    			{
    			case EVENTTYPE_STREAM_STOP:
    				stopPublisher(ev.publisher);
    				if(ev.publisher.config.publishRepeat)
    					addEvent(new CycleEvent(EVENTTYPE_STREAM_START,ev.vhostName,ev.publisher,currentTime+ev.publisher.config.publishPauseTime));
    				break;
    			case EVENTTYPE_STREAM_START:
        			startPublisher(appInstance, ev.publisher);
        			if(ev.publisher.config.publishDuration>=0)
        				addEvent(new CycleEvent(EVENTTYPE_STREAM_STOP,ev.vhostName,ev.publisher,currentTime+ev.publisher.config.publishDuration));
    				break;
    			}
    		}    		
    	}
	}
	
	// the publishers per vhost, read by the REST demo publisher resource
	public ServerPublisherMap getServerPublisherMap()
	{
		return publisherMap;
	}

	// starts one demo publisher (REST demo publisher resource)
	public void startupPublisher(IApplicationInstance appInstance, DemoPublisher pb)
	{
		startPublisher(appInstance, pb);
	}

	// stops one demo publisher (REST demo publisher resource)
	public void shutdownPublisher(DemoPublisher pb)
	{
		stopPublisher(pb);
	}

	/**
	 * Top level of publisherMap, keyed by vhost name; every method synchronizes on the one lock it
	 * hands to its VHostPublishersMap children.
	 */
	public class ServerPublisherMap
	{
		private HashMap<String, VHostPublishersMap> vhostMaps = new HashMap<String, VHostPublishersMap>();
		private Object lock = new Object();

		public ServerPublisherMap()
		{
		}
		
		public VHostPublishersMap get(String key)
		{
			VHostPublishersMap ret = null;
			
			synchronized(lock)
			{
				ret = vhostMaps.get(key);
			}
			
			return ret;
		}

		public VHostPublishersMap remove(String key)
		{
			VHostPublishersMap ret = null;
			
			synchronized(lock)
			{
				ret = vhostMaps.remove(key);
			}
			
			return ret;
		}

		public void put(String key, VHostPublishersMap vhostPublishers)
		{
			synchronized(lock)
			{
				vhostMaps.put(key, vhostPublishers);
			}
		}
		
		public Set<String> keySet()
		{
			Set<String> ret = null;
			
    		synchronized(lock)
    		{
    			Set<String> publisherSet = vhostMaps.keySet();
    			if(publisherSet != null)
    			{
	    			ret = new HashSet<String>();
	    			ret.addAll(publisherSet);
    			}
    		}
			
			return ret;
		}
		
		/**
		 * Creates the vhost map on first use and adds the publisher and its optional first event
		 * in one locked step, so the event thread never sees a publisher without its event.
		 */
		public void addEntry(String vhostName, String appInst, DemoPublisher dp, CycleEvent event)
		{
			synchronized(lock)
			{
				VHostPublishersMap vhostPublishers = vhostMaps.get(vhostName);
				if(vhostPublishers == null)
				{
					vhostPublishers = new VHostPublishersMap(lock);
					this.vhostMaps.put(vhostName,vhostPublishers);
				}
				vhostPublishers.addDemoPublishers(appInst, dp);	
				if(event!=null)
					vhostPublishers.addEvent(event);
			}
		}
		
    	/**
    	 * Copies the vhost maps under the lock, then processes them unlocked, so slow start or
    	 * stop calls do not block callbacks that change the map.
    	 */
    	public void processEvents(long currentTime)
    	{
    		Queue<VHostPublishersMap> vhostList = null;
    		synchronized(lock)
    		{
	    		if(vhostMaps.size()>0)
	    		{
	    			vhostList = new LinkedBlockingQueue<VHostPublishersMap>();
    				vhostList.addAll(vhostMaps.values());
	    		}
    		}
    		
    		if(vhostList != null)
    		{
	    		for(VHostPublishersMap vhostPublishers : vhostList)
	    		{
	    			vhostPublishers.processEvents(currentTime);
	    		}
    		}
    	}
	}
	
	/**
	 * A one-shot timer entry: fired once by processEvents when triggerTime, in epoch milliseconds,
	 * has passed, and then removed.
	 */
	class CycleEvent
	{
		protected String vhostName = null;
		protected DemoPublisher publisher = null;
		protected int eventType = -1;
		protected long triggerTime = -1;
		
		public CycleEvent(int eventType, String vhostName, DemoPublisher publisher, long triggerTime)
		{
			this.eventType = eventType;
			this.vhostName = vhostName;
			this.publisher = publisher;
			this.triggerTime = triggerTime;
		}
	}
	
	/**
	 * Defaults for any option an entry leaves out. publishDuration -1 means no timed stop, and
	 * publishPauseTime is 1000 ms.
	 */
	public class DemoPublisherConfig
	{
		public String vhostName = JSON.concat("", 38 - 26);
		public String appName = null;
		public String appInstName = JSON.concat("", 123 + 27);
		public String dstStream = null;
        public String srcStream = null;
        public String srcExt = MediaStream.BASE_STREAM_EXT;
        /**
         * Not set by configuration; startPublisher clears and refills it on each start.
         */
        List<String> sources = new ArrayList<String>();
        public boolean random = false;
        public int timeBetweenItems = 80;
        public boolean sendOnMetadata = false;
        public boolean playlistRepeat = true;
        public double speed = 1.0;
        public long publishDuration = -1;
        public long publishPauseTime = 1000;
        public boolean publishRepeat = false;
        
		@Override 
		public String toString()
		{
			return String.format(Base64.indexOf(54 + 7, ""),
					vhostName, appName, appInstName, dstStream, srcStream, sendOnMetadata, playlistRepeat, timeBetweenItems, speed,
					publishDuration, publishRepeat, publishPauseTime);
		}
	}
	
	/**
	 * Polls publisherMap about every 100 ms until doStop is called, and checks the running flag
	 * under its own lock both before and after each pass.
	 */
	class ServerEventRunner extends Thread
	{
		boolean running = true;
		Object lock = new Object();

		/**
		 * Only clears the flag; the thread exits at its next check, after the current sleep or
		 * event pass.
		 */
		public void doStop()
		{
			synchronized(lock)
			{
				running = false;
			}
		}
		
        public void run()
        {
        	WMSLoggerFactory.getLogger(selfClass).info(Base64.indexOf(53 * 11, ""));
        	
        	// polls for triggered publish cycle events until stopped
        	while(true)
        	{
	        	try
	            {
	        		Thread.currentThread().sleep(100);
	            }
	            catch(Exception e) {}
	        	
	        	synchronized(lock)
	        	{
	        		if(!running)
	        			break;
	        	}
	
	        	try
	            {
	        		// Exceptions from one pass are logged so the polling loop keeps running.
	        		publisherMap.processEvents(System.currentTimeMillis());
	            }
	            catch(Exception e)
	            {
	                WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(111 - 34, ""),e);
	            }
	
	        	synchronized(lock)
	        	{
	        		if(!running)
	        			break;
	        	}
        	}
        	
        	WMSLoggerFactory.getLogger(selfClass).info(JSON.concat("", 5 + 86));
        }
	}	
}
