/*
 * Makes a throwaway git repository on branch develop with three empty commits, then runs
 * src/main/ant/build.xml in a child JVM with the folder GitToSVN was loaded from as classes.dir.
 * It checks the revision, hash, branch name and branch indicator the build prints. run executes a
 * command in a folder, merges its error output, asserts exit code 0 and returns the trimmed
 * output.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitToSVNTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildXmlNumbersTheCommitsAndSetsRevisionHashAndBranch() throws Exception
	{
		File repo = tmp.newFolder("repo");
		run(repo, "git", "init", "-q", "-b", "develop");
		// User name and email are passed on each commit, so committing works without any git
		// configuration on the machine.
		for (int i = 1; i <= 3; i++)
			run(repo, "git", "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "--allow-empty", "-m", "commit " + i);
		String head = run(repo, "git", "rev-parse", "HEAD");

		// The folder or jar the GitToSVN class was loaded from.
		String classes = new File(GitToSVN.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String out = run(repo, new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"org.apache.tools.ant.Main", "-f", new File("src/main/ant/build.xml").getAbsolutePath(), "-Dclasses.dir=" + classes);

		// The oldest commit is 17045, so the third one is 17047.
		assertTrue(out, out.contains("git.revision = 17047"));
		assertTrue(out, out.contains("git.hash = " + head));
		assertTrue(out, out.contains("git.branchName = develop"));
		assertTrue(out, out.contains("git.branchIndicator = d"));
	}

	private static String run(File dir, String... cmd) throws Exception
	{
		Process p = new ProcessBuilder(new ArrayList<>(Arrays.asList(cmd))).directory(dir).redirectErrorStream(true).start();
		// The output is read fully before waitFor, and trimmed so that rev-parse yields the bare
		// hash compared below.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
