/*
 * Sends len bytes of buffer from offset when UDPSender dequeues it.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] buffer, int offset, int len);
}
