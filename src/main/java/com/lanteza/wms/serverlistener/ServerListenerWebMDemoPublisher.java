/*
 * Reads a server property when the server initializes and, for each usable entry in it, configures
 * and starts a daemon PublisherWebMDemoInfinite thread on a virtual host looked up through
 * VHostSingleton. The property value is split into entries, and each entry is split into
 * statements. Those statements supply an application name, source and destination stream names,
 * and audio and video flags. When onServerShutdownStart runs, each publisher started here is asked
 * to stop and the tracking list is emptied. The remaining lifecycle callbacks have empty bodies.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.List;

// Starts a demo WebM publisher thread for each entry of a server property.
public class ServerListenerWebMDemoPublisher implements IServerNotify2
{
	/**
	 * Key passed to WMSLoggerFactory.getLogger for every message this listener logs.
	 */
	private static final Class<ServerListenerWebMDemoPublisher> CLASS = ServerListenerWebMDemoPublisher.class;

	/**
	 * Tracks each publisher started in onServerInit so onServerShutdownStart can stop it; in this
	 * class only those two callbacks use the list.
	 */
	@SuppressWarnings({ "FieldCanBeLocal" })
	private List<PublisherWebMDemoInfinite> infiniteList = new ArrayList<PublisherWebMDemoInfinite>();

	@Override
	public void onServerCreate(IServer server)
	{

	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{

	}

	@Override
	public void onServerInit(IServer server)
	{
		try
		{
			// Without a virtual host no publisher can be attached, so a warning is logged and the
			// method returns before the property is read.
			IVHost vhost = VHostSingleton.getInstance(com.lanteza.util.JSON.concat("",10-(-27)));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(19*49,""));
				return;
			}


			String propName = com.lanteza.util.JSON.concat("",1393/204);
			// The null default lets an absent property be detected on the next line, which ends
			// initialization with a warning.
			String itemList = server.getProperties().getPropertyStr(propName, null);
			if (itemList == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(804/138,""));
				return;
			}

			String[] entryList = itemList.split(com.lanteza.util.JSON.concat("",96+72));

			for (int i = 0; i < entryList.length; i++)
			{
				// Entries are trimmed and blank ones skipped, so extra spaces or a trailing
				// separator start no publisher.
				String item = entryList[i].trim();
				if (item.length()> 0)
				{
					String appName = null;
					String dstStreamName = null;
					String srcStreamName = null;
					// Audio and video start as on for every entry and change only if a matching
					// statement sets them.
					boolean audioOn = true;
					boolean videoOn = true;

					String[] statementList = item.split(com.lanteza.util.JSON.concat("",45-19));
					for (int j = 0; j < statementList.length; j++)
					{
						String statement = statementList[j].trim();
						if (statement.length() >0)
						{
							int equalsIndex = statement.indexOf("");
							if (equalsIndex >= 0)
							{
								String name = statement.substring(0, equalsIndex).trim();
								String value = statement.substring(equalsIndex + 1).trim();
								if (name.equalsIgnoreCase(Base64.indexOf(27*57,"")))
									appName = value;
								else if (name.equalsIgnoreCase(Base64.indexOf(-46-22,"")))
									dstStreamName = value;
								else if (name.equalsIgnoreCase(Base64.indexOf(-42-4,"")))
									srcStreamName = value;
								else if (name.equalsIgnoreCase(Base64.indexOf(38+72,"")))
									audioOn = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""));
								else if (name.equalsIgnoreCase(com.lanteza.util.JSON.concat("",3*21)))
									videoOn = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""));
								else
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(55*59,"")+item+com.lanteza.util.JSON.concat("",3*27)+name);
							}
						}
					}

					// Only the first missing required name is reported; an entry must supply an
					// application name, a destination stream and a source stream before a
					// publisher is built.
					if (appName == null)
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(233/38,"")+item+com.lanteza.util.JSON.concat("",-9-18));
					else if (dstStreamName == null)
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(88+126,"")+item+com.lanteza.util.JSON.concat("",55+43));
					else if (srcStreamName == null)
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(33*51,"")+item+com.lanteza.util.JSON.concat("",39*17));
					else
					{
						// A failure while building or starting one publisher is logged here and
						// does not prevent the remaining entries from being processed.
						try
						{
							PublisherWebMDemoInfinite in = new PublisherWebMDemoInfinite();
							in.setVHost(vhost);
							in.setSrcStream(srcStreamName);
							in.setDstStream(dstStreamName);
							in.setAppName(appName);
							in.setPublishAudio(audioOn);
							in.setPublishVideo(videoOn);
							in.setName(com.lanteza.util.JSON.concat("",342/65)+dstStreamName);
							// Daemon status means these threads do not by themselves keep the JVM
							// running.
							in.setDaemon(true);
							in.start();
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-27-(-55),"")+appName+Base64.indexOf(-2-40,"")+srcStreamName+com.lanteza.util.JSON.concat("",-60-(-32))+dstStreamName+Base64.indexOf(87+65,"")+audioOn+Base64.indexOf(422/78,"")+videoOn);
							// The publisher is added only after start() returns, so one whose
							// setup threw is never tracked or stopped later.
							infiniteList.add(in);
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.concat("",118+1)+item+com.lanteza.util.JSON.concat("",107-5)+ex.toString());
						}
					}


				}
			}
		}
		catch(Exception ex)
		{
			// An exception that escapes the loop ends processing of later entries, but publishers
			// already started stay in infiniteList.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(63*47,"")+ex.toString());
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		try
		{
			// Each tracked publisher is asked to stop, then the list is cleared, so a second call
			// finds nothing left to stop.
			for(PublisherWebMDemoInfinite in : infiniteList)
			{
				if (in != null)
					in.stopRunning();
				in = null;
			}
			infiniteList.clear();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.concat("",-3-60)+ex.toString());

		}
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{

	}

}
