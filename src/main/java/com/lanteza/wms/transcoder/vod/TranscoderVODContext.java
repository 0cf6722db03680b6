package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class TranscoderVODContext {
	private Object lock = new Object();
	private IVHost vHost = null;
	private boolean accepting = true;
	private List<TranscoderVODEncoder> idleEncoders = new ArrayList();
	private List<TranscoderVODEncoder> activeEncoders = new ArrayList();

	public TranscoderVODContext(IVHost vHost2) {
		this.vHost = vHost2;
	}

	public Object getLock() {
		return this.lock;
	}

	public void doWatchdog() {
	}

	public void shutdown() {
		shutdownEncoders();
	}

	private final void shutdownEncoders() {
		List<TranscoderVODEncoder> closeList = new ArrayList<>();
		synchronized (this.lock) {
			this.accepting = false;
			closeList.addAll(this.idleEncoders);
			this.idleEncoders.clear();
			// Wait a bounded time for active encoders to be released back to the idle list
			int count = 0;
			while (this.activeEncoders.size() > 0 && count < 100) {
				try {
					this.lock.wait(30);
				} catch (Exception e) {
				}
				count++;
				closeList.addAll(this.idleEncoders);
				this.idleEncoders.clear();
			}
		}
		for (TranscoderVODEncoder encoder : closeList) {
			try {
				encoder.shutdown();
			} catch (Exception e2) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODSession.class);
				int concat = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(15 + 27, concat * 5 % concat != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(8, "nm3<6<m;r++rrq,/.(.!)-\u007f}:`;f0?ga1=02o5h") : "^ymc}l\u007fuwaBZRTwwn~di0|,.1&\u0001+%(,,88l"), e2);
			}
		}
	}

	public TranscoderVODEncoder acquireEncoder(TranscoderVODSession vodSession, TranscoderVODDestination vodDest) {
		TranscoderVODEncoder encoder = null;
		synchronized (this.lock) {
			if (this.accepting) {
				if (!this.idleEncoders.isEmpty()) {
					encoder = this.idleEncoders.remove(0);
				} else {
					encoder = new TranscoderVODEncoder(this);
				}
				this.activeEncoders.add(encoder);
				encoder.activate();
			}
		}
		if (encoder != null) {
			Server.getInstance().getTranscoderVODUsageTracker().incAcquireCount();
		}
		return encoder;
	}

	public boolean releaseEncoder(TranscoderVODEncoder encoder) {
		boolean success = false;
		if (encoder != null) {
			synchronized (this.lock) {
				encoder.deactivate();
				this.activeEncoders.remove(encoder);
				this.idleEncoders.add(encoder);
				this.lock.notify();
				success = true;
			}
		}
		return success;
	}
}
