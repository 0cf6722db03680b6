/*
 * Implements ITranscoderVideoU30MXBean by passing each interface method's arguments to a matching
 * native method and returning its result. Each wrapper catches
 * TranscoderVideoU30MXBean$NullPointerException and returns 0, or false for cu_pool_relinquish.
 * Callers therefore cannot tell that case from a native result of 0, and other exceptions pass
 * through unchanged.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoU30MXBean implements ITranscoderVideoU30MXBean {

	@Override
	public long report_U30_XBO_usage(long length) {

		try {
			return u30XboUsage(length);
		} catch (TranscoderVideoU30MXBean$NullPointerException iex) {
			return 0;
		}
	}

	/**
	 * Declared native, so the body must come from a bound native library; calling it without one
	 * raises UnsatisfiedLinkError.
	 */
	public native long u30XboUsage(long length);

	@Override
	public long create_context(long maxLoads) {
		try {
			return createContext(maxLoads);
		} catch (TranscoderVideoU30MXBean$NullPointerException iex) {
			return 0;
		}

	}

	public native long createContext(long maxLoads);

	@Override
	public long check_cu_pool_available_num(long handle) {
		try {
			return checkCuPoolAvailableNum(handle);
		} catch (TranscoderVideoU30MXBean$NullPointerException iex) {
			return 0;
		}

	}

	public native long checkCuPoolAvailableNum(long handle);

	@Override
	public long cu_pool_reserve(long cusize) {
		try {
			return cuPoolReserve(cusize);
		} catch (TranscoderVideoU30MXBean$NullPointerException iex) {
			return 0;
		}

	}

	public native long cuPoolReserve(long cusize);

	/**
	 * The only wrapper with a boolean result; the caught exception yields false rather than 0.
	 */
	@Override
	public boolean cu_pool_relinquish(long xclcuhandle, long ip_num) {
		try {
			return cuPoolRelinquish(xclcuhandle, ip_num);
		} catch (TranscoderVideoU30MXBean$NullPointerException iex) {
			return false;
		}
	}

	public native boolean cuPoolRelinquish(long xclcuhandle, long ip_num);

	@Override
	public long destroy_context(long ip_name) {
		try {
			return destroyContext(ip_name);
		} catch (TranscoderVideoU30MXBean$NullPointerException iex) {
			return 0;
		}
	}

	public native long destroyContext(long ip_name);

	@Override
	public long exec_plugin_func(String plugin, String func, long in) {
		try {
			return execPluginFunc(plugin, func, in);
		} catch (TranscoderVideoU30MXBean$NullPointerException iex) {
			return 0;
		}

	}

	public native long execPluginFunc(String plugin, String func, long in);
}
