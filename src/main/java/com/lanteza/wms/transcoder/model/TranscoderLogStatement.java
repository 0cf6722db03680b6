/*
 * Holds one transcoder log message: its severity level, the kind and index of the component it
 * came from, and the statement text.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLogStatement 
{
	public static final String LOGPLACEHOLDER_CONTEXT = "{context}";

	/**
	 * Severity levels are numbered from 1 (debug) to 5 (fatal).
	 */
	public static final int LOGLEVEL_DEBUG = 1;
	public static final int LOGLEVEL_INFO = 2;
	public static final int LOGLEVEL_WARN = 3;
	public static final int LOGLEVEL_ERROR = 4;
	public static final int LOGLEVEL_FATAL = 5;

	public static final int LOGCONTEXTTYPE_SESSION = 0;
	public static final int LOGCONTEXTTYPE_VIDEODECODER = 1;
	public static final int LOGCONTEXTTYPE_VIDEOENCODER = 2;
	public static final int LOGCONTEXTTYPE_AUDIODECODER = 3;
	public static final int LOGCONTEXTTYPE_AUDIOENCODER = 4;
	public static final int LOGCONTEXTTYPE_VIDEOBUFFER = 5;
	public static final int LOGCONTEXTTYPE_VODTRANSCODER = 6;
	public static final int LOGCONTEXTTYPE_VIDEOPIPELINE = 7;
	
	/**
	 * A new statement defaults to info level, session context, index 0 and null text.
	 */
	public int level = LOGLEVEL_INFO;
	public int contextType = LOGCONTEXTTYPE_SESSION;
	public int contextIndex = 0;
	public String statement = null;
}
