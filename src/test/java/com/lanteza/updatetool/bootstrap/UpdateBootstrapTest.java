/*
 * Tests UpdateBootstrap by running its main in a child JVM, then checking its exit code, its
 * console output and the manifest it writes to the working folder. The first test builds a shipped
 * manifest from an old install and puts it at the head of the class path as /updatemanifest.umf.
 * It then has the tool build the manifest of a newer folder against it. The second test passes a
 * folder with no lib and expects the run to fail. Each test gets fresh folders through the
 * TemporaryFolder rule.
 */
package com.lanteza.updatetool.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.updatetool.manifest.UpdateManifest;
import com.lanteza.updatetool.manifest.builder.ManifestBuilder;
import com.lanteza.updatetool.manifest.builder.ManifestBuilderConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateBootstrapTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates missing parent folders first, so paths such as lib/a.jar can be written into a fresh
	 * temporary folder; the text is stored as UTF-8.
	 */
	private static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	// runs UpdateBootstrap.main in its own JVM (it ends with System.exit); output and errors
	// go to out.txt in the working folder
	private int run(File workDir, String classPathHead, String... args) throws Exception
	{
		String classPath = System.getProperty("java.class.path");
		// A non-null head is put before this JVM's class path, so resources in it are found before
		// any of the same name further on, e.g. shipped/updatemanifest.umf.
		if (classPathHead != null)
			classPath = classPathHead + File.pathSeparator + classPath;
		// Four fixed slots hold the java executable, "-cp", the class path and the main class
		// name; the tool's arguments follow from index 4.
		String[] command = new String[4 + args.length];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = classPath;
		command[3] = UpdateBootstrap.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
				.redirectOutput(new File(workDir, "out.txt")).start();
		// Fails the test if the child has not ended within 60 seconds; exitValue is read only once
		// it has ended.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	@Test
	public void manifestOfTheGivenFolderIsWrittenAgainstTheShippedOne() throws Exception
	{
		File work = tmp.newFolder("work");
		// -c reads ManifestBuilderConfig.json from the working folder: the one the update tool ships
		Files.copy(new File("src/main/updatetool/ManifestBuilderConfig.json").toPath(), new File(work, "ManifestBuilderConfig.json").toPath());

		// the manifest the installer ships with (class path resource /updatemanifest.umf) lists
		// a.jar and gone.jar
		File old = tmp.newFolder("old");
		write(new File(old, "lib/a.jar"), "a");
		write(new File(old, "lib/gone.jar"), "g");
		// Takes .jar files, skips an updates folder and ignores no single file, so both jars of
		// old go into the shipped manifest.
		ManifestBuilderConfig config = new ManifestBuilderConfig();
		config.addExtension(".jar");
		config.addIgnoreDirectory("updates");
		config.setIgnoreFiles(new ArrayList<String>());
		File shipped = tmp.newFolder("shipped");
		UpdateManifest shippedManifest = ManifestBuilder.buildManifest(old, config);
		// An empty action list leaves only file entries in the shipped manifest.
		shippedManifest.actionEntries = new LinkedList<>();
		shippedManifest.writeManifest(new File(shipped, "updatemanifest.umf"));

		File folder = tmp.newFolder("update");
		write(new File(folder, "lib/a.jar"), "a2");
		write(new File(folder, "lib/b.jar"), "b");
		new File(folder, "actions").mkdirs();

		String path = folder.getPath();
		// The same folder is given to -i and -d, and the shipped folder heads the class path, so
		// its updatemanifest.umf is the one the tool compares against.
		int exit = run(work, shipped.getPath(), "-i", path, "-d", path, "-c");
		String out = new String(Files.readAllBytes(new File(work, "out.txt").toPath()), StandardCharsets.UTF_8);
		// The output is the assertion message, so a failure shows what the tool printed.
		assertEquals(out, 0, exit);
		assertTrue(out, out.contains("Changed to Install: ManifestFileEntry: OS:  All MinVer: N/A Dest: lib/b.jar"));
		assertTrue(out, out.contains("Added for Delete: ManifestFileEntry: OS:  All MinVer: N/A Dest: lib/gone.jar"));
		// a.jar is in both folders, so it is updated; b.jar is only in the new one, so it is
		// installed; gone.jar is only in the shipped one, so it is deleted.
		UpdateManifest written = UpdateManifest.readManifest(Files.newInputStream(new File(work, "updatemanifest.umf").toPath()));
		String listed = written.toString();
		assertTrue(listed, listed.contains("Dest: lib/a.jar Src: lib/a.jar Action: update"));
		assertTrue(listed, listed.contains("Dest: lib/b.jar Src: lib/b.jar Action: install"));
		assertTrue(listed, listed.contains("Dest: lib/gone.jar Src: lib/gone.jar Action: delete"));
	}

	@Test
	public void folderWithoutLibMakesNoLoaderAndExitsWithOne() throws Exception
	{
		File work = tmp.newFolder("work");
		File folder = tmp.newFolder("empty");
		// No class path head, so only the test's own class path is used.
		int exit = run(work, null, "-i", folder.getPath(), "-c");
		String out = new String(Files.readAllBytes(new File(work, "out.txt").toPath()), StandardCharsets.UTF_8);
		assertEquals(out, 1, exit);
		assertTrue(out, out.contains("UpdateBootstrap.createClassLoader() failed"));
		// The failed loader ends the run before any manifest reaches the working folder.
		assertFalse(new File(work, "updatemanifest.umf").exists());
	}
}
