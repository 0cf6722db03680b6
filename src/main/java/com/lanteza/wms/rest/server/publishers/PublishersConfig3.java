/*
 * Serves the server-level publishers list over REST and keeps a process-wide cache of publisher
 * name and password entries read from a text file under the inherited base path.
 * loadPublishPassword refills the shared staticPublishers list when it is first created or when
 * the file's modification time changes, and loadObject and getPublisher both call it before
 * reading that list. addPublisher appends a line, while removePublisher and updatePublisher read
 * the whole file into memory and rewrite it. None of the three touches the cache, so their changes
 * show up on the next timestamp-driven reload.
 */
package com.lanteza.wms.rest.server.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListStrings;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigStrings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "Publishers3")
@WMSConfig(releaseBuild = 15089L, restVerbs = "GET,POST", restLocation = "/v3/servers/{serverName}/publishers", xmlFilename = "")
@WMSDescription(text = "Server Publishers Version 3", get = "Retrieves the list of server Publishers", post = "Adds a new Publisher to the list", postModel = "PublisherConfig")
public class PublishersConfig3 extends ConfigBase {
	/**
	 * Holds this instance's copy of the cached entries, refilled on each loadObject; in XML each
	 * entry is a repeated Publisher element with no wrapping element.
	 */
	@JsonProperty("publishers")
	@JacksonXmlElementWrapper(useWrapping = false)
	@JacksonXmlProperty(localName = "Publisher")
	public List<PublisherConfig3> publishers = new ArrayList<PublisherConfig3>();

	public List<PublisherConfig3> getPublishers() {
		return publishers;
	}

	public void setPublishers(List<PublisherConfig3> publishers) {
		try {
			this.publishers = publishers;
		} catch (Exception e) {
		}
	}

	@Override
	public boolean loadObject() {
		// Must run before addAll: staticPublishers starts as null, and addAll(null) would throw.
		loadPublishPassword();
		// Clearing first keeps repeated loads of the same instance from doubling the list.
		publishers.clear();
		publishers.addAll(staticPublishers);
		return true;
	}

	/**
	 * Shared by every instance and thread; null until the first load allocates it.
	 */
	public static List<PublisherConfig3> staticPublishers = null;
	/**
	 * Modification time of the file at the last check; 0 means none has been recorded yet.
	 */
	protected static long staticVersion = 0;

	private static String getPublishersFilePath() {
		return (wowzaBasePath + TranscoderOverlayDecodeAppConfigStrings.valueOf(1125, ""));
	}

	public static boolean loadPublishPassword() {
		boolean hasChanged = false;
		String filename = getPublishersFilePath();
		// The first call allocates the list and forces a read without recording a timestamp. So
		// with a file time of 5000, call one reads, call two sees 5000 != 0, stores it and reads
		// again, and call three skips the read while the time stays 5000.
		if (staticPublishers == null) {
			hasChanged = true;
			staticPublishers = new ArrayList<PublisherConfig3>();
		}
		if (!hasChanged && (filename != null && !filename.isEmpty())) {
			File file = new File(filename);
			if (file.exists()) {
				long newStaticVersion = staticVersion;
				// The timestamp is stored before reading, so a failed read is not retried until
				// the file changes again.
				staticVersion = file.lastModified();
				if (staticVersion != newStaticVersion)
					hasChanged = true;
			}
		}
		if (hasChanged) {
			// Clearing before the read means a missing or unreadable file leaves the cache empty
			// rather than stale.
			staticPublishers.clear();

			FileInputStream fstream;
			try {
				fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				while ((strLine = br.readLine()) != null) {
					// Lines that pass the prefix check are split on a looked-up separator; lines
					// with fewer than two parts are skipped and parts after the second are
					// ignored.
					if (!strLine.startsWith("")) {
						String[] parts = strLine.split(SourceDriverNamesListStrings.replace("", 70));
						if (parts.length >= 2) {
							PublisherConfig3 publishPassword = new PublisherConfig3();
							publishPassword.setPublisher(parts[0]);
							publishPassword.setPassword(parts[1]);
							staticPublishers.add(publishPassword);
						}
					}
				}
				fstream.close();
			} catch (FileNotFoundException fnf) {
				// A missing file is only logged; the method carries on and still returns true.
				log.warn(SourceDriverNamesListStrings.replace("", 61) + filename, fnf);
			} catch (IOException e) {
				log.warn(SourceDriverNamesListStrings.replace("", 142) + filename, e);
			}

		}
		// Returns true on every path, so callers cannot tell whether a read failed.
		return true;
	}

