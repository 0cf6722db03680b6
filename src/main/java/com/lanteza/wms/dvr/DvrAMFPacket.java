/*
 * An AMFPacket that wraps another AMFPacket and adds a UTC time. Each accessor defined here reads
 * or writes the wrapped packet, so size, type, timecodes, sequence and data all live in that
 * packet. Only utcTime is held by the wrapper itself. clone and toString combine the wrapped
 * packet's values with utcTime.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket {
    private AMFPacket packet;
    private long utcTime;
    /**
     * packet must not be null, because every forwarding method dereferences it.
     */
    public DvrAMFPacket(AMFPacket packet, long utcTime)
    {
        this.packet = packet;
        this.utcTime = utcTime;
    }

    /**
     * The copy wraps packet.clone() rather than sharing the original packet, and carries the same
     * utcTime.
     */
    public AMFPacket clone()
    {
        return new DvrAMFPacket(packet.clone(), utcTime);
    }

    public long getUtcTime() {
        return utcTime;
    }

    /**
     * utcTime is held only by this wrapper and is never passed to the wrapped packet.
     */
    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }

    public AMFPacket getPacket() {
        return packet;
    }

    public int getSize() {
        return packet.getSize();
    }
    public void setSize(int size) {
        packet.setSize(size);
    }
    public void truncatePacket(int size) {
        packet.truncatePacket(size);
    }
    public int getMissing() {
        return packet.getMissing();
    }
    public void setDataBuffer(ByteBuffer byteBuffer) {
        packet.setDataBuffer(byteBuffer);
    }
    public void setDataBuffer(byte[] buffer) {
        packet.setDataBuffer(buffer);
    }
    public int addData(byte[] data, int size, int remaining) {
        return packet.addData(data, size, remaining);
    }
    public int getType() {
        return packet.getType();
    }
    public void setType(int type) {
        packet.setType(type);
    }
    public int getSrc() {
        return packet.getSrc();
    }
    public void setSrc(int src) {
        packet.setSrc(src);
    }
    public long getTimecode() {
        return packet.getTimecode();
    }
    /**
     * Sets both the relative and the absolute timecode on the wrapped packet in one call.
     */
    public void setTimecodes(long timecode, long absTimeCode) {
        packet.setTimecodes(timecode, absTimeCode);
    }
    public void setTimecode(long timecode) {
        packet.setTimecode(timecode);
    }
    public long getAbsTimecode() {
        return packet.getAbsTimecode();
    }
    public void setAbsTimecode(long absTimecode) {
        packet.setAbsTimecode(absTimecode);
    }
    public long getSeq() {
        return packet.getSeq();
    }
    public void setSeq(long seq) {
        packet.setSeq(seq);
    }
    public boolean isAudio() {
        return packet.isAudio();
    }
    public boolean isVideo() {
        return packet.isVideo();
    }
    public ByteBuffer getDataBuffer() {
        return packet.getDataBuffer();
    }
    public byte[] getData() {
        return packet.getData();
    }
    public int getFirstByte() {
        return packet.getFirstByte();
    }
    public int getSecondByte() {
        return packet.getSecondByte();
    }
    public int addDataEx(byte[] data, int offset, int length, int remaining) {
        return packet.addDataEx(data, offset, length, remaining);
    }

    public String toString() {
        // Arguments are size, type, src, seq, absolute timecode, timecode and utcTime, in that
        // order, so the format string must consume them in this sequence.
        return String.format(JSON.concat("", 1004 / 184),
                packet.getSize(),
                packet.getType(),
                packet.getSrc(),
                packet.getSeq(),
                packet.getAbsTimecode(),
                packet.getTimecode(),
                utcTime);
    }
}
