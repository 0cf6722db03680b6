/*
 * Checks the files an update will replace or delete against the minimum versions in the manifest.
 * installDir, manifest and osFilter must be set before checkVersions(). That method walks the
 * manifest entries for that OS with action "update" or "delete". It records a warning for each
 * missing file and an error for each .jar or .war whose Implementation-Version is below the
 * entry's minimum. The lists start null, are created on first use and are never cleared, so
 * checkVersions() returns false once any error has been recorded on this instance.
 */
package com.lanteza.updatetool.installer;

import com.lanteza.updatetool.manifest.ManifestFileEntry;
import com.lanteza.updatetool.manifest.UpdateManifest;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.jar.JarFile;

public class VersionCheck {

	private String installDir;
	private UpdateManifest manifest;
	private ArrayList<String> errors;
	private ArrayList<String> warnings;

	private String osFilter;
  

	private void addError(String error) {
		if (errors == null)
			errors = new ArrayList<String>();
		
		errors.add(error);
	}

	private void addWarning(String warning) {
		if (warnings == null)
			warnings = new ArrayList<String>();
		
		warnings.add(warning);
	}
	

	public boolean checkVersions() {
		boolean retVal = true;

		ArrayList<String> actionFilters = new ArrayList<String>();
		actionFilters.add("update");
		actionFilters.add("delete");
		Iterator<ManifestFileEntry> itr = manifest.fileIteratorByActionAndOS(osFilter, actionFilters);
		while (itr.hasNext()) {
			try {
				ManifestFileEntry entry = itr.next();
				File file = new File(installDir + File.separator + entry.getDestination());
				if (file.exists()) {
					if (file.getName().toLowerCase().endsWith(".jar") || file.getName().toLowerCase().endsWith(".war")) {
						// A null result (no version attribute or unreadable archive) passes when
						// the minimum is null; otherwise checkVersion throws while splitting it,
						// and the catch below records that as an unexpected error.
						String impVer = getJarOrWarFileVersion(file);
						if (!checkVersion(entry.getMinimumVersion(), impVer))
							addError(String.format(Messages.get("versionCheck.incorrectVersion"), file.getCanonicalPath(),impVer, entry.getMinimumVersion()));						
					}
				} else {
					addWarning(String.format(Messages.get("update.fileNotFound"),file.getCanonicalPath()));
				}
			}
			catch (Exception e) {
				// Any failure on one entry becomes an error, and the loop goes on with the next
				// entry.
				addError("checkVersions() Unexpected error: " + e);
			}			
		}

		if (errors != null)
			retVal = false;

		return retVal;
	}

	/**
	 * Reads the Implementation-Version main attribute; any failure, including an archive without a
	 * manifest, yields null.
	 */
	public static String getJarOrWarFileVersion(File file) {
		String retVal = null;
		try {
			JarFile jar = new JarFile(file);
			java.util.jar.Manifest fileMan = jar.getManifest();
			java.util.jar.Attributes fileAtr = fileMan.getMainAttributes();
			retVal = fileAtr.getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VERSION);
			jar.close();
		}
		catch (Exception e) {
			retVal = null;
		}
		return retVal;
	}
	
	// Compares as plain numbers if possible, otherwise part by part on the dot-separated components
	private boolean checkVersion(String minimumVersion, String currentVersion ) {
		boolean retVal = false;

		if (minimumVersion == null)
			retVal = true;
		else {
			try {
				// Plain numbers compare numerically, e.g. minimum "9" against "12" passes; a value
				// with dots such as "4.4.1" fails to parse and takes the part-by-part path.
				Long minVer = Long.parseLong(minimumVersion);
				Long curVer = Long.parseLong(currentVersion);
				if (minVer <= curVer)
					retVal = true;				
			} catch (Exception e) {
				String[] minVer = minimumVersion.split("\\.");
				String[] curVer = currentVersion.split("\\.");
				// Shared leading parts are compared first; if they are equal, extra non-zero minimum
				// parts fail, so 1.2 against 1.2.5 fails while 1.2.5 against 1.2 passes.
				int dots = Math.min(minVer.length, curVer.length);
				boolean decided = false;
				for (int idx = 0; idx < dots; idx++) {
					retVal = true;
					try {
						// A non-numeric part ends the comparison: it passes only if the two full
						// strings are identical, so "4.4.beta" against "4.4.beta" passes but
						// against "4.4.rc" fails.
						int minDigit = Integer.parseInt(minVer[idx]);
						int curDigit = Integer.parseInt(curVer[idx]);
						if (minDigit > curDigit) {
							retVal = false;
							decided = true;
							break;
						}
						if (minDigit < curDigit) {
							decided = true;
							break;
						}
					} catch (Exception ex) {
						if (!minimumVersion.equals(currentVersion))
							retVal = false;
						decided = true;
						break;
					}
				}
				if (!decided) {
					for (int idx = dots; idx < minVer.length; idx++) {
						// Trailing zero parts of the minimum are ignored, so "4.4.0" against "4.4"
						// passes.
						if (!minVer[idx].matches("0+"))
							retVal = false;
					}
				}
			}
		}
		
		return retVal;
	}

	// Getters and setters 
	public String getInstallDir() {
		return installDir;
	}

	public void setInstallDir(String installDir) {
		this.installDir = installDir;
	}

	public UpdateManifest getManifest() {
		return manifest;
	}

	public void setManifest(UpdateManifest manifest) {
		this.manifest = manifest;
	}


	public String getOsFilter() {
		return osFilter;
	}

	public void setOsFilter(String osFilter) {
		this.osFilter = osFilter;
	}

	public ArrayList<String> getErrors() {
		return errors;
	}

	public ArrayList<String> getWarnings() {
		return warnings;
	}

}
