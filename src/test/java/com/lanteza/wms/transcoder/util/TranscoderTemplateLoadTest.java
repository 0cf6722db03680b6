package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.transcoder.model.TranscoderStream;

public class TranscoderTemplateLoadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void templateParsesButStopsAtItsFirstHiddenXPath() throws Exception
	{
		File template = tmp.newFile("transrate.xml");
		// One enabled 360p encode; had it been read, the stream would have gained a destination.
		Files.write(template.toPath(), ("<Root version=\"1\"><Transcode><Encodes><Encode>"
				+ "<Enable>true</Enable><Name>360p</Name><StreamName>mp4:${SourceStreamName}_360p</StreamName>"
				+ "<Video><Codec>H.264</Codec><FrameSize><Width>640</Width><Height>360</Height></FrameSize>"
				+ "<Bitrate>850000</Bitrate></Video><Audio><Codec>PassThru</Codec></Audio>"
				+ "</Encode></Encodes></Transcode></Root>").getBytes(StandardCharsets.UTF_8));

		TranscoderStream stream = new TranscoderStream();
		// The XML is read, but the xpath of the pipeline section is a hidden string, so its
		// compile throws; loadTemplate logs, reports failure and has read no encode.
		assertFalse(TranscoderStreamUtils.loadTemplate(null, stream, template.getPath()));
		// A failed load leaves the stream with no destinations, not with a partial set.
		assertTrue(stream.getDestinations().isEmpty());
	}
}
