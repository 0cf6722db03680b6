/*
 * Points the static ConfigBase.wowzaBasePath at a folder that does not exist, so no admin password
 * file is found, and checks that the basic verifier then answers RESULT_UNKNOWN. The old path is
 * restored in finally.
 */
package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rest.ConfigBase;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.security.Verifier;

public class HTTPVerifierWowzaBasicTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void withoutAdminPasswordFileNoUserIsKnown() throws Exception
	{
		String basePath = ConfigBase.wowzaBasePath;
		ConfigBase.wowzaBasePath = new File(folder.getRoot(), "missing").getPath() + File.separator;
		try
		{
			assertEquals(Verifier.RESULT_UNKNOWN, new HTTPVerifierWowzaBasic().verify("admin", "admin".toCharArray()));
		}
		finally
		{
			ConfigBase.wowzaBasePath = basePath;
		}
	}
}
