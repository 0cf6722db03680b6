package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts live packets that arrive out of order back in timecode order. Packets are held for a sort
 * time after they arrive; a packet leaves once a packet at least as late in the stream has been
 * held that long.
 */
public class LiveReceiverPacketSorter
{
	class SortItem
	{
		AMFPacket packet = null;
		long timecode = 0;
		long arrivalTime = 0;

		SortItem(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.timecode = packet.getAbsTimecode();
			this.arrivalTime = arrivalTime;
		}
	}

	// in timecode order, packets of the same timecode in arrival order
	private LinkedList<SortItem> items = new LinkedList<SortItem>();

	public LiveReceiverPacketSorter()
	{
	}

	public synchronized void addPacket(AMFPacket packet, long currentTime)
	{
		SortItem item = new SortItem(packet, currentTime);
		// Scans from the tail, because packets mostly arrive in order. The new item goes after the
		// last one with an equal or lower timecode, which keeps equal timecodes in arrival order.
		ListIterator<SortItem> iter = items.listIterator(items.size());
		while (iter.hasPrevious())
		{
			if (iter.previous().timecode <= item.timecode)
			{
				iter.next();
				break;
			}
		}
		iter.add(item);
	}

	public void addAudio(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addVideo(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addData(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	/**
	 * Takes out the packets that are ready, in timecode order.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends AMFPacket> List<T> getPackets(long currentTime, long sortTime)
	{
		List<T> ret = new ArrayList<T>();

		// readyTC is the highest timecode among items held for at least sortTime. Everything up to
		// it leaves, including later arrivals with earlier timecodes. Nothing leaves while no item
		// is ready.
		long readyTC = Long.MIN_VALUE;
		boolean ready = false;
		for (SortItem item : items)
		{
			if (currentTime - item.arrivalTime >= sortTime)
			{
				ready = true;
				if (item.timecode > readyTC)
					readyTC = item.timecode;
			}
		}

		if (ready)
		{
			while (!items.isEmpty() && items.getFirst().timecode <= readyTC)
				ret.add((T)items.removeFirst().packet);
		}

		return ret;
	}
}
