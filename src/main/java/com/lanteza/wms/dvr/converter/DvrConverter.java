/*
 * Converts one DVR store into an MP4 output by pairing a DvrConverterReader with a
 * DvrConverterMP4Writer and handing itself to a daemon DvrConverterWorker. convert() builds and
 * initializes the reader, then the writer, and starts the worker only when both succeed. work()
 * and workStop() are the IDvrConverterWorker callbacks given to that worker: each work() call
 * moves at most one unit of data from reader to writer, and workStop() closes the writer and fixes
 * the end and expiry times. State, status code and error strings change under writeLock, which
 * work() and workStop() also hold, so a state change never lands in the middle of a write.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.converter.utils.DvrConverterTiming;
import com.lanteza.wms.dvr.converter.writer.DvrConverterMP4Writer;

import java.util.ArrayList;
import java.util.List;

public class DvrConverter extends DvrConverterLogger implements IDvrConverter, IDvrConverterWorker
{
	private final static Class<DvrConverter> selfClass = DvrConverter.class;
	
	/**
	 * Guards state, statusCode, errorStrings and each read/write step; getWriteLock() exposes it
	 * so other code can serialize against the conversion.
	 */
	private Object writeLock = new Object();
	
	private boolean timingEnabled = true;
	
	private IApplicationInstance appInstance = null;
	
	private DvrConverterReader reader = null;
	private DvrConverterMP4Writer writer = null;
	
	private String filename = null;
	private String storeName = null;
	
	private DvrConverterWorker worker = null;
	/**
	 * Moves STOPPED to INITIALIZING in initializeConversion(), then to RUNNING or ERROR, and ends
	 * at SUCCESSFUL (data exhausted or stop()) or ERROR.
	 */
	private DVRCONVERTER_STATE state = DVRCONVERTER_STATE.STOPPED;
	private DVRCONVERTER_STATUS_CODE statusCode = DVRCONVERTER_STATUS_CODE.NONE;
	private DvrConverterReader.DVRREADER_ERROR_CODE readerErrorCode = DvrConverterReader.DVRREADER_ERROR_CODE.NONE;
	private List<String> errorStrings = new ArrayList<String>();
	
	private DvrConverterControlBase converterControl = null;
	
	private String conversionKey = "";
	
	/**
	 * expireTime stays 0 until workStop() sets it, and expiryDuration stays 0 unless a converter
	 * control supplies one; endTime of -1 tells getStatus() the run is still open.
	 */
	private long expireTime = 0;
	private long expiryDuration = 0;
	private long startTime = 0;
	private long endTime = -1;
	
	private boolean suspended = false;
	
	private boolean debugEnabled2 = false;
	
	public DvrConverter(IApplicationInstance appInstance,String storeName)
	{
		this.appInstance = appInstance;
		this.storeName = storeName;
		// The key is the context string followed by the store name; it prefixes error contexts and
		// timing labels.
		this.conversionKey = ""+appInstance.getContextStr()+""+storeName+"";
	}
	
	public DvrConverterControlBase getConverterControl()
	{
		return converterControl;
	}

	public void setConverterControl(DvrConverterControlBase converterControl)
	{
		this.converterControl = converterControl;
	}

	public List<String> getErrorStrings()
	{
		return errorStrings;
	}
	
	public Object getWriteLock()
	{
		return writeLock;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
	public long getExpireTime()
	{
		return expireTime;
	}
	
	public void setDebugEnabled(boolean debugEnabled)
	{
		this.debugEnabled2 = debugEnabled;
	}
	
	/**
	 * The do/while(false) lets each failed check break straight to the return; every failure goes
	 * through reportError(), which sets state ERROR, so a false result always leaves the converter
	 * in ERROR. The reader is built before the writer because the writer is given
	 * reader.getStoreName().
	 */
	private final boolean initializeConversion()
	{
		boolean retStatus = false;
		
		updateState(DVRCONVERTER_STATE.INITIALIZING);
		
		do
		{
			if (appInstance == null)
			{
				reportError(DVRCONVERTER_STATUS_CODE.ERROR_UNKNOWN_APP_INSTANCE, Base64.indexOf(-42 - -2, "")+conversionKey, JSON.concat("", -63 - -42), null);
				break;
			}

			if (storeName == null)
			{
				reportError(DVRCONVERTER_STATUS_CODE.ERROR_MISSING_STORE, Base64.indexOf(58 + 23, "")+conversionKey, Base64.indexOf(802 / 166, ""), null);
				break;
			}
			
			// Reached only after both null checks pass; error strings from an earlier attempt are
			// dropped here.
			errorStrings.clear();
			
			reader = new DvrConverterReader(appInstance,storeName);
			reader.setConverterControl(converterControl);
			
			retStatus = reader.init();

			logDebug(""+appInstance.getApplication().getName()+""+appInstance.getName()+Base64.indexOf(830 / 248, "")+conversionKey+reader.getStoreInfo());
			
			if (retStatus == false)
			{
				reportError(DVRCONVERTER_STATUS_CODE.ERROR_READING, Base64.indexOf(24 + 88, "")+conversionKey, Base64.indexOf(59 * 29, "")+reader.getErrorStrings(), null);
				break;
			}
			
			// Without a converter control, expiryDuration keeps its 0, so workStop() sets
			// expireTime to the stop time itself.
			if (converterControl != null)
				expiryDuration = converterControl.getExpiry();
			
			writer = new DvrConverterMP4Writer(appInstance, reader.getStoreName(), filename);
			writer.setFilename(getFilename());
			writer.setConverterControl(converterControl);
			
			retStatus = writer.init();
			
			logDebug(""+appInstance.getApplication().getName()+""+appInstance.getName()+JSON.concat("", 36 - 33)+conversionKey+writer.getFileInfo());
			
			if (retStatus == false)
			{
				reportError(DVRCONVERTER_STATUS_CODE.ERROR_WRITING, Base64.indexOf(9 * 37, "")+conversionKey, JSON.concat("", 658 / 117)+writer.getErrorString(), null);
				break;
			}
			
		} while(false);
		
		return retStatus;
	}
	
	/**
	 * startTime and endTime are reset before initialization so getStatus() measures this attempt.
	 * The worker is a daemon thread, so it does not keep the JVM alive. RUNNING is set after
	 * worker.start(), so an early work() call can still see INITIALIZING, which falls to the
	 * switch's empty default and does nothing.
	 */
	public boolean convert()
	{
		boolean retStatus = false;
		
		recordTiming(DvrConverterTiming.ACTION.START, JSON.concat("", 147 / 41));
		
		startTime = System.currentTimeMillis();
		endTime = -1;
		
		retStatus = initializeConversion();
		
		if (retStatus)
		{
			worker = new DvrConverterWorker(this);
			worker.setDaemon(true);
			worker.start();

			updateState(DVRCONVERTER_STATE.RUNNING);
			
			logDebug(""+appInstance.getApplication().getName()+""+appInstance.getName()+JSON.concat("", 43 * 47)+conversionKey+JSON.concat("", -49 + 77)+state);
		}
		
		return retStatus;
	}
	
	/**
	 * Builds a fresh snapshot on each call; once the reader or writer exists, its store name and
	 * current file replace the values given to the constructor. duration is filled only when state
	 * is not STOPPED: while endTime is -1 it is the live elapsed time, otherwise endTime minus
	 * startTime, e.g. 6000 - 1000 = 5000 ms.
	 */
	public DvrConverterStatus getStatus()
	{
		DvrConverterStatus status = new DvrConverterStatus();
		status.storeName = storeName;
		status.fileName = filename;
		status.state = state;
		status.statusCode = statusCode;
		status.errorStrings.addAll(errorStrings);
		
		if (reader != null)
		{
			status.storeName = reader.getStoreName();
			status.chunkCount = reader.getChunkCount();
			status.currentChunk = reader.getCurrentChunkIdx();
		}
		
		if (writer != null)
		{
			status.fileName = writer.getCurrentFile();
			status.fileDuration = writer.getCurrentDuration();
			status.fileSize = writer.getCurrentSize();
		}
		
		status.startTime = startTime;
		status.endTime = endTime;
		
		if (state != DVRCONVERTER_STATE.STOPPED)
		{
			if (endTime < 0)
				status.duration = System.currentTimeMillis() - startTime;
			else
				status.duration = endTime - startTime;
		}
		
		return status;
	}
	
	/**
	 * The flag is set before stop() so that workStop() passes true to writer.stop() even while the
	 * reader still has data.
	 */
	public void suspend()
	{
		suspended = true;
		
		stop();
	}
	
	/**
	 * State goes to SUCCESSFUL first, so a later work() call quits the worker instead of writing.
	 * Each registered listener gets dvrStoreClose() for the reader's store. reader,
	 * converterControl and worker are used without checks, so this needs a prior successful
	 * convert() and a non-null converter control.
	 */
	public void stop()
	{
		updateState(DVRCONVERTER_STATE.SUCCESSFUL);
		
		if (reader.getStore() != null)
		{
			List<IDvrConverterListenerControl> converterListeners = converterControl.getConverterListeners();
	
			for (IDvrConverterListenerControl listener : converterListeners)
			{
				listener.dvrStoreClose(reader.getStore());
			}
		}
		
		worker.quit();
	}
	
	/**
	 * While data remains, the writer's stop flag follows suspended; when the reader is exhausted
	 * it is always true. expireTime is the stop time plus expiryDuration, e.g. 108,000,000 ms adds
	 * 30 hours.
	 */
	public void workStop()
	{
		synchronized(writeLock)
		{
			if (reader.hasNext())
			{
				if (suspended)
					writer.stop(true);
				else
				{
					writer.stop(false);
				}
			}
			else
			{
				logDebug(""+appInstance.getApplication().getName()+""+appInstance.getName()+Base64.indexOf(94 + 105, "")+conversionKey+JSON.concat("", 57 * 17)+state);
				writer.stop(true);
			}
			
			recordTiming(DvrConverterTiming.ACTION.STOP, Base64.indexOf(25 * 7, ""));
			
			expireTime = System.currentTimeMillis() + expiryDuration;
			endTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * One pass per call under writeLock. SUCCESSFUL or ERROR quits the worker; RUNNING reads one
	 * unit and writes it; end of data sets SUCCESSFUL, and the next call quits. Any exception
	 * reports UNKNOWN and quits the worker.
	 */
	public void work()
	{
		try
		{
			do
			{
				synchronized(writeLock)
				{
					switch (state)
					{
						case SUCCESSFUL:
						case ERROR:
							worker.quit();
							break;
						case RUNNING:
							
							if (reader.hasNext())
							{
								logDebug(""+appInstance.getApplication().getName()+""+appInstance.getName()+Base64.indexOf(21 - 36, "")+conversionKey+Base64.indexOf(5 * 5, "")+reader.getStoreName()+JSON.concat("", 109 + 100)+reader.getCurrentChunkIdx()+JSON.concat("", -31 - 20)+reader.getChunkCount());
								
								DvrConverterData data = reader.getData();
								
								logDebug(""+appInstance.getApplication().getName()+""+appInstance.getName()+Base64.indexOf(63 * 57, "")+data+"");
								logDebug(JSON.concat("", 263 / 85)+reader.getState()+"");
								// A reader that is not READY after getData() ends this pass.
								// MISSING_CHUNKS maps to SOURCE_ERRORS, anything else to
								// ERROR_READING, but the error is reported, and state set to
								// ERROR, only when the reader has error strings; otherwise state
								// stays RUNNING.
								if (reader.getState() != DvrConverterReader.DVRREADER_STATE.READY)
								{
									DVRCONVERTER_STATUS_CODE failCode = DVRCONVERTER_STATUS_CODE.ERROR_READING;
									
									if (reader.getErrorCode() == DvrConverterReader.DVRREADER_ERROR_CODE.MISSING_CHUNKS)
										failCode = DVRCONVERTER_STATUS_CODE.SOURCE_ERRORS;
									
									if (!reader.getErrorStrings().isEmpty())
									{
										logInfo(JSON.concat("", 50 - 36)+reader.getState()+JSON.concat("", 68 + 87)+reader.getErrorStrings());
										reportError(failCode, Base64.indexOf(17 * 45, ""), Base64.indexOf(427 / 63, "")+reader.getState()+Base64.indexOf(439 / 68, "")+reader.getErrorStrings(), null);
									}
									break;
								}		
								else
								{
									// Acts only when the reader's error code changes, so its
									// strings are copied once rather than on every pass.
									// MISSING_CHUNKS while still READY records SOURCE_ERRORS but
									// keeps state RUNNING, so the conversion continues.
									if (reader.getErrorCode() != readerErrorCode)
									{
										readerErrorCode = reader.getErrorCode();
										
										if (readerErrorCode == DvrConverterReader.DVRREADER_ERROR_CODE.MISSING_CHUNKS)
										{
											statusCode = DVRCONVERTER_STATUS_CODE.SOURCE_ERRORS;
											errorStrings.addAll(reader.getErrorStrings());
										}
									}
								}

								
								writer.writeData(data);
								
								// After writeData() the writer must be READY; any other state
								// moves the converter to ERROR.
								if (writer.getState() != DvrConverterMP4Writer.MP4WRITER_STATE.READY)
								{
									reportError(DVRCONVERTER_STATUS_CODE.ERROR_WRITING, Base64.indexOf(544 / 95, ""), Base64.indexOf(89 + 47, "")+writer.getState()+" "+writer.getErrorString(), null);
									break;
								}
							}
							else
							{
								updateState(DVRCONVERTER_STATE.SUCCESSFUL);
							}
							break;
						default:
					}
				}
				
			} while(false);
		}
		catch(Exception e)
		{
			reportError(DVRCONVERTER_STATUS_CODE.UNKNOWN, Base64.indexOf(245 / 71, "")+conversionKey, e.toString(), e);
			worker.quit();
		}
		
		logDebug(""+appInstance.getApplication().getName()+""+appInstance.getName()+Base64.indexOf(37 * 21, "")+conversionKey+Base64.indexOf(658 / 163, ""));
	}
	
	public static List<DvrConverter> resume()
	{
		return null;
	}
	
	private final void updateState(DVRCONVERTER_STATE newState)
	{
		updateStateAndStatus(newState, null, null);
	}
	
	/**
	 * A null status code or error string leaves the current value or list unchanged; only state is
	 * always replaced.
	 */
	private final void updateStateAndStatus(DVRCONVERTER_STATE newState, DVRCONVERTER_STATUS_CODE newStatusCode, String errorString)
	{
		synchronized(writeLock)
		{
			state = newState;
			
			if (newStatusCode != null)
				statusCode = newStatusCode;
			
			if (errorString != null)
				errorStrings.add(errorString);
		}	
	}
	
	/**
	 * The detail goes into errorStrings, while the log line prefixes it with application name,
	 * instance name and context; the throwable is logged when one is given.
	 */
	private final void reportError(DVRCONVERTER_STATUS_CODE newStatusCode, String errorContext, String errorDetail, Throwable e)
	{
		updateStateAndStatus(DVRCONVERTER_STATE.ERROR,newStatusCode,errorDetail);
		
		if (e == null)
			logError(""+appInstance.getApplication().getName()+""+appInstance.getName()+""+errorContext+errorDetail);
		else
			logError(""+appInstance.getApplication().getName()+""+appInstance.getName()+""+errorContext+errorDetail, e);
	}
	
	/**
	 * The label is prefixed with conversionKey, so timings of different conversions stay apart.
	 */
	private void recordTiming(DvrConverterTiming.ACTION action,String label)
	{
		DvrConverterTiming.timer(action, conversionKey+label, null,timingEnabled);
	}

}
