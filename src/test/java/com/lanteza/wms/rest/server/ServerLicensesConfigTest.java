package com.lanteza.wms.rest.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rest.ConfigBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerLicensesConfigTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aKeyThatDoesNotDecodeIsRefusedAndTheFileKept() throws Exception
	{
		File file = folder.newFile("Server.license");
		byte[] before = "# licence keys\n".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), before);
		String basePath = ConfigBase.wowzaBasePath;
		ConfigBase.wowzaBasePath = file.getPath();
		try
		{
			ServerLicensesConfig config = new ServerLicensesConfig();
			config.setLicenseList(new ArrayList<String>(Arrays.asList("EDGE4-ABCDE-FGHIJ-KLMNO-PQRST")));
			assertFalse(config.saveObjectToFile(file.getPath()).isSuccess());
			assertArrayEquals(before, Files.readAllBytes(file.toPath()));
		}
		finally
		{
			ConfigBase.wowzaBasePath = basePath;
		}
	}
}
