/*
 * Backs a web page that shows server log files a page at a time, with optional keyword, filter and
 * date-range limits. loadRESTObjects fills logsConfig with the list of log files and currentLog
 * with one page of lines. It loads them over REST when logSource is "engine", and from local files
 * under the server home otherwise. loadUIData builds the file and option lists, then setUIData
 * copies the page's offsets and header values and turns the tab-separated field row and log lines
 * into HTML cell strings. The paging methods only adjust startOffset, endOffset and count, which
 * the next loadRESTObjects call reads to pick the direction and position.
 */
package com.lanteza.wms.webapp.server;

import com.lanteza.wms.rest.server.logs.ServerLogFileConfig;
import com.lanteza.wms.rest.server.logs.ServerLogFilesConfig;
import com.lanteza.wms.rest.server.logs.ServerLogShortObject;
import com.lanteza.wms.rest.server.logs.ServerLogsConfig;
import com.lanteza.wms.server.ManagerConfiguration;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.springframework.util.StringUtils;

public class LogsModel extends ApplicationModelBase
{
	/**
	 * Heading texts shown above the merged display columns; the severity heading is created with
	 * empty text instead.
	 */
	private static String HEADING_TEXT_DATE = "Date/Time";
	private static String HEADING_TEXT_EVENT = "Event/Category";
	private static String HEADING_TEXT_COMMENT = "Comment";
	private static String HEADING_TEXT_SERVER = "Server/User";
	private static String HEADING_TEXT_MOREINFO = "More Information";

	/**
	 * Keys of the display columns; parseFields stores headings in a TreeMap by these keys, so
	 * their numeric order is the left-to-right order: severity, date, event, server, comment, more
	 * information.
	 */
	private static int SEVERITY_KEY = 0;
	private static int DATE_KEY = 1;
	private static int EVENT_KEY = 2;
	private static int SERVER_KEY = 3;
	private static int COMMENT_KEY = 4;
	private static int MOREINFO_KEY = 5;

	/**
	 * One source column of the log feeding a display column; priority orders it within the column
	 * and, in parseLogLine, picks its formatting (0 bold with a line break, 1 appended, 2 in
	 * parentheses), while more-info entries use their column index as priority and keep the field
	 * name in text.
	 */
	class LogFileHeading implements Comparable<LogFileHeading>
	{
		public int priority;
		public int column;
		public String text;

		public LogFileHeading()
		{
			this.priority = 0;
			this.column = 0;
			this.text = null;
		}

		/**
		 * Compares by priority alone; Collections.sort is stable, so entries of equal priority
		 * keep their order of insertion.
		 */
		@Override
		public int compareTo(LogFileHeading header)
		{
			if (this.priority < header.priority)
				return -1;

			if (this.priority > header.priority)
				return 1;

			return 0;
		}
	}

	/**
	 * One display column: key is one of the *_KEY constants and logColumns lists the file columns
	 * merged into it.
	 */
	class TableHeading
	{
		public int key;
		public String text;

		public TableHeading()
		{
			this.key = 0;
		}

		public String getText()
		{
			return text;
		}

		public List<LogFileHeading> getLogColumns()
		{
			return logColumns;
		}

		/**
		 * Capacity 3 fits the largest fixed group (date, time, tz or event, category, status); the
		 * more-info list grows beyond it as needed.
		 */
		public List<LogFileHeading> logColumns = new ArrayList<LogFileHeading>(3);
	}

	// filter
	protected String logFileName = null;
	/**
	 * Selects which files loadOptions lists, by matching "_" + logType + ".log" in their ids, and
	 * is sent with date-range queries.
	 */
	protected String logType = null;
	protected String logMode = null;
	protected String logSource = null;
	protected String keyword = "";

	// log data
	protected ServerLogFilesConfig logsConfig = null;
	/**
	 * The page loaded by loadRESTObjects, either a date-range result or a single file; set to null
	 * when the REST fetch throws.
	 */
	protected ServerLogFileConfig currentLog = null;

	// header
	protected String logVersion = null;
	protected String logStartDate = null;
	protected String logSoftware = null;
	protected String logDate = null;

	// table headings
	protected List<TableHeading> tableHeadings = null;

