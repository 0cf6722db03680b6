/*
 * Every method passes only longs and strings, with one boolean result, so native handles and pool
 * sizes cross as bare numbers that no type tells apart.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Calls into the U30 hardware resource manager (implemented by TranscoderVideoU30MXBean).
 */
public interface ITranscoderVideoU30MXBean
{
	public long report_U30_XBO_usage(long length);

	public long create_context(long maxLoads);

	public long check_cu_pool_available_num(long handle);

	public long cu_pool_reserve(long cusize);

	public boolean cu_pool_relinquish(long xclcuhandle, long ip_num);

	public long destroy_context(long ip_name);

	public long exec_plugin_func(String plugin, String func, long in);
}
