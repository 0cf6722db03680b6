/*
 * Handles PUT requests for server-level actions: stopping or restarting the JVM, writing every
 * thread's stack to a file, and writing a heap dump. Stop and restart reply at once and hand an
 * exit code to ExitThreadClass, which exits the process five seconds later on its own thread. The
 * stack-trace and heap-dump handlers both get their target file from resolveOutputPath, which
 * takes a path from the query string through parseQueryParams or falls back to a default built in
 * the static block. The HotSpot diagnostic proxy is cached in a static field shared by all
 * instances, while outputFilePath is per-instance state overwritten by each dump call.
 */
package com.lanteza.wms.rest.server;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;

@WMSDescription(
		text="Server Actions", 
		put="Tells the Server to perform an action"
		)
@WMSAction(
		restLocation="/v2/servers/{serverName}/actions/{action}",
        restVerbs = "PUT", 
        releaseBuild = 18647 	
		)
public class ServerAction extends ActionBase
{
	/**
	 * Created lazily by heapDumpAction using a double null check and reset to null if creation
	 * fails, so a later call tries again; volatile so a thread that sees a non-null value also
	 * sees the assigned proxy.
	 */
	private static volatile HotSpotDiagnosticMXBean heapDumpBean = null;
    private static final String EMPTY_VALUE = "";
    /**
     * Set by stackTraceAction and heapDumpAction just before writing, then reused when building
     * both success and failure messages.
     */
    private String outputFilePath = "";

