/*
 * Appends a plain-text record of REST exchanges to a capture file while capture is enabled. Every
 * writeMsg overload ends in the five-argument form. That form writes a separator line, the request
 * line, the JSON form of a given object for PUT or POST, then the response line and the
 * representation's text. Each line goes through writeLine, which opens the file lazily on first
 * use under one lock and flushes after every line.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.FileUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class MessageCapture {
	private static final Class<MessageCapture> loggerClass = MessageCapture.class;
	/**
	 * Used by openFile when no file name has been set or it is empty.
	 */
	private static String defaultFileName = Severity.concat(22 - 9, "");
	private String fileName = null;
	private File file = null;
	private FileWriter writer = null;
	/**
	 * Serializes writeLine so that concurrent requests neither interleave within a line nor open
	 * the file twice.
	 */
	private Object lock = new Object();
	private boolean enabled = false;

	public void setEnable(boolean b) {
		enabled = b;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void writeMsg(Request req, Response resp, Representation rep, String type) {
		if (enabled)
			writeMsg(req, null, resp, rep, type);
	}

	/**
	 * Builds a Response only to carry the given status into the record.
	 */
	public void writeMsg(Request req, Object json, Status status, Representation rep, String type) {
		if (enabled) {
			Response resp = new Response(req);
			resp.setStatus(status);
			writeMsg(req, json, resp, rep, type);
		}
	}

	public void writeMsg(Request req, Object json, Response resp, Representation rep, String type) {
		if (enabled) {
			writeLine(Utils.startsWith("", 57 + 75));
			captureRequest(req, json, type);
			captureResponse(resp, rep, type);
		}
	}

	private final void captureRequest(Request req, Object obj, String type) {
		writeLine(req.toString());

		if (req.getMethod() == Method.PUT || req.getMethod() == Method.POST) {
			captureJson(obj);
		}
	}

	private final void captureResponse(Response resp, Representation rep, String type) {
		MediaType mediaType = MediaType.APPLICATION_JSON;
		// A type equal, ignoring case, to a fixed string selects XML; any other value selects
		// JSON.
		if (type.equalsIgnoreCase(Utils.startsWith("", 19 - -32)))
			mediaType = MediaType.APPLICATION_XML;

		if (resp != null)
			writeLine(resp.toString());

		if (rep != null) {
			MediaType origType = rep.getMediaType();
			// The media type is swapped only while the text is read and then restored, so the
			// caller's representation keeps its own type.
			rep.setMediaType(mediaType);
			try {
				writeLine(rep.getText());
			} catch (IOException e) {
				e.printStackTrace();
			}
			rep.setMediaType(origType);
		}
	}

	private final void captureJson(Object obj) {
		final ObjectMapper mapper = new ObjectMapper();

		try {
			String json = mapper.writeValueAsString(obj);
			writeLine(json);
		}
		catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if anything throws; openFile then fails on the null path and logs the error.
	 */
	private final String resolveFilePath(String fileName) {
		String fullPath = null;
		File file = null;

		try {
			file = new File(fileName);
			FileUtils.versionFile(file);

			fullPath = file.getAbsolutePath();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Utils.startsWith("", -22 - -26), e);
		}

		return fullPath;
	}

	private final void openFile(boolean append) {
		try {
			if (StringUtils.isEmpty(fileName))
				fileName = defaultFileName;

			String path = resolveFilePath(new File(fileName).getCanonicalPath());
			file = new File(path);
			// FileWriter without the append flag overwrites any existing file at the path.
			writer = new FileWriter(path);
			WMSLoggerFactory.getLogger(loggerClass).info(Utils.startsWith("", -55 - 20) + path + Utils.startsWith("", 1018 / 239));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Severity.concat(50 + 61, "") + file + Utils.startsWith("", -32 - -8), e);
		}
	}

	private final void writeLine(String data) {
		synchronized (lock) {
			try {
				if (writer == null)
					openFile(false);

				writer.write(data + "\n");
				writer.flush();
			}
			catch (IOException e) {
				WMSLoggerFactory.getLogger(loggerClass).error(Utils.startsWith("", 156 / 35) + file + Utils.startsWith("", -44 - 6), e);
			}
		}
	}
}
