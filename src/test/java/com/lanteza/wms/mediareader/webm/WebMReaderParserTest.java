package com.lanteza.wms.mediareader.webm;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WebMReaderParserTest
{
	@Test
	public void aLiveClusterOfTheWriterIsReadBackFrameByFrame() throws Exception
	{
		byte[] video1 = {1, 2, 3};
		byte[] audio = {4, 5};
		byte[] video2 = {6, 7, 8, 9};

		// a segment of unknown size as the stream header opens it, then one cluster written the way the
		// live packetizer does: group start of unknown size, cluster timecode, block headers and frame data,
		// then the group start again with the cluster size now known
		WebMWriterOutputStream os = new WebMWriterOutputStream(16);
		// 0x18538067 is the EBML Segment element ID.
		WebMWriterUtils.writeGroupStart(os, 0x18538067L, WebMConstants.MAXEBMLGROUPSIZE);
		// The cluster header's position is kept so the header can be overwritten once the cluster
		// size is known.
		int clusterStart = os.getPosition();
		os.write(WebMWriterUtils.getLiveClusterGroupStart());
		os.write(WebMWriterUtils.getLiveClusterTimecode(1000));
		// Block timecodes are relative to the cluster timecode 1000, so 0, 20 and 40 become 1000,
		// 1020 and 1040.
		os.write(WebMWriterUtils.getVideoFrameStart(2, video1.length, 0, 0L, true));
		os.write(video1);
		os.write(WebMWriterUtils.getAudioFrameStartNoDuration(1, audio.length, 20, 0L));
		os.write(audio);
		os.write(WebMWriterUtils.getVideoFrameStart(2, video2.length, 40, 0L, false));
		os.write(video2);
		byte[] data = os.getBuffer(true);
		// The size leaves out the 12 bytes of the cluster's own ID and size field, so it counts
		// only the cluster body.
		byte[] clusterGroupStart = WebMWriterUtils.getLiveClusterGroupStart(data.length - clusterStart - 12);
		// The new header overwrites the old one in place, so both must have the same length or the
		// body would be damaged.
		System.arraycopy(clusterGroupStart, 0, data, clusterStart, clusterGroupStart.length);

		List<String> events = new ArrayList<String>();
		WebMReaderContext context = new WebMReaderContext();
		// the track numbers the track entries of the stream header name
		context.setAudioTrackId(1);
		context.setVideoTrackId(2);
		context.setParserListener(new WebMReaderParserNotifyBase()
		{
			public void onClusterTimecode(long timecode)
			{
				events.add("cluster " + timecode);
			}

			public void onClusterSample(int trackType, long timecode, long filePosition, int size, boolean keyframe, int flags)
			{
				// filePosition indexes straight into data, because the reader buffer starts at
				// offset 0 of it.
				events.add(trackType + " " + timecode + " " + keyframe + " " + Arrays.toString(Arrays.copyOfRange(data, (int)filePosition, (int)filePosition + size)));
			}

			public void onClusterEnd()
			{
				events.add("end");
			}
		});
		WebMReaderParser.parseFile(new WebMRandomAccessReaderBuffer(data, 0, data.length), context);

		// The event track type is 1 for video and 2 for audio. These are not the track ids, since
		// video is track 2.
		assertArrayEquals(new String[] {"cluster 1000", "1 1000 true [1, 2, 3]", "2 1020 true [4, 5]", "1 1040 false [6, 7, 8, 9]", "end"}, events.toArray());
	}
}
