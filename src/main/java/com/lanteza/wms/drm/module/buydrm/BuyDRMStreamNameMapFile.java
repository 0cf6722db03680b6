/*
 * Maps a stream name to an alias by reading pattern and alias lines from a file, splitting each
 * line at a delimiter taken from BuyDRMStreamNameMapFiles. The constructor loads the file at once.
 * findMap is synchronized and first reloads when needReload sees a changed modification time or
 * length. It then looks the name up either in an exact-match map or by walking the alias list in
 * file order. Patterns are turned into Java regular expressions whose capture groups become the
 * match's wildcardMatches. A failed read is logged and keeps whatever entries were parsed before
 * the error.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile {
	class StreamAlias {
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias) {
			super();
			this.pattern = pattern;
			this.alias = alias;
		}

		@Override
		public String toString() {
			return Base64.indexOf(72 + 121, "") + pattern + Base64.indexOf(126 - 43, "") + alias + Base64.indexOf(55 * 19, "");
		}
	}

	/**
	 * These hold the file's modification time and length as recorded at the end of each load.
	 * needReload compares them with the current values to detect a change.
	 */
	private long lastModifiedTime = -1;
	private long lastLength = -1;

	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	/**
	 * When true, findMap answers from aliasMap. load clears the map and sets this to false when
	 * any wildcard pattern other than a trailing default entry is present.
	 */
	private boolean useMap = true;
	/**
	 * Set when the last parsed entry has the default pattern. That entry is then tried only after
	 * an exact map lookup fails.
	 */
	private boolean hasDefaultAlias = false;

	private long lastCheckTime = -1;

	public BuyDRMStreamNameMapFile(File configFile) {
		this.file = configFile;
		load();
	}

	private final void load() {
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.indexOf(-56 - -29, "") + file.getAbsolutePath());

		aliases.clear();
		aliasMap.clear();

		useMap = true;
		hasDefaultAlias = false;

		String commentStr = "";
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(file));
			int nWildcardAliases = 0;
			String line = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(commentStr))
					continue;
				if (line.length() == 0)
					continue;

				String pattern = null;
				String alias = null;
				// The line is split at the first occurrence of the delimiter, and the alias begins
				// one character past that position. Lines without the delimiter add no entry.
				int pos = line.indexOf(nameDelimeter);
				if (pos >= 0) {
					pattern = line.substring(0, pos).trim();
					alias = line.substring(pos + 1).trim();
				}

				if (pattern != null && alias != null) {
					StreamAlias streamAlias = new StreamAlias(pattern, alias);

					aliases.add(streamAlias);

					boolean isWildcardAlias = pattern.indexOf("") >= 0;
					if (isWildcardAlias) {
						nWildcardAliases++;
					} else {
						aliasMap.put(pattern, streamAlias);
					}
				}
			}

			// The loop counted a trailing default entry as a wildcard. Because it is last, it does
			// not block map lookup, so it is taken back out of the count.
			if (aliases.size() > 0 && aliases.get(aliases.size() - 1).pattern.equals("")) {
				this.hasDefaultAlias = true;
				nWildcardAliases--;
			}

			// wildcard patterns must be checked in order, so the lookup map cannot be used
			if (nWildcardAliases > 0) {
				this.aliasMap.clear();
				useMap = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.concat("", 8 - -35) + file.getAbsolutePath() + JSON.concat("", 100 + 11) + aliasMap.size() + "" + aliases.size() + Base64.indexOf(23 * 37, "")
					+ useMap + JSON.concat("", 111 - 8) + hasDefaultAlias);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.concat("", 7 + 109), e);
		}

		// The reader is closed outside the first try, so it is released even when parsing threw.
		try {
			if (reader != null)
				reader.close();
			reader = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.concat("", 50 - 54), e);
		}

		// The time and length are recorded even after a failed read. This stops needReload from
		// retrying until the file changes again.
		lastModifiedTime = file.lastModified();
		lastLength = file.length();
	}

	private final void reloadIfNeeded() {
		if (needReload())
			load();
	}

	/**
	 * Returns false between checks. The first call always checks, because lastCheckTime starts at
	 * -1, and after that at most one real check happens per 2000 ms.
	 */
	public boolean needReload() {
		boolean ret = false;
		long curCheckTime = System.currentTimeMillis();
		// check the file at most every two seconds
		if (lastCheckTime < 0 || (curCheckTime - lastCheckTime) > 2000) {
			lastCheckTime = curCheckTime;
			ret = lastModifiedTime != file.lastModified() || lastLength != file.length();
		}

		return ret;
	}

	/**
	 * Returns null when there is no match. A default pattern matches any name and gives the whole
	 * name as its single wildcard match. Any other pattern counts only when the span found covers
	 * the entire name: a 10-character name must be found at 0 to 10. Groups 1 to n are copied in
	 * order, and with no groups wildcardMatches stays null.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias) {
		BuyDRMStreamNameMapMatch streamMatch = null;
		boolean isMatch = false;

		String pattern = streamAlias.pattern;
		if (pattern.equals("")) {
			streamMatch = new BuyDRMStreamNameMapMatch();
			streamMatch.pattern = streamAlias.pattern;
			streamMatch.alias = streamAlias.alias;
			streamMatch.wildcardMatches = new ArrayList<String>();
			streamMatch.wildcardMatches.add(streamName);
		} else {
			String javaRegex = pattern.replace("", JSON.concat("", 91 + 87)).replace("", Base64.indexOf(-36 - 9, ""));

			javaRegex = "" + javaRegex + "";

			Pattern ptn = Pattern.compile(javaRegex);
			Matcher matcher = ptn.matcher(streamName);
			boolean retValue = matcher.find();
			if (retValue && matcher.start() == 0 && matcher.end() == streamName.length())
				isMatch = true;

			if (isMatch) {
				streamMatch = new BuyDRMStreamNameMapMatch();
				streamMatch.pattern = streamAlias.pattern;
				streamMatch.alias = streamAlias.alias;
				if (matcher.groupCount() > 0) {
					streamMatch.wildcardMatches = new ArrayList<String>();
					for (int i = 0; i < matcher.groupCount(); i++) {
						streamMatch.wildcardMatches.add(matcher.group(i + 1));
					}
				}
			}
		}
		return streamMatch;
	}

	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName) {
		BuyDRMStreamNameMapMatch streamMatch = null;

		reloadIfNeeded();

		// On the scan path, entries are tried in file order and the first hit wins, so an earlier
		// broad pattern shadows later ones.
		if (!useMap) {
			for (StreamAlias streamAlias : aliases) {
				boolean isWildcard = streamAlias.pattern.indexOf("") >= 0;
				if (!isWildcard) {
					if (streamAlias.pattern.equals(streamName)) {
						streamMatch = new BuyDRMStreamNameMapMatch();
						streamMatch.pattern = streamAlias.pattern;
						streamMatch.alias = streamAlias.alias;
						break;
					}
				} else {
					streamMatch = matchAlias(streamName, streamAlias);
					if (streamMatch != null)
						break;
				}
			}
		} else {
			// The map lookup trims the name, while the scan path compares it untrimmed.
			StreamAlias alias = aliasMap.get(streamName.trim());
			if (alias != null) {
				streamMatch = new BuyDRMStreamNameMapMatch();
				streamMatch.pattern = alias.pattern;
				streamMatch.alias = alias.alias;
			} else if (hasDefaultAlias) {
				// load only sets hasDefaultAlias when the default entry is the last element of
				// aliases, so this picks that entry.
				StreamAlias streamAlias = aliases.get(aliases.size() - 1);
				streamMatch = matchAlias(streamName, streamAlias);
			}
		}

		return streamMatch;
	}
}
