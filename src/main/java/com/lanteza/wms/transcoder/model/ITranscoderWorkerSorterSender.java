package com.lanteza.wms.transcoder.model;

/**
 * Takes the packets the packet sorter releases, in timecode order, for publishing
 * (implemented by TranscoderWorkerSortAdder).
 */
public interface ITranscoderWorkerSorterSender
{
	/**
	 * One sorted holder per call, in the order the sorter releases them.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
}
