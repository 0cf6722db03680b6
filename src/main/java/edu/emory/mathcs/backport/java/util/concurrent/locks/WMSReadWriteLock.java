package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * Read/write lock type the server's shared maps (applications of a vhost, clients of an
 * application instance, streams, shared objects, cache items) are guarded with: callers take
 * readLock() to look and writeLock() to change.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
