package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;

/**
 * One RTMP message read from a peer: the header fields (size, message type, stream id (src), absolute
 * timecode, chunk stream id (WMS number), header size) and the body collected chunk by chunk. It is
 * partial until size bytes have arrived. Command (20, AMF3: 17) and data (18, AMF3: 15) messages are
 * decoded into an AMF list on demand; the AMF3 forms start with one format byte that is skipped.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;

	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Body and cached list are only touched in synchronized methods, so a decode never sees a
	 * half-written append.
	 */
	public synchronized void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		// Any append drops the decoded list, so the next getMessage decodes the whole body again.
		message = null;
	}

	public synchronized boolean isPartial()
	{
		// A size of 0 is never partial, and a body longer than size also counts as complete.
		return data.size() < size;
	}

	public synchronized byte[] getData()
	{
		return data.toByteArray();
	}

	public synchronized AMFDataList getMessage()
	{
		if (message == null)
		{
			byte[] body = data.toByteArray();
			// Skips the AMF3 format byte; an empty body keeps offset 0 so the length never goes
			// negative.
			int offset = (type == IVHost.CONTENTTYPE_DATA3 || type == IVHost.CONTENTTYPE_FUNCTION3) && body.length > 0 ? 1 : 0;
			message = new AMFDataList(body, offset, body.length - offset);
		}
		return message;
	}
}
