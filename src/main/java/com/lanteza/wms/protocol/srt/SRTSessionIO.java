package com.lanteza.wms.protocol.srt;

import com.lanteza.wms.protocol.srt.socket.SRTNativeTraceStats;

import java.nio.ByteBuffer;

/**
 * Operations on an SRT session.
 *
 */
public interface SRTSessionIO {

  /**
   * Disconnect the session.
   */
  void disconnect();

  boolean isConnected();

  /**
   * Attempts to connect the session; returns true when connected.
   */
  boolean attemptConnect();

  void sendData(byte[] file, int size);

  boolean hasData();

  ByteBuffer getData();

  SRTNativeTraceStats getSRTStatistics();

  SRTNativeTraceStats getSRTStatistics(boolean reset);

  void printSRTStatistics();

  int getSocketState();

  int getRemoteAddressPort();

  String getRemoteIpAddress();

}
