/*
 * Tests UpdateInstaller's main and VersionCheck. prepareUpdate lays out an install folder and an
 * update folder whose jars carry build numbers, and writes the update's manifest into a folder of
 * its own. Each run puts that folder first on the class path. The first test runs main in this JVM
 * with non-interactive flags, the second runs it in a child JVM and pipes the prompt answers in,
 * and the third calls VersionCheck directly.
 */
package com.lanteza.updatetool.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.updatetool.manifest.ManifestFileEntry;
import com.lanteza.updatetool.manifest.UpdateManifest;
import com.lanteza.updatetool.manifest.builder.ManifestBuilder;
import com.lanteza.updatetool.manifest.builder.ManifestBuilderConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateInstallerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updateReplacesAndAddsFilesAndBacksUpTheReplacedOnes() throws Exception
	{
		File install = tmp.newFolder("install");
		File update = tmp.newFolder("update");
		// Written before prepareUpdate, so it goes into the manifest; it exists only in the update
		// folder, so it is added and not backed up.
		write(new File(update, "lib/wms-extra.jar"), "extra");
		File manifestDir = prepareUpdate(install, update);

		// The installer reads its manifest as the class path resource /updatemanifest.umf, so it
		// runs in a class loader that has the manifest folder first.
		List<URL> urls = new ArrayList<>();
		urls.add(manifestDir.toURI().toURL());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		// Set only for this run and cleared in finally, so it does not leak into other tests even
		// when main throws.
		System.setProperty("com.lanteza.wms.native.base", "linux64");
		// With the platform class loader as parent, the application class path is not searched
		// first, so UpdateInstaller and its resources come from urls, manifest folder first.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()))
		{
			String[] args = {"-d", install.getPath(), "-i", update.getPath(), "-noninteractive", "-noeula"};
			// main is looked up on the class loaded through loader; args is cast to Object so the
			// array goes in as the single String[] argument, not spread as varargs.
			loader.loadClass(UpdateInstaller.class.getName()).getMethod("main", String[].class).invoke(null, (Object)args);
		}
		finally
		{
			System.clearProperty("com.lanteza.wms.native.base");
		}

		assertEquals("new server", read(new File(install, "lib/wms-server.jar")));
		assertEquals("extra", read(new File(install, "lib/wms-extra.jar")));
		// The backup zip is named after ReleaseInfo.getVersion() under updates/backup; it must
		// hold the replaced server jar and nothing for the added jar.
		try (ZipFile backup = new ZipFile(new File(install, "updates/backup/" + ReleaseInfo.getVersion() + ".zip")))
		{
			assertEquals("old server", new String(backup.getInputStream(backup.getEntry("lib/wms-server.jar")).readAllBytes(), StandardCharsets.UTF_8));
			assertFalse(backup.stream().anyMatch(e -> e.getName().endsWith("wms-extra.jar")));
		}
	}

	@Test
	public void pipedAnswersReachTheContinueAndEulaPrompts() throws Exception
	{
		File install = tmp.newFolder("install");
		File update = tmp.newFolder("update");
		File manifestDir = prepareUpdate(install, update);
		// The eula.txt sits next to the manifest, on the child JVM's class path, for the third
		// piped answer.
		write(new File(manifestDir, "eula.txt"), "EULA");

		// The answers to "continue?", the pause after the notices and "accept the EULA?", piped in
		// to a process of its own (a declined prompt ends the JVM).
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dcom.lanteza.wms.native.base=linux64",
				"-cp", manifestDir.getPath() + File.pathSeparator + System.getProperty("java.class.path"), UpdateInstaller.class.getName(),
				"-d", install.getPath(), "-i", update.getPath()).redirectErrorStream(true).start();
		// "y" answers continue, the empty line passes the pause and "yes" accepts the EULA;
		// closing the stream ends the input after them.
		p.getOutputStream().write("y\n\nyes\n".getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		assertEquals("new server", read(new File(install, "lib/wms-server.jar")));
	}

	@Test
	public void versionCheckComparesMinimumVersionsPartByPart() throws Exception
	{
		File install = tmp.newFolder("install");
		writeVersionJar(new File(install, "lib/a.jar"), "2.0");
		writeVersionJar(new File(install, "lib/b.jar"), "1.2");
		// 2.0 against a minimum of 1.5 passes on the first part, 2 > 1. 1.2 against 1.2.5 fails:
		// the first two parts match and the minimum has a further part.
		assertTrue(checkVersion(install, "lib/a.jar", "1.5"));
		assertFalse(checkVersion(install, "lib/b.jar", "1.2.5"));
	}

	/**
	 * Builds a one-entry manifest with an update action and the given minimum version, then runs
	 * VersionCheck over install with a linux OS filter and returns its verdict.
	 */
	private static boolean checkVersion(File install, String destination, String minimumVersion)
	{
		ManifestFileEntry entry = new ManifestFileEntry();
		entry.setDestination(destination);
		entry.setAction("update");
		entry.setMinimumVersion(minimumVersion);
		UpdateManifest manifest = new UpdateManifest();
		manifest.addFileEntry(entry);
		VersionCheck checker = new VersionCheck();
		checker.setOsFilter("linux");
		checker.setInstallDir(install.getPath());
		checker.setManifest(manifest);
		return checker.checkVersions();
	}

	/**
	 * Puts build 17000 of the bootstrap jar and a server jar in the install folder and build 18000
	 * of both in the update folder, and writes the update folder's manifest to a folder of its own,
	 * which it returns.
	 */
	private File prepareUpdate(File install, File update) throws Exception
	{
		// The bootstrap jars differ by build number, 17000 installed and 18000 in the update; the
		// server jars differ only in their text.
		writeVersionJar(new File(install, "lib/wms-bootstrap.jar"), "17000");
		write(new File(install, "lib/wms-server.jar"), "old server");
		writeVersionJar(new File(update, "lib/wms-bootstrap.jar"), "18000");
		write(new File(update, "lib/wms-server.jar"), "new server");

		// The bootstrap jar only carries the versions the installer compares.
		ManifestBuilderConfig config = new ManifestBuilderConfig();
		config.addExtension(".jar");
		config.addIgnoreDirectory("updates");
		// Leaves lib/wms-server.jar, plus any jar a test wrote to update beforehand, as the
		// manifest's file entries.
		config.addIgnoreFile("lib/wms-bootstrap.jar");
		UpdateManifest manifest = ManifestBuilder.buildManifest(update, config);
		manifest.actionEntries = new LinkedList<>();
		File manifestDir = tmp.newFolder("tool");
		manifest.writeManifest(new File(manifestDir, "updatemanifest.umf"));
		return manifestDir;
	}

	private static void writeVersionJar(File file, String build) throws Exception
	{
		file.getParentFile().mkdirs();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, build);
		// A jar with no entries whose manifest's Implementation-Version is the build number;
		// closing it right away writes just the manifest.
		new JarOutputStream(new FileOutputStream(file), mf).close();
	}

	private static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
