package com.pi.pipusher;

import static com.pi.pipusher.PushExample.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PiPusherTest
{
	private final PiPusher mPusher = new PiPusher();
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket mServer = null;
	private DataInputStream mInput = null;
	private int mType;
	private long mPts;
	private boolean mIsKeyFrame;

	@After
	public void tearDown()
	{
		mPusher.stop();
	}

	private void start(String encodeId)
	{
		mPusher.addVideoTrackInfo(encodeId, 64, 48, 25, 8);
		mPusher.setEncodeVideoListerner((name, surface) -> mEvents.add(name));
		assertEquals(0, mPusher.start((state, errCode, msg) -> mEvents.add(errCode + " " + msg)));
	}

	/** Pushes to a loopback server and answers the header that the output sent. */
	private String push(String userName, String userPassword) throws IOException
	{
		mServer = new ServerSocket(0);
		mPusher.addOutputWithAuth(IPusher.OUTPUT_TYPE_RTMP, "rtmp://127.0.0.1/live", mServer.getLocalPort(), userName, userPassword);
		start(IPusher.ENCODER_ID_H264);
		return input(mServer.accept()).readUTF();
	}

	private DataInputStream input(Socket socket) throws IOException
	{
		socket.setSoTimeout(5000);
		return mInput = new DataInputStream(socket.getInputStream());
	}

	private byte[] read() throws IOException
	{
		mType = mInput.readInt();
		mInput.readInt();
		mPts = mInput.readLong();
		mIsKeyFrame = mInput.readBoolean();
		byte[] data = new byte[mInput.readInt()];
		mInput.readFully(data);
		return data;
	}

	/** Reads past the frames that start with resent and answers the first byte of the next. */
	private int readPast(int resent) throws IOException
	{
		byte[] data = null;
		while ((data = read())[0] == resent)
			;
		return data[0];
	}

	private void await(String event) throws Exception
	{
		while (!mEvents.contains(event))
		{
			queueFrame(mPusher, 1, true);
			Thread.sleep(20);
		}
	}

	@Test
	public void pushesVideo() throws Exception
	{
		assertTrue(push(null, null).startsWith(IPusher.OUTPUT_TYPE_RTMP + " rtmp://127.0.0.1/live "));
		assertEquals("video/avc", codec(mPusher).getOutputFormat().getString("mime"));
		queueFrame(mPusher, 7, true);
		assertArrayEquals(new byte[] {7, 1, 2, 3}, read());
		assertTrue(1 == mType && mIsKeyFrame && mEvents.contains("video 0"));
		assertEquals(0, mPusher.stop());
		assertEquals(-1, mInput.read());
	}

	@Test
	public void servesTcpClients() throws Exception
	{
		mServer = new ServerSocket(0);
		mServer.close();
		mPusher.addOutput(IPusher.OUTPUT_TYPE_TCP, "tcp://127.0.0.1", mServer.getLocalPort());
		start(IPusher.ENCODER_ID_H265);
		assertEquals("video/hevc", codec(mPusher).getOutputFormat().getString("mime"));
		await("2001 no tcp client");
		input(new Socket("127.0.0.1", mServer.getLocalPort()));
		queueFrame(mPusher, 2, false);
		assertTrue(mInput.readUTF().startsWith(IPusher.OUTPUT_TYPE_TCP));
		assertEquals(2, readPast(1));
	}

	@Test
	public void recordsToFile() throws Exception
	{
		mPusher.addOutputFile(IPusher.OUTPUT_TYPE_MP4, "target/test.mp4", 0);
		start(IPusher.ENCODER_ID_H264);
		queueFrame(mPusher, 3, true);
		while (new File("target/test.mp4").length() < 60)
			Thread.sleep(10);
		mInput = new DataInputStream(new FileInputStream("target/test.mp4"));
		assertEquals(IPusher.OUTPUT_TYPE_MP4 + " target/test.mp4 0 null null", mInput.readUTF());
		assertEquals(3, read()[0]);
	}

	@Test
	public void pushesWithLogin() throws Exception
	{
		assertTrue(push("user", "password").endsWith(" user password"));
	}

	@Test
	public void pauseResendsKeyFrameAndResumeWaitsForOne() throws Exception
	{
		push(null, null);
		queueFrame(mPusher, 4, true);
		read();
		long pts = mPts;
		mPusher.pause();
		assertEquals(4, read()[0]);
		assertEquals(pts + 1000000, mPts);
		mPusher.resume();
		queueFrame(mPusher, 5, false);
		queueFrame(mPusher, 6, true);
		assertEquals(6, readPast(4));
	}

	@Test
	public void cleanResourceReopensEncodersOnResume() throws Exception
	{
		push(null, null);
		mPusher.pause();
		mPusher.cleanResource();
		while (null != codec(mPusher))
			Thread.sleep(10);
		mPusher.resume();
		queueFrame(mPusher, 8, true);
		assertEquals(8, readPast(0));
		assertEquals(Arrays.asList("video 0", "video 0"), mEvents);
	}

	@Test
	public void setParametersChangesBitrate() throws Exception
	{
		push(null, null);
		Bundle params = new Bundle();
		params.putInt(IPusher.PARAMETER_KEY_VIDEO_BITRATE, 16000);
		mPusher.setParameters(params);
		NetQualityInfo info = new NetQualityInfo();
		mPusher.getJudgeSendSpeed(info);
		assertEquals(2000, info.needSpeed);
	}

	@Test
	public void reconnectsAfterWriteFailure() throws Exception
	{
		push(null, null);
		mInput.close();
		await("-3006 write packet failed");
		assertEquals(0, mPusher.reconnectServer());
		input(mServer.accept()).readUTF();
		queueFrame(mPusher, 9, true);
		assertEquals(9, readPast(1));
	}

	@Test
	public void judgesNetQuality() throws Exception
	{
		push(null, null);
		queueFrame(mPusher, 1, true);
		read();
		NetQualityInfo info = new NetQualityInfo();
		assertTrue(mPusher.getJudgeSendSpeed(info));
		assertTrue(info.sendSpeed > 0 && 1 == info.needSpeed);
		assertEquals(0, mPusher.getNetQualityJudge());
	}

	@Test
	public void appendsDiyDataAfterKeyFrames() throws Exception
	{
		assertFalse(mPusher.setDiyData(new byte[] {'*'}));
		push(null, null);
		assertTrue(mPusher.setDiyData(new byte[] {'*'}));
		queueFrame(mPusher, 5, true);
		byte[] data = read();
		assertEquals(4 + 80, data.length);
		assertEquals("PI3.14*", new String(data, 4, 7));
	}

	@Test
	public void refusesWrongInput()
	{
		assertTrue(mPusher.addVideoTrackInfo("h263", 64, 48, 25, 8) < 0);
		mPusher.addOutput(IPusher.OUTPUT_TYPE_RTMP, "rtmp://127.0.0.1/live", 1);
		mPusher.addVideoTrackInfo(IPusher.ENCODER_ID_H264, 64, 48, 25, 8);
		assertTrue(mPusher.start(null) < 0);
	}
}