	public static WMSResponse removePublisher(String name) {
		WMSResponse response = new WMSResponse();
		// In this mode the call reports success without touching the file.
		if (inTradeShowMode) {
			log.warn(SourceDriverNamesListStrings.replace("", 41));
			response.success = true;
			response.message = SourceDriverNamesListStrings.replace("", 481);
			return response;
		}
		try {
			FileInputStream fstream = new FileInputStream(getPublishersFilePath());
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = null;
			String strLine;
			br = new BufferedReader(new InputStreamReader(in));
			List<String> lines = new ArrayList<String>();
			boolean bAdd;
			// A line is dropped only when its first field equals name exactly and
			// case-sensitively; every other line is kept verbatim, and all matching duplicates go.
			while ((strLine = br.readLine()) != null) {
				bAdd = true;
				if (!strLine.startsWith("")) {
					String[] parts = strLine.split(SourceDriverNamesListStrings.replace("", 91));
					if (parts.length >= 2) {
						if (parts[0].equals(name))
							bAdd = false;
					}
				}
				if (bAdd)
					lines.add(strLine);
			}
			fstream.close();
			boolean bFirst = true;

			// Opening with append false truncates the file; lines are joined with a newline
			// between them and none after the last. For example, removing "a" from lines "a p1"
			// and "b p2" leaves just "b p2".
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), false));
			for (String line : lines) {
				if (!bFirst)
					out.newLine();
				out.write(line);
				bFirst = false;
			}
			out.close();
			response.success = true;
			response.message = SourceDriverNamesListStrings.replace("", 25);
		} catch (Exception e) {
			response.message = e.getMessage();
			log.warn(SourceDriverNamesListStrings.replace("", 2135), e);
		}
		return response;
	}

	public static WMSResponse updatePublisher(PublisherConfig3 publisher) {
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode) {
			log.warn(TranscoderOverlayDecodeAppConfigStrings.valueOf(-30, ""));
			response.success = true;
			response.message = TranscoderOverlayDecodeAppConfigStrings.valueOf(209, "");
			return response;
		}
		// Each entry is one line, so an embedded line break would split a value into an extra
		// entry in the file.
		if (hasLineBreak(publisher.getPublisher()) || hasLineBreak(publisher.getPassword())) {
			response.success = false;
			response.message = "Publisher name and password must not contain line breaks";
			return response;
		}
		try {
			FileInputStream fstream = new FileInputStream(getPublishersFilePath());
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = null;
			String strLine;
			br = new BufferedReader(new InputStreamReader(in));
			List<String> lines = new ArrayList<String>();
			while ((strLine = br.readLine()) != null) {
				if (!strLine.startsWith("")) {
					String[] parts = strLine.split(TranscoderOverlayDecodeAppConfigStrings.valueOf(1653, ""));
					if (parts.length >= 2) {
						String username = parts[0];
						// Every line whose first field matches is replaced with name and password
						// joined by a space; if no line matches, the file is rewritten unchanged
						// and success is still reported.
						if (username.equals(publisher.getPublisher()))
							strLine = publisher.getPublisher() + " " + publisher.getPassword();
					}
				}
				lines.add(strLine);
			}
			fstream.close();
			boolean bFirst = true;

			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), false));
			for (String line : lines) {
				if (!bFirst)
					out.newLine();
				out.write(line);
				bFirst = false;
			}
			out.close();
			response.success = true;
			response.message = TranscoderOverlayDecodeAppConfigStrings.valueOf(2079, "");
		} catch (Exception e) {
			response.message = e.getMessage();
			log.warn(TranscoderOverlayDecodeAppConfigStrings.valueOf(259, ""), e);
		}
		return response;
	}

	public static WMSResponse addPublisher(PublisherConfig3 publisher) {
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(TranscoderOverlayDecodeAppConfigStrings.valueOf(89, ""));
			response.success = true;
			response.message = TranscoderOverlayDecodeAppConfigStrings.valueOf(-46, "");
			return response;
		}

		// Null values pass this check and are handled by the null and empty check below.
		if (hasLineBreak(publisher.publisher) || hasLineBreak(publisher.privatePassword)) {
			response.success = false;
			response.message = "Publisher name and password must not contain line breaks";
			return response;
		}

		// A null or empty name or password writes nothing, and success is not set here.
		if (publisher.getPublisher() != null && publisher.getPrivatePassword() != null && publisher.getPublisher().length() != 0 && publisher.getPrivatePassword().length() != 0) {
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), true));
				// Writing the newline first fits the rewrite methods, which leave no trailing
				// newline, so the new entry starts its own line; an empty file gets a blank first
				// line. No duplicate-name check is made.
				out.newLine();
				out.write(publisher.publisher + " " + publisher.privatePassword);
				out.close();
				response.success = true;
			} catch (IOException e) {
				response.message = e.getMessage();
				log.warn(TranscoderOverlayDecodeAppConfigStrings.valueOf(5, ""), e);
			}
		}
		return response;
	}

	private static boolean hasLineBreak(String value) {
		return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
	}

	/**
	 * Reloads first if the file changed, then returns the first exact name match in file order, or
	 * null if none matches.
	 */
	public static PublisherConfig3 getPublisher(String publisher) {
		loadPublishPassword();
		PublisherConfig3 found = null;
		for (PublisherConfig3 currentPublisher : staticPublishers) {
			if (currentPublisher.getPublisher().equals(publisher)) {
				found = currentPublisher;
				break;
			}
		}
		return found;
	}

	@Override
	public Representation post(Representation entity) {
		PublisherConfig3 pass3 = new PublisherConfig3();
		// Parsing and adding are delegated to a fresh PublisherConfig3, whose status and, on
		// error, XML exception body are copied onto this response.
		Representation ret = pass3.post(entity, getRequest());
		setStatus(pass3.getStatus());
		if (pass3.currentException != null)
			getResponse().setEntity(pass3.currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
	}

	public static PublishersConfig3 getObjectFromREST(WMSClientSecurity wmsClientSecurity) {
		try {
			// Any failure while fetching or casting yields null rather than an exception.
			return (PublishersConfig3) getObjectFromREST(getUrl(PublishersConfig3.class), PublishersConfig3.class, wmsClientSecurity);
		} catch (Exception e) {
			return null;
		}
	}

}
