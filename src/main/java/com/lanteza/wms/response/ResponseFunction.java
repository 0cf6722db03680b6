package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One RTMP message to send to a client or over a net connection. The body is either an AMF list built
 * by the create...Message methods and addBody/setBody (a command: name, transaction id, command object,
 * arguments; or a data message: name, values), or bytes given as they are (shared object and broadcast
 * messages). Bytes added with addBytes are complete pre-encoded chunks and are written unchanged.
 *
 * The message goes out on the given chunk stream (AMFObj), else on the owner's response chunk stream
 * number retAMFNumber (3 by default). A peer that uses AMF3 gets commands as type 17 and data messages
 * as type 15 (one format byte, then AMF0 that switches to AMF3 where a value needs it), unless the
 * message is forced to AMF0. A message with doBreak set ends the current output pass of ResponseFunctions.
 */
public class ResponseFunction
{
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	private int retAMFNumber = 3;
	/**
	 * 0 is AMF0; only 3 switches commands and data messages to their AMF3 types.
	 */
	private int objectEncoding = 0;
	private boolean forceAMF0 = false;

	private int type = IVHost.CONTENTTYPE_FUNCTION;
	private int src = 0;
	private long timecode = 0;

	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private List<byte[]> rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
		if (client != null)
			objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		if (netConnection != null)
			objectEncoding = netConnection.getObjectEncoding();
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this(netConnection);
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.amfObj = amfObj;
		if (stream != null)
		{
			client = stream.getClient();
			netConnection = stream.getNetConnection();
			// The client's encoding is used when there is one, otherwise the net connection's.
			if (client != null)
				objectEncoding = client.getObjectEncoding();
			else if (netConnection != null)
				objectEncoding = netConnection.getObjectEncoding();
		}
	}

	/**
	 * Command message: name, transaction id and a null command object; arguments follow with addBody.
	 */
	public void createDefaultMessage(String name, double callId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callId));
		body.add(new AMFDataItem());
		type = IVHost.CONTENTTYPE_FUNCTION;
	}

	/**
	 * Connect command: name and transaction id; the command object follows with addBody.
	 */
	public void createConnectMessage(String name, double callId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callId));
		type = IVHost.CONTENTTYPE_FUNCTION;
	}

	/**
	 * Data message sent while playing: its name; the values follow with addBody.
	 */
	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		type = IVHost.CONTENTTYPE_DATA;
	}

	/**
	 * Data message marking a seek or a reset of the stream's data: its name; the values follow with addBody.
	 */
	public void createSeekMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		type = IVHost.CONTENTTYPE_DATA;
	}

	/**
	 * Data message whose body is already encoded (the remaining bytes of data).
	 */
	public void createBroadcastMessage(ByteBuffer data)
	{
		// duplicate() gives the copy its own position, so reading here does not move the caller's
		// buffer; the bytes from position to limit are copied.
		ByteBuffer copy = data.duplicate();
		bodyBytes = new byte[copy.remaining()];
		copy.get(bodyBytes);
		body = null;
		type = IVHost.CONTENTTYPE_DATA;
	}

	/**
	 * Shared object message whose body is already encoded: type 19, or 16 when the peer uses AMF3.
	 */
	public void createSOMessage(byte[] data, int objectEncoding)
	{
		// The array is kept by reference; changing it before write changes what is sent.
		bodyBytes = data;
		body = null;
		// The objectEncoding argument decides the type, not the field set from the owner.
		type = objectEncoding == 3 ? IVHost.CONTENTTYPE_SHAREDOBJECTS3 : IVHost.CONTENTTYPE_SHAREDOBJECTS;
		src = 0;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFDataObj data)
	{
		if (body == null)
			body = new AMFDataList();
		body.set(index, data);
	}

	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ArrayList<byte[]>();
		rawBytes.add(bytes);
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message as RTMP chunks of chunkSize bytes (a full header when isTimecodeAbs, or when
	 * the chunk stream is new); returns the bytes written.
	 */
	public int write(OutputStream out, boolean isTimecodeAbs, int chunkSize)
	{
		int written = 0;
		try
		{
			// Pre-encoded chunks go out first, before this message's own chunks.
			if (rawBytes != null)
			{
				for (byte[] bytes : rawBytes)
				{
					out.write(bytes);
					written += bytes.length;
				}
			}

			byte[] data = null;
			int outType = type;
			if (body != null)
			{
				// forceAMF0 overrides the peer's encoding; shared object types are never switched
				// here.
				boolean amf3 = !forceAMF0 && objectEncoding == 3;
				if (amf3 && outType == IVHost.CONTENTTYPE_FUNCTION)
					outType = IVHost.CONTENTTYPE_FUNCTION3;
				else if (amf3 && outType == IVHost.CONTENTTYPE_DATA)
					outType = IVHost.CONTENTTYPE_DATA3;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				AMFDataContextSerialize context = new AMFDataContextSerialize(0);
				if (outType == IVHost.CONTENTTYPE_FUNCTION3 || outType == IVHost.CONTENTTYPE_DATA3)
				{
					context.setTargetEncoding(3);
					// The leading 0 is the AMF3 format byte.
					body.serialize(dos, context, new byte[]{0});
				}
				else
					body.serialize(dos, context, null);
				dos.flush();
				data = baos.toByteArray();
			}
			else if (bodyBytes != null)
				data = bodyBytes;

			if (data != null)
			{
				AMFObj outObj = getAMFObj();
				// Without a chunk stream from the owner, a new AMFObj is made on each write.
				if (outObj == null)
					outObj = new AMFObj(retAMFNumber, objectEncoding);
				// The timecode is cast to int, keeping only its low 32 bits.
				int[] dataInfo = {outType, data.length, (int)timecode};
				written += StreamUtils.directOutput(data, dataInfo, isTimecodeAbs, src, out, outObj, new byte[16], chunkSize);
			}
		}
		catch (Exception e)
		{
			// On failure, the bytes counted so far are returned; raw chunks may already have been
			// written.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString(), e);
		}
		return written;
	}

	private final AMFObj getAMFObj()
	{
		// Lookup order: explicit chunk stream, then the client's, then the net connection's.
		if (amfObj != null)
			return amfObj;
		if (client != null)
			return client.getResponseAMFObj(retAMFNumber);
		if (netConnection != null)
			return netConnection.getResponseAMFObj(retAMFNumber);
		return null;
	}
}
