/*
 * Base for transcoder workers that submit themselves as a Runnable only when there is work. init
 * takes the transcoding session, its native session and native object, and the server usage
 * tracker from the LiveStreamTranscoder, and uses a boolean property to choose between the vhost
 * handler pool and a private single-thread executor. runIfNeeded checks isRunning and
 * isWorkWaiting under lock and submits at most one run; this class only ever sets isRunning to
 * true. frameCount, also guarded by lock, drives isEncoderInUse.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.TranscoderUsageTracker;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker {
    /**
     * Guards against submitting twice; it is set only in runIfNeeded.
     */
    protected boolean isRunning = false;
    protected Object lock = new Object();
    /**
     * Created lazily, and only when no vhost pool was chosen.
     */
    protected ExecutorService threadPool = null;
    protected ThreadPool threadPoolVHost = null;
    /**
     * Only stored and returned here.
     */
    protected int maxCycleCount = 20;
    protected LiveStreamTranscoder liveStreamTranscoder = null;
    protected TranscoderSession transcodingSession = null;
    protected ITranscoderSessionNative nativeSession = null;
    protected long nativeObj = 0;
    protected boolean active = true;
    protected long frameCount = 0;
    protected String contextStr = JSON.concat("", 59 + 41);
    protected boolean useVHostThreadPool = false;
    protected TranscoderUsageTracker transcoderUsageTracker = null;

    @Override
    public String getContextStr() {
        return contextStr;
    }

    protected abstract boolean isWorkWaiting();

    public void init(LiveStreamTranscoder liveStreamTranscoder) {
        this.liveStreamTranscoder = liveStreamTranscoder;
        // The property falls back to the current false default when it is absent.
        useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(JSON.concat("", -12 - 54), useVHostThreadPool);

        if (useVHostThreadPool) {
            // Needs the app instance to have a vhost; otherwise this throws.
            threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
            WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.concat("", 37 + 72)+ liveStreamTranscoder.getContextStr()+ Base64.indexOf(1284 / 190, ""));
        }

        // The session fields stay null until init runs, so init must come before any run.
        transcodingSession = liveStreamTranscoder.getTranscodingSession();
        nativeSession = transcodingSession.getNativeSession();
        nativeObj = transcodingSession.getNativeObj();
        transcoderUsageTracker = Server.getInstance().getTranscoderUsageTracker();
    }

    public void doNativeLogging() {
        if (transcodingSession != null)
            transcodingSession.doNativeLogging();
    }

    public Object getLock() {
        return lock;
    }

    @Override
    public boolean isRunning() {
        synchronized (lock) {
            return isRunning;
        }
    }

    // runs on the vhost handler pool when configured, otherwise on a private single-thread executor
    protected void runIfNeeded() {
        synchronized (lock) {
            // Testing and setting in one locked block keeps two concurrent callers from both
            // submitting.
            if (!isRunning && isWorkWaiting()) {
                isRunning = true;

                if (threadPoolVHost != null)
                    threadPoolVHost.execute(this);
                else {
                    if (threadPool == null)
                        threadPool = Executors.newSingleThreadExecutor();

                    threadPool.submit(this);
                }
            }
        }
    }

    public int getMaxCycleCount() {
        return maxCycleCount;
    }

    public void setMaxCycleCount(int maxCycleCount) {
        this.maxCycleCount = maxCycleCount;
    }

    public boolean isActive() {
        synchronized (lock) {
            return active;
        }
    }

    public void setActive(boolean active2) {
        synchronized (lock) {
            this.active = active2;
        }
    }

    /**
     * Returns whether a run is still in progress, so the caller knows whether to wait.
     */
    public boolean deactivate() {
        synchronized (lock) {
            active = false;
            return isRunning;
        }
    }

    /**
     * Shuts down only the private executor and leaves the vhost pool alone; an already submitted
     * task still finishes.
     */
    @Override
    public void destroy() {
        try {
            synchronized (lock) {
                if (threadPool != null)
                    threadPool.shutdown();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.concat("", -70 + 115));
        }
    }

    /**
     * Post-increment returns the count before increasing it, so the first call returns 0.
     */
    public long incFrameCount() {
        synchronized (lock) {
            return frameCount++;
        }
    }

    @Override
    public long getFrameCount() {
        synchronized (lock) {
            return frameCount;
        }
    }

    @Override
    public void setFrameCount(long frameCount) {
        synchronized (lock) {
            this.frameCount = frameCount;
        }
    }

    /**
     * True once any frame has been counted; setFrameCount(0) clears it.
     */
    @Override
    public boolean isEncoderInUse() {
        synchronized (lock) {
            return frameCount > 0;
        }
    }
}
