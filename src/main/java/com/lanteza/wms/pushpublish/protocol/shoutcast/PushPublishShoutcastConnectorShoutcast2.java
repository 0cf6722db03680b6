/*
 * Streams audio to a Shoutcast v2 style server over a raw TCP socket, using the socket, output
 * stream, session and isConnected flag held by the base class. connect opens the socket and runs
 * handshake, which reads a key from the server and sets up the XTEA encrypter. It then sends the
 * login and stream settings one packet at a time through sendAndAck, and each step runs only if
 * the step before it was acknowledged. After connecting, sendData and sendMetaData write packets
 * without waiting for replies, and close sends a disconnect packet before closing the stream and
 * socket. Every outgoing message is framed by buildPacket, and every reply is read by
 * readResponse.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PushPublishShoutcastConnectorShoutcast2 extends PushPublishShoutcastConnectorBase  implements IPushPublishShoutcastConnector
{
	/**
	 * Encrypts the user name and password in the login string. It is keyed only inside handshake
	 * through engineInit, so handshake must succeed before returnEncryptedString is called.
	 */
	protected PushPublishShoutcastXTEAEncryption Encrypter = null;
	/**
	 * Used only as the logger key for every log call in this class.
	 */
	private static final Class<PushPublishShoutcastConnectorShoutcast2> connectorClass = com.lanteza.wms.pushpublish.protocol.shoutcast.PushPublishShoutcastConnectorShoutcast2.class;
	/**
	 * Sent as the whole handshake payload and again as the first part of the login string in
	 * connect.
	 */
	private String loginPrefix = JSON.concat("", 35 + 98);	
	/**
	 * Filled by handshake from the server's reply, then padded with zero bytes to 16 bytes and
	 * used as the encrypter key.
	 */
	private String encryptionKey = "";
	/**
	 * Maps each lookup key used in sendMetaData to the name of an entry in the incoming metadata
	 * map. It stays empty until initMetaMap is called, and missing entries give an empty lookup
	 * key.
	 */
	private HashMap<String, String> metaKeyMap = new HashMap<String, String>();
	
	
	public PushPublishShoutcastConnectorShoutcast2()
	{
		super(); 
		// metaData belongs to the base class and is replaced here with a fresh empty map for each
		// connector.
		this.metaData = new HashMap<String, String>();
		Encrypter = new PushPublishShoutcastXTEAEncryption();
		// The type string set here is included in every log line this class writes.
		this.setShoutcastType(JSON.concat("", 118 - 45));

	}

	
	/**
	 * Fills the lookup map of metadata keys used when sending live metadata
	 * @param meta
	 */
	public void initMetaMap(String meta)
	{
        // All errors are swallowed. A null argument leaves metaKeyMap unchanged, and a later pair
        // with the same key overwrites the earlier value.
        try
        {    
                String[] pairs = meta.split("");
                for (int i=0; i<pairs.length; i++)
                {
                	try
                	{
                        // A pair that splits into fewer than two parts throws on keyValue[1]; the
                        // inner catch skips that pair and the loop continues.
                        String[] keyValue = pairs[i].split("");
                        metaKeyMap.put(keyValue[0], keyValue[1]);
                	}
                	catch(Exception e){}
                }	
        }
        catch (Exception e){};
	}
	
	/**
	 * Connects to the Shoutcast server, performs the handshake and sends the stream settings
	 */
	@Override
	public void connect()
	{	
		
		try
		{
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(6 + 35, "") + this.getShoutcastType() + JSON.concat("", 366 / 84) + publishSession.getHostname() + Base64.indexOf(15 * 11, "") + publishSession.getPort() + JSON.concat("", 47 + 98) + publishSession.getDstStreamName(), JSON.concat("", 1563 / 251), "");
			}
			// A new socket is created on every call, and any earlier socket is simply replaced.
			CasterSocket = new Socket();
			// Five-second read timeout: a stalled reply makes a read in readResponse throw, so
			// readResponse returns an empty string and the current step fails.
			CasterSocket.setSoTimeout(5000);
			// The connect attempt is also limited to 5000 ms; an unreachable host ends up in the
			// catch below.
			CasterSocket.connect(new InetSocketAddress(publishSession.getHostname(), publishSession.getPort()), 5000);
			os = new DataOutputStream(CasterSocket.getOutputStream());
		}
		catch(Exception e)
		{
			// Returns before any handshake, leaving isConnected false; CasterSocket may still
			// refer to the unconnected socket.
			isConnected = false;
			WMSLoggerFactory.getLogger(connectorClass).info(Base64.indexOf(400 / 113, "") + publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(13 - -33, "") + this.getShoutcastType() + JSON.concat("", 53 * 47) +  publishSession.getHostname() + JSON.concat("", 54 - 19) + publishSession.getPort() + Base64.indexOf(114 - 10, "") + e.toString(), Base64.indexOf(-66 - -36, ""), "");
			return;
		}
		if(getDebug())
		{
			WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", 751 / 109) + this.getShoutcastType() + Base64.indexOf(1154 / 225, "") + publishSession.getHostname() + JSON.concat("", -95 + 121) + publishSession.getPort() + Base64.indexOf(65 + 18, "") + publishSession.getDstStreamName(), JSON.concat("", 404 / 97), "");
		}
		// Must run before the login is built, because it keys the encrypter that encrypts the user
		// name and password.
		boolean isGood = handshake();
		if(isGood)
		{
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", 24 - -7) + this.getShoutcastType() + JSON.concat("", 52 - 21) + publishSession.getHostname() + Base64.indexOf(37 * 59, "") + publishSession.getPort() + Base64.indexOf(95 + 77, "") + publishSession.getDstStreamName() + JSON.concat("", 1375 / 237) + publishSession.getUserName(), Base64.indexOf(-37 - -51, ""), "");
			}
			// The login payload starts with loginPrefix and the destination stream name, followed
			// by the encrypted user name and encrypted password.
			String loginString = loginPrefix + "" + publishSession.getDstStreamName() + "";		
			loginString+= Encrypter.returnEncryptedString(publishSession.getUserName()) + "";
			loginString+= Encrypter.returnEncryptedString(publishSession.getPassword());

			// sendAndAck passes its first two arguments to buildPacket as cntid and pckid, so this
			// packet has cntid 1 and pckid 1. Each later step uses cntid 1 with its own pckid.
			isGood = sendAndAck(1,1,loginString.getBytes());
		}
		if(isGood)
		{
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(48 + 103, "") + this.getShoutcastType() + Base64.indexOf(125 - 113, "") + publishSession.getHostname() + JSON.concat("", 29 * 51) + publishSession.getPort() + Base64.indexOf(1025 / 171, "") + publishSession.getDstStreamName() + Base64.indexOf(8 - 22, "") + publishSession.getUserName(), JSON.concat("", 1184 / 180), "");
			}	
			// Sends the session's content type as pckid 64.
			isGood = sendAndAck(1,64,publishSession.shoutcastContentType.getBytes());
		}
		if(isGood)
		{		
			// The configured bitrate is multiplied by 1000, so "128" becomes 128000. A value that
			// is not a number throws NumberFormatException, which is not caught in connect.
			int brint = 1000*Integer.valueOf(publishSession.shoutcastBitrate).intValue();	
			// The same scaled value appears twice in one payload, for example 128000 followed by
			// 128000.
			String bitrate = String.valueOf(brint) + "" + String.valueOf(brint);
			isGood = sendAndAck(1,2,bitrate.getBytes());
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", 115 - 114) + this.getShoutcastType() + Base64.indexOf(55 * 9, "") + publishSession.getHostname() + Base64.indexOf(10 + 96, "") + publishSession.getPort() + JSON.concat("", 41 * 7) + publishSession.getDstStreamName() + Base64.indexOf(101 - 93, "") + bitrate, JSON.concat("", 42 - 40), "");
			}
		}
		if(isGood)
		{				
			// Left shifts multiply the configured bitrate by 4 and by 8, so "128" gives 512 here
			// and 1024 on the next line.
			int audtBitrate1 = ((Integer.valueOf(publishSession.shoutcastBitrate).intValue())<<2);
			int audtBitrate2 = ((Integer.valueOf(publishSession.shoutcastBitrate).intValue())<<3);
			isGood = sendAndAck(1,3, (String.valueOf(audtBitrate1) + "" + String.valueOf(audtBitrate2)).getBytes());
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", 61 - -16) + this.getShoutcastType() + JSON.concat("", -37 - 7) + publishSession.getHostname() + JSON.concat("", 1024 / 174) + publishSession.getPort() + Base64.indexOf(-26 - -49, "") + publishSession.getDstStreamName() + Base64.indexOf(45 * 9, "") + audtBitrate1 + Base64.indexOf(25 + 26, "") + audtBitrate2, JSON.concat("", 35 - -19), "");
			}		
		}
		if(isGood)
		{
			// Stream name, genre, URL and public flag are sent as pckid 256, 257, 258 and 259, in
			// that order.
			isGood = sendAndAck(1,256,publishSession.shoutcastName.getBytes());
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", -62 - -64) + this.getShoutcastType() + Base64.indexOf(14 + 8, "") + publishSession.getHostname() + Base64.indexOf(27 + 81, "") + publishSession.getPort() + JSON.concat("", 59 * 43) + publishSession.getDstStreamName() + Base64.indexOf(11 * 35, "") + publishSession.shoutcastName, JSON.concat("", 382 / 74), "");
			}						
		}
		if(isGood)
		{
			isGood = sendAndAck(1,257,publishSession.shoutcastGenre.getBytes());
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(1304 / 226, "") + this.getShoutcastType() + Base64.indexOf(83 + 58, "") + publishSession.getHostname() + JSON.concat("", 27 * 27) + publishSession.getPort() + JSON.concat("", 272 / 57) + publishSession.getDstStreamName() + Base64.indexOf(-41 - 16, "") + publishSession.shoutcastGenre, Base64.indexOf(75 + 89, ""), "");
			}					
		}
		if(isGood)
		{		
			isGood = sendAndAck(1,258,publishSession.shoutcastURL.getBytes());
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(1442 / 240, "") + this.getShoutcastType() + JSON.concat("", 396 / 91) + publishSession.getHostname() + JSON.concat("", 78 + 44) + publishSession.getPort() + JSON.concat("", 37 - -48) + publishSession.getDstStreamName() + Base64.indexOf(-9 - 43, "") + publishSession.shoutcastURL, Base64.indexOf(-45 - -31, ""), "");
			}		
		}
		if(isGood)
		{
			// One of two fixed payloads is chosen by comparing shoutcastPublic, ignoring case,
			// against a fixed string.
			isGood = sendAndAck(1,259,(publishSession.shoutcastPublic.equalsIgnoreCase(Base64.indexOf(-30 - -36, ""))?"":"") .getBytes());
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(771 / 167, "") + this.getShoutcastType() + Base64.indexOf(61 * 33, "") + publishSession.getHostname() + JSON.concat("", 11 * 39) + publishSession.getPort() + Base64.indexOf(1218 / 211, "") + publishSession.getDstStreamName() + Base64.indexOf(55 * 3, "") + (publishSession.shoutcastPublic.equalsIgnoreCase(Base64.indexOf(48 + 3, ""))?"":""), Base64.indexOf(-24 - 15, ""), "");
			}		
		}

		if(isGood)
		{
			// A null payload gives a 7-byte packet with zero length. This is the last step of the
			// connect sequence.
			isGood = sendAndAck(1,4,null);
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", 37 + 26) + this.getShoutcastType() + Base64.indexOf(8 + 37, "") + publishSession.getHostname() + Base64.indexOf(1083 / 209, "") + publishSession.getPort() + JSON.concat("", 45 + 29) + publishSession.getDstStreamName(), JSON.concat("", 23 - 17), "");
			}				
		}

		// True only if the handshake and every settings step were acknowledged.
		isConnected = isGood;
		
		if(!isConnected)
		{
			try
			{ 
				// Close errors are ignored so that the reference is still cleared and the failure
				// is still logged.
				CasterSocket.close();
			}
			catch(Exception e){};
			CasterSocket  =  null;
			WMSLoggerFactory.getLogger(connectorClass).info(Base64.indexOf(30 + 36, "") + publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", 209 / 43) + this.getShoutcastType() + JSON.concat("", -5 - -56) +  publishSession.getHostname() + Base64.indexOf(41 * 5, "") + publishSession.getPort() + JSON.concat("", 3 * 27), Base64.indexOf(125 - 85, ""), "");	
		}
		else
		{
			WMSLoggerFactory.getLogger(connectorClass).info(Base64.indexOf(33 * 3, "") + publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(742 / 165, "") + this.getShoutcastType() + Base64.indexOf(107 + 52, "") +  publishSession.getHostname() + Base64.indexOf(-24 + 115, "") + publishSession.getPort() + Base64.indexOf(431 / 91, "") + publishSession.getDstStreamName(), Base64.indexOf(104 - 50, ""), "");
		}
		return;	
	}

	/**
	 * Sends live metadata to the server, expanding query-string values first when enabled
	 * @param map
	 */
	public void sendMetaData(Map<String,String> map)
	{
		// Keys are collected first and the map is changed only after the scan ends, because
		// removing keys while iterating keySet would throw ConcurrentModificationException.
		ArrayList<String> mapsToRemove = new ArrayList<String>();
		
		if(getDebug())
		{
			WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(683 / 114, "") + this.getShoutcastType() + Base64.indexOf(19 * 43, "") + publishSession.getHostname() + JSON.concat("", 15 * 21) + publishSession.getPort() + Base64.indexOf(102 + 11, "") + map.size(), JSON.concat("", 1210 / 204), "");
			for(String key : map.keySet())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(27 * 47, "") + this.getShoutcastType() + JSON.concat("", 284 / 68) + publishSession.getHostname() + Base64.indexOf(66 + 3, "") + publishSession.getPort() + JSON.concat("", 655 / 214) + key + Base64.indexOf(31 * 33, "") + map.get(key), JSON.concat("", -49 - 41), "");
			}
		}

		
		// When expansion is on, the caller's map is changed in place, so an unmodifiable map would
		// throw here.
		if(publishSession.shoutcastStreamExpandMeta)
		{
			for(String key : map.keySet())
			{
				if(map.get(key).contains(""))
				{
					mapsToRemove.add(key);
				}
			}
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", 723 / 160) + this.getShoutcastType() + Base64.indexOf(-38 - 51, "") + publishSession.getHostname() + Base64.indexOf(47 * 9, "") + publishSession.getPort() + Base64.indexOf(1257 / 181, ""), Base64.indexOf(21 - -64, ""), "");
			}
			if(mapsToRemove.size() > 0)
			{
				for(int i=0; i<mapsToRemove.size(); i++)
				{
					if(getDebug())
					{
						WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(51 * 63, "") + this.getShoutcastType() + JSON.concat("", 431 / 62) + publishSession.getHostname() + JSON.concat("", 1166 / 210) + publishSession.getPort() + Base64.indexOf(29 * 45, "") + mapsToRemove.get(i), JSON.concat("", 759 / 134), "");
					}
					
					// expandQueryString comes from the base class. Its entries replace the
					// original key, and they overwrite any existing keys with the same names,
					// because putAll runs after the remove.
					HashMap<String,String> tempMap = expandQueryString(map.get(mapsToRemove.get(i)));
					map.remove(mapsToRemove.get(i));
					map.putAll(tempMap);	
				}
			}
			if(getDebug())
			{
				WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + JSON.concat("", 23 + 33) + this.getShoutcastType() + JSON.concat("", 1432 / 212) + publishSession.getHostname() + Base64.indexOf(35 * 43, "") + publishSession.getPort() + Base64.indexOf(89 - 23, "") + map.size(), JSON.concat("", 17 * 47), "");		
				for(String key : map.keySet())
				{
					WMSLoggerFactory.getLogger(connectorClass).info(publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(-35 - -29, "") + this.getShoutcastType() + JSON.concat("", 101 + 100) + publishSession.getHostname() + JSON.concat("", 45 * 47) + publishSession.getPort() + Base64.indexOf(7 * 29, "") +  key + Base64.indexOf(324 / 57, "") + map.get(key), Base64.indexOf(15 + 105, ""), "");
				}
			}
		}

		// Each of the seven values is looked up in two steps. metaKeyMap gives the source key name
		// for a fixed lookup key, then map gives the value for that name. A miss at either step
		// gives an empty string, so absent fields are still sent as empty values.
		sendMetaUpdate(getMetaValue(map,getMetaValue(metaKeyMap,Base64.indexOf(117 + 120, ""))),getMetaValue(map,getMetaValue(metaKeyMap,Base64.indexOf(53 * 53, ""))),getMetaValue(map,getMetaValue(metaKeyMap,JSON.concat("", 563 / 97))),getMetaValue(map,getMetaValue(metaKeyMap,Base64.indexOf(37 - -1, ""))),getMetaValue(map,getMetaValue(metaKeyMap,JSON.concat("", -25 - -47))),getMetaValue(map,getMetaValue(metaKeyMap,Base64.indexOf(39 * 23, ""))),getMetaValue(map,getMetaValue(metaKeyMap,Base64.indexOf(-23 - -12, ""))));
	}
	

	/**
	 * Sends a data packet with the given payload to the Shoutcast server
	 * @param data - the payload to be sent to the Shoutcast server
	 * @return true if the payload was written to the socket, false on a write error (the connector is then marked as disconnected)
	 */
	@Override
	public boolean sendData(byte[] data)
	{
		// Default packet ids: cntid 7 and pckid 0. If the lowercased content type contains a fixed
		// marker, they change to cntid 8 and pckid 1.
		int dataType = 0;
		int dataSource = 7;
		String cType = publishSession.shoutcastContentType.toLowerCase();
		if(cType.contains(Base64.indexOf(-51 - -49, "")))
		{
			dataType = 1;
			dataSource = 8;
		}
		// dataSource goes into buildPacket's cntid slot and dataType into its pckid slot.
		byte[] buffer = buildPacket(publishSession.shoutcastQosH,  publishSession.shoutcastQosL, dataSource, dataType,  data);
		try { 
			// No reply is read for data packets. Only a failed write changes the connector's
			// state.
			os.write(buffer, 0, buffer.length);
		} catch (Exception ex) { 
			isConnected = false;
			return false;
		}
		return true;	
	}
	
	
	@Override
	public void close(boolean sendDisconnect)
	{
		// The disconnect packet is always attempted; the sendDisconnect argument only controls the
		// log line below.
		sendDisconnect();
		isConnected = false;
		try
		{ 
			// If os is null or close throws, the catch skips the null assignment and os keeps its
			// old reference.
			os.close();
			os = null;
		}
		catch(Exception e){};
		try
		{ 
			// Same pattern as the stream: a failed close leaves CasterSocket set.
			CasterSocket.close();
			CasterSocket  =  null;
		}
		catch(Exception e){};
		if(sendDisconnect)
		{
			WMSLoggerFactory.getLogger(connectorClass).info(JSON.concat("", -18 - 48) + publishSession.getAppInstance().getApplication().getName() + "" + publishSession.getAppInstance().getName() + "" + publishSession.getSrcStreamName() + Base64.indexOf(-9 - -27, "") + this.getShoutcastType() + Base64.indexOf(39 - 4, "") + publishSession.getHostname() + JSON.concat("", 50 + 99) + publishSession.getPort() + Base64.indexOf(911 / 190, "") + publishSession.getDstStreamName(), JSON.concat("", 34 - 26), "");
		}

	}
	
	
	
	/**
	 * Internal method to create a properly formatted ShoutcastV2 packet
	 * @param qosHigh
	 * @param qosLow
	 * @param cntid
	 * @param pckid
	 * @param payload
	 * @return the finalized byte array packet
	 */
	private final byte[] buildPacket(int qosHigh, int qosLow, int cntid, int pckid, byte[] payload) {
		// Header layout: byte 0 is a sync value of 90. Byte 1 holds the low 4 bits of qosHigh and
		// qosLow as two nibbles. Byte 2 holds cntid's low 4 bits, then bits 8 to 11 of pckid. Byte
		// 3 holds pckid's low 8 bits. Bytes 4 and 5 hold the payload length, high byte first.
		byte[] buf;
		int b0=qosHigh&0x0f;
		// Example with qosHigh 2 and qosLow 1: b0 becomes 0x20 here and 0x21 after qosLow is
		// added.
		b0=b0<<4;	
		int b1=qosLow&0x0f;
		b0+=b1;
		int b2=(cntid&0x0f)<<4;	
		// pckid can use 12 bits. For 2306 (0x902) with cntid 3, byte 2 becomes 0x39 and byte 3
		// becomes 0x02.
		b1=(pckid>>>8)&0x0f;
		b2+=b1;
		int b3=pckid&0xff;
		int b4=0,b5=0;
		int plen=0;
		if (payload!=null) plen=payload.length;	
		if (plen!=0) {
			// Only 16 bits of length fit in the header, so a payload over 65535 bytes gets a
			// wrapped length that does not match the bytes written.
			b4=(plen>>>8)&0xff;
			b5=plen&0xff;
		}
		// Seven extra bytes: six header bytes plus one trailing zero. With a null payload, the
		// seventh byte keeps Java's default zero.
		buf=new byte[plen+7];
		// sync byte
		buf[0]=90;
		buf[1]=(byte)b0;
		buf[2]=(byte)b2;
		buf[3]=(byte)b3;
		buf[4]=(byte)b4;
		buf[5]=(byte)b5;
		if (payload!=null) {
			for (int i=0;i<plen;i++) {
				buf[6+i]=payload[i];	
			}
			// Every packet ends in a zero byte after its payload; readResponse looks for such a
			// zero in replies.
			buf[6+plen]=0x0;
		}
		return buf;
	}
	
	/**
	 * Internal method to pull the response from the Shoutcast socket
	 * @param socket
	 * @return the response string up to the last zero byte read, or an empty string on error
	 */
	private final String readResponse(Socket socket) {
		// Every reply must fit in 1024 bytes. A larger declared length makes read throw
		// IndexOutOfBoundsException, which the catch turns into an empty string.
		byte[] buf=new byte[1024];
		int len=6;
		int lastlen=0;
		int n=0;
		int rc;
		try
		{
			// Reads until the 6-byte header is complete (then the requested length is 0 and read
			// returns 0) or until end of stream (-1).
			while((rc=socket.getInputStream().read(buf,n,len-n))>0) {
				n+=rc;
			}
		}
		catch (Exception ioe)
		{
			return "";
		}
		// The payload is read into the buffer from index 0, overwriting the header; bytes 4 and 5
		// were already used in the length below.
		n=0;
		lastlen=0;
		// Declared length plus one for the trailing zero byte. For header bytes 0x00 and 0x0A, len
		// is 11.
		len=((buf[4]&0xff)<<8)+(buf[5]&0xff)+1;
		try {
			while ((rc=socket.getInputStream().read(buf,n,len-n))>0) {
				n+=rc;
				// lastlen marks the end of the most recent read chunk whose last byte is zero. If
				// no chunk ends that way, the method returns an empty string.
				if ((buf[n-1]&0xff)==0) lastlen=n;
			}
		}
		catch (Exception ioe) {
			return "";
		}
		// Decodes with the platform default charset. The result includes the zero byte that ended
		// the last matching chunk.
		String ret=new String(buf);
		return ret.substring(0,lastlen);
	}
	
	
	
	/**
	 * Internal method to complete the initial handshake with the shoutcast server, receiving the encryption key
	 * @return true on success
	 */
	private final boolean handshake() {
	byte[] buffer;
	// The handshake packet has cntid 1 and pckid 9, with loginPrefix as its payload.
	buffer = buildPacket(publishSession.shoutcastQosH, publishSession.shoutcastQosL, 1, 9, loginPrefix.getBytes());
	String response="";
		try {
			os.write(buffer, 0, buffer.length);
		} catch (Exception ex) {
			return false;
		}
		try
		{
			response=readResponse(CasterSocket);
		}
		catch (Exception ex)
		{
			isConnected = false;
			return false;
		}
		// The reply must contain a fixed marker. Otherwise the handshake fails without setting
		// isConnected or the key.
		if (response.indexOf(JSON.concat("", -13 - -45))!=-1) {
			isConnected = true;
			// Takes element 1 of the split reply and drops its last character. A reply without
			// that element throws an exception that is not caught here.
			encryptionKey=response.split("")[1];
			encryptionKey=encryptionKey.substring(0, encryptionKey.length()-1);
			// The key string is padded with zero bytes to 16 bytes before engineInit; later
			// encryption depends on this call.
			byte[] keys=Encrypter.pad(encryptionKey, 16, (byte) 0);
			Encrypter.engineInit(keys);
		}
		else
		{
			return false;
		}
		return true;	
	}
	
	/**
	 * Writes one packet and then blocks in readResponse for one reply, so replies match requests
	 * one to one. It succeeds only when the reply contains a fixed marker.
	 */
	private final boolean sendAndAck(int qos, int mime, byte[] data)
	{
		byte[] buffer = buildPacket(publishSession.shoutcastQosH, publishSession.shoutcastQosL, qos, mime, data);
		String response="";
		try {
			os.write(buffer, 0, buffer.length);
		} catch (Exception ex) {
			return false;
		}
		try
		{
				response=readResponse(CasterSocket);
		}
		catch (Exception ex)
		{
				isConnected = false;
				return false;
		}
		if (response.indexOf(Base64.indexOf(909 / 169, "DEL"))!=-1)
		{ 
			// Each acknowledged step sets isConnected true again, before connect assigns the final
			// result.
			isConnected = true;
		}
		else
		{
			return false;
		}
		return true;	
	}
	
	/**
	 * Returns an empty string for a missing key. A key stored with a null value returns null.
	 */
	private final String getMetaValue(Map<String,String> map, String key)
	{
		if(map.containsKey(key))
		{
			return map.get(key);
		}
		return "";
	}
	
	private final void sendDisconnect()
	{
		// The disconnect packet has cntid 1 and pckid 5 with no payload; write errors are ignored
		// so that close can go on.
		byte[] buffer = buildPacket(publishSession.shoutcastQosH, publishSession.shoutcastQosL, 1, 5, null);
		try{os.write(buffer, 0, buffer.length);} catch (Exception e) {};
	}
	
	private final void sendMetaUpdate(String metaValue1,String metaValue2,String metaValue3,String metaValue4,String metaValue5,String metaValue6,String metaValue7) {
		// The template is decoded with Base64.decode; if decoding fails, the undecoded string is
		// kept.
		String xml=JSON.concat("", 14 - 51);
		try{xml=new String(Base64.decode(xml));}catch(Exception e){};
		// Ten arguments fill the template: the seven values in order, then metaValue1 three more
		// times.
		xml= String.format(xml, metaValue1, metaValue2, metaValue3, metaValue4, metaValue5, metaValue6, metaValue7,metaValue1,metaValue1,metaValue1);
		// A fixed prefix is placed before the formatted template to build the payload.
		String story=Base64.indexOf(713 / 153, "");
		story+=xml;
		// Metadata packets use cntid 3 and pckid 2306, which gives header bytes 0x39 and 0x02.
		byte[] buffer = buildPacket(publishSession.shoutcastQosH, publishSession.shoutcastQosL, 3, 2306, story.getBytes());
		try
		{
			os.write(buffer, 0, buffer.length);
		} 
		catch (Exception ex)
		{ 
			// A failed write only clears isConnected; the socket and stream stay open until close
			// runs.
			isConnected = false;
		}
	}
}
