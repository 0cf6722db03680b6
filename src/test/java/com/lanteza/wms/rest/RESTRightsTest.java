/*
 * Exercises the REST rights checks: a group reads only the applications on its access list, and
 * publisher saves and deletes succeed only for a user in the admin group. Tests overwrite the
 * static base path and the static user list. The @After method puts both back, so later tests see
 * the originals.
 */
package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rest.group.GroupConfig;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublisherConfig3;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.security.User;

public class RESTRightsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so these fields hold the static values as they
	 * were before that test changed them.
	 */
	private final String basePath = ConfigBase.wowzaBasePath;
	private final List<UserConfig> users = UsersConfig.staticUsers;

	@After
	public void restore()
	{
		ConfigBase.wowzaBasePath = basePath;
		UsersConfig.staticUsers = users;
	}

	// an access list entry is an application and its rights, joined by GroupConfig's separator
	@Test
	public void aGroupHasRightsOnTheApplicationsOfItsAccessListOnly()
	{
		GroupConfig group = new GroupConfig("viewers");
		// Only application "a" is listed, with the rights part "r", so reading "b" is refused.
		group.setAccessList(new ArrayList<String>(Arrays.asList("a" + Severity.concat(23*35, "") + "r")));
		assertTrue(group.CanRead("a"));
		assertFalse(group.CanRead("b"));
	}

	private static PublisherConfig publisher(String user)
	{
		PublisherConfig publisher = new PublisherConfig("pub");
		publisher.setPassword("secret");
		publisher.setUser(new User(user));
		return publisher;
	}

	@Test
	public void onlyAnAdminAddsOrDeletesAPublisher() throws Exception
	{
		// the publishers file is the base path and a file name: here the files go in the folder
		ConfigBase.wowzaBasePath = new File(folder.getRoot(), "pub").getPath();
		UserConfig admin = new UserConfig();
		admin.setUserName("admin");
		// admin joins the group built by Severity.concat and bob joins none; the asserts below
		// expect only admin's save to succeed.
		admin.addToGroup(Severity.concat(17 * 9, ""));
		UserConfig bob = new UserConfig();
		bob.setUserName("bob");
		UsersConfig.staticUsers = new ArrayList<UserConfig>(Arrays.asList(admin, bob));

		assertFalse(publisher("bob").saveNewObject().isSuccess());
		PublisherConfig3 v3 = new PublisherConfig3("pub");
		v3.setPassword("secret");
		v3.setUser(new User("bob"));
		assertFalse(v3.saveNewObject().isSuccess());
		// Neither refused save, of PublisherConfig or of PublisherConfig3, left a file in the
		// folder, so the rights check comes before anything is written.
		assertEquals(0, folder.getRoot().list().length);
		assertTrue(publisher("admin").saveNewObject().isSuccess());
		// A delete by bob is refused even after admin has saved the publisher.
		assertFalse(publisher("bob").deleteObject().isSuccess());
	}

	// without REST authentication there is no user: a save goes on to the publishers file
	@Test
	public void withoutAUserASaveGoesOnToTheFile()
	{
		ConfigBase.wowzaBasePath = new File(folder.getRoot(), "pub").getPath();
		assertFalse(new PublisherConfig("pub").saveObject().isSuccess());
	}
}
