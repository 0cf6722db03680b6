/*
 * Holds one shared record of U30 availability, the xclBinName and the device count, created lazily
 * by getInstance and filled in through setters. Until the setters run, it reports unavailable, an
 * empty name and zero devices.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoU30Resources {
	public static final String DaemonIpAddr = "localhost";
	public static final int DaemonPort = 9763;

	private static TranscoderVideoU30Resources instance = null;
	private boolean isAvailable = false;
	private String xclBinName = "";
	private int deviceCount = 0;
	/**
	 * Static and overwritten by every getInstance call, so getIsNewInstance reports only whether
	 * the most recent call created the instance.
	 */
	private static boolean isNewInstance = false;

	public static TranscoderVideoU30Resources getInstance() {
		// The instance is created on the first call; later calls return the same object and clear
		// isNewInstance.
		if (instance == null) {
			instance = new TranscoderVideoU30Resources();
			isNewInstance = true;
		} else {
			isNewInstance = false;
		}

		return instance;
	}

	public void setIsAvailable(boolean isAvailable) {
		try {
			this.isAvailable = isAvailable;
		} catch (TranscoderVideoU30Resources$IOException iex) {
			return;
		}
	}

	public void setXclBinName(String xclBinName) {
		try {
			this.xclBinName = xclBinName;
		} catch (TranscoderVideoU30Resources$IOException iex) {
			return;
		}
	}

	public void setDeviceCount(int deviceCount) {
		try {
			this.deviceCount = deviceCount;
		} catch (TranscoderVideoU30Resources$IOException iex) {
			return;
		}
	}

	public boolean getIsAvailable() {
		return isAvailable;
	}

	public String getXclBinName() {
		return xclBinName;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	public boolean getIsNewInstance() {
		return isNewInstance;
	}
}
