package com.lanteza.wms.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Command tailLogFile: follows the log file that log4j.properties names and prints each line
 * appended to it. The file is the one of the first root logger appender that has a File setting
 * (else of the first appender that has one); ${name} placeholders are filled from system
 * properties. Each run() prints the complete lines written since the last one; a file that got
 * shorter (rolled over) is read again from its start.
 */
public class BootstrapConsoleLogger
{
	private String propertiesPath = null;
	private File logFile = null;
	/**
	 * Byte offset up to which the file has been read. init() sets it to the file's length, so only
	 * lines appended after start-up are printed.
	 */
	private long position = 0;
	/**
	 * Bytes after the last newline, held until the rest of the line arrives. They are kept as
	 * bytes so a UTF-8 character split across two reads still decodes whole.
	 */
	private ByteArrayOutputStream partialLine = new ByteArrayOutputStream();

	public void setPropertiesPath(String propertiesPath)
	{
		this.propertiesPath = propertiesPath;
	}

	public void init()
	{
		Properties props = new Properties();
		try
		{
			FileInputStream in = new FileInputStream(propertiesPath);
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("BootstrapConsoleLogger.init[" + propertiesPath + "]: " + e.toString());
			return;
		}

		List appenders = new ArrayList();
		// The value reads "LEVEL, appender, ...". Entry 0 is the level, so the loop below starts
		// at 1.
		String root = props.getProperty("log4j.rootLogger", props.getProperty("log4j.rootCategory"));
		if (root != null)
		{
			String parts[] = root.split(",");
			for (int i = 1; i < parts.length; i++)
				appenders.add(parts[i].trim());
		}
		// Sorting the keys makes the fallback order stable, since a Properties key set has no
		// fixed order.
		for (Iterator it = new TreeSet(props.keySet()).iterator(); it.hasNext(); )
		{
			String key = (String)it.next();
			if (key.startsWith("log4j.appender.") && key.endsWith(".File"))
				appenders.add(key.substring("log4j.appender.".length(), key.length() - ".File".length()));
		}

		for (Iterator it = appenders.iterator(); it.hasNext(); )
		{
			String fileName = props.getProperty("log4j.appender." + it.next() + ".File");
			if (fileName != null && fileName.trim().length() > 0)
			{
				logFile = new File(Bootstrap.expandEnvironmentVariables(fileName.trim(), null));
				position = logFile.length();
				System.out.println("Tailing log file: " + logFile);
				break;
			}
		}
	}

	public void run() throws Exception
	{
		// This is reached when init() could not load the file or found no appender with a File.
		if (logFile == null)
			throw new Exception("no file appender in " + propertiesPath);

		// The file may not exist yet; a later run picks it up.
		if (!logFile.exists())
			return;

		long length = logFile.length();
		// A shorter file has been rolled over. The held partial line belongs to the old file, so
		// it is dropped.
		if (length < position)
		{
			position = 0;
			partialLine.reset();
		}
		if (length == position)
			return;

		RandomAccessFile raf = new RandomAccessFile(logFile, "r");
		try
		{
			raf.seek(position);
			// At most 1 MiB is read per run and the rest is left for later runs. The min keeps the
			// int cast in range.
			byte buffer[] = new byte[(int)Math.min(length - position, 1 << 20)];
			raf.readFully(buffer);
			position += buffer.length;
			for (int i = 0; i < buffer.length; i++)
			{
				if (buffer[i] == '\n')
				{
					String line = partialLine.toString("UTF-8");
					// Strips the CR of CRLF line endings.
					if (line.endsWith("\r"))
						line = line.substring(0, line.length() - 1);
					System.out.println(line);
					partialLine.reset();
				}
				else
					partialLine.write(buffer[i]);
			}
		}
		finally
		{
			raf.close();
		}
	}
}
