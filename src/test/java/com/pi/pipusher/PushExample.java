package com.pi.pipusher;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** mvn -q test -Dtest=PushExample -Doutput=rtmp -Durl=URL -Dport=PORT */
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

	/** Stands in for the camera: queues a frame into the first encoder once it is open. */
	static void queueFrame(PiPusher pusher, int first, boolean isKeyFrame) throws Exception
	{
		MediaCodec codec = null;
		while (null == (codec = codec(pusher)))
			Thread.sleep(10);
		int index = codec.dequeueInputBuffer(-1);
		codec.getInputBuffer(index).put(new byte[] {(byte)first, 1, 2, 3});
		codec.queueInputBuffer(index, 0, 4, System.nanoTime() / 1000, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
	}

	@Test
	public void push() throws Exception
	{
		PiPusher pusher = new PiPusher();
		pusher.addVideoTrackInfo(IPusher.ENCODER_ID_H264, 1280, 720, 25, 2000000);
		pusher.addOutput("pi_output_type_" + System.getProperty("output", "mp4"), System.getProperty("url", "target/example.mp4"), Integer.getInteger("port", 0));
		assertEquals(0, pusher.start((state, errCode, msg) -> System.out.println(state + " " + errCode + " " + msg)));
		for (int frame = 0; frame < 50; ++frame)
		{
			queueFrame(pusher, frame, 0 == frame % 25);
			Thread.sleep(40);
		}
		pusher.pause();
		Thread.sleep(1000);
		pusher.resume();
		System.out.println("speed " + pusher.getCurSendSpeed() + ", quality " + pusher.getNetQualityJudge());
		pusher.stop();
	}
}
