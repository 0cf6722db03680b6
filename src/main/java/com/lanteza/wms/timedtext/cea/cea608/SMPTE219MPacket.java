package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.util.PacketFragment;

/**
 * The fields of a caption distribution packet (CDP, SMPTE 334-2) carried as SMPTE 291M
 * ancillary data: identifier (0x9669), length, flags, sequence counter, the id of the section
 * that follows (0x72 for cc_data) and that section's bytes.
 */
public class SMPTE219MPacket
{
	public int cdp_id = 0;
	public int cdp_data_count = 0;
	public int cdp_flags = 0;
	public int cdp_counter = 0;
	public int cdp_data_section = 0;
	/**
	 * Bytes of the section named by cdp_data_section, for example the cc_data of a 0x72 section.
	 */
	public PacketFragment user_data_type_structure = null;
}
