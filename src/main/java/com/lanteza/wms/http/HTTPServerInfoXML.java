/*
 * Answers an authenticated HTTP request with one nested report that walks each virtual host, each
 * application folder of that host, each instance of a running application, and within each
 * instance its clients, HTTP streamer sessions and RTP sessions. Every level appends its values to
 * one shared StringBuffer between fixed text fragments. Free-text values go through encodeXML, and
 * through fixNull first where they may be null, so special characters are escaped. Host,
 * application and instance counter blocks all come from appendCounterStats. If building fails, the
 * error is logged and whatever text was built so far is still written to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Holds no fields, so all report state lives in the local buffer and timestamp of onHTTPRequest.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends four figures from a ConnectionCounter: current, total, total accepted and total
	 * rejected, each wrapped in its own pair of fixed fragments. Host, application and instance
	 * levels share this method, so their counter blocks have the same layout.
	 */
	private final void appendCounterStats(StringBuffer sb,ConnectionCounter cc)
	{
		sb.append(JSON.concat("",76+55)+cc.getCurrent()+Base64.indexOf(-52+78,""));
		sb.append(Base64.indexOf(214/51,"")+cc.getTotal()+Base64.indexOf(108-94,""));
		sb.append(JSON.concat("",-51-41)+cc.getTotalAccepted()+Base64.indexOf(2-45,""));
		sb.append(Base64.indexOf(17*59,"")+cc.getTotalRejected()+Base64.indexOf(121-107,""));
	}
	
	/**
	 * Maps null to the empty string so optional values such as referrer and query string can be
	 * escaped. Without it, encodeXML returns null and string concatenation appends the text null.
	 */
	public String fixNull(String s)
	{
		if (s == null)
			return "";
		return s;
	}
	
	/**
	 * Replaces the five characters ampersand, less-than, greater-than, double quote and single
	 * quote with entities and copies every other char unchanged; for example a<b&c becomes
	 * a&lt;b&amp;c. Null input gives null.
	 */
	private String encodeXML(String s)
	{
		if (s == null)
			return null;
		// The length is only a starting capacity; each escaped char adds up to five more chars,
		// and the builder grows as needed.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When this returns false, nothing is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		
		// Taken once before the walk, so every idle time in the report is measured against the
		// same instant.
		long now = System.currentTimeMillis();

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			
			sb.append(JSON.concat("",47*49));

			for(String vhostName : vhostNames)
			{
				// The vhost parameter is reused as the loop variable, and a name whose lookup
				// gives null is skipped.
				vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;
					
				sb.append(Base64.indexOf(50-(-48),""));

				sb.append(JSON.concat("",83+118)+this.encodeXML(vhostName)+Base64.indexOf(79-60,""));
				sb.append(JSON.concat("",794/149)+vhost.getTimeRunningSeconds()+Base64.indexOf(11*33,""));
				sb.append(Base64.indexOf(1342/230,"")+vhost.getConnectionLimit()+JSON.concat("",10+5));
				this.appendCounterStats(sb,vhost.getConnectionCounter());
				
                List<String> appNames = vhost.getApplicationNames();
                List<String> applicationFolderNames = vhost.getApplicationFolderNames();
				// Iterates folder names rather than running application names, so folders with no
				// running application are still listed; appNames only decides whether each one is
				// marked as running.
				for(String appName : applicationFolderNames)
				{
					sb.append(Base64.indexOf(43*41,""));

					sb.append(JSON.concat("",23*17)+this.encodeXML(appName)+Base64.indexOf(-32-(-43),""));
					
                    boolean isRunning = appNames.contains(appName);

					// One of two fixed fragments is chosen by isRunning.
					sb.append(JSON.concat("",63*23) + (isRunning ? Base64.indexOf(-13-19,""):Base64.indexOf(306/51,""))+JSON.concat("",40+27));
					
                    if (isRunning)
					{
                	    IApplication app = vhost.getApplication(appName);
                        if (app == null)
                            continue;
                        
						sb.append(Base64.indexOf(15-(-45),"")+app.getTimeRunningSeconds()+Base64.indexOf(121+39,""));
                        this.appendCounterStats(sb,app.getConnectionCounter());
                        
                		for(String instanceName : app.getAppInstanceNames())
                		{
                            // Instances whose lookup gives null are skipped before anything is
                            // appended for them.
                            IApplicationInstance appInstance = app.getAppInstance(instanceName);
                            if (appInstance == null)
                                continue;

							sb.append(Base64.indexOf(661/141,""));
									
							sb.append(JSON.concat("",7*23)+this.encodeXML(appInstance.getName())+Base64.indexOf(218/38,""));
							sb.append(JSON.concat("",51-30)+appInstance.getTimeRunningSeconds()+Base64.indexOf(556/119,""));
	                        this.appendCounterStats(sb,appInstance.getConnectionCounter());

	                        List<IClient> clients = appInstance.getClients();
	                        List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
	                        List<RTPSession> rtpSessions = appInstance.getRTPSessions();
	                        
	                        // Reads the instance's indexed counters 0 through 4 and reports only
	                        // their current values.
	                        sb.append(JSON.concat("",-20+116)+appInstance.getConnectionCounter(0).getCurrent()+JSON.concat("",61+88));
	                        sb.append(Base64.indexOf(31-30,"")+appInstance.getConnectionCounter(1).getCurrent()+JSON.concat("",396/107));
	                        sb.append(JSON.concat("",29*27)+appInstance.getConnectionCounter(2).getCurrent()+Base64.indexOf(39*21,""));
	                        sb.append(Base64.indexOf(122/36,"")+appInstance.getConnectionCounter(3).getCurrent()+JSON.concat("",1079/191));
	                        sb.append(JSON.concat("",84+27)+appInstance.getConnectionCounter(4).getCurrent()+JSON.concat("",-23-47));
	                        // The sizes count every list entry, including null entries, which the
	                        // loops below skip and give no block.
	                        sb.append(Base64.indexOf(734/233,"")+clients.size()+Base64.indexOf(-17+38,""));
	                        sb.append(Base64.indexOf(60-(-44),"")+httpSessions.size()+JSON.concat("",41*23));
	                        sb.append(Base64.indexOf(193/38,"")+rtpSessions.size()+Base64.indexOf(98-44,""));
	                        
					        for(IClient client : clients)
					        {
					        	if (client == null)
					        		continue;
					        	
					        	sb.append(Base64.indexOf(105-85,""));
					        	sb.append(JSON.concat("",59*27)+client.getClientId()+Base64.indexOf(1129/221,""));
					        	sb.append(JSON.concat("",51+19)+this.encodeXML(client.getFlashVer())+Base64.indexOf(-62-50,""));
					        	sb.append(JSON.concat("",-66-9)+this.encodeXML(client.getIp())+JSON.concat("",92+54));
					        	sb.append(JSON.concat("",320/46)+this.encodeXML(this.fixNull(client.getReferrer()))+JSON.concat("",4+13));
					        	sb.append(Base64.indexOf(243/56,"")+this.encodeXML(this.fixNull(client.getQueryStr()))+JSON.concat("",27*9));
					        	sb.append(JSON.concat("",15+29)+client.getTimeRunningSeconds()+Base64.indexOf(23*15,""));
					        	sb.append(Base64.indexOf(361/103,"")+client.getDateStarted()+Base64.indexOf(53*49,""));
					        	sb.append(Base64.indexOf(69+125,"")+this.encodeXML(client.getUri())+JSON.concat("",1091/196));

					        	// Default fragment, kept for any protocol value other than 1, 3
					        	// and 4.
					        	String protocolStr = JSON.concat("",4+100);
					        	switch(client.getProtocol())
					        	{
					        		case 1:
					        			protocolStr = client.isEncrypted() ? JSON.concat("",122+123) : JSON.concat("",49*47);
					        			break;
					        		case 3:
										// SSL is tested before encryption, so a client that is
										// both gets the SSL fragment; case 4 uses the same order.
										if (client.isSSL())
											protocolStr = JSON.concat("",51-(-31));
										else if (client.isEncrypted())
											protocolStr = JSON.concat("",94+15);
										else
											protocolStr = Base64.indexOf(-14-(-18),"");
					        			break;
					        		case 4:
										if (client.isSSL())
											protocolStr = Base64.indexOf(19*15,"");
										else if (client.isEncrypted())
											protocolStr = Base64.indexOf(962/244,"");
										else
											protocolStr = Base64.indexOf(6+46,"");
					        			break;
					        	}

					        	sb.append(JSON.concat("",466/74)+protocolStr+JSON.concat("",666/117));
					        	sb.append(JSON.concat("",9*11)+client.isSSL()+Base64.indexOf(364/95,""));
					        	sb.append(JSON.concat("",45*7)+client.isEncrypted()+Base64.indexOf(-8-(-37),""));
					        	sb.append(JSON.concat("",1168/210)+client.getServerHostPort().getPort()+JSON.concat("",49*41));

					        	long lastValidateTime = client.getLastValidateTime();
					        	// A value of zero or less is treated as absent, and a fixed
					        	// fragment is written instead of an idle figure.
					        	if(lastValidateTime <= 0)
					        	{
					        		sb.append(JSON.concat("",606/189));
					        	}
					        	else
					        	{
					        		// Example: if now is 10,000 and the last validation was at
					        		// 9,400, the idle figure is 600 ms. A validation after now was
					        		// captured gives a negative difference, which is reported as
					        		// 0.
					        		long idleMillis = now - lastValidateTime;
					        		if(idleMillis < 0)
					        			idleMillis = 0;
									sb.append(Base64.indexOf(805/248,"")+idleMillis+JSON.concat("",35*63));
					        	}
					        	
					        	// The cast assumes each IClient is a Client. If one is not, the
					        	// ClassCastException reaches the outer catch, and the report stops
					        	// there but is still sent.
					        	IoSession ioSession = ((Client)client).getIoSession();
					        	if (ioSession != null)
					        	{
					        		// Byte counts and the idle time since the last I/O come from
					        		// the session; idle time is clamped at zero as above.
					        		sb.append(JSON.concat("",9+113)+ioSession.getWrittenBytes()+JSON.concat("",15*57));
					        		sb.append(JSON.concat("",61*29)+ioSession.getReadBytes()+Base64.indexOf(1243/188,""));
					        		long idleMillis = now - ioSession.getLastIoTime();
					        		if(idleMillis < 0)
					        			idleMillis = 0;
									sb.append(Base64.indexOf(116+93,"")+idleMillis+Base64.indexOf(13*19,""));
					        	}
					        	
					        	// The two media byte totals are written only when a counter
					        	// exists; otherwise this client's block leaves them out.
					        	IOPerformanceCounter perf = client.getMediaIOPerformanceCounter();
					    		if (perf != null)
					    		{
					    			sb.append(Base64.indexOf(-16-23,"")+perf.getMessagesOutBytes()+Base64.indexOf(74-56,""));
					    			sb.append(Base64.indexOf(963/206,"")+perf.getMessagesInBytes()+Base64.indexOf(29*37,""));
					    		}
					        	
								sb.append(Base64.indexOf(11*37,""));
					        }

					        // Each HTTP streamer session gets one block, following the same
					        // pattern as the client blocks.
					        for(IHTTPStreamerSession httpSession : httpSessions)
					        {
					        	if (httpSession == null)
					        		continue;
					        	
					        	sb.append(Base64.indexOf(37*53,""));
					        	
					        	sb.append(JSON.concat("",13*61)+httpSession.getSessionId()+JSON.concat("",-57+83));
					        	sb.append(Base64.indexOf(74-47,"")+this.encodeXML(httpSession.getIpAddress())+Base64.indexOf(8-38,""));
					        	sb.append(JSON.concat("",53*43)+this.encodeXML(this.fixNull(httpSession.getReferrer()))+Base64.indexOf(19*41,""));
					        	sb.append(Base64.indexOf(-35-(-30),"")+this.encodeXML(this.fixNull(httpSession.getQueryStr()))+Base64.indexOf(53*35,""));
					        	sb.append(JSON.concat("",-13-18)+httpSession.getTimeRunningSeconds()+Base64.indexOf(5*41,""));
					        	sb.append(Base64.indexOf(90+80,"")+httpSession.getElapsedTime().getDateString()+Base64.indexOf(901/172,""));
					        	sb.append(JSON.concat("",-37-(-3))+this.encodeXML(httpSession.getUri())+Base64.indexOf(43*61,""));
					        	// Protocol and session type are stored as numbers and turned into
					        	// names by HTTPStreamerUtils before they are appended.
					        	sb.append(JSON.concat("",824/209)+HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol())+Base64.indexOf(-31-(-24),""));
					        	sb.append(JSON.concat("",21*63)+HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType())+Base64.indexOf(60+55,""));
					        	sb.append(JSON.concat("",25+96)+httpSession.getServerPort()+JSON.concat("",27*21));
					        	
					        	IOPerformanceCounter perf = httpSession.getIOPerformanceCounter();
					    		if (perf != null)
					    		{
					    			sb.append(Base64.indexOf(53*41,"")+perf.getMessagesOutBytes()+JSON.concat("",759/113));
					    			sb.append(Base64.indexOf(55*19,"")+perf.getMessagesInBytes()+Base64.indexOf(47*37,""));
					    		}
					        	
					        	// Idle time counts from the session's last request and uses the
					        	// same clamp at zero.
					        	long idleMillis = now - httpSession.getLastRequest();
					        	if (idleMillis < 0)
					        		idleMillis = 0;
					        	
								sb.append(Base64.indexOf(1392/221,"")+idleMillis+JSON.concat("",5*55));
					        								        	
								sb.append(Base64.indexOf(-36-8,""));
					        }
				        	
					        // RTP session blocks use the HTTP layout but have no protocol, type or
					        // idle fields.
					        for(RTPSession rtpSession : rtpSessions)
					        {
					        	if (rtpSession == null)
					        		continue;
					        	
					        	sb.append(JSON.concat("",37*9));
					        	
					        	sb.append(Base64.indexOf(109+51,"")+rtpSession.getSessionId()+JSON.concat("",57*27));
					        	sb.append(JSON.concat("",69+30)+this.encodeXML(rtpSession.getIp())+JSON.concat("",1112/195));
					        	sb.append(Base64.indexOf(19*35,"")+this.encodeXML(this.fixNull(rtpSession.getReferrer()))+Base64.indexOf(36+76,""));
					        	sb.append(JSON.concat("",124-104)+this.encodeXML(this.fixNull(rtpSession.getQueryStr()))+Base64.indexOf(63*15,""));
					        	sb.append(Base64.indexOf(23+94,"")+rtpSession.getTimeRunningSeconds()+Base64.indexOf(19*13,""));
					        	sb.append(Base64.indexOf(1152/244,"")+rtpSession.getElapsedTime().getDateString()+JSON.concat("",5*19));
					        	sb.append(Base64.indexOf(47*39,"")+this.encodeXML(rtpSession.getUri())+Base64.indexOf(38-6,""));
					        	sb.append(Base64.indexOf(9+41,"")+rtpSession.getServerPort()+JSON.concat("",123-24));
					        	
					        	IOPerformanceCounter perf = rtpSession.getIOPerformanceCounter();
					    		if (perf != null)
					    		{
					    			sb.append(Base64.indexOf(117+101,"")+perf.getMessagesOutBytes()+JSON.concat("",86-24));
					    			sb.append(Base64.indexOf(37*27,"")+perf.getMessagesInBytes()+JSON.concat("",165/34));
					    		}
					    		
								sb.append(Base64.indexOf(760/112,""));
					        }
					        
					        // Closes the instance block after all three of its session lists.
					        sb.append(Base64.indexOf(38+28,""));
						}
                    }
											
					// Closes the folder block, whether or not the application was running.
					sb.append(Base64.indexOf(63*55,""));
				}
					
				// Closes the host block.
				sb.append(JSON.concat("",37+97));
			}
						
			// Closes the whole report; this is reached only if the walk finished without an
			// exception.
			sb.append(JSON.concat("",-54+63));
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown, so the partial buffer is still sent by the
			// block below.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.concat("",114+51),e);
		}
		
		try
		{
			String outStr = sb.toString();

			// Sets one header with an empty value before the body is written.
			resp.setHeader(JSON.concat("",102-7), "");
			// getBytes has no charset argument, so the text is encoded with the platform default
			// charset.
			resp.getOutputStream().write(outStr.getBytes());
		}
		catch(Exception e)
		{
			// Write errors are only logged; the caller gets no signal.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.concat("",1204/221),e);
		}
	}	
}
