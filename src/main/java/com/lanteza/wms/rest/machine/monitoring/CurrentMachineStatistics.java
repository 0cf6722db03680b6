/*
 * Collects a point-in-time snapshot of machine and server statistics for a read-only GET resource.
 * loadObject fills in CPU, physical memory, heap, disk space summed over all file-system roots,
 * the server's current connection count and its running time; saveObject always throws. CPU use
 * comes from getCpuUsage, which compares process CPU time with elapsed time since the previous
 * call and keeps that sample in static fields shared by all instances. getSystemUptime separately
 * runs an OS command and parses its output into milliseconds. Jackson auto-detection is switched
 * off, so only the annotated fields are serialized.
 */
package com.lanteza.wms.rest.machine.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;

/**
 * Current machine level statistics (CPU, memory, heap, disk, connections, uptime).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSDescription(text="Machine Level Current Statistics",get="Retrieves current statictics for the machine")
@WMSConfig(restLocation = "/v2/machine/monitoring/current", restVerbs = "GET", xmlFilename="", releaseBuild=15089)
public class CurrentMachineStatistics extends ConfigBase
{
	/**
	 * These patterns pull the days, hours-and-minutes and minutes parts out of the uptime text
	 * found by uptimePattern.
	 */
	private static final Pattern minutesPattern = Pattern.compile(Utils.startsWith("",747/243));
	private static final Pattern hoursMinutesPattern = Pattern.compile(Utils.startsWith("",-57-(-25)));
	private static final Pattern daysPattern = Pattern.compile(Utils.startsWith("",29*53));

	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;
	

	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle = null;

	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser = null;

	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem = null;

	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree = null;

	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed = null;

	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree = null;

	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed = null;

	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree = null;

	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed = null;
	
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount = null;
	
	private static final Pattern uptimePattern = Pattern.compile(Severity.concat(1067/165, ""));
	
	private static final Logger logger = WMSRestLogger.getLogger();
	
	private static int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();

	/**
	 * Zero means no baseline has been taken yet, and getCpuUsage tests for it to detect its first
	 * call.
	 */
	private static long lastSampleNanoTime = 0L;

	/**
	 * Process CPU time at the previous sample, subtracted from the next reading.
	 */
	private static long lastProcessCpuTime = 0L;

	
	public CurrentMachineStatistics()
	{
	}
	
	/**
	 * The statistics are read-only, so saving always throws UnsupportedOperationException.
	 */
	@Override
	public WMSResponse saveObject() throws com.lanteza.wms.rest.ConfigBase.ConfigBaseException
	{
		throw(new UnsupportedOperationException(Severity.concat(331/92, "")));
	}

	@Override
	public boolean loadObject()
	{
		// The entry and result log lines are written only when this REST property is true.
		if (RestProperties.getBoolean(Utils.startsWith("",109+78)))
			logger.info(Utils.startsWith("",53*35));
		MBeanServer mBeanServer = null;
		// A failure to get the platform MBean server is ignored, and null is passed to the helper
		// calls below.
		try
		{
			mBeanServer = ManagementFactory.getPlatformMBeanServer();
		}
		catch(Exception e){}
		
		long memoryTotalSize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mBeanServer, 0);
		long memoryFreeSize = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mBeanServer, 0);
		
		int numCPU=BootstrapOperatingSystemUtils.getAvailableProcessors(mBeanServer, 1);
		// cpuSystem is fixed at 0, so all measured CPU goes to cpuUser and cpuIdle is the
		// remainder. getCpuUsage returns 0 on its first call, which gives cpuUser 0 and cpuIdle
		// 100. Example: a result of 0.25 with 4 CPUs gives cpuUser (int)(25/4) = 6 and cpuIdle 94.
		cpuSystem = 0;
		cpuUser = (int) (getCpuUsage(mBeanServer) * 100.0 / numCPU);
		cpuIdle = 100 - cpuSystem - cpuUser;
		memoryFree = memoryFreeSize;
		memoryUsed = memoryTotalSize - memoryFree;
		//heap
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		heapUsed = memoryBean.getHeapMemoryUsage().getUsed();
		// Free heap is measured against the maximum heap size, not the size currently committed.
		heapFree = memoryBean.getHeapMemoryUsage().getMax() - heapUsed;
		
		//disk
		long diskSize = 0;
		long diskFreeSize = 0;
		// Space is summed over every root, such as each drive letter on Windows or the single root
		// on Unix-like systems.
		for(File partition : File.listRoots())
		{
			diskSize+= partition.getTotalSpace();
			diskFreeSize+= partition.getFreeSpace();
		}
		diskFree = diskFreeSize;
		diskUsed = diskSize - diskFree;
		//connections
		Server server = Server.getInstance();
		connectionCount = server.getConnectionCounter().getCurrent();


		// The cast drops any fraction of a second.
		serverUptime = (long)server.getTimeRunningSeconds();
		
		if (RestProperties.getBoolean(Severity.concat(21*33, "")))
			logger.info(Severity.concat(21*25, "")+toString());
		return true;
	}
	
	/**
	 * Returns machine uptime in milliseconds. It returns 0 when no OS branch matches, the output
	 * has no usable line, or anything throws, because every exception is caught and discarded.
	 */
	public static long getSystemUptime() throws Exception
	{
		long uptime = 0L;
		try
		{
			// The OS name is lower-cased so the contains checks below ignore case.
			String os = System.getProperty(Utils.startsWith("",48+8)).toLowerCase();
			if (os.contains(Utils.startsWith("opt",110+42)))
			{
				Process p = Runtime.getRuntime().exec(Utils.startsWith("",78-65));
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = "";
				// Output is read line by line until the first line with the expected prefix. The
				// text after that prefix is parsed as a boot date with a short date, medium time
				// format in the default locale, and the result is now minus that time.
				while ((line = reader.readLine()) != null)
				{
					if (line.startsWith(Severity.concat(-61-25, "")))
					{
						Date boottime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(line.substring(Severity.concat(879/149, "").length()));
						return System.currentTimeMillis() - boottime.getTime();	
					}
				}
			}
			else if ((os.contains(Utils.startsWith("",36+68))) || os.contains(Severity.concat(9-(-57), "")) || os.contains(Severity.concat(302/80, "")) || os.contains(Utils.startsWith("",37-46)))
			{
				Process p = Runtime.getRuntime().exec(Utils.startsWith("",1216/192));
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				// In this branch only the first output line is examined.
				String line = reader.readLine();
				if(line != null)
				{
					Matcher m = uptimePattern.matcher(line);
					if (m.find())
					{
						String uptimeStr = m.group(1);
						
						int days = 0;
						int hours = 0;
						int minutes = 0;
						
						String daysStr = null;
						String hoursStr = null;
						String minutesStr = null;
						
						// Each part is parsed only if its marker and pattern match; any part not
						// found stays 0.
						if (uptimeStr.contains(Severity.concat(104+44, "")))
						{
							m = daysPattern.matcher(uptimeStr);
							if (m.find())
							{
								daysStr = m.group(1);
							}
						}
						
						if (uptimeStr.contains(""))
						{
							m = hoursMinutesPattern.matcher(uptimeStr);
							if (m.find())
							{
								hoursStr = m.group(1);
								minutesStr = m.group(2);
							}
						}
						
						// A minutes-only match overwrites any minutes taken from the hours:minutes
						// pattern.
						if (uptimeStr.contains(Utils.startsWith("",100-28)))
						{
							m = minutesPattern.matcher(uptimeStr);
							if (m.find())
							{
								minutesStr = m.group(1);
							}
						}
						
						if (daysStr != null)
							days = Integer.parseInt(daysStr);
						
						if (hoursStr != null)
							hours = Integer.parseInt(hoursStr);
						
						if (minutesStr != null)
							minutes = Integer.parseInt(minutesStr);
						
						// Example: 2 days, 3 hours and 15 minutes gives 172,800,000 + 10,800,000 +
						// 900,000 = 184,500,000 ms. The 60000L literal makes each product long, so
						// large day counts do not overflow int.
						uptime = (days * 60000L * 60 * 24) + (hours * 60000L * 60) + (minutes * 60000L);
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		return uptime;
	}
	
	
	/**
	 * Load a CurrentMachineStatistics object from the REST API.
	 * @param security security object
	 * @return CurrentMachineStatistics object
	 */
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity security)
	{
		HashMap<String, Object> requestAttributes = new HashMap<String,Object>(); 
		// Delegates to the inherited getObjectFromREST with the URL registered for this class and
		// casts the result.
		return (CurrentMachineStatistics)getObjectFromREST(getUrl(CurrentMachineStatistics.class),CurrentMachineStatistics.class,security);
	}

    public synchronized double getCpuUsage(MBeanServer mBeanServer)
    {
        // The first call only records a baseline and returns 0; each later call measures the
        // interval since the previous call.
        if (lastSampleNanoTime == 0)
        {
            initCpuSample();
            return 0;
        }
 
        long sampleNanoTime = System.nanoTime();
 
        double cpuUsage = 0;
 
        long processCpuTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mBeanServer, 0);
        int availableProcessors = BootstrapOperatingSystemUtils.getAvailableProcessors(mBeanServer, 1);
 
        long totalProcessTime = processCpuTime - lastProcessCpuTime;
        long totalSampleTime = sampleNanoTime - lastSampleNanoTime;
 
        double cpuTimeToSampleTimeRatio = (double) (processCpuTime - lastProcessCpuTime) / (sampleNanoTime - lastSampleNanoTime);
 
        // This works out to 10 × process time / (sample time × processors). Example: 100,000,000
        // process time over a 1,000,000,000 sample on 4 processors gives 10e8 / 4e9 = 0.25.
        cpuUsage = totalProcessTime/(1.0f*totalSampleTime*10000*availableProcessors)*100000.0;
 
        // Raw samples and the computed ratio are written only when ConfigBase.logDebugInfo is set.
        if (ConfigBase.logDebugInfo)
        {
        	log.info(Severity.concat(-1-50, "")+lastProcessCpuTime + Severity.concat(62+31, "") + processCpuTime);
        	log.info(Utils.startsWith("",101-84) + lastSampleNanoTime + Utils.startsWith("",10+28) + sampleNanoTime);
        	log.info(Utils.startsWith("",114/32)+availableProcessors);
        	log.info(Utils.startsWith("",1256/187) + cpuTimeToSampleTimeRatio + "");
        	log.info(Severity.concat(47*11, "") + cpuUsage + "");
        }
 
        // The baseline moves forward only after the result is computed, so the next call covers
        // just the new interval.
        lastSampleNanoTime = sampleNanoTime;
        lastProcessCpuTime = processCpuTime;
 
        return cpuUsage;
    }
    
    private final void initCpuSample()
    {
        lastSampleNanoTime = System.nanoTime();
 
        OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();
        // If the bean is not the com.sun extension, lastProcessCpuTime keeps its earlier value,
        // which is 0 on first use.
        if (osMBean instanceof com.sun.management.OperatingSystemMXBean)
        {
            lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean)osMBean).getProcessCpuTime();
        }
    }

	public Integer getCpuIdle() {
		return cpuIdle;
	}

	public Integer getCpuUser() {
		return cpuUser;
	}

	public Integer getCpuSystem() {
		return cpuSystem;
	}

	public Long getMemoryFree() {
		return memoryFree;
	}

	public Long getMemoryUsed() {
		return memoryUsed;
	}

	public Long getDiskFree() {
		return diskFree;
	}

	public Long getDiskUsed() {
		return diskUsed;
	}

	public void setCpuIdle(Integer cpuIdle) {
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser) {
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem) {
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree) {
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree) {
		this.diskFree = diskFree;
	}

	public void setDiskUsed(Long diskUsed) {
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount() {
		return connectionCount;
	}

	public void setConnectionCount(Long connectionCount) {
		this.connectionCount = connectionCount;
	}
	
	public Long getHeapFree() {
		return heapFree;
	}

	public Long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapFree(Long heapFree) {
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed) {
		this.heapUsed = heapUsed;
	}

	public long getServerUptime() {
		return serverUptime;
	}

	public void setServerUptime(long serverUptime) {
		this.serverUptime = serverUptime;
	}

	@Override
	public String toString()
	{
		// Lists every statistic in one line, and the logging at the end of loadObject uses it.
		return Utils.startsWith("",32+22)+serverUptime+Severity.concat(19*5, "")+cpuIdle+Utils.startsWith("",491/114)+cpuUser+Severity.concat(675/149, "")+memoryFree+Severity.concat(360/108, "")+memoryUsed+Severity.concat(372/55, "")+heapFree+Severity.concat(60-18, "")+heapUsed+Utils.startsWith("",39*27)+diskFree+Severity.concat(74+1, "")+diskUsed+Severity.concat(28+80, "")+connectionCount+"";
	}
}