	// log lines
	protected List<LogLineModel> logLines = null;

	// navigation
	protected String order = null;
	protected String startDate = null;
	protected String endDate = null;

	// options
	protected boolean reverseDisplay = false;
	protected boolean showInfo = true;
	protected boolean showWarning = true;
	protected boolean showError = true;
	protected boolean showDebug = false;
	/**
	 * Sent with each query and then replaced by the filter string returned with the page in
	 * setUIData.
	 */
	protected String filter = "";

	/**
	 * Bounds of the page last loaded, copied from currentLog; a forward read starts at endOffset
	 * and a backward read at startOffset - 1.
	 */
	private long startOffset = 0;
	private long endOffset = 0;
	/**
	 * Lines to request; the sign sets the direction (negative reads backward), and setUIData
	 * stores the absolute returned count.
	 */
	private long count = 0;
	private long fileLength = 0;
	/**
	 * When these two differ, a date-range query across logs is run instead of a single-file read.
	 */
	private long startDateMS = 0; // time range start date
	private long endDateMS = 0; // time range end date

	// option lists
	private List<String> logTypeOptions = new ArrayList<String>();
	private List<String> logModeOptions = new ArrayList<String>();
	/**
	 * Filled together with logFiles by loadOptions, so entry i of each describes the same file.
	 */
	private List<String> startDateOptions = new ArrayList<String>();

	private List<ServerLogShortObject> logFiles = new ArrayList<ServerLogShortObject>();

	public LogsModel()
	{
	}

	public LogsModel(String logType, String logMode)
	{
		this.logType = logType;
		this.logMode = logMode;
	}

	public LogsModel(String logType, String logMode, String logFile)
	{
		this.logType = logType;
		this.logMode = logMode;
		this.logFileName = logFile;
	}

	/**
	 * Zero offsets make the next forward read begin at the start of the log.
	 */
	public void firstPage()
	{
		startOffset = 0;
		endOffset = 0;
	}

	/**
	 * Negating the positive count that setUIData leaves makes the next load read backward from
	 * startOffset - 1.
	 */
	public void prevPage()
	{
		count = -count;
	}

	/**
	 * Nothing to change: a positive count already reads forward from endOffset.
	 */
	public void nextPage()
	{
	}

	/**
	 * A backward read from Long.MAX_VALUE - 1 after the pre-decrement in loadRESTObjects asks for
	 * the final lines of the log.
	 */
	public void lastPage()
	{
		startOffset = Long.MAX_VALUE;
		endOffset = 0;
		count = -count;
	}

	public String getLogFileName()
	{
		return logFileName;
	}

	public void setLogFileName(String logFileName)
	{
		this.logFileName = logFileName;
	}

	public String getLogType()
	{
		return logType;
	}

	public void setLogType(String logType)
	{
		this.logType = logType;
	}

	public String getLogMode()
	{
		return logMode;
	}

	public void setLogMode(String logMode)
	{
		this.logMode = logMode;
	}

	public String getLogSource()
	{
		return logSource;
	}

	public void setLogSource(String logSource)
	{
		this.logSource = logSource;
	}

	public String getStartDate()
	{
		return startDate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public String getEndDate()
	{
		return endDate;
	}

	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}

	public List<String> getLogTypeOptions()
	{
		return logTypeOptions;
	}

	public List<String> getLogModeOptions()
	{
		return logModeOptions;
	}

	public List<String> getStartDateOptions()
	{
		return startDateOptions;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}

	public ServerLogFilesConfig getLogsConfig()
	{
		return logsConfig;
	}

	public void setLogsConfig(ServerLogFilesConfig logsConfig)
	{
		this.logsConfig = logsConfig;
	}

	public List<LogLineModel> getLogLines()
	{
		return logLines;
	}

	public long getStartOffset()
	{
		return startOffset;
	}

	public void setStartOffset(long startOffset)
	{
		this.startOffset = startOffset;
	}

	public long getEndOffset()
	{
		return endOffset;
	}

	public void setEndOffset(long endOffset)
	{
		this.endOffset = endOffset;
	}

	public long getCount()
	{
		return count;
	}

