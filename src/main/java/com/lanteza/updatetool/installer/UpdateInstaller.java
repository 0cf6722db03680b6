/*
 * Runs an in-place update or uninstall of an installation from the command line. start parses
 * arguments, compares build numbers read from the Implementation-Version of a version jar in the
 * install and source trees, optionally asks for confirmation and EULA acceptance, derives the OS
 * filter from a system property, then calls run. run loads a manifest bundled on the classpath,
 * zips the files that will change into a backup, runs PRE actions, copies and deletes files,
 * resets permissions and runs POST actions, restoring the backup when a step fails. Uninstall
 * restores a chosen backup instead, and the -c flag builds a merged manifest and exits.
 */
package com.lanteza.updatetool.installer;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.lanteza.updatetool.installer.IUpdateAction.UpdateStage;
import com.lanteza.updatetool.installer.IUpdateAction.UpdateType;
import com.lanteza.updatetool.manifest.ManifestActionEntry;
import com.lanteza.updatetool.manifest.ManifestFileEntry;
import com.lanteza.updatetool.manifest.UpdateManifest;
import com.lanteza.updatetool.manifest.builder.ManifestBuilder;
import com.lanteza.updatetool.manifest.builder.ManifestBuilderConfig;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class UpdateInstaller
{
	/**
	 * Relative path of the version jar; it is joined to the install and source directories and
	 * matched as a suffix of entry names inside backup zips.
	 */
	private static final String WMS_VERSION_JAR = "lib/wms-bootstrap.jar";

	private boolean isUninstall = false;

	/**
	 * System.console() returns null when no terminal is attached, for example when input is piped,
	 * so readLine then falls back to the scanner.
	 */
	private final Console console = System.console();
	private final Scanner scanner = new Scanner(System.in);
	private UpdateManifest updateManifest = null;
	/**
	 * Both defaults are relative to the working directory; the getters turn them into absolute
	 * paths on first use because they begin with ".".
	 */
	private String installDir = "../../..";
	private String sourceDir = "../files";
	/**
	 * Set by -e and used as the base folder for the permission scripts; while null, the scripts
	 * are looked up relative to the working directory.
	 */
	private String executingDir = null;
	/**
	 * Set in start to "windows", "linux" or "mac"; it selects manifest file and action entries and
	 * the script variant that runs.
	 */
	private String osFilter = null;

	/**
	 * installedBuild and updateBuild are set during version validation, and rollbackBuild starts
	 * equal to installedBuild until uninstall replaces it with the build found in the chosen
	 * backup. Update actions get installedBuild to updateBuild, rollback actions get updateBuild
	 * to rollbackBuild.
	 */
	private int rollbackBuild = -1;
	private int installedBuild = -1;
	private int updateBuild = -1;

	private Logger log = null;

	private static final String NOTICES_TXT_FILENAME = "/notices.txt";
	private static final String EULA_TXT_FILENAME = "/eula.txt";
	private static final String UPDATE_MANIFEST_FILENAME = "/updatemanifest.umf";

	/**
	 * Only a path starting with "." is resolved; getAbsolutePath prefixes the working directory
	 * without collapsing "..", so "../../.." from /a/b/c becomes "/a/b/c/../../..". The resolved
	 * value is stored back, so methods that read the field directly see the absolute path once
	 * this getter has run, which start does before run.
	 */
	public String getInstallDir() {
		if(installDir.startsWith("."))
		{
			installDir = new File(installDir).getAbsolutePath().replaceAll("\\\\", "/");
		}
		
		return installDir;
	}

	public void setInstallDir(String installDir) {
		// The regex "\\\\" matches one backslash, so Windows paths are stored with forward
		// slashes.
		this.installDir = installDir.replaceAll("\\\\", "/");
	}

	public String getSourceDir() {
		if(sourceDir.startsWith("."))
		{
			sourceDir = new File(sourceDir).getAbsolutePath().replaceAll("\\\\", "/");
		}
		return sourceDir;
	}

	public void setSourceDir(String sourceDir) {
		// No slash conversion here; start converts the -i value before passing it in.
		this.sourceDir = sourceDir;
	}

	public void setUninstall(boolean isUninstall) {
		log.debug("uninstall set to: " + isUninstall);
		this.isUninstall = isUninstall;
	}

	public boolean isUninsitall()
	{
		return isUninstall;
	}

	public String getOsFilter() {
		return osFilter;
	}

	public void setOsFilter(String osFilter) {
		this.osFilter = osFilter;
	}

	public static void main(String[] args) {
		UpdateInstaller installer = new UpdateInstaller();
		installer.start(args);
	}

	/**
	 * With no arguments only the usage text is printed. Flags are matched by prefix, so "-dir"
	 * counts as -d; -d, -e and -i take the following argument as their value, and unrecognised
	 * arguments are ignored. -noeula and -noninteractive are compared in lower case.
	 */
	public void start(String args[]) {
		configureLogging();
		if (args.length > 0)
		{
			boolean displayEULA = true;
			boolean interactive = true;
			boolean createManifest = false;

            for(int argc = 0; argc < args.length; argc++)
			{
                if (args[argc].startsWith("-d"))
				{
                    argc++;
                    setInstallDir(args[argc]);
                }
                else if(args[argc].startsWith("-u"))
				{
                    setUninstall(true);
                }
                else if (args[argc].startsWith("-c"))
				{
                    createManifest = true;
                }
				else if (args[argc].startsWith("-e"))
				{
                	argc++;
					executingDir = args[argc].replaceAll("\\\\", "/");
					log.info("Using execution dir: " + new File(executingDir).getAbsolutePath());
                }
                else if (args[argc].toLowerCase().startsWith("-noeula"))
				{
                	displayEULA = false;
                    log.info(Messages.get("update.skipEula"));
                }
                else if(args[argc].toLowerCase().startsWith("-noninteractive"))
				{
                	interactive = false;
                	log.info(Messages.get("update.skipNonInteractive"));
                }
				else if(args[argc].toLowerCase().startsWith("-i"))
				{
					argc++;
					setSourceDir(args[argc].replaceAll("\\\\", "/"));
					log.info("Using source dir: " + getSourceDir());
				}
                else if (args[argc].startsWith("-h"))
				{
                    printUsage();
                    System.exit(0);
                }
            }

			// Manifest creation skips all version checks and returns without calling System.exit.
			if(createManifest)
			{
				log.info("Creating Manifest new manifest from " + getInstallDir() + " and exiting.");
				createManifest();
				return;
			}

			String versionFileName = getInstallDir() + "/" + WMS_VERSION_JAR;
			String updateVersionFileName = getSourceDir() + "/" + WMS_VERSION_JAR;

			// Validation also returns false when either version jar cannot be read, which ends the
			// process with -1.
			if (validateUpdateVersionGreaterThanInstalledVersion(versionFileName,
					updateVersionFileName))
			{
				String installDirName = null;
				String installedVersionStr = null;
				try
				{
					// getCanonicalFile and getVersionString both throw IOException when the
					// install tree or its version jar is missing, which is reported as a missing
					// install directory.
					File test = new File(getInstallDir());
					installDirName = test.getCanonicalFile().toString();

					installedVersionStr = getVersionString(versionFileName);

					log.info("");
					if(isUninstall)
					{
						log.info(String.format(Messages.get("update.uninstallVersion"), installedVersionStr));
						log.info("");
						log.info(String.format(Messages.get("update.uninstallationDir"), installDirName));
					}
					else
					{
						log.info(String.format(Messages.get("update.updateInstallDir"), installDirName));
						log.info("");
						log.info(String.format(Messages.get("update.currentVersion"), installedVersionStr));
						log.info("");
						log.info(String.format(Messages.get("update.newVersion"), getVersionString(updateVersionFileName)));
					}
					log.info("");
				}
				catch (IOException e)
				{
					log.error(String.format(Messages.get("update.installDirDNE"), getInstallDir()));
					System.exit(-1);
				}

				// Uninstall skips these prompts, but rollback still asks the continue question
				// because uninstall calls it with askUser set.
				if (interactive && !isUninstall)
				{
					if(userWantsToAbort())
					{
						log.info(Messages.get("update.userAborted"));
						System.exit(-1);
					}

					if (displayEULA)
					{
						displayNotices();
						if (!acceptEULAIfPresent())
						{
							log.info(Messages.get("update.userDeclinedEULA"));
							System.exit(-1);
						}
					}
				}

				// The property value is matched by prefix ("win", "linux", "osx"); an absent or
				// unmatched value stops the process because no manifest entries or scripts could
				// be chosen.
				String os = System.getProperty("com.lanteza.wms.native.base");

				if(os != null)
				{
					if(os.startsWith("win"))
					{
						setOsFilter("windows");
					}
					else if(os.startsWith("linux"))
					{
						setOsFilter("linux");
					}
					else if(os.startsWith("osx"))
					{
						setOsFilter("mac");
					}
					else
					{
						log.error(Messages.get("update.unknownOS"));
						System.exit(-1);
					}
				}
				else
				{
					log.error(Messages.get("update.unknownOS"));
					System.exit(-1);
				}

				log.info(String.format(Messages.get("update.detectedOS"), getOsFilter()));
				run();
			}
			else
			{
				System.exit(-1);
			}
		}
		else
		{
			printUsage();
		}
	}

	public String toVersionString(String specTitle, String specVersion, String implVersion) {
		// For example ("Server", "4.1", "12000") gives "Server 4.1 - Build 12000"; an absent
		// attribute appears as "null".
		return String.format("%s %s - Build %s", specTitle, specVersion, implVersion);
	}

	public String getVersionString(String versionFileName) throws IOException {
		JarFile instJar = new JarFile(versionFileName);
		Manifest mf = instJar.getManifest();
		Attributes fileAtr = mf.getMainAttributes();
		String installedVersion = toVersionString(fileAtr.getValue(Name.SPECIFICATION_TITLE), fileAtr.getValue(Name.SPECIFICATION_VERSION), fileAtr.getValue(Name.IMPLEMENTATION_VERSION));
		return installedVersion;
	}

	/**
	 * Parses Implementation-Version in base 10. A non-numeric value such as "4.0.1", or an absent
	 * attribute (parseInt of null throws NumberFormatException), is logged and yields
	 * Integer.MAX_VALUE.
	 */
	public int getBuildNumber(String versionFileName) throws IOException
	{
		int installedVersion = Integer.MAX_VALUE;
		try
		{
			installedVersion = Integer.parseInt(getJarManifestProperty(versionFileName, Name.IMPLEMENTATION_VERSION), 10);
		}
		catch(NumberFormatException e)
		{
			log.error(String.format(Messages.get("update.errorReadingFileVersion"), versionFileName), e);
		}
		return installedVersion;
	}

	/**
	 * Returns null when the jar's main manifest section lacks the attribute.
	 */
	public String getJarManifestProperty(String jarFilename, Attributes.Name property) throws IOException
	{
		String retVal = null;

		JarFile instJar = new JarFile(jarFilename);
		Manifest mf = instJar.getManifest();
		Attributes fileAtr = mf.getMainAttributes();
		if(fileAtr.containsKey(property))
		{
			retVal = fileAtr.getValue(property);
		}
		return retVal;
	}

	/**
	 * Must run before anything logs, since log stays null until the end. The properties resource
	 * name is relative to this class's package; when it is absent, Properties.load(null) throws
	 * and BasicConfigurator sets up plain console logging.
	 */
	private void configureLogging()
	{
		try
		{
			Properties prop = new Properties();
			prop.load(UpdateInstaller.class.getResourceAsStream("log4j.properties"));
			PropertyConfigurator.configure(prop);
		}
		catch(Exception e)
		{
			BasicConfigurator.configure();
		}

		log = Logger.getLogger(UpdateInstaller.class);
	}

    /**
     * Two gates: the text before the first "." of the installed Implementation-Version must parse
     * to at least 4, then the update build must be at least the installed build. Equal builds
     * pass, which lets uninstall run with the same package. For installed "12000" and update
     * "12500", the major part 12000 passes and 12500 >= 12000 returns true. Any exception returns
     * false.
     */
    private boolean validateUpdateVersionGreaterThanInstalledVersion(String versionFileName, String updateVersionFileName)
    {
        try
		{
            String wowzaVersion = getJarManifestProperty(versionFileName, Name.IMPLEMENTATION_VERSION);
            String[] versionBits = wowzaVersion.split("\\.");
            if (versionBits.length >= 0)
            {
                int majorVersion = Integer.parseInt(versionBits[0]);
                if (majorVersion < 4)
                {
                	log.error(Messages.get("update.oldVersionWMS"));
                    return false;
                }
            }

			// These assignments are the only place the build fields are filled before run uses
			// them as action arguments.
			installedBuild = getBuildNumber(versionFileName);
			rollbackBuild = installedBuild;
			updateBuild = getBuildNumber(updateVersionFileName);

            if(updateBuild >= installedBuild)
            {
				return true;
			}
            log.error(Messages.get("update.installedNewerThanUpdateVersion"));
			log.info(String.format(Messages.get("update.installedVersion"), installedBuild));
			log.info(String.format(Messages.get("update.updateVersion"), updateBuild));
            return false;
        }
        catch (Exception e)
		{
        	log.warn(Messages.get("update.errorDetectingVersion"));
			log.debug(Messages.get("update.debugErrorDetectingVersion"), e);
			return false;
        }
    }

	/**
	 * Requires the installed version string to equal the one in the source tree, so only the
	 * installed update can be removed. Backups are probed as <version>.zip, <version>-1.zip,
	 * <version>-2.zip and so on, stopping at the first gap, and stored under keys 0, 1, 2. For
	 * example, v.zip and v-1.zip give keys 0 and 1, and the user picks one.
	 */
	private void uninstall()
	{
		if(!installedVersionSameAsUpdateVersion())
		{
			log.error(String.format(Messages.get("update.uninstallVersionDoesNotMatch")));
			return;
		}

		String backupDir = installDir + "/" + "updates" + "/" + "backup" + "/";
		String name = backupDir + ReleaseInfo.getVersion() + ".zip";
		File restoreFrom = new File(name);
		Map<Integer, File> indexToFile = new HashMap<Integer, File>();
		int attempt = 0;
		while (restoreFrom.exists())
		{
			log.info(String.format(Messages.get("update.detectedBackupFile"), restoreFrom.getName()));
			indexToFile.put(attempt, restoreFrom);
			// The pre-increment means the second probe uses suffix -1 while its file, if present,
			// is stored under key 1.
			restoreFrom = new File(backupDir + ReleaseInfo.getVersion() + "-" + ++attempt + ".zip");
		}

		// A single backup is used without a listing, though rollback still asks before continuing.
		if (indexToFile.size() == 1)
		{
			// restore
			try
			{
				log.info(String.format(Messages.get("update.restoreFromFile"), indexToFile.get(0).getCanonicalPath()));
				log.info(String.format(Messages.get("update.restoreToVersion"), getVersionFromFile(indexToFile.get(0))));
				// rollbackBuild becomes the backup's build so rollback actions get it as the
				// target build.
				rollbackBuild = getBuildNumberFromFile(indexToFile.get(0));
				if (rollback(indexToFile.get(0).getCanonicalPath(), true))
				{
					log.info(Messages.get("update.restoreComplete"));
				}
			}
			catch (IOException e)
			{
				log.error(String.format(Messages.get("update.errorRestoring"), indexToFile.get(0).getAbsolutePath()), e);
			}
		}
		else if (indexToFile.size() > 1)
		{
			try
			{
				restoreFrom = getFileFromUser(indexToFile);
				log.info(String.format(Messages.get("update.restoreFromFile"), restoreFrom.getCanonicalPath()));
				log.info(String.format(Messages.get("update.restoreToVersion"), getVersionFromFile(restoreFrom)));
				rollbackBuild = getBuildNumberFromFile(restoreFrom);
				if (rollback(restoreFrom.getCanonicalPath(), true))
				{
					log.info(Messages.get("update.restoreComplete"));
				}
			}
			catch (IOException e)
			{
				log.error(String.format(Messages.get("update.errorRestoring"), restoreFrom.getAbsolutePath()), e);
			}
		}
		else
		{
			log.warn(Messages.get("update.noBackupFilesFound"));
		}
	}

	private void run()
	{
		// A manifest that fails to load ends run with only the logged error and no changes.
		if (loadManifest())
		{
			if(isUninstall)
			{
				uninstall();
				return;
			}

			log.info(Messages.get("update.checkVersions"));
			VersionCheck checker = new VersionCheck();
			checker.setOsFilter(getOsFilter());
			checker.setInstallDir(installDir);
			checker.setManifest(updateManifest);
			// On failure, errors and warnings go only to the debug log and no file has been
			// touched yet.
			if (!checker.checkVersions())
			{
				ArrayList<String> errors = checker.getErrors();
				if (errors != null)
				{
					for(String error : errors)
					{
						log.debug("Error: " + error);
					}
				}
				ArrayList<String> warnings = checker.getWarnings();
				if (warnings != null)
				{
					for(String warning : warnings)
					{
						log.debug("Warning: " + warning);
					}
				}
				log.error(Messages.get("update.failedVersionCheck"));
			}
			else
			{
				// The backup has to exist before any action or file change, because every failure
				// path below restores from this name; backupFiles exits the process when it fails.
				String backupName = backupFiles();

				try
				{
					log.info(Messages.get("update.updateProceeding"));

					// When PRE actions fail no files have changed, so only the ROLLBACK PRE stage
					// runs and the backup is not unpacked. An exception while copying or deleting
					// does restore the backup.
					if(runActions(IUpdateAction.UpdateType.UPDATE, IUpdateAction.UpdateStage.PRE))
					{
						updateOrCreateFiles();
						deleteFiles();
					}
					else
					{
						// pre failed, don't do any files, just do the rollback 'pre'
						log.error(Messages.get("update.actionFailed"));
						runActions(IUpdateAction.UpdateType.ROLLBACK, IUpdateAction.UpdateStage.PRE);
						return;
					}
				}
				catch (Exception e)
				{
					log.error(Messages.get("update.cannotComplete"));
					log.debug(Messages.get("update.generalError"), e);
					rollback(backupName, false);
					return;
				}

				// make sure we got it all no matter what
				updateFileOwnerAndPermissions(getInstallDir());

				// POST failure comes after files were replaced, so it restores the backup without
				// prompting.
				if (runActions(IUpdateAction.UpdateType.UPDATE, IUpdateAction.UpdateStage.POST))
				{
					log.info(Messages.get("update.completedSuccessfully"));
					log.info(Messages.get("update.dontlosethis").replaceAll("%n", System.getProperty("line.separator")));
				}
				else
				{
					// post failed, rollback
					log.error(Messages.get("update.actionFailed"));

					rollback(backupName, false);
				}
			}
		}
	}

	/**
	 * The script is chosen per OS under executingDir/windows, osx or linux, or in the working
	 * directory when executingDir is null. The process is started without waiting for it or
	 * reading its output, so this returns while the script may still run. A missing script is
	 * logged and nothing is started.
	 */
	private void updateFileOwnerAndPermissions(String directory)
	{
		log.debug(Messages.get("update.updatingFilePermissions") + ": path '" +directory + "'");

		try
		{
			String scriptPath = "";
			ProcessBuilder pb = null;
			if (getOsFilter().equals("windows"))
			{
				if (executingDir != null)
				{
					scriptPath = executingDir + "/windows/";
					log.debug(Messages.get("update.updatingFilePermissions") + ": using scriptPath: " + scriptPath);
				}
				if(new File(scriptPath + "updatepermissions.bat").exists())
				{
					pb = new ProcessBuilder(scriptPath + "updatepermissions.bat", directory);
				}
				else
				{
					log.error(Messages.get("update.updatePermissionsScriptNotFound"));
				}
			}
			else
			{
				if (executingDir != null)
				{
					scriptPath = executingDir + "/";
					if(getOsFilter().equals("mac"))
					{
						scriptPath += "osx/";
					}
					else
					{
						scriptPath += "linux/";
					}
					log.debug(Messages.get("update.updatingFilePermissions") + ": using scriptPath: " + scriptPath);
				}
				if (new File(scriptPath + "updatepermissions.sh").exists())
				{
					pb = new ProcessBuilder("/bin/bash", scriptPath + "updatepermissions.sh", getOsFilter(), directory);
				}
				else
				{
					log.error(Messages.get("update.updatePermissionsScriptNotFound"));
				}
			}

			if (pb != null)
			{
				pb.redirectErrorStream(true);
				pb.start();
			}
		}
		catch (IOException e)
		{
			log.info(Messages.get("update.restorePermissionsFailed"));
			log.debug(Messages.get("update.generalError"), e);
		}
	}

	/**
	 * Returns false when the user aborts, ROLLBACK PRE fails, the backup file is absent or any
	 * exception occurs; a ROLLBACK POST failure is only logged (when askUser is set) and leaves
	 * the result true. With askUser false, as run calls it, there is no prompt and action failures
	 * are not logged here.
	 */
	private boolean rollback(String backupFileName, boolean askUser)
	{
		boolean retVal = true;

		if(askUser)
		{
			if(userWantsToAbort())
			{
				log.debug(Messages.get("update.userAborted"));
				return false;
			}
		}

		// pre rollback
		if(!runActions(IUpdateAction.UpdateType.ROLLBACK, IUpdateAction.UpdateStage.PRE))
		{
			if(askUser)
			{
				log.error(Messages.get("update.actionFailed"));
			}
			return false;
		}

		try
		{	// clean up the files that we copied over to prevent any conflicts.
			List<String> actionFilters = new ArrayList<String>()
			{{
				 // The same actions as backupFiles, so only files the backup can restore are
				 // deleted; the extension list narrows that to archives.
				 add("delete");
				 add("update");
			}};

			List<String> extensionFilters = new ArrayList<String>()
			{{
				 add(".jar");
				 add(".war");
			}};

			Iterator<ManifestFileEntry> entries = updateManifest.fileIteratorByActionAndOSAndExtension(getOsFilter(), actionFilters, extensionFilters);
			while (entries.hasNext())
			{
				ManifestFileEntry entry = entries.next();			
				String dstFileName = installDir + "/" + entry.getDestination();
				try
				{
					File dstFile = new File(dstFileName);
					if (dstFile.exists())
					{
						log.debug("deleteing " + dstFileName);
						dstFile.delete();
					}
				}
				catch(Exception e)
				{
					log.warn(String.format(Messages.get("update.couldNotRestoreFile"), dstFileName), e);
				}
			}

			log.info(String.format(Messages.get("update.restoreFromFile"), backupFileName));

			File backupFile = new File(backupFileName);
			// restoreFromBackup rethrows read errors as RuntimeException, which the outer catch
			// turns into a false result.
			if(backupFile.exists())
			{
				//unzip our backup
				restoreFromBackup(backupFile);
				if (!runActions(IUpdateAction.UpdateType.ROLLBACK, IUpdateAction.UpdateStage.POST))
				{
					if(askUser)
					{
						log.error(Messages.get("update.actionFailed"));
					}
				}
			}
			else
			{
				retVal = false;
				log.error(Messages.get("update.noBackupFilesFound"));
			}
		}
		catch(Exception e)
		{
			retVal = false;
			log.error(Messages.get("update.generalError"), e);
		}

		return retVal;
	}

	/**
	 * Entry names are taken as paths relative to installDir, and parent folders are created
	 * because the zip may hold files without their directory entries. Read errors are logged and
	 * rethrown, so the rest of the archive is skipped and the rollback fails.
	 */
	private void restoreFromBackup(File backupFile)
	{
		// Each entry is copied in 4096-byte chunks.
		byte[] buffer = new byte[4096];

		try
		{
			ZipInputStream zis = new ZipInputStream(new FileInputStream(backupFile));

			//get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while(ze != null)
			{
				String fileName = ze.getName();
				File newFile = new File(installDir + "/" + fileName);

				log.debug(String.format(Messages.get("update.restoringFile"), newFile.getCanonicalPath()));

				//create all non exists folders
				//else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();

				// FileOutputStream truncates an existing file, so restored content replaces
				// whatever the update wrote.
				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				// read returns -1 at the end of the current entry, so each loop copies one entry
				// only.
				while ((len = zis.read(buffer)) > 0)
				{
					fos.write(buffer, 0, len);
				}

				fos.close();

				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();
		}
		catch(IOException ex)
		{
			log.error(String.format(Messages.get("update.errorRestoring"), backupFile.getAbsolutePath()));
			log.debug(Messages.get("update.generalError"), ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Entry rules: an "install" entry never overwrites an existing destination, and any entry
	 * whose destination is absent is skipped unless marked required. For example, update with the
	 * file present copies; update with the file absent and required creates parent folders and
	 * copies; install with the file present is skipped. An IOException from the copy propagates to
	 * run, which restores the backup.
	 */
	private void updateOrCreateFiles() throws IOException
	{
		List<String> actionFilters = new ArrayList<String>()
		{{
			 add("install");
			 add("update");
		}};
		Iterator<ManifestFileEntry> entries = updateManifest.fileIteratorByActionAndOS(getOsFilter(), actionFilters);
		while (entries.hasNext())
		{
			ManifestFileEntry entry = entries.next();
			String srcFileName = getSourceDir() + "/" + entry.getSourceFile();
			String dstFileName = getInstallDir() + "/" + entry.getDestination();
			File srcFile = new File(srcFileName);
			File dstFile = new File(dstFileName);
			if( (entry.getAction().equals("install") && dstFile.exists()) ||
				(!dstFile.exists() && !entry.getRequired()) )
			{
				continue;
			}

			log.debug(String.format(Messages.get("update.updatingFile"), entry.getDestination()));

			// A missing source is only logged; the copy is still attempted.
			if (!srcFile.exists())
			{
				log.debug(String.format(Messages.get("update.sourceFileNotFound"), srcFileName));
			}

			if (!dstFile.exists())
			{
				File parent = dstFile.getParentFile();
				if (!parent.exists())
				{
					parent.mkdirs();

					log.debug(String.format(Messages.get("update.creatingdirctory"), parent.getCanonicalPath()));
				}
			}

			FileUtil.copyFile(srcFile, dstFile);
		}
	}

	/**
	 * Absent destinations are ignored. A file that exists but cannot be deleted throws, which
	 * stops the remaining deletions and makes run restore the backup.
	 */
	private void deleteFiles() throws IOException
	{
		Iterator<ManifestFileEntry> entries = updateManifest.fileIteratorByActionAndOS(getOsFilter(), "delete");
		while (entries.hasNext())
		{
			ManifestFileEntry entry = entries.next();
			log.debug(String.format(Messages.get("update.deleteFile"), entry.getDestination()));
			String dstFileName = installDir + "/" + entry.getDestination();
			File dstFile = new File(dstFileName);
			if (dstFile.exists())
			{
				if (!dstFile.delete())
				{
					log.error(String.format(Messages.get("update.cannotDeleteFile"), dstFileName));
					throw new IOException("Cannot delete: " + dstFileName);
				}
			}
		}
	}

	/**
	 * Collects the "update" and "delete" entries, the ones that replace or remove existing files;
	 * "install" entries write only where no file exists, so they are left out. The returned file
	 * name is what rollback later unpacks.
	 */
	private String backupFiles()
	{
		log.info(Messages.get("update.creatingBackup"));
		List<String> actionFilters = new ArrayList<String>()
		{{
			 add("delete");
			 add("update");
		}};

		Iterator<ManifestFileEntry> entries = updateManifest.fileIteratorByActionAndOS(getOsFilter(), actionFilters);
		List<ManifestFileEntry> backupFiles = new ArrayList<ManifestFileEntry>();
		while (entries.hasNext())
		{
			ManifestFileEntry entry = entries.next();
			backupFiles.add(entry);
		}

		BackupCreator backup = new BackupCreator(backupFiles, installDir, ReleaseInfo.getVersion());
		if (!backup.backup())
		{
			log.error(Messages.get("update.backupFailed"));
			System.exit(-1);
		}

		return backup.getBackupFileName();
	}

	/**
	 * The manifest is read from the classpath root. JsonParseException and JsonMappingException
	 * are Jackson subclasses of IOException, so they are caught before it; each case leaves
	 * updateManifest null and returns false.
	 */
	private boolean loadManifest()
	{
		boolean retVal = false;
		InputStream inStream = UpdateInstaller.class.getResourceAsStream(UPDATE_MANIFEST_FILENAME);
		try
		{
			updateManifest = UpdateManifest.readManifest(inStream);
			retVal = true;
		}
		catch (JsonParseException e)
		{
			updateManifest = null;
			log.error(Messages.get("update.manifestError"), e);
		}
		catch (JsonMappingException e)
		{
			updateManifest = null;
			log.error(Messages.get("update.manifestError"), e);
		}
		catch (IOException e)
		{
			updateManifest = null;
			log.error(Messages.get("update.manifestError"), e);
		}
		return retVal;
	}
	
	/**
	 * Scans every META-INF/MANIFEST.MF on the context class path; the last readable one wins, and
	 * one without Specification-Version sets ver to null. Errors for a single manifest are
	 * ignored.
	 */
	public static void printUsage()
	{

		String ver = "";
		try
		{
			Enumeration resEnum = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resEnum.hasMoreElements())
			{
				try
				{
					URL url = (URL)resEnum.nextElement();
					InputStream is = url.openStream();
					if (is != null)
					{
						Manifest manifest = new Manifest(is);
						Attributes mainAttribs = manifest.getMainAttributes();

						ver = mainAttribs.getValue("Specification-Version");
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			ver = "";
		}

		System.out.println(String.format(Messages.get("usage"), ver));
	}

	/**
	 * Anything other than a yes answer, including end of input, counts as abort.
	 */
	private boolean userWantsToAbort()
	{
		log.info(Messages.get("update.continuePrompt"));
		return !yesNo();
	}

	/**
	 * Reads one whitespace-delimited token and accepts y or yes in any letter case; "Yes" returns
	 * true, "yep" false, and end of input false.
	 */
	private boolean yesNo()
	{
		if(scanner.hasNext())
		{
		   String line = scanner.next();
		   if (line.matches("([yY])|([yY][eE][sS])"))
		   {
			   return true;
		   }
		   return false;
		}
		return false;
	}

	/**
	 * The pause happens even when no notices resource exists.
	 */
	private void displayNotices()
	{
		displayFile(NOTICES_TXT_FILENAME);
		log.info(Messages.get("update.pausePrompt"));
		readLine();
	}

	/**
	 * Falls back to the shared System.in scanner when no console is attached, for example when
	 * input is piped; returns null at end of input or on a read error.
	 */
	private String readLine()
	{
		if (console != null)
		{
			return console.readLine();
		}

		return scanner.hasNextLine() ? scanner.nextLine() : null;
	}

	/**
	 * A missing EULA resource counts as accepted; when one is shown, only a yes answer accepts.
	 */
	private boolean acceptEULAIfPresent()
	{
		if( displayFile(EULA_TXT_FILENAME))
		{
			log.info(Messages.get("update.acceptEula"));
			return yesNo();
		}
		return true;
	}

	/**
	 * Pages output: after each 25th line, ++outcount reaches 25, passes the check, pauses for
	 * Enter and resets to 0. Returns true only when the resource exists and is read without error.
	 */
	private boolean displayFile(String file)
	{
		try
		{
			InputStream inStream = UpdateInstaller.class.getResourceAsStream(file);
			if(inStream == null)
			{
				log.debug("No notices to display");
				return false;
			}

			InputStreamReader reader = new InputStreamReader(inStream,"UTF-8");
			BufferedReader br = new BufferedReader(reader);
			int outcount = 0;
			while(br.ready())
			{
				log.info(br.readLine());

				if(++outcount > 24)
				{
					log.info(Messages.get("update.pausePrompt"));
					readLine();
					outcount = 0;
				}
			}

			return true;
		}
		catch(Exception e)
		{
			log.error("Error displaying file " + file, e);
		}
		return false;
	}
	
	/**
	 * Reads ManifestBuilderConfig.json and writes updatemanifest.umf in the working directory.
	 * Without a bundled manifest the freshly built one is written as is. Otherwise files are
	 * merged: in both becomes "update", only in the install dir becomes "install", only in the
	 * bundled manifest becomes "delete". Bundled {a,b} and install {b,c} give b update, c install
	 * and a delete.
	 */
	private void createManifest()
	{
		File configFile = new File("ManifestBuilderConfig.json");
		ManifestBuilderConfig config = ManifestBuilderConfig.loadConfig(configFile);
		File manifestFile = new File("updatemanifest.umf");
		
		File srcDir = new File(installDir);
		if(!srcDir.exists())
		{
			try
			{
				System.out.println("Install doesn't exists: " + srcDir.getCanonicalPath());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
		}
		
		try
		{
			UpdateManifest newMF = ManifestBuilder.buildManifest(srcDir, config);
			UpdateManifest installDirMF;
			
			if(loadManifest())
			{
				// currMF starts from the bundled manifest and ends holding only entries with no
				// match in the install dir, which become deletions.
				UpdateManifest currMF = (UpdateManifest) updateManifest.clone();
				installDirMF = newMF;
				newMF = new UpdateManifest();
				
				Iterator<ManifestFileEntry> itr = updateManifest.fileIterator();
				while(itr.hasNext())
				{
					ManifestFileEntry entry = itr.next();
					if(installDirMF.containsFile(entry))
					{
						// update. meaning its old style but still present
						entry.setAction("update");			
						newMF.addFileEntry(entry);
						installDirMF.removeFileEntry(entry);
						currMF.removeFileEntry(entry);
					}
				}

				itr = installDirMF.fileIterator();
				while(itr.hasNext())
				{
					ManifestFileEntry entry = itr.next();
					entry.setAction("install");
					// Install and delete entries carry no minimum version requirement.
					entry.setMinimumVersion(null);
					newMF.addFileEntry(entry);
					
					System.out.println("Changed to Install: " + entry);
				}

				itr = currMF.fileIterator();
				while(itr.hasNext())
				{
					ManifestFileEntry entry = itr.next();
					entry.setAction("delete");
					entry.setMinimumVersion(null);
					newMF.addFileEntry(entry);
					
					System.out.println("Added for Delete: " + entry);
				}
			}
	
			newMF.writeManifest(manifestFile);
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Lists backups numbered from 1 (key plus one) and maps the typed number back with idx - 1,
	 * which works because uninstall stores keys 0, 1, 2 with no gaps. Entering "2" returns the
	 * file under key 1, such as v-1.zip. Non-numeric or out-of-range input is logged at debug and
	 * the prompt repeats.
	 */
	private File getFileFromUser(Map<Integer, File> indexToFile) {

		List<Integer> indices = new ArrayList<>(indexToFile.keySet());
		Collections.sort(indices);

		for (Integer idx : indices)
		{
			File fname = indexToFile.get(idx);
			String version = getVersionFromFile(fname);
			log.info(String.format("%d: %s ( %s )", idx + 1, version, fname.getName()));
		}
		log.info(String.format(Messages.get("backup.selectFileToUse"), indices.size()));

		while(true)
		{
			try
			{
				String resp = readLine();
				// readLine returns null at end of input, which ends the choice like "q".
				if (resp == null || resp.equalsIgnoreCase("q"))
				{
					log.info(Messages.get("update.userAborted"));
					System.exit(-1);
				}

				int idx = Integer.parseInt(resp);
				if (idx <= indices.size() && idx > 0)
				{
					return indexToFile.get(idx - 1);
				}
			}
			catch (Exception ex)
			{
				log.debug("User entered invalid selection", ex);
			}
		}
	}

	/**
	 * Reads the manifest of the first entry ending in the version jar path. Returns "Not found"
	 * when no such entry exists and "Unknown" when the file is missing or unreadable.
	 */
	private String getVersionFromFile(File backupFile)
	{
		if (backupFile.exists() && backupFile.isFile())
		{
			String version = "Not found";
			try
			{
				ZipFile zip = new ZipFile(backupFile);
				Enumeration<? extends ZipEntry> zipE = zip.entries();
				while (zipE.hasMoreElements())
				{
					ZipEntry ze = zipE.nextElement();

					if (ze.getName().endsWith(WMS_VERSION_JAR))
					{
						JarInputStream jarIn = new JarInputStream(zip.getInputStream(ze));
						Manifest fileMan = jarIn.getManifest();
						Attributes fileAtr = fileMan.getMainAttributes();
						version = toVersionString(fileAtr.getValue(Name.SPECIFICATION_TITLE), fileAtr.getValue(Name.SPECIFICATION_VERSION), fileAtr.getValue(Name.IMPLEMENTATION_VERSION));
						jarIn.close();
						log.debug(String.format("Read version %s from file %s", version, backupFile));
						break;
					}
				}
				zip.close();

			}
			catch (IOException ex)
			{
				log.error(String.format(Messages.get("update.errorReadingFileVersion"), backupFile.getAbsolutePath()));
				log.debug("IOException", ex);
				return "Unknown";
			}

			return version;
		}

		log.error(Messages.get("backup.badBackupFile"));
		return "Unknown";
	}

	/**
	 * Same scan as getVersionFromFile, but parses the build; -1 means a missing file, no version
	 * jar entry, a read error or a non-numeric value.
	 */
	private int getBuildNumberFromFile(File backupFile)
	{
		int buildNumber = -1;
		if (backupFile.exists() && backupFile.isFile())
		{
			try
			{
				ZipFile zip = new ZipFile(backupFile);
				Enumeration<? extends ZipEntry> zipE = zip.entries();
				while (zipE.hasMoreElements())
				{
					ZipEntry ze = zipE.nextElement();

					if (ze.getName().endsWith(WMS_VERSION_JAR))
					{
						JarInputStream jarIn = new JarInputStream(zip.getInputStream(ze));
						Manifest fileMan = jarIn.getManifest();
						Attributes fileAtr = fileMan.getMainAttributes();
						buildNumber = Integer.parseInt(fileAtr.getValue(Name.IMPLEMENTATION_VERSION));
						jarIn.close();
						log.debug(String.format("Read build number %d from file %s", buildNumber, backupFile));
						break;
					}
				}
				zip.close();
			}
			catch (IOException | NumberFormatException ex)
			{
				log.error(String.format(Messages.get("update.errorReadingFileVersion"), backupFile.getAbsolutePath()));
				log.debug("IOException", ex);
				return -1;
			}
		}
		else
		{
			log.error(Messages.get("backup.badBackupFile"));
		}
		return buildNumber;
	}

	/**
	 * Compares the full version strings (title, specification version and build), so a matching
	 * build with a different title still fails.
	 */
	private boolean installedVersionSameAsUpdateVersion()
	{
		log.debug(Messages.get("update.verifyVersions"));
		String installedVersion = "install";
		String updateVersion = "update";
		String versionFileName = installDir + "/" + WMS_VERSION_JAR;
		try
		{
			installedVersion = getVersionString(versionFileName);
			log.debug(String.format(Messages.get("update.installedVersion"), installedVersion));
			versionFileName = getSourceDir() + "/" + WMS_VERSION_JAR;
			updateVersion = getVersionString(versionFileName);
			log.debug(String.format(Messages.get("update.updateVersion"), updateVersion));

			return installedVersion.equals(updateVersion);
		}
		catch (Exception e)
		{
			log.error(Messages.get("update.failedVersionCheck"));
			log.error(String.format(Messages.get("update.errorReadingFileVersion"), versionFileName));
			return false;
		}
	}

	/**
	 * Makes the action scripts in <sourceDir>/../actions executable first, then runs the OS's
	 * actions in manifest order and stops at the first failure. Every action runs for every type
	 * and stage and receives both, so each decides what to do. With no actions this returns true.
	 */
	private boolean runActions(UpdateType updateType, UpdateStage updateStage)
	{
		// take the opportunity to make sure all our scripts are executable
		boolean ret = true;
		String actionsDir = getSourceDir() + "/../actions";
		updateFileOwnerAndPermissions(actionsDir);

		Iterator<ManifestActionEntry> itr = updateManifest.actionIteratorByOS(getOsFilter());
		while(ret && itr.hasNext())
		{
			ManifestActionEntry entry = itr.next();
			ret = runAction(actionsDir, entry, updateType, updateStage);
		}

		return ret;
	}

	private boolean runAction(String actionsDir, ManifestActionEntry entry, UpdateType updateType, UpdateStage updateStage)
	{
		boolean retVal = true;
		try
		{
			if(entry.isScriptFile())
			{
				ProcessBuilder pb = null;
				String batchfilePath = actionsDir + "/" + entry.getFileOrClassName();
				if(new File(batchfilePath).exists())
				{
					// With installed 100, update 120 and rollback 100, update actions get "100" to
					// "120" and rollback actions "120" to "100".
					String fromStr = "" + installedBuild;
					String toStr = "" + updateBuild;
					if(updateType == UpdateType.ROLLBACK)
					{
						fromStr = "" + updateBuild;
						toStr = "" + rollbackBuild;
					}
					String type = updateType.toString();
					String stage = updateStage.toString();

					log.debug(String.format(Messages.get("update.runActionsExecuting"), batchfilePath, osFilter, fromStr, toStr, installDir, updateType.toString(), updateStage.toString()));

					if (getOsFilter().equals("windows"))
					{
						// The script path and install directory are wrapped in quotes for Windows.
						pb = new ProcessBuilder("\"" + batchfilePath + "\"", osFilter, fromStr, toStr, "\"" + installDir + "\"", type, stage);
					}
					else
					{
						// unix, use bash
						pb = new ProcessBuilder("/bin/bash", batchfilePath, osFilter, fromStr, toStr, installDir, type, stage);
					}
				}
				else
				{
					log.error(String.format(Messages.get("update.runActionsScriptNotFound"), batchfilePath));
				}

				if (pb != null)
				{
					pb.redirectErrorStream(true);
					Process p = pb.start();
					// Output is read to the end before waitFor so a full pipe cannot block the
					// child; a nonzero exit code fails the action.
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						log.debug("runAction(" + entry.getFileOrClassName() + ") " + line);
					}
	
					int retCode = p.waitFor();
					if (retCode != 0)
					{
						log.debug("runAction(" + entry.getFileOrClassName() + ") returned " + retCode);
						retVal = false;
					}
				}
			}
			else
			{
				log.debug("Loading: " + entry.getFileOrClassName());
				// The class is loaded by name and built with its no-argument constructor; an
				// absent class, a failing constructor or a failed cast to IUpdateAction lands in
				// the catch and fails the action.
				Class<?> actionClass = Class.forName(entry.getFileOrClassName());
				if(actionClass != null)
				{
					Object actionObj = actionClass.newInstance();
					if(actionObj != null)
					{
						IUpdateAction action = (IUpdateAction)actionObj;
						if(updateType == UpdateType.UPDATE)
						{
							retVal = action.update(osFilter, installedBuild, updateBuild, getInstallDir(), updateType, updateStage, log);
						}
						else
						{
							retVal = action.rollback(osFilter, updateBuild, rollbackBuild, getInstallDir(), updateType, updateStage, log);
						}
					}
					else
					{
						log.error(String.format(Messages.get("update.runActionsClassNotInstantiable"), entry.getFileOrClassName()));
					}
				}
				else
				{
					log.error(String.format(Messages.get("update.runActionsClassNotFound"), entry.getFileOrClassName()));
				}
			}
		}
		catch (Exception e)
		{
			log.debug(String.format(Messages.get("update.runActionsFailed"), entry.getFileOrClassName()));
			log.debug(Messages.get("update.generalError"), e);
			retVal = false;
		}

		return retVal;
	}
}
