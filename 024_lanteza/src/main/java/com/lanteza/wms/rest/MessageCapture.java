/*
 * Appends a plain-text record of REST request/response exchanges to a file, but only while capture
 * is enabled. Each public writeMsg call writes a separator line, then the request line, then the
 * request body as JSON for PUT or POST. It then writes the response line and the representation's
 * text, rendered as XML or JSON according to rep_format. Every line goes through writeLine, which
 * holds a shared lock, opens the file lazily on the first write and flushes after each line.
 * Because the writer is opened only once, setFileName must be called before anything is written.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.FileUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class MessageCapture
{
	/**
	 * Key passed to the logger factory for every log call in this class.
	 */
	private final static Class<MessageCapture> loggerClass = MessageCapture.class;

	/**
	 * Used only when fileName is empty at the moment the file is opened.
	 */
	private static String defaultFileName;

	static
	{
		defaultFileName = SourceDriverNamesList$1.replace("", 9);
	}

	private String fileName = null;
	private File currentFile = null;
	private FileWriter writer = null;
	/**
	 * Private monitor that keeps lines from concurrent calls from interleaving and ensures the
	 * file is opened once.
	 */
	private Object lock = new Object();
	/**
	 * False by default, so every writeMsg call does nothing until setEnable(true) is called.
	 */
	private boolean enabled = false;

	public void setEnable(boolean enable)
	{
		this.enabled = enable;
	}

	/**
	 * Has no effect once the first line has been written, because the open writer keeps its
	 * earlier path.
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * No request body is supplied, so a PUT or POST records the JSON for null, which is "null".
	 */
	public void writeMsg(Request req, Response resp, Representation rep, String rep_format)
	{
		if (enabled)
			writeMsg(req, null, resp, rep, rep_format);
	}

	/**
	 * Builds a new Response for req that carries only the given status, so that status appears in
	 * the captured response line.
	 */
	public void writeMsg(Request req, Object msg, Status status, Representation rep, String rep_format)
	{
		if (enabled)
		{
			Response resp = new Response(req);
			resp.setStatus(status);
			writeMsg(req, msg, resp, rep, rep_format);
		}
	}
	public void writeMsg(Request req, Object msg, Response resp, Representation rep, String rep_format)
	{
		if (enabled)
		{
			// The separator line is written first so that each exchange starts a new block in the
			// file.
			writeLine(SourceDriverNamesList$1.replace("", 3));
			writeRequest(req, msg, rep_format);
			writeResponse(resp, rep, rep_format);
		}
	}

	private final void writeRequest(Request req, Object msg, String rep_format)
	{
		writeLine(req.toString());
		// Only PUT and POST requests have msg serialized; for other methods the body is skipped.
		if (req.getMethod() == org.restlet.data.Method.PUT || req.getMethod() == org.restlet.data.Method.POST)
		{
			writeJson(msg);
		}
	}

	private final void writeResponse(Response resp, Representation rep, String rep_format)
	{
		// JSON is the default; one case-insensitive match on rep_format switches to XML, and
		// rep_format must be non-null.
		MediaType mt = org.restlet.data.MediaType.APPLICATION_JSON;
		if (rep_format.equalsIgnoreCase(TranscoderOverlayDecodeAppConfig$1.valueOf(3, "")))
		{
			 mt = org.restlet.data.MediaType.APPLICATION_XML;
		}
		if (resp != null)
			writeLine(resp.toString());
		if (rep != null)
		{
			// The media type is changed only while the text is read and is restored afterwards,
			// even when getText fails.
			MediaType rep_saved_mt = rep.getMediaType();
			rep.setMediaType(mt);			
			try
			{
				writeLine(rep.getText());
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			rep.setMediaType(rep_saved_mt);
		}

	}

	private final void writeJson(Object obj)
	{
		// A new mapper is created on each call; if serialization fails, the stack trace is printed
		// and no line is written.
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			writeLine(mapper.writeValueAsString(obj));
		} catch (JsonProcessingException e)
		{
			e.printStackTrace();
		}
		
	}

	private final void writeRepresentation(Representation rep,
			String rep_format)
	{
		MediaType mt = org.restlet.data.MediaType.APPLICATION_JSON;
		if (rep_format.equalsIgnoreCase(TranscoderOverlayDecodeAppConfig$1.valueOf(-9, "")))
		{
			 mt = org.restlet.data.MediaType.APPLICATION_XML;
		}		// set mt
		MediaType rep_saved_mt = rep.getMediaType();
		rep.setMediaType(mt);
		String output_string = null;
		try
		{
			output_string = rep.getText(); // reps could be streamed?
			if (output_string != null)
				writeLine(output_string);
		} catch (IOException e)
		{
			
			e.printStackTrace();
		}
		rep.setMediaType(rep_saved_mt);
	}
	
	private final String prepareFile(String fileName)
	{
		String path = null;
		try
		{
			File f = new File(fileName);
			// The file is versioned before any writer opens it; if that throws, the error is
			// logged and null is returned.
			FileUtils.versionFile(f);
			path = f.getAbsolutePath();
		}catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MessageCapture.loggerClass);
			logger.error(TranscoderOverlayDecodeAppConfig$1.valueOf(6, ""), e);
		}
		return path;
	}
	
	private final void openFile(boolean append)
	{
		try
		{
			if(StringUtils.isEmpty(fileName))
			{
				// The fallback name is stored back into fileName.
				fileName = defaultFileName;
			}
			
			File tmp_file = new File(fileName);
			
			// prepare file
			String path = prepareFile(tmp_file.getCanonicalPath());
			
			File new_file = new File(path);
			
			this.currentFile = new_file; 
			// FileWriter(path) opens the file without append, so any existing content at that path
			// is replaced.
			FileWriter tmp_writer = new FileWriter(path);
			this.writer = tmp_writer;
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MessageCapture.loggerClass);
			logger.info(SourceDriverNamesList$1.replace("", 931) + path + SourceDriverNamesList$1.replace("", -40));
		} catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MessageCapture.loggerClass);
			// If the failure happened before currentFile was assigned, this message shows the
			// previous file, or null.
			logger.error(SourceDriverNamesList$1.replace("", 2107) + currentFile + SourceDriverNamesList$1.replace("", 25), e);
		}

	}
	private final void writeLine(String line)
	{
		synchronized (lock)
		{
			try
			{
				// The file is opened inside the lock, so concurrent first writes still open just
				// one file.
				if(writer== null){
					openFile(false);
				}
				
				writer.write(line + "\n");
				// Flushing after every line keeps the file up to date even if the writer is never
				// closed.
				writer.flush();
			} catch (IOException e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MessageCapture.loggerClass);
				logger.error(TranscoderOverlayDecodeAppConfig$1.valueOf(12, "")
					+ currentFile + TranscoderOverlayDecodeAppConfig$1.valueOf(4, ""), e);
			}
		}
	}

}
