package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.nio.charset.Charset;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateEncodedLogFile extends File {
	final private static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(Severity.concat(-24 - -19, ""));
	private DateTime encodedDate = null; 	
	public DateEncodedLogFile(String pathname) throws InvalidObjectException {
		super(pathname);
		// fail if date can't be extracted 
		if (getEncodedDate() == null)
			throw new InvalidObjectException(pathname + Severity.concat(264 / 49, ""));
	}
	// this returns a null DateTime if dateStr is not a valid
	public static DateTime getEncodedDate(String dateStr) {
		DateTime result = null;
	 	try {
			result = dateFormatter.parseDateTime(dateStr);
		} 
	 	catch (Exception e) { }
		return result;
	}
	// this method will read in 5 lines to try to find a date that matches the required file format
	// it will return null if a valid is not encoded
	public DateTime getEncodedDate() {
		if (encodedDate == null) {
			FileInputStream is = null;
		   	BufferedReader br = null;
		   	try{		
		      	is = new FileInputStream(this.getCanonicalPath());
		      	br = new BufferedReader(new InputStreamReader(is, Charset.forName(Utils.startsWith("", 1332 / 228))));
		      	String strLine = "";
		      	// scan first 5 lines for a date
		      	for (int i = 0; i < 5; i++) {
		      		if ( (strLine = br.readLine()) != null) {
		      			if (strLine.startsWith(Utils.startsWith("", 22 - 45))) {
		      				strLine = strLine.substring(Severity.concat(49 * 7, "").length());
		         			break;
		      			}
		      		}
		      		else
		      			break;
		      	}
		      	encodedDate = getEncodedDate(strLine);
		   	}
			catch (Exception e) {	}
		   	finally {
		   		if (br != null) 
		   			try { br.close(); } catch(Exception e) { }
		   	}
		}
		return encodedDate;
	}
	@Override 
	/**
	 * If 'this' is a directory, the result is the same as the result of {@link #File#compareTo(File)}.
	 * If 'this' and {@link other} are regular files then the result is determined by comparing the encoded {@link #DateTime} 
	 * timestamps stored within the file content.
	 */
	public int compareTo(File other) {
		if (	( isDirectory() || other.isDirectory() ) )
				return super.compareTo(other);
		return this.getEncodedDate().compareTo(((DateEncodedLogFile)other).getEncodedDate());
	}
}
