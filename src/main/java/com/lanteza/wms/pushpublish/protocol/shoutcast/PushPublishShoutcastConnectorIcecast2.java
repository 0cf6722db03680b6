/*
 * Pushes a stream to a streaming server over a raw TCP socket and keeps its title metadata
 * current. connect() opens a long-lived socket into the shared CasterSocket, os and is fields. It
 * writes a block of header lines carrying destination, content type, Base64 credentials and stream
 * details, then reads replies until a marker appears and sets isConnected. sendMetaData() does not
 * use that socket: it fills the title template from a metadata map, optionally expanding packed
 * entries first, and sends the result over a fresh short-lived socket with its own credentials.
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
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Works through the base class's session and socket fields and overrides connect and sendMetaData;
 * the constructor only sets the type string.
 */
public class PushPublishShoutcastConnectorIcecast2 extends PushPublishShoutcastConnectorBase implements IPushPublishShoutcastConnector
{
	/**
	 * Class passed to every logger lookup, so all messages from this connector are attributed to
	 * it.
	 */
	private static final Class<PushPublishShoutcastConnectorIcecast2> LOG_CLASS = PushPublishShoutcastConnectorIcecast2.class;

	private URL url = null;
	private URLConnection urlConnection = null;

	public PushPublishShoutcastConnectorIcecast2()
	{
		super();
		// Records this connector's type string, which every log message below includes after the
		// application, instance and stream names.
		setShoutcastType(Base64.indexOf(-66-29, ""));
	}

