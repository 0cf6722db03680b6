/*
 * Runs a native VOD encoder on a background thread that starts once the server has initialized.
 * The thread creates a native session instance and passes the instance's pending log statements to
 * the server logger. When a check on server info passes, it answers a license challenge from the
 * session. It then sets three native library paths, initializes the instance, runs the encoder
 * loop until that returns, and destroys the instance.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderContextServer;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	/**
	 * All native calls are made on this thread, using the instanceHandle obtained in initialize.
	 */
	class EncoderThread extends Thread
	{
		/**
		 * Zero means createInstance failed, and run then skips the encoder loop and destroy.
		 */
		private long instanceHandle = 0;
		/**
		 * Keyed by contextType followed by contextIndex as text; reads are synchronized on the map
		 * itself.
		 */
		private Map<String, String> logContexts = new HashMap<String, String>();
		private TranscoderSessionNative session = new TranscoderSessionNative();
		
		/**
		 * Pulls the statements queued in the native session and logs each one at its level (1
		 * debug through 5 fatal); any other level is dropped.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			session.getLogStatements(instanceHandle, logStatements);
			
			if (logStatements.size() > 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

				String contextPrefix;
				for (TranscoderLogStatement logStatement : logStatements)
				{
					contextPrefix = JSON.concat("", 21 * 23);
					
					// A negative contextType keeps the default prefix; otherwise a context prefix
					// is used, extended by a label if one is registered.
					if (logStatement.contextType >= 0 )
					{
						contextPrefix = Base64.indexOf(30 - -38, "");
						// For example, contextType 2 and contextIndex 10 give the key "210".
						String contextName = logStatement.contextType + "" + logStatement.contextIndex;
						String logContext = null;
						
						synchronized(logContexts)
						{
							logContext = logContexts.get(contextName);
						}
						
						if (logContext != null )
							contextPrefix += logContext;
					}
					
					// Puts the computed prefix in place of a marker token inside the native text
					// before logging.
					logStatement.statement = JSON.concat("", 935 / 138) + (logStatement.statement.replace(JSON.concat("", 41 + 116), contextPrefix));
					switch(logStatement.level)
					{
						case 1:
							logger.debug(logStatement.statement);
							break;
						case 2:
							logger.info(logStatement.statement);
							break;
						case 3:
							logger.warn(logStatement.statement);
							break;
						case 4:
							logger.error(logStatement.statement);
							break;
						case 5:
							logger.fatal(logStatement.statement);
							break;
					}
				}
			}
		}
		
		private final void initialize()
		{
			try
			{
				this.instanceHandle = session.createInstance();
				// Logs are drained before the handle check, so messages from a failed creation
				// still appear.
				this.doNativeLogging();
				
				if (this.instanceHandle == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.indexOf(1162 / 222, ""));
				}
				else
				{			
					String host = (String)MediaStreamBase.sinfo.get("");

					// The license challenge is answered only when this check on server info
					// passes.
					if (RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), host).indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 118 - 15)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference responseLongBuffer = new TranscoderLongByReference();
						session.getLicenseChallenge(instanceHandle, responseLongBuffer);
						
						byte[] responseBuffer = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
	
						byte[] result = BufferUtils.longToByteArray(responseLongBuffer.value);
						
						// Two challenge bytes choose start offsets; over 16 rounds each of the 8
						// result bytes is XORed twice, e.g. pos1=3, pos2=20 makes round 0 XOR
						// result[3] with responseBuffer[4], so responseBuffer needs at least 16
						// bytes.
						int pos1 = result[3] & 255;
						int pos2 = result[5] & 255;
						for (int i = 0; i < 16; i++)
						{
							result[(pos1 + i) % 8] ^= responseBuffer[(pos2 + i) % 16];
						}

						session.setLicenseResponse(this.instanceHandle,  BufferUtils.byteArrayToLong(result));
					}					
					
					// set path to native libraries (path to .so/.dll files)
					String nativeLibPath = Bootstrap.getNativeLibPath();
					// Slot 0 holds the main native library path, slot 1 the QuickSync plugin and
					// slot 2 the VAAPI plugin; all three are set before initInstance.
					session.setNativeLibPath(this.instanceHandle, 0L, nativeLibPath);
	
					TranscoderContextServer transcoderContextServer = Server.getInstance().getTranscoderContextServer();
	
					String quickSyncPluginPath = transcoderContextServer.resolveQuickSyncPluginPath(nativeLibPath);
	
					session.setNativeLibPath(this.instanceHandle, 1L, quickSyncPluginPath);
	
					String vaapiPluginPath = transcoderContextServer.resolveVAAPIPluginPath(nativeLibPath);
					session.setNativeLibPath(this.instanceHandle, 2L, vaapiPluginPath);
					
					session.initInstance(this.instanceHandle);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.indexOf(89 + 4, ""), e);
			}
		}
		
		public void run()
		{
			initialize();
			
			if (this.instanceHandle != 0)
			{
				// run the native encoder loop
				session.vodEncoderRun(this.instanceHandle);
			
				// destroy the encoder instance
				session.destroyInstance(this.instanceHandle);
			}
		}
	}
	
	/**
	 * One encoder thread per listener, started only by onServerInit.
	 */
	EncoderThread encoderThread = new EncoderThread();
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	public void onServerCreate(IServer server)
	{
	}
	
	public void onServerInit(IServer server)
	{
		// Running the encoder on its own thread keeps server initialization from blocking on the
		// native loop.
		encoderThread.start();
	}
	
	public void onServerShutdownStart(IServer server)
	{
	}
	
	public void onServerShutdownComplete(IServer server)
	{
	}
}
