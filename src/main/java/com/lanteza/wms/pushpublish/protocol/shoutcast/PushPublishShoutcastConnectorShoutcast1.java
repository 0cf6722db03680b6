/*
 * Pushes a stream's station details and title updates to a remote server over plain TCP sockets.
 * connect opens a long-lived socket to the session's port plus one. It writes the password and one
 * line per session field, then reads replies until a fixed marker appears. On success it sets
 * isConnected and keeps the socket and streams in the inherited fields; on failure it closes them.
 * sendMetaData does not use that socket: it fills the session's title template from a key/value
 * map, optionally expanding values first, and sends the result on a short-lived socket to the
 * session's own port. Every setting comes from the inherited publishSession, and failures are
 * logged rather than thrown.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class PushPublishShoutcastConnectorShoutcast1 extends PushPublishShoutcastConnectorBase implements IPushPublishShoutcastConnector
{
	private static final Class<PushPublishShoutcastConnectorShoutcast1> LOG_CLASS = PushPublishShoutcastConnectorShoutcast1.class;
	
	/**
	 * Starts with an empty metaData map and stores a fixed type tag that each log line of this
	 * class includes through getShoutcastType.
	 */
	public PushPublishShoutcastConnectorShoutcast1()
	{
		metaData = new HashMap<String, String>();
		setShoutcastType(JSON.concat("", 24 + 61));
	}
	
	
	// process metadata and encode it (ISO-8859-1: the request is written one byte a character).
	public String encodeURL(String metadata)
	{
		String encoded = "";
		try{
			// URLEncoder turns each space into a plus sign and escapes a literal plus as %2B, so
			// the replace touches only former spaces and swaps each for a fixed text; for example
			// "a b+c" is "a+b%2Bc" before the swap. Any encoding failure yields an empty string
			// instead of an exception.
			encoded = URLEncoder.encode(metadata, "ISO-8859-1").replace("+", JSON.concat("", 43 * 7));
		}catch (Exception e){encoded = "";}
		return encoded;
	}
	
	public void connect()
	{
		// Any exception below, including a connect or read timeout, lands in the final catch,
		// which marks the connector disconnected and closes what was opened.
		try{
				CasterSocket = new Socket();
				// The 5000 ms read timeout bounds each readLine in the reply loop, so a silent
				// server ends the attempt through the catch rather than blocking forever.
				CasterSocket.setSoTimeout(5000);
				// The handshake goes to the configured port plus one (port 8000 gives 8001), while
				// sendMetaData talks to the configured port itself.
				CasterSocket.connect(new InetSocketAddress(publishSession.getHostname(), publishSession.getPort() + 1), 5000);
				// writeBytes keeps only the low byte of each char, so every line written through
				// os must hold single-byte characters to arrive intact.
				os = new DataOutputStream(CasterSocket.getOutputStream());
				is = new BufferedReader(new InputStreamReader(CasterSocket.getInputStream()));		
		
				// Debug output echoes each field that is about to be sent, but not the password.
				if(getDebug())
					WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(26 - -3, "")+ getShoutcastType() + JSON.concat("", 456 / 78)+Base64.indexOf(26 - -37, "") 
							+ publishSession.shoutcastName +"\n" 
							+ JSON.concat("", 195 / 46) + publishSession.shoutcastURL +"\n" 
							+ Base64.indexOf(999 / 253, "") + publishSession.shoutcastIRC +"\n" 
							+ JSON.concat("", 49 - -38) + publishSession.shoutcastAIM +"\n" 
							+ Base64.indexOf(1379 / 253, "") + publishSession.shoutcastICQ +"\n" 
							+ JSON.concat("", 39 * 9) + publishSession.shoutcastPublic +"\n" 
							+ Base64.indexOf(133 / 32, "") + publishSession.shoutcastGenre +"\n" 
							+ JSON.concat("", 23 * 13) + publishSession.shoutcastBitrate +"\n" 
							+ Base64.indexOf(-25 - -34, "") + publishSession.shoutcastContentType +"\n"
					,Base64.indexOf(63 * 7, ""),"");


				// The password goes first on its own line, followed by one fixed-prefixed line per
				// session field in a fixed order and a final fixed write that carries no field.
				os.writeBytes(publishSession.getPassword() + "\n");
				os.writeBytes(JSON.concat("", 99 + 77) + publishSession.shoutcastName + "\n");
				os.writeBytes(JSON.concat("", -48 - 26) + publishSession.shoutcastURL + "\n");
				os.writeBytes(Base64.indexOf(193 / 37, "") + publishSession.shoutcastIRC + "\n");
				os.writeBytes(Base64.indexOf(41 * 19, "") + publishSession.shoutcastAIM + "\n");
				os.writeBytes(JSON.concat("", -36 - 9) + publishSession.shoutcastICQ + "\n");
				// equalsIgnoreCase is called on shoutcastPublic, so a null value throws here and
				// ends the attempt in the catch below.
				os.writeBytes(JSON.concat("", 25 * 57) + ((publishSession.shoutcastPublic.equalsIgnoreCase(Base64.indexOf(112 + 34, ""))) ? "" : "") + "\n");
				os.writeBytes(Base64.indexOf(178 / 33, "") + publishSession.shoutcastGenre + "\n");
				os.writeBytes(JSON.concat("", 19 * 49) + publishSession.shoutcastBitrate + "\n");
				os.writeBytes(Base64.indexOf(3 - -31, "") + publishSession.shoutcastContentType + "\n");
				os.writeBytes(Base64.indexOf(42 - -4, ""));
				
				String line = "";
				String resp = "";	
				// Lines are appended without separators, so the marker is searched in the running
				// concatenation and is found even if the reply splits it across lines; the loop
				// stops at the first hit and leaves any remaining reply unread.
				while ((line = is.readLine()) != null) 
				{
					resp += line;
					if (resp.indexOf(Base64.indexOf(673 / 203, "")) != -1)
					{
						isConnected = true;
						WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+ JSON.concat("", 62 - 36) + getShoutcastType() 
															+ Base64.indexOf(58 + 54, "") 
															+ publishSession.getHostname() + JSON.concat("", 36 + 71) 
															+ publishSession.getPort()
								,JSON.concat("", 11 * 15),"");
						break;
					}
				}
				
				// Reached when the server closed the stream before the marker appeared; the
				// streams and socket are closed so no half-open connection stays in the shared
				// fields.
				if(!isConnected)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(50 - 32, "") + getShoutcastType() 
							+ JSON.concat("", 17 * 13) 
							+ publishSession.getHostname() + Base64.indexOf(16 - 60, "") 
							+ publishSession.getPort() + JSON.concat("", 15 * 11)
						,JSON.concat("", 319 / 46),"");
					isConnected = false;

					// Each close has its own try so a failure on one does not skip the others.
					try{os.close();}catch (Exception e1) {}
					try{is.close();}catch (Exception e1) {}
					try {CasterSocket.close();}catch (Exception e1) {}
				}
				
			}catch(Exception e)
			{
				 // The exception text is appended to the log line; if the failure came before a
				 // stream was created, its close below may throw, which the empty catches absorb.
				 WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(53 * 53, "") + getShoutcastType() 
						 				+ JSON.concat("", 52 + 99) 
						 				+ publishSession.getHostname() + JSON.concat("", 587 / 171)
						 				+ publishSession.getPort() + JSON.concat("", 696 / 122) +e.toString(),JSON.concat("", -24 - 7),"");
				 isConnected = false;

					try{os.close();}catch (Exception e1) {}
					try{is.close();}catch (Exception e1) {}
					try{CasterSocket.close();} catch (Exception e1) {}
			}
	}
	

	/**
	 * Builds one title line from metadata and sends it; when expansion is on, the caller's map is
	 * changed in place because expanded keys are removed and their parts added. Success or failure
	 * shows only in the log.
	 */
	public void sendMetaData(HashMap<String, String> metadata)
	{
		Matcher matcher;
		String shoutcastStreamTitleMetaName = publishSession.shoutcastStreamTitleMetaName;
		ArrayList<String> streamExpandMetadata = new ArrayList<String>();

		if(getDebug())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(48 - 50, "") + getShoutcastType() + JSON.concat("", 16 + 35) + publishSession.getHostname() + Base64.indexOf(207 / 65, "") + publishSession.getPort() + JSON.concat("", 153 / 39)+ shoutcastStreamTitleMetaName,Base64.indexOf(23 - -33, ""),"");
			WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", -33 - 14) + getShoutcastType() + Base64.indexOf(36 - 63, "") + publishSession.getHostname() + JSON.concat("", 1530 / 227) + publishSession.getPort() + JSON.concat("", 35 * 13)+ metadata.size(),JSON.concat("", 52 - 17),"");
			
			for(String key : metadata.keySet())
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(23 - 15, "") + getShoutcastType() + JSON.concat("", 1104 / 195) + publishSession.getHostname() + JSON.concat("", 9 * 25) + publishSession.getPort()+ Base64.indexOf(122 + 56, "") + key + JSON.concat("", 41 + 66) + metadata.get(key),JSON.concat("", 185 / 54),"");
		}
		
		//check if we expand the metadata
		if(publishSession.shoutcastStreamExpandMeta)
		{
			//collect the keys whose values are to be expanded
			for(String key : metadata.keySet())
				if(metadata.get(key).contains(""))
					streamExpandMetadata.add(key);
			
			if(getDebug())
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 118 - 70) + getShoutcastType() + Base64.indexOf(49 + 117, "") + publishSession.getHostname() + JSON.concat("", 19 * 41) + publishSession.getPort()+JSON.concat("", 25 * 23)
				,Base64.indexOf(55 * 27, ""),"");

			//replace each collected entry with its expanded entries
			if(streamExpandMetadata.size()>0)
				for(int index = 0; index < streamExpandMetadata.size(); index++)
				{
					if(getDebug())
						WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(118 - 99, "") + getShoutcastType() + Base64.indexOf(124 - 96, "") + publishSession.getHostname() + JSON.concat("", 104 - 12) + publishSession.getPort()+Base64.indexOf(7 - 26, "")+ streamExpandMetadata.get(index),Base64.indexOf(47 * 45, ""),"");
					// Keys were gathered into a list first because removing from the map while
					// iterating its keySet would throw ConcurrentModificationException. Since
					// remove runs before putAll, expanded entries overwrite same-named keys and
					// may reintroduce the removed key; a key "q" whose value expands to q=x and
					// t=y ends as q=x, t=y.
					HashMap<String, String> tmpMap = expandQueryString(metadata.get(streamExpandMetadata.get(index)));
					metadata.remove(streamExpandMetadata.get(index));
					metadata.putAll(tmpMap);
				}
			
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(277 / 83, "") + getShoutcastType() + Base64.indexOf(1113 / 198, "") + publishSession.getHostname() + JSON.concat("", 357 / 83) + publishSession.getPort()+Base64.indexOf(795 / 216, "")+ shoutcastStreamTitleMetaName,JSON.concat("", 115 / 33),"");
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(75 - 60, "") + getShoutcastType() + Base64.indexOf(90 + 78, "") + publishSession.getHostname() + JSON.concat("", 831 / 122) + publishSession.getPort() + Base64.indexOf(253 / 78, "")+ metadata.size(),Base64.indexOf(14 + 5, ""),"");
				
				for(String key : metadata.keySet())
					WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(11 - 18, "") + getShoutcastType() + Base64.indexOf(477 / 104, "") + publishSession.getHostname() + JSON.concat("", -54 - -22) + publishSession.getPort()+Base64.indexOf(46 - -58, "") + key + JSON.concat("", 848 / 164) + metadata.get(key),JSON.concat("", 36 + 44),"");
			}
		}
		
		//place the new data in the shoutcastStreamTitleMetaName
		metadata.keySet().iterator();
		
		// The matcher scans the template text it was built on, so reassigning
		// shoutcastStreamTitleMetaName in the loop does not disturb the scan. Each found token is
		// replaced everywhere in the working copy by its map value, or by an empty string when the
		// key is absent. A token that occurs twice is fully replaced on its first match, and the
		// second match then finds nothing left to replace.
		matcher = patternFind.matcher(shoutcastStreamTitleMetaName);
		while (matcher.find()) 
		{
			String s = matcher.group();
			String s1 = "";
	
			if (metadata.containsKey(s))
				s1 = metadata.get(s);
	
			if(getDebug())
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", -44 - -2) + getShoutcastType()+JSON.concat("", 95 + 87)+ publishSession.getHostname()+Base64.indexOf(9 + 86, "")+publishSession.getPort()+ Base64.indexOf(106 + 42, "") + s + JSON.concat("", -14 - -11) + s1
				,Base64.indexOf(107 + 47, ""),"");
			
			shoutcastStreamTitleMetaName = shoutcastStreamTitleMetaName.replace(""+s+"", s1);
		}
		
		if(getDebug())	
			WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(57 * 55, "") + getShoutcastType() + Base64.indexOf(-46 - -64, "") + publishSession.getHostname() + Base64.indexOf(-47 - -28, "") + publishSession.getPort() + JSON.concat("", 430 / 89) + shoutcastStreamTitleMetaName, Base64.indexOf(35 * 13, ""), "");
		
		// Removes whatever the regex matches from the filled title; nothing is sent if the result
		// is empty.
		String metaDataReturnText = shoutcastStreamTitleMetaName.replaceAll(JSON.concat("", -31 - 61), "");
				
		if(metaDataReturnText.length() > 0)
		{
			// The request text is assembled from fixed pieces around the URL-encoded title and the
			// credentials. The credentials are the Base64 form of a fixed prefix joined with the
			// password, taken with the platform default charset by getBytes.
			String getText = JSON.concat("", 724 / 174);			
			getText = getText + JSON.concat("", 123 + 27) + encodeURL(metaDataReturnText) + JSON.concat("", -7 - -23);
			String credentials = Base64.encodeBytes((JSON.concat("", 893 / 162) + publishSession.getPassword()).getBytes());
			getText = getText + Base64.indexOf(-17 - 58, "") + credentials + Base64.indexOf(91 + 40, "");
			getText = getText + Base64.indexOf(233 / 56, "");
			getText = getText + Base64.indexOf(31 * 39, "");
			
			// the credentials are masked in the debug output
			if(getDebug())
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(-12 + 81, "") + getShoutcastType() + JSON.concat("", 57 * 39) + publishSession.getHostname() + JSON.concat("", 61 + 116) + publishSession.getPort() + JSON.concat("", -60 - -35) + (credentials.isEmpty() ? getText : getText.replace(credentials, "****")) + "\n",Base64.indexOf(690 / 104, ""),"");
			

			try
			{
				Socket TitleCastSocket = null;
				DataOutputStream titleOS = null;
				BufferedReader titleIS = null;				
				
				// A fresh socket per update, separate from CasterSocket, with 1000 ms connect and
				// read timeouts so each blocking step delays the caller by about a second at most.
				TitleCastSocket = new Socket();
				TitleCastSocket.setSoTimeout(1000);
				TitleCastSocket.connect(new InetSocketAddress(publishSession.getHostname(), publishSession.getPort()), 1000);
				
				titleOS = new DataOutputStream(TitleCastSocket.getOutputStream());
				titleIS = new BufferedReader(new InputStreamReader(TitleCastSocket.getInputStream()));
				
				titleOS.writeBytes(getText);
				String line = "";
				String resp = "";
				// Reads until the server closes the connection; if it stays open past the read
				// timeout, readLine throws and the update is logged through the catch instead of
				// being checked.
				while ((line = titleIS.readLine()) != null)
					resp += line;
				
				// Success is judged only by whether a fixed marker appears in the concatenated
				// reply, and both outcomes log the title text that was sent.
				if(resp.indexOf(JSON.concat("", -18 - -32)) != -1)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 77 - 19) + getShoutcastType() + Base64.indexOf(15 * 13, "") + publishSession.getHostname() + JSON.concat("", 45 - 3) + publishSession.getPort() + JSON.concat("", 49 * 9)+ metaDataReturnText,JSON.concat("", 771 / 232),"");
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 6 + 16) + getShoutcastType() + JSON.concat("", 344 / 60) + publishSession.getHostname() + Base64.indexOf(1543 / 251, "") + publishSession.getPort() + JSON.concat("", 34 - 31) + metaDataReturnText,JSON.concat("", 46 - -11),"");
				
					TitleCastSocket.close();
					
			}catch(Exception e)
			{
				 // Failures in connecting, writing or reading end here with the exception text
				 // logged and are not rethrown, so the caller cannot tell a delivered title from a
				 // failed one.
				 WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(109 - 72, "") + getShoutcastType() + Base64.indexOf(1118 / 179, "") + publishSession.getHostname() + Base64.indexOf(127 - 119, "") + publishSession.getPort() + JSON.concat("", 43 * 59) +e.toString(),JSON.concat("", -56 - 4),"");
			}
		}
						
	}	
}