	@Override
	public void connect()
	{
		try
		{
			CasterSocket = new Socket();
			// The 5000 ms read timeout bounds each readLine in the acknowledgement loop; a silent
			// server raises SocketTimeoutException, which lands in the catch block and leaves
			// isConnected false.
			CasterSocket.setSoTimeout(5*1000);

			if (getDebug())
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(640/179, "")+getShoutcastType()+Base64.indexOf(5 - -5, "")+publishSession.getHostname()+Base64.indexOf(-32-45, "")+publishSession.getPort()+Base64.indexOf(665/105, "")+publishSession.getDstStreamName()+JSON.concat("", 901/132)+publishSession.getUserName(), Base64.indexOf(19*51, ""), "");

			// The connect timeout is also 5000 ms, so an unreachable host fails within about five
			// seconds instead of the system default.
			CasterSocket.connect(new InetSocketAddress(publishSession.getHostname(), publishSession.getPort()), 5*1000);

			// Stored in the shared os and is fields so that code sending stream data can reuse
			// this connection; sendMetaData opens its own socket instead.
			os = new DataOutputStream(CasterSocket.getOutputStream());
			is = new BufferedReader(new InputStreamReader(CasterSocket.getInputStream()));

			// Build the source request and its stream headers
			String payload = "";
			// Header lines are appended in a fixed order; most of them pair a constant prefix with
			// a session value and end with a newline.
			payload += JSON.concat("", 19*39)+publishSession.getDstStreamName()+Base64.indexOf(765/246, "");
			payload += Base64.indexOf(1086/175, "")+publishSession.shoutcastContentType+"\n";

			// User name and password are joined and Base64-encoded as a single token; getBytes()
			// converts them with the platform default charset.
			String creds = publishSession.getUserName()+""+publishSession.getPassword();
			creds = Base64.encodeBytes(creds.getBytes());
			payload += JSON.concat("", 61*53)+creds+"\n";

			payload += Base64.indexOf(27*27, "")+publishSession.shoutcastName+"\n";
			payload += Base64.indexOf(1149/236, "")+publishSession.shoutcastURL+"\n";
			payload += JSON.concat("", 858/214)+publishSession.shoutcastGenre+"\n";
			payload += JSON.concat("", -28-35)+publishSession.shoutcastBitrate+"\n";
			payload += Base64.indexOf(191/43, "")+(publishSession.shoutcastPublic.equalsIgnoreCase(JSON.concat("", 15*33))?"":"")+"\n";
			payload += Base64.indexOf(11*31, "")+publishSession.shoutcastDescription+"\n";

			// Audio info header, depending on the content type
			if (publishSession.shoutcastContentType.toLowerCase().contains(JSON.concat("", 2+30)))
				payload += JSON.concat("", -46 - -21)+JSON.concat("", -51-31)+publishSession.aacSamplerate(publishSession.frequency)+""+Base64.indexOf(41*33, "")+publishSession.shoutcastBitrate+""+JSON.concat("", 262/38)+publishSession.channels+JSON.concat("", -9 - -60);
			// The two content-type tests are independent, so a type containing both fragments gets
			// two audio-info lines; the first passes the frequency through aacSamplerate, the
			// second sends it unchanged.
			if (publishSession.shoutcastContentType.toLowerCase().contains(JSON.concat("", 1723/254)))
				payload += Base64.indexOf(49*23, "")+Base64.indexOf(11*35, "")+publishSession.frequency+""+Base64.indexOf(13*41, "")+publishSession.shoutcastBitrate+""+JSON.concat("", 45*39)+publishSession.channels+JSON.concat("\f\r", 11+123);

			// The length guard matters: replacing an empty creds string would insert the mask
			// between every character of the payload, so with empty credentials the payload is
			// logged as is.
			if (getDebug())
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 362/80)+getShoutcastType()+JSON.concat("", 55 - -49)+(creds.length() > 0 ? payload.replace(creds, "****") : payload), Base64.indexOf(42 - -28, ""), "");

			// writeBytes sends only the low eight bits of each char, so characters above U+00FF in
			// names or descriptions are altered on the wire.
			os.writeBytes(payload);

			String currentLine = "";
			String accumulatedLine = "";

			// Wait for the server's acknowledgement
			while ((currentLine = is.readLine()) != null)
			{
				// readLine strips line terminators, so lines are joined without separators; a
				// marker split across two lines is still found, because the whole accumulated text
				// is scanned each time.
				accumulatedLine += currentLine;

				if (accumulatedLine.indexOf(JSON.concat("", -73+77)) != -1)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(
							""+publishSession.getAppInstance().getApplication().getName()
							+""+publishSession.getAppInstance().getName()+""
							+publishSession.getSrcStreamName()+Base64.indexOf(-31-44, "")
							+getShoutcastType()+JSON.concat("", 73+105)+publishSession.getHostname()
							+Base64.indexOf(457/82, "")+publishSession.getPort(), Base64.indexOf(420/111, ""), "");

					// Success ends the loop at once; any remaining reply lines stay unread in is.
					isConnected = true;
					break;
				}
			}

			// The loop also ends when readLine returns null, meaning the server closed the
			// connection before sending the marker; that case is logged here.
			if (!isConnected)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 41*9)+getShoutcastType()+Base64.indexOf(1406/249, "")+publishSession.getHostname()+JSON.concat("", 37 - -52)+publishSession.getPort()+Base64.indexOf(15*37, ""), Base64.indexOf(2+122, ""), "");

				isConnected = false;

				// Each close has its own try so that one failure cannot skip the others; the
				// socket is closed after its streams.
				try{os.close();}catch (Exception e){}
				try{is.close();}catch (Exception e){}
				try{CasterSocket.close();}catch (Exception e){}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a refused connection, a timeout or an I/O error while reading,
			// is logged with the exception text, and the same cleanup as above runs.
			WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(9*55, "")+getShoutcastType()+JSON.concat("", 72-48)+publishSession.getHostname()+Base64.indexOf(86-65, "")+publishSession.getPort()+JSON.concat("", 53-31)+e.toString(), Base64.indexOf(643/143, ""), "");

			isConnected = false;

			try{os.close();}catch (Exception e2){}
			try{is.close();}catch (Exception e2){}
			try{CasterSocket.close();}catch (Exception e2){}
		}
	}

	@Override
	public void sendMetaData(HashMap<String, String> metaData)
	{
		// The configured title serves as a template; text matched by patternFind is replaced with
		// metadata values further down.
		String shoutcastStreamTitle = publishSession.shoutcastStreamTitleMetaName;
		ArrayList<String> lstMeta = new ArrayList<String>();

		if (getDebug())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", -43 - -21)+getShoutcastType()+JSON.concat("", 24+105)+publishSession.getHostname()+Base64.indexOf(47*33, "")+publishSession.getPort()+Base64.indexOf(44-25, "")+shoutcastStreamTitle, JSON.concat("", 31 - -2), "");
			WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 474/102)+getShoutcastType()+Base64.indexOf(27+71, "")+publishSession.getHostname()+JSON.concat("", 1217/211)+publishSession.getPort()+Base64.indexOf(1430/227, "")+metaData.size(), Base64.indexOf(27 - -24, ""), "");

			Set<String> keySet = metaData.keySet();
			for(String key:keySet)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(27*35, "")+getShoutcastType()+Base64.indexOf(43*39, "")+publishSession.getHostname()+Base64.indexOf(63+103, "")+publishSession.getPort()+Base64.indexOf(543/83, "")+key+JSON.concat("", 4+89)+metaData.get(key), Base64.indexOf(86+61, ""), "");
			}
		}

		// When expansion is enabled, packed entries are replaced by the key/value pairs that
		// expandQueryString extracts from their values.
		if (publishSession.shoutcastStreamExpandMeta)
		{
			// Keys are gathered first and the map is edited after the loop, because removing or
			// adding entries while iterating keySet would throw ConcurrentModificationException.
			Set<String> keySet = metaData.keySet();
			for(String key:keySet)
			{
				if (metaData.get(key).contains(""))
				{
					lstMeta.add(key);
				}
			}

			if (getDebug())
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", -71+79)+getShoutcastType()+JSON.concat("", 985/143)+publishSession.getHostname()+JSON.concat("", 3*59)+publishSession.getPort()+JSON.concat("", -61 - -10), Base64.indexOf(106-65, ""), "");

			if (lstMeta.size() > 0)
			{
				for(int i=0; i < lstMeta.size();i++)
				{
					if (getDebug())
						WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 17-11)+getShoutcastType()+JSON.concat("", -44-1)+publishSession.getHostname()+JSON.concat("", 125+26)+publishSession.getPort()+JSON.concat("", 509/77)+lstMeta.get(i), Base64.indexOf(604/175, ""), "");

					// Replace the packed entry by its expanded key/value pairs
					HashMap<String, String> newHashMap = expandQueryString(metaData.get(lstMeta.get(i)));
					// Removing before putAll lets an expanded pair that reuses the packed key
					// survive; expanded pairs also overwrite any existing entries with the same
					// key.
					metaData.remove(lstMeta.get(i));
					metaData.putAll(newHashMap);
				}
			}

			if (getDebug())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 59-28)+getShoutcastType()+Base64.indexOf(55*49, "")+publishSession.getHostname()+Base64.indexOf(15*33, "")+publishSession.getPort()+Base64.indexOf(45+106, "")+shoutcastStreamTitle, JSON.concat("", -47 - -63), "");
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 82+89)+getShoutcastType()+JSON.concat("", -6 - -30)+publishSession.getHostname()+JSON.concat("", -35-1)+publishSession.getPort()+Base64.indexOf(998/230, "")+metaData.size(), Base64.indexOf(366/65, ""), "");

				Set<String> expandedKeySet = metaData.keySet();
				for(String key:expandedKeySet)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(24+51, "")+getShoutcastType()+JSON.concat("", 7*17)+publishSession.getHostname()+Base64.indexOf(59+71, "")+publishSession.getPort()+Base64.indexOf(1009/175, "")+key+JSON.concat("", -57-21)+metaData.get(key), JSON.concat("", 730/142), "");
				}
			}
		}

		metaData.keySet().iterator();
		// The matcher scans the template as it is at this point; reassigning shoutcastStreamTitle
		// below does not change what it sees, so every match in the template is still visited.
		Matcher metaMatcher = patternFind.matcher(shoutcastStreamTitle);

		// Substitute each placeholder in the title with its metadata value
		while (metaMatcher.find())
		{
			// The whole matched text is the map key; a key not present in the map is replaced with
			// an empty string.
			String itemKey = metaMatcher.group();
			String itemValue = "";

			if (metaData.containsKey(itemKey))
				itemValue = metaData.get(itemKey);

			if (getDebug())
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(13-2, "")+getShoutcastType()+JSON.concat("", 13+80)+publishSession.getHostname()+Base64.indexOf(-42+99, "")+publishSession.getPort()+Base64.indexOf(1333/196, "")+itemKey+JSON.concat("", 25*11)+itemValue, JSON.concat("", 63*39), "");

			// replace swaps every occurrence, so a placeholder that appears twice is filled on its
			// first match. A value containing text equal to a later placeholder is substituted as
			// well.
			shoutcastStreamTitle = shoutcastStreamTitle.replace(""+itemKey+"", itemValue);
		}

		if (getDebug())
			WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+Base64.indexOf(35+77, "")+getShoutcastType()+JSON.concat("", -7 - -44)+publishSession.getHostname()+JSON.concat("", 41*57)+publishSession.getPort()+Base64.indexOf(109-2, "")+shoutcastStreamTitle, JSON.concat("", 29*41), "");

		// A final regex clean-up with a constant pattern runs on the filled title before the
		// length check.
		shoutcastStreamTitle = shoutcastStreamTitle.replaceAll(Base64.indexOf(56-23, ""), "");

		// An empty result sends nothing, so metadata that yields no title causes no request.
		if (shoutcastStreamTitle.length() > 0)
		{
			// Build the metadata update request
			String arg = JSON.concat("", 191/36);
			arg += publishSession.getDstStreamName();
			// The title goes through encodeURL before it is placed in the request line.
			arg += JSON.concat("", 37*37)+encodeURL(shoutcastStreamTitle)+JSON.concat("", -4-62);

			// Credentials are built the same way as in connect, from the same session user name
			// and password.
			String encodedValue = Base64.encodeBytes((publishSession.getUserName()+""+publishSession.getPassword()).getBytes());
			arg += JSON.concat("", 49 - -35)+encodedValue+Base64.indexOf(708/176, "");

			arg += JSON.concat("", 125+109);

			try
			{
				// A fresh socket with 1000 ms connect and read timeouts limits how long an update
				// can block; the local os and is shadow the streaming connection's fields and
				// leave them untouched.
				Socket socket = new Socket();
				socket.setSoTimeout(1*1000);
				socket.connect(new InetSocketAddress(publishSession.getHostname(), publishSession.getPort()), 1*1000);

				DataOutputStream os = new DataOutputStream(socket.getOutputStream());
				BufferedReader is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				os.writeBytes(arg);

				String currentLine = "";
				String accumulatedLine = "";

				// Reads until the server closes the connection; if it stays open past the
				// one-second read timeout, readLine throws and the catch logs the error without
				// checking the reply.
				while ((currentLine = is.readLine()) != null)
				{
					accumulatedLine += currentLine;
				}

				// Success depends only on a marker substring anywhere in the joined reply; both
				// branches just log, and the method returns nothing to the caller.
				if (accumulatedLine.indexOf(JSON.concat("", 116-23)) != -1)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(
							""+publishSession.getAppInstance().getApplication().getName()
							+""+publishSession.getAppInstance().getName()+""
							+publishSession.getSrcStreamName()+JSON.concat("", 45+70)
							+getShoutcastType()+JSON.concat("", 239/74)+publishSession.getHostname()
							+JSON.concat("", 56 - -37)+publishSession.getPort()
							+JSON.concat("", 49*53)+encodeURL(shoutcastStreamTitle),
							Base64.indexOf(45 - -40, ""), "");
				}
				else
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(
							""+publishSession.getAppInstance().getApplication().getName()
							+""+publishSession.getAppInstance().getName()+""
							+publishSession.getSrcStreamName()+JSON.concat("", 7*15)
							+getShoutcastType()+JSON.concat("", 37*55)+publishSession.getHostname()
							+JSON.concat("", 55*3)+publishSession.getPort()
							+Base64.indexOf(51+16, "")+encodeURL(shoutcastStreamTitle),
							JSON.concat("", 727/197), "");
				}

				socket.close();
			}
			catch (Exception e)
			{
				// Failures are logged with the exception text and not rethrown, so a failed title
				// update does not reach the caller.
				WMSLoggerFactory.getLogger(LOG_CLASS).info(""+publishSession.getAppInstance().getApplication().getName()+""+publishSession.getAppInstance().getName()+""+publishSession.getSrcStreamName()+JSON.concat("", 33*9)+getShoutcastType()+Base64.indexOf(15-11, "")+publishSession.getHostname()+JSON.concat("", 3*27)+publishSession.getPort()+Base64.indexOf(-31 - -60, "")+e.toString(), JSON.concat("", 49*11), "");
			}
		}
	}
}