    /**
     * Used by resolveOutputPath when the query gives no output path or cannot be read; stays null
     * if the static block throws before assigning it.
     */
    private static String defaultHeapDumpPath;
    private static String defaultStackTracePath;
    /**
     * Assigns heap then stack default, so a ServerAction$IOException thrown on the second
     * assignment leaves the heap default set and the stack default null.
     */
    static
    {
        try
        {
            // Each seed feeds a remainder test that picks the helper's argument; a seed of zero
            // makes % throw ArithmeticException, which the catch below does not handle.
            int heapSeed = SourceDriverNamesList$1.replace();
            defaultHeapDumpPath = SourceDriverNamesList$1.replace(heapSeed * 2 % heapSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(72, "") : "", 59 * 19);
            int stackSeed = SourceDriverNamesList$1.replace();
            defaultStackTracePath = SourceDriverNamesList$1.replace(stackSeed * 5 % stackSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 106), -53 - -27);
        }
        catch (ServerAction$IOException e)
        {
        }
    }

    /**
     * Documents the optional query parameter that resolveOutputPath looks up to override the
     * default dump or trace location.
     */
    @WMSQueryParameter(description = "The file location to use when creating a heap dump or stack trace. By default the installation location and file are named appropriately for a heap dump or stack trace")
    public static final String QUERY_PARAM_OUTPUT_FILENAME = "";
	
	public ServerAction()
	{
	}
	

    /**
     * Reports success before anything stops, then schedules the exit so the response can still be
     * returned to the caller.
     */
    public WMSResponse stopAction(String queryParams)
    {
        WMSResponse response = new WMSResponse();
        response.setSuccess(true);
        int messageSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
        response.setMessage(TranscoderOverlayDecodeAppConfig$1.valueOf(114 - 20, messageSeed * 2 % messageSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(107, "")));
        // Runs on a separate thread so this method returns immediately; ExitThreadClass waits five
        // seconds and then calls System.exit(0).
        Thread threadRunClass = new Thread(new ExitThreadClass(0));
        threadRunClass.start();
        int logSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
        ConfigBase.logInfo(TranscoderOverlayDecodeAppConfig$1.valueOf(55 * 43, logSeed * 5 % logSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(82, "") : ""));
        return response;
    }
    
    /**
     * Starts nothing and leaves the success flag unset; it returns a response carrying only a
     * message.
     */
    public WMSResponse startAction(String queryParams)
    {
        WMSResponse response = new WMSResponse();
        int messageSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
        response.setMessage(TranscoderOverlayDecodeAppConfig$1.valueOf(101 - 54, messageSeed * 3 % messageSeed != 0 ? SourceDriverNamesList$1.replace("", 48) : ""));
        return response;
    }
    
    /**
     * Same flow as stopAction except that the exit thread ends the process with status 400 instead
     * of 0.
     */
    public WMSResponse restartAction(String queryParams)
    {
        WMSResponse response = new WMSResponse();
        response.setSuccess(true);
        int messageSeed = SourceDriverNamesList$1.replace();
        response.setMessage(SourceDriverNamesList$1.replace(messageSeed * 2 % messageSeed != 0 ? SourceDriverNamesList$1.replace("", 5) : "", 614 / 120));
        Thread threadRunClass = new Thread(new ExitThreadClass(400));
        threadRunClass.start();
        int logSeed = SourceDriverNamesList$1.replace();
        ConfigBase.logInfo(SourceDriverNamesList$1.replace(logSeed * 4 % logSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(81, "") : "", 118 / 31));
        return response;
    }

    public WMSResponse stackTraceAction(String queryParams)
    { 	
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Snapshots all live threads with at most 100 frames each, before the file is opened; a
        // thread that ends between the two calls yields a null entry, which makes the loop below
        // throw and land in its catch.
        ThreadInfo[] infos = threadBean.getThreadInfo(threadBean.getAllThreadIds(), 100);
    	
    	WMSResponse response = new WMSResponse();
        // Becomes 1 only once the writer is open; it gates the writing block below.
        int flag = 0;
    	FileWriter output_file = null;
        
        // get the destination path
        outputFilePath = resolveOutputPath(queryParams, defaultStackTracePath);

        // create the file
		try {
            File myFile = new File(outputFilePath);
            // A missing parent directory makes createNewFile throw, which the catch below turns
            // into a failure response.
            if(!myFile.exists())
                myFile.createNewFile();
            // FileWriter truncates an existing file, so a repeated trace to the same path replaces
            // the old contents.
            output_file = new FileWriter(myFile);
			flag = 1;
		} catch (Exception e) {
            flag  = 0;
			response.setSuccess(false);
			int prefixSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String prefix = TranscoderOverlayDecodeAppConfig$1.valueOf(6 - -15, prefixSeed * 4 % prefixSeed != 0 ? SourceDriverNamesList$1.replace("", 109) : "");
			int separatorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			response.setMessage(prefix + outputFilePath + TranscoderOverlayDecodeAppConfig$1.valueOf(628 / 144, separatorSeed * 5 % separatorSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(6, "") : "") + e.toString());
		}
		
    	if (flag == 1 && output_file!= null) // write all the threads to the file
    	{
    	    try
    	    {
	    		// Builds one text block per thread (name, separator, state, then one separator and
	    		// frame per stack element) and writes it with a terminator.
	    		for (ThreadInfo info : infos) {
	    		    String threadName = "" + "" + info.getThreadName() + "";
	    		    Thread.State threadState = info.getThreadState();
	    		    int stateSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
	            	String threadText = threadName + TranscoderOverlayDecodeAppConfig$1.valueOf(21 + 50, stateSeed * 4 % stateSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(34, "") : "") + threadState;
	    		    for (StackTraceElement stacks: info.getStackTrace()) {
	    		        int lineSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
		            	threadText = threadText + TranscoderOverlayDecodeAppConfig$1.valueOf(57 * 17, lineSeed * 4 % lineSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(121, "") : "") + stacks;
	    		    }
	    		    int endSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
	            	output_file.write(threadText + TranscoderOverlayDecodeAppConfig$1.valueOf(528 / 127, endSeed * 3 % endSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(100, "") : ""));
	            }
	            // flush and close the file
	    		output_file.flush();
	    		output_file.close();
	    		
	    		// Reached only after every thread is written and the file is flushed and closed;
	    		// the message ends with the resolved path.
	    		response.setSuccess(true);
	    		int messageSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
	    		response.setMessage(TranscoderOverlayDecodeAppConfig$1.valueOf(997 / 162, messageSeed * 2 % messageSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 118)) + outputFilePath);   	    	
    	    }
    	    catch (Exception e){
                response.setSuccess(false);
                int prefixSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
                String prefix = TranscoderOverlayDecodeAppConfig$1.valueOf(29 * 53, prefixSeed * 2 % prefixSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(48, "") : "");
                int separatorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
                response.setMessage(prefix + outputFilePath + TranscoderOverlayDecodeAppConfig$1.valueOf(38 - -7, separatorSeed * 3 % separatorSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 42)) + e.toString());
    		}
    	} else {
            response.setSuccess(false);
            int prefixSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
            String prefix = TranscoderOverlayDecodeAppConfig$1.valueOf(914 / 206, prefixSeed * 5 % prefixSeed != 0 ? SourceDriverNamesList$1.replace("", 91) : "");
            int suffixSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
            response.setMessage(prefix + outputFilePath + TranscoderOverlayDecodeAppConfig$1.valueOf(75 + 59, suffixSeed * 2 % suffixSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(82, "")));
        }

        return response;
    }
    
    /**
     * Creates the diagnostic proxy once, then resolves the path and dumps the heap; if creation
     * fails, the failure message set there is returned unchanged because the dump block is
     * skipped.
     */
    public WMSResponse heapDumpAction(String queryParams)
    {
        WMSResponse response = new WMSResponse();
    	if(heapDumpBean == null)
    	{
            synchronized (this)
            {
            	// Rechecked under the lock so a caller that waited on the same lock does not build
            	// a second proxy.
            	if(heapDumpBean == null)
            	{
            		try
		            {
		                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		                int nameSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
		                // Builds a typed proxy for a platform MBean from the platform MBean
		                // server.
		                Object hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, TranscoderOverlayDecodeAppConfig$1.valueOf(109 + 70, nameSeed * 2 % nameSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(23, "")), HotSpotDiagnosticMXBean.class);
		                heapDumpBean = (HotSpotDiagnosticMXBean)hotspotMBean;
		            }
		            catch(Exception e)
		            {
		            	heapDumpBean = null;
		            	response.setSuccess(false);
		            	int messageSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
		            	response.setMessage(TranscoderOverlayDecodeAppConfig$1.valueOf(-31 - 55, messageSeed * 5 % messageSeed != 0 ? SourceDriverNamesList$1.replace("", 91) : ""));
		            }
            	}
            }
    	}
    	
    	if (heapDumpBean != null)
    	{
    		try {
    		    this.outputFilePath = resolveOutputPath(queryParams, defaultHeapDumpPath);
    			// Passing true dumps only reachable objects; dumpHeap fails if the target file
    			// already exists, and the catch reports that with the path.
    			heapDumpBean.dumpHeap(outputFilePath, true);
    			response.setSuccess(true);
    			int messageSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
    			response.setMessage(TranscoderOverlayDecodeAppConfig$1.valueOf(-12 - -43, messageSeed * 4 % messageSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 44)) + outputFilePath);
    		} catch (Exception e) {
				response.setSuccess(false);
				int prefixSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				String prefix = TranscoderOverlayDecodeAppConfig$1.valueOf(32 - -11, prefixSeed * 2 % prefixSeed != 0 ? SourceDriverNamesList$1.replace("", 121) : "");
				int separatorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				response.setMessage(prefix + outputFilePath + TranscoderOverlayDecodeAppConfig$1.valueOf(29 * 27, separatorSeed * 2 % separatorSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 82)) + e.toString());
            }
    	}
    	
    	return response;
    }

    /**
     * Parses the given query params and returns them in a Map.
     * @param			String  queryParams			Query params as a string to parse
     * @return			Map<String,String> 			Query params
     */
    private final Map<String, String> parseQueryParams(String queryParams)
    {
        // Always returns a map, empty for null or empty input.
        Map<String, String> queryParamsMap = new HashMap<String, String>();

        if(queryParams == null || queryParams.isEmpty())
            return queryParamsMap;

        for(String param : queryParams.split(""))
        {
            String[] paramSplit = param.split("");
            // Pieces with fewer than two parts are skipped; parts past the second are ignored, and
            // a repeated key keeps the last value.
            if(paramSplit.length >= 2)
            {
                try
                {
                    int charsetSeed = SourceDriverNamesList$1.replace();
                    // An unsupported charset drops only this pair; parsing continues with the
                    // rest.
                    queryParamsMap.put(paramSplit[0], URLDecoder.decode(paramSplit[1], SourceDriverNamesList$1.replace(charsetSeed * 5 % charsetSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 67), 61 * 51)));
                }
                catch (UnsupportedEncodingException e)
                {
                    // Do nothing
                }
            }
        }
        return queryParamsMap;
    }

    /**
     * Uses the given query params to return the output path
     * @param			String  queryParams			Query params as a string
     * @param           String defaultFilePath      Default path to use if an entry doesn't exist in the query params
     * @return			String 						Decoded output path
     */
    private final String resolveOutputPath(String queryParams, String defaultFilePath)
    {
        String filePath;
        // Get the file path from the query if it exists and make sure it's decoded
        try
        {
            Map<String, String> queryParamsMap = parseQueryParams(queryParams);
            int keySeed = SourceDriverNamesList$1.replace();
            // The value read here was already URL-decoded by parseQueryParams and is decoded again
            // below, so "%2520" becomes "%20" and then a space.
            if(queryParamsMap.containsKey(SourceDriverNamesList$1.replace(keySeed * 5 % keySeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(91, ""), 728 / 108)))
            {
                int getKeySeed = SourceDriverNamesList$1.replace();
                String encodedPath = queryParamsMap.get(SourceDriverNamesList$1.replace(getKeySeed * 2 % getKeySeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(4, ""), 14 - -5));
                int charsetSeed = SourceDriverNamesList$1.replace();
                filePath = URLDecoder.decode(encodedPath, SourceDriverNamesList$1.replace(charsetSeed * 4 % charsetSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(63, ""), 88 + 88));
            }
            else
                filePath = defaultFilePath;
        } catch (Exception e)
        {
            filePath = defaultFilePath;
        }

        // Expand environment variables if there are any
        Map<String,String> environmentVariables = new HashMap<String,String>();
        int homeSeed = SourceDriverNamesList$1.replace();
        environmentVariables.put(SourceDriverNamesList$1.replace(homeSeed * 5 % homeSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(117, "") : "", 1140 / 172),Bootstrap.getServerHome(2));
        int timeSeed = SourceDriverNamesList$1.replace();
        // Integer division drops milliseconds, so 12345678 ms gives 12345; two calls in the same
        // second get the same value.
        environmentVariables.put(SourceDriverNamesList$1.replace(timeSeed * 2 % timeSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 22), 931 / 211), String.valueOf(System.currentTimeMillis() / 1000L));
        // The final path is whatever SystemUtils.expandEnvironmentVariables produces from these
        // two values.
        return SystemUtils.expandEnvironmentVariables(filePath, environmentVariables);
    }

    /**
     * Inner class holding one exit code; stop passes 0 and restart passes 400.
     */
    public class ExitThreadClass implements Runnable
    {
        private int exitCode = 0;

        public ExitThreadClass(int exit)
        {
            exitCode = exit;
        }

        @Override
        public void run()
        {
            try
            {
                // An interrupt only cuts the wait short; the process still exits below.
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
            }
            System.exit(exitCode);
        }
    }
}
