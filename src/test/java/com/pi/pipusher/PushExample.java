/*
 * Test helpers plus a runnable example that pushes 50 video frames with microphone audio. Helpers
 * read private fields by reflection to reach the first video encoder's codec, and wait until it
 * exists before queueing raw frames.
 */
package com.pi.pipusher;

import static com.pi.pipusher.IPusher.*;
import static org.junit.Assert.*;

import android.media.MediaCodec;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class PushExample
{
	static Object field(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static MediaCodec codec(PiPusher pusher) throws Exception
	{
		return (MediaCodec)field(((List<?>)field(pusher, "mEncoderList")).get(0), "mCodec");
	}

	static void queueFrame(PiPusher pusher, String frame, int flags) throws Exception
	{
		MediaCodec codec = null;
		while (null == (codec = codec(pusher)))
			Thread.sleep(10);
		// Waits indefinitely for a free input buffer; pts uses the same nanoTime microsecond clock
		// as the pusher's reference time.
		int index = codec.dequeueInputBuffer(-1);
		codec.getInputBuffer(index).put(frame.getBytes());
		codec.queueInputBuffer(index, 0, frame.length(), System.nanoTime() / 1000, flags);
	}

	static void microphone()
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking)
			{
				// Each read sleeps 11338 ns per requested byte, then reports the whole request as
				// filled.
				LockSupport.parkNanos(sizeInBytes * 11338L);
				return sizeInBytes;
			}
		});
	}

	@Test
	public void push() throws Exception
	{
		PiPusher pusher = new PiPusher();
		pusher.addVideoTrackInfo(ENCODER_ID_H264, 1280, 720, 25, 2000000);
		pusher.addAudioTrackInfo(ENCODER_ID_AAC, AUDIO_SOURCE_ID_MIC, 44100, 1, 64000, 2);
		microphone();
		// The output type, url and port come from the system properties output, url and port; they
		// default to an MP4 file.
		pusher.addOutput("pi_output_type_" + System.getProperty("output", "mp4"), System.getProperty("url", "target/example.mp4"), Integer.getInteger("port", 0));
		assertEquals(0, pusher.start((state, errCode, msg) -> System.out.println(state + " " + errCode + " " + msg)));
		for (int frame = 0; frame < 50; ++frame)
		{
			// Every 25th frame is a key frame, i.e. one per second at 40 ms spacing.
			queueFrame(pusher, "" + frame, 0 == frame % 25 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
			Thread.sleep(40);
		}
		pusher.pause();
		Thread.sleep(1000);
		pusher.resume();
		System.out.println("speed " + pusher.getCurSendSpeed() + ", quality " + pusher.getNetQualityJudge());
		pusher.stop();
	}
}