	public void setCount(long count)
	{
		this.count = count;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public long getStartDateMS()
	{
		return startDateMS;
	}

	public void setStartDateMS(long startDateMS)
	{
		this.startDateMS = startDateMS;
	}

	public long getEndDateMS()
	{
		return endDateMS;
	}

	public void setEndDateMS(long endDateMS)
	{
		this.endDateMS = endDateMS;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public String getOrder()
	{
		return order;
	}

	public void setOrder(String order)
	{
		this.order = order;
	}

	public String getLogVersion()
	{
		return logVersion;
	}

	public void setLogVersion(String logVersion)
	{
		this.logVersion = logVersion;
	}

	public String getLogStartDate()
	{
		return logStartDate;
	}

	public void setLogStartDate(String logStartDate)
	{
		this.logStartDate = logStartDate;
	}

	public String getLogSoftware()
	{
		return logSoftware;
	}

	public void setLogSoftware(String logSoftware)
	{
		this.logSoftware = logSoftware;
	}

	public String getLogDate()
	{
		return logDate;
	}

	public void setLogDate(String logDate)
	{
		this.logDate = logDate;
	}

	public List<TableHeading> getTableHeadings()
	{
		return tableHeadings;
	}

	public List<ServerLogShortObject> getLogFiles()
	{
		return logFiles;
	}

	public boolean isReverseDisplay()
	{
		return reverseDisplay;
	}

	public void setReverseDisplay(boolean reverseDisplay)
	{
		this.reverseDisplay = reverseDisplay;
	}

	public boolean isShowInfo()
	{
		return showInfo;
	}

	public void setShowInfo(boolean showInfo)
	{
		this.showInfo = showInfo;
	}

	public boolean isShowWarning()
	{
		return showWarning;
	}

	public void setShowWarning(boolean showWarning)
	{
		this.showWarning = showWarning;
	}

	public boolean isShowError()
	{
		return showError;
	}

	public void setShowError(boolean showError)
	{
		this.showError = showError;
	}

	public boolean isShowDebug()
	{
		return showDebug;
	}

	public void setShowDebug(boolean showDebug)
	{
		this.showDebug = showDebug;
	}

	/**
	 * Adds the fixed type and mode choices, then one date option per matching log file; e.g. a
	 * file of 13631488 bytes whose id ends in ".log" gives "current (13MB)", while other files
	 * show their start date formatted as dd MMM yyyy.
	 */
	@Override
	public void loadOptions()
	{
		logTypeOptions.add("access");
		logTypeOptions.add("error");

		logModeOptions.add("historical");
		logModeOptions.add("realTime");

		if (logsConfig != null)
		{
			List<ServerLogShortObject> files = logsConfig.getServerLogFiles();
			for (int i = 0; i < files.size(); i++)
			{
				ServerLogShortObject so = files.get(i);
				// The id only has to contain the pattern, so files whose ids continue after ".log"
				// also match; those that end in ".log" are labelled current.
				if (so.getId().contains("_" + this.logType + ".log"))
				{
					Date date = new Date(so.getStartDateMS());
					SimpleDateFormat dtf = new SimpleDateFormat("dd MMM yyyy", currentLocale);
					String entry = null;
					if (so.getId().endsWith(".log"))
						entry = "current" + formatFileSize(so.getFileSize());
					else
						entry = dtf.format(date) + formatFileSize(so.getFileSize());
					startDateOptions.add(entry);
					logFiles.add(so);
				}
			}
		}

	}

	/**
	 * Returns false only when the REST page fetch throws; the local branch returns true.
	 */
	@Override
	public boolean loadRESTObjects()
	{
		boolean retVal = true;

		if (logSource.equals("engine"))
		{
			logsConfig = ServerLogFilesConfig.getObjectFromREST(getClientSecurity());
			try
			{
				if (startDateMS != endDateMS)
				{
					// A non-negative count reads forward from endOffset; a negative one
					// pre-decrements startOffset, changing the field, and reads backward from
					// there.
					if (count >= 0)
						this.currentLog = ServerLogsConfig.getObjectFromREST(this.logType, endOffset, count, filter, false, keyword, startDateMS, endDateMS, getClientSecurity());
					else
						this.currentLog = ServerLogsConfig.getObjectFromREST(this.logType, --startOffset, count, filter, false, keyword, startDateMS, endDateMS, getClientSecurity());
				}
				else if (this.logFileName != null)
				{
					if (count >= 0)
						this.currentLog = ServerLogFileConfig.getObjectFromREST(this.logFileName, endOffset, count, filter, false, keyword, getClientSecurity());
					else
						this.currentLog = ServerLogFileConfig.getObjectFromREST(this.logFileName, --startOffset, count, filter, false, keyword, getClientSecurity());
				}
			}
			catch (Exception e)
			{
				this.currentLog = null;
				retVal = false;
			}
		}
		else
		{
			this.logsConfig = new ServerLogFilesConfig();
			// A static field, so the base path set here applies to every ServerLogFilesConfig.
			ServerLogFilesConfig.wowzaBasePath = ManagerConfiguration.getServerHome() + File.separator;
			this.logsConfig.loadObject();
			if (startDateMS != endDateMS)
			{
				this.currentLog = new ServerLogsConfig();
				// The first character of the built query string is dropped before it is passed as
				// the query parameter.
				this.currentLog.setQueryParam(ServerLogsConfig.buildQueryString(count >= 0 ? endOffset : --startOffset, count, filter, false, keyword, startDateMS, endDateMS).substring(1));
				this.currentLog.loadObject();
			}
			// Not an else branch: when a file name is set alongside a date range, this load
			// replaces the range result in currentLog.
			if (this.logFileName != null)
			{
				this.currentLog = new ServerLogFileConfig();
				this.currentLog.setLogName(this.logFileName);
				this.currentLog.setQueryParam(ServerLogFileConfig.buildQueryString(count >= 0 ? endOffset : --startOffset, count, filter, false, keyword).substring(1));
				this.currentLog.loadObject();
			}
		}

		return retVal;
	}

	/**
	 * Loads options and page data only after the base class load succeeds.
	 */
	@Override
	public boolean loadUIData()
	{
		boolean retVal = false;

		if (super.loadUIData())
		{
			loadOptions();

			retVal = this.setUIData();
		}

		return retVal;
	}

	/**
	 * Returns true whenever logsConfig exists, even if currentLog is null, in which case lines,
	 * offsets and headings are left as they were.
	 */
	public boolean setUIData()
	{
		boolean retVal = false;

		if (this.logsConfig != null)
		{
			if (this.currentLog != null)
			{
				this.logLines = new ArrayList<LogLineModel>();
				startOffset = this.currentLog.getStartOffset();
				endOffset = this.currentLog.getEndOffset();
				// Taking the absolute value readies count for a forward next page; prevPage and
				// lastPage negate it again.
				count = Math.abs(this.currentLog.getRetLineCount());
				fileLength = this.currentLog.getFileLength();
				this.filter = this.currentLog.getFilterStr();

				this.logVersion = this.currentLog.getLogVersion();
				this.logStartDate = this.currentLog.getLogStartDate();
				this.logSoftware = this.currentLog.getLogSoftware();
				this.logDate = this.currentLog.getLogDate();
				// Headings must be parsed before the lines, because parseLogLine returns null
				// while tableHeadings is null.
				this.tableHeadings = parseFields(this.currentLog.getLogFields());

				List<String> list = this.currentLog.getLogLines();
				// reverseDisplay only reverses the order in which the loaded lines appear; the
				// lines fetched are the same.
				if (reverseDisplay)
				{
					for (int i = list.size() - 1; i >= 0; i--)
					{
						String line = list.get(i);
						LogLineModel model = parseLogLine(line);
						if (model != null)
						{
							logLines.add(model);
						}
					}
				}
				else
				{
					for (int i = 0; i < list.size(); i++)
					{
						String line = list.get(i);
						LogLineModel model = parseLogLine(line);
						if (model != null)
						{
							logLines.add(model);
						}
					}
				}
			}

			retVal = true;
		}

		return retVal;
	}

	/**
	 * Integer division truncates to the largest fitting unit: 1572864 bytes is below one GB but
	 * gives 1 at the MB step, so " (1MB)"; 1023 bytes gives " (1023B)".
	 */
	private String formatFileSize(long size)
	{
		if ((size / 1073741824L) >= 1)
			return String.format(" (%dGB)", size / 1073741824L);
		if ((size / 1048576L) >= 1)
			return String.format(" (%dMB)", size / 1048576L);
		if ((size / 1024L) >= 1)
			return String.format(" (%dKB)", size / 1024L);
		return String.format(" (%dB)", size);
	}

	/**
	 * Replaces the five HTML-special characters with entities so log text can sit inside the
	 * markup built in parseLogLine.
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null for empty lines, comment lines starting with '#', or when no headings exist;
	 * otherwise one cell per heading, in heading order.
	 */
	private LogLineModel parseLogLine(String line)
	{
		LogLineModel retVal = null;

		if (!StringUtils.isEmpty(line) && tableHeadings != null)
		{
			// Strips CR and LF so a trailing line break does not stick to the last column's value.
			line = line.replaceAll("(\\r|\\n)", "");

			if (!line.startsWith("#"))
			{
				retVal = new LogLineModel();

				String[] columns = line.split("\t");

				for (TableHeading th : tableHeadings)
				{
					if (th.key == SEVERITY_KEY || th.key == COMMENT_KEY)
					{
						String text = "";
						int index = th.logColumns.get(0).column;

						// A line with fewer columns than the field row yields an empty cell
						// instead of an index error.
						if (index < columns.length)
							text = escapeHtml(columns[index]);

						retVal.addData(text);
					}
					else if (th.key == DATE_KEY || th.key == EVENT_KEY || th.key == SERVER_KEY)
					{
						String text = "";
						for (LogFileHeading lfh : th.logColumns)
						{
							if (lfh.column < columns.length)
							{
								// Priority 0 resets text, so the sort in parseFields must place it
								// first; date D, time T and tz Z give "<b>D</b><br>T (Z)".
								if (lfh.priority == 0)
									text = "<b>" + escapeHtml(columns[lfh.column]) + "</b><br>";
								if (lfh.priority == 1)
									text += escapeHtml(columns[lfh.column]);
								if (lfh.priority == 2)
								{
									// Without any earlier text, a priority-2 value appears alone,
									// without parentheses.
									if (!StringUtils.isEmpty(text))
										text += " (" + escapeHtml(columns[lfh.column]) + ")";
									else
										text += escapeHtml(columns[lfh.column]);
								}
							}
						}
						retVal.addData(text);
					}
					else if (th.key == MOREINFO_KEY)
					{
						String text = "";
						for (LogFileHeading lfh : th.logColumns)
						{
							// Skips values of "-" and unnamed fields; names x-sname and x-duration
							// with values live and 5 give "<b>x-sname:</b> live,<b>x-duration:</b>
							// 5" after the trailing comma is removed below.
							if ((lfh.column < columns.length) && !StringUtils.isEmpty(lfh.text) && !columns[lfh.column].equals("-"))
							{
								text += "<b>" + escapeHtml(lfh.text) + ":</b> " + escapeHtml(columns[lfh.column]) + ",";
							}
						}
						if (!text.isEmpty() && text.charAt(text.length() - 1) == ',')
							text = text.substring(0, text.length() - 1);
						retVal.addData(text);
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Maps each tab-separated field name to a display column, merging date, event and server
	 * fields into groups; returns null when the row is empty or no field maps to a column.
	 */
	private List<TableHeading> parseFields(String line)
	{
		List<TableHeading> retVal = null;

		TreeMap<Integer, TableHeading> tableHeadingsMap = new TreeMap<Integer, TableHeading>();

		if (!StringUtils.isEmpty(line))
		{
			line = line.replaceAll("(\\r|\\n)", "");

			String[] fields = line.split("\t");
			for (int j = 0; j < fields.length; j++)
			{
				String field = fields[j];
				// A repeated x-severity skips this branch and falls to the later checks, so for
				// the engine source it lands in more information; x-comment behaves the same way.
				if (field.equals("x-severity") && !tableHeadingsMap.containsKey(SEVERITY_KEY))
				{
					TableHeading th = new TableHeading();
					th.text = "";
					th.key = SEVERITY_KEY;

					LogFileHeading lfh = new LogFileHeading();
					lfh.column = j;
					lfh.priority = 0;
					th.logColumns.add(lfh);
					tableHeadingsMap.put(SEVERITY_KEY, th);
					continue;
				}
				if (field.equals("date") || field.equals("time") || field.equals("tz"))
				{
					TableHeading th = tableHeadingsMap.get(DATE_KEY);
					if (th == null)
					{
						th = new TableHeading();
						th.text = HEADING_TEXT_DATE;
						th.key = DATE_KEY;
						tableHeadingsMap.put(DATE_KEY, th);
					}

					LogFileHeading lfh = new LogFileHeading();
					lfh.column = j;
					if (field.equals("date"))
						lfh.priority = 0;
					else if (field.equals("time"))
						lfh.priority = 1;
					else
						lfh.priority = 2;
					th.logColumns.add(lfh);
					continue;
				}
				if (field.equals("x-event") || field.equals("x-category") || field.equals("x-status"))
				{
					TableHeading th = tableHeadingsMap.get(EVENT_KEY);
					if (th == null)
					{
						th = new TableHeading();
						th.text = HEADING_TEXT_EVENT;
						th.key = EVENT_KEY;
						tableHeadingsMap.put(EVENT_KEY, th);
					}

					LogFileHeading lfh = new LogFileHeading();
					lfh.column = j;
					if (field.equals("x-event"))
						lfh.priority = 0;
					else if (field.equals("x-category"))
						lfh.priority = 1;
					else
						lfh.priority = 2;
					th.logColumns.add(lfh);
					continue;
				}
				if (field.equals("x-server") || field.equals("x-user"))
				{
					TableHeading th = tableHeadingsMap.get(SERVER_KEY);
					if (th == null)
					{
						th = new TableHeading();
						th.text = HEADING_TEXT_SERVER;
						th.key = SERVER_KEY;
						tableHeadingsMap.put(SERVER_KEY, th);
					}

					LogFileHeading lfh = new LogFileHeading();
					lfh.column = j;
					if (field.equals("x-server"))
						lfh.priority = 0;
					else
						lfh.priority = 1;
					th.logColumns.add(lfh);
					continue;
				}
				if (field.equals("x-comment") && !tableHeadingsMap.containsKey(COMMENT_KEY))
				{
					TableHeading th = new TableHeading();
					th.text = HEADING_TEXT_COMMENT;
					th.key = COMMENT_KEY;

					LogFileHeading lfh = new LogFileHeading();
					lfh.column = j;
					lfh.priority = 0;
					th.logColumns.add(lfh);
					tableHeadingsMap.put(COMMENT_KEY, th);
					continue;
				}
				// Fields that match no group are kept only for the engine source; for other
				// sources they are not shown.
				if (logSource.equals("engine"))
				{
					TableHeading th = tableHeadingsMap.get(MOREINFO_KEY);
					if (th == null)
					{
						th = new TableHeading();
						th.text = HEADING_TEXT_MOREINFO;
						th.key = MOREINFO_KEY;
						tableHeadingsMap.put(MOREINFO_KEY, th);
					}

					LogFileHeading lfh = new LogFileHeading();
					lfh.column = j;
					// Using the column index as priority keeps more-info fields in file order
					// after sorting.
					lfh.priority = j;
					lfh.text = field;
					th.logColumns.add(lfh);
					continue;
				}
			}
			// Sorting puts each group's priority-0 entry first, which parseLogLine relies on.
			if (tableHeadingsMap.containsKey(DATE_KEY))
				Collections.sort(tableHeadingsMap.get(DATE_KEY).logColumns);
			if (tableHeadingsMap.containsKey(EVENT_KEY))
				Collections.sort(tableHeadingsMap.get(EVENT_KEY).logColumns);
			if (tableHeadingsMap.containsKey(SERVER_KEY))
				Collections.sort(tableHeadingsMap.get(SERVER_KEY).logColumns);
			if (tableHeadingsMap.containsKey(MOREINFO_KEY))
				Collections.sort(tableHeadingsMap.get(MOREINFO_KEY).logColumns);
			// TreeMap values come out in ascending key order, which fixes the column order of the
			// table.
			if (tableHeadingsMap.size() > 0)
			{
				retVal = new ArrayList<TableHeading>(tableHeadingsMap.size());
				retVal.addAll(tableHeadingsMap.values());
			}

		}

		return retVal;
	}
}
