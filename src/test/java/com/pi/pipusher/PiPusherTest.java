/*
 * Robolectric tests that drive a PiPusher against local sockets and a file, and read the output
 * back with a DataInputStream. Frames are queued directly into the first encoder's codec through
 * PushExample. Each packet read becomes a "type keyflag payload" string for comparison. tearDown
 * stops the pusher so no worker thread outlives a test.
 */
package com.pi.pipusher;

import static com.pi.pipusher.IPusher.*;
import static com.pi.pipusher.PushExample.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PiPusherTest
{
	private final PiPusher mPusher = new PiPusher();
	private final List<String> mEvents = new Vector<>();
	private DataInputStream mInput;
	private long mPts;

	@After
	public void tearDown()
	{
		mPusher.stop();
	}

	private void start()
	{
		// A bitrate of 8 means a needed speed of 1 byte per second.
		mPusher.addVideoTrackInfo(ENCODER_ID_H264, 64, 48, 25, 8);
		mPusher.setEncodeVideoListerner((name, surface) -> mEvents.add(name));
		assertEquals(0, mPusher.start((state, errCode, msg) -> mEvents.add(errCode + " " + msg)));
	}

	private String input(Socket socket) throws Exception
	{
		mInput = new DataInputStream(socket.getInputStream());
		queueFrame(mPusher, "1", 1);
		return mInput.readUTF();
	}

	/**
	 * Reads packets until one differs from skipped, keeps its pts in mPts, and discards the stream
	 * index.
	 */
	private String read(String skipped) throws IOException
	{
		String packet = skipped;
		while (packet.equals(skipped))
		{
			packet = mInput.readInt() + " ";
			mInput.readInt();
			mPts = mInput.readLong();
			packet += mInput.readBoolean() + " ";
			byte[] data = new byte[mInput.readInt()];
			mInput.readFully(data);
			packet += new String(data);
		}
		return packet;
	}

	@Test(timeout = 30000)
	public void pushesVideoWithLoginDiyDataPauseAndCleanResource() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		mPusher.addOutputWithAuth(OUTPUT_TYPE_RTMP, "rtmp://127.0.0.1/live", server.getLocalPort(), "user", "password");
		start();
		mPusher.pause();
		Thread.sleep(1500);
		mPusher.resume();
		assertTrue(mPusher.setDiyData("*".getBytes()));
		assertFalse(mPusher.setDiyData(new byte[75]));
		assertTrue(input(server.accept()).endsWith(" user password"));
		String keyFrame = read("");
		// The payload is expected to be frame "1", then "PI3.14", the accepted "*" and 73 NUL
		// bytes.
		assertTrue(keyFrame.matches("1 true 1PI3\\.14\\*\0{73}"));
		long pts = mPts;
		mPusher.pause();
		assertEquals(keyFrame, read(""));
		// While paused, the same key frame is expected again with a pts one second later.
		assertEquals(pts + 1000000, mPts);
		mPusher.cleanResource();
		while (null != codec(mPusher))
			Thread.sleep(10);
		mPusher.resume();
		queueFrame(mPusher, "5", 0);
		queueFrame(mPusher, "6", 1);
		// Repeats of the old key frame are skipped; the first new packet must be key frame 6, not
		// non-key frame 5.
		assertTrue(read(keyFrame).startsWith("1 true 6"));
		assertEquals(Arrays.asList("video 0", "video 0"), mEvents);
	}

	@Test(timeout = 30000)
	public void servesTcpClientsJudgesNetQualityAndReconnects() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		// Binding and then closing a ServerSocket gives a free port for the TCP output.
		server.close();
		mPusher.addOutput(OUTPUT_TYPE_TCP, "tcp://127.0.0.1", server.getLocalPort());
		start();
		queueFrame(mPusher, "2", 1);
		while (!mEvents.contains("2001 no tcp client"))
			Thread.sleep(10);
		mPusher.getCurSendSpeed();
		input(new Socket("127.0.0.1", server.getLocalPort()));
		assertEquals("1 true 1", read(""));
		NetQualityInfo info = new NetQualityInfo();
		assertTrue(mPusher.getJudgeSendSpeed(info));
		// No bytes have been sent since the previous measurement, so quality is 0 percent.
		assertEquals(0, mPusher.getNetQualityJudge());
		Bundle params = new Bundle();
		params.putInt(PARAMETER_KEY_VIDEO_BITRATE, 16000);
		mPusher.setParameters(params);
		// A bitrate of 16000 raises the needed speed to 2000 bytes per second, which the idle link
		// misses.
		assertFalse(mPusher.getJudgeSendSpeed(info));
		assertEquals(2000, info.needSpeed);
		mInput.close();
		while (!mEvents.contains("-3006 write packet failed"))
			queueFrame(mPusher, "3", 1);
		assertEquals(0, mPusher.reconnectServer());
		input(new Socket("127.0.0.1", server.getLocalPort()));
		assertEquals("1 true 1", read("1 true 3"));
	}

	@Test
	public void recordsMicrophoneAudioToFile() throws Exception
	{
		assertTrue(mPusher.addAudioTrackInfo(ENCODER_ID_AAC, "line-in", 44100, 1, 64000, 2) < 0);
		mPusher.addAudioTrackInfo(ENCODER_ID_AAC, AUDIO_SOURCE_ID_MIC, 44100, 1, 64000, 2);
		microphone();
		mPusher.addOutputFile(OUTPUT_TYPE_MP4, "target/test.mp4", 0);
		start();
		Thread.sleep(1000);
		mInput = new DataInputStream(new FileInputStream("target/test.mp4"));
		mInput.readUTF();
		read("");
		long pts = mPts;
		// The next packet must be audio (type 0), non-key, with a later pts.
		assertTrue(read("").startsWith("0 false ") && mPts > pts);
	}

	@Test
	public void refusesWrongInput()
	{
		assertTrue(mPusher.addVideoTrackInfo("h263", 64, 48, 25, 8) < 0);
		mPusher.addOutput(OUTPUT_TYPE_RTMP, "rtmp://127.0.0.1", 1);
		assertTrue(mPusher.start(null) < 0);
	}
}
