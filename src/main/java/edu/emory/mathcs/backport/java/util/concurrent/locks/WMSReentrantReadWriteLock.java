package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The WMSReadWriteLock in use: a non-fair reentrant read/write lock. Many readers may hold the
 * read lock together, the write lock is exclusive, and a thread may take either lock again
 * while it holds it.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
