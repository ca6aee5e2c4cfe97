package com.pi.pipusher;

import java.io.*;
import java.net.*;
import java.util.*;

/** Stand-in for the native muxer and sender: a header, then plain packets. */
public class PiWriter
{
	private final List<String[]> mOutputs = new ArrayList<>();
	private final List<DataOutputStream> mStreams = new ArrayList<>();
	private final Map<ServerSocket, String[]> mServers = new HashMap<>();
	private long mSendBytes = 0;
	private boolean mClosed = true;

	public int addOutput(String type, String url, int port, String userName, String userPassword)
	{
		mOutputs.add(new String[] {type, url, "" + port, userName, userPassword});
		return 0;
	}

	public synchronized int open()
	{
		try
		{
			for (String[] output : mOutputs)
			{
				int port = Integer.parseInt(output[2]);
				if (IPusher.OUTPUT_TYPE_TCP.equals(output[0]))
				{
					ServerSocket server = new ServerSocket(port);
					server.setSoTimeout(1);
					mServers.put(server, output);
				}
				else
					attach(IPusher.OUTPUT_TYPE_MP4.equals(output[0]) ? new FileOutputStream(output[1]) : new Socket(URI.create(output[1]).getHost(), port).getOutputStream(), output);
			}
		}
		catch (IOException e)
		{
			close();
			return -1;
		}
		mClosed = false;
		return 0;
	}

	private void attach(OutputStream stream, String[] output) throws IOException
	{
		DataOutputStream data = new DataOutputStream(stream);
		data.writeUTF(String.join(" ", output));
		mStreams.add(data);
	}

	public synchronized int write(int mediaType, int streamIndex, byte[] data, int size, long pts, boolean isKeyFrame)
	{
		if (mClosed)
			return -5001;
		try
		{
			for (Map.Entry<ServerSocket, String[]> server : mServers.entrySet())
			{
				try
				{
					attach(server.getKey().accept().getOutputStream(), server.getValue());
				}
				catch (SocketTimeoutException e)
				{
				}
			}
			if (mStreams.isEmpty())
				return 2001;
			for (DataOutputStream output : mStreams)
			{
				output.writeInt(mediaType);
				output.writeInt(streamIndex);
				output.writeLong(pts);
				output.writeBoolean(isKeyFrame);
				output.writeInt(size);
				output.write(data, 0, size);
				output.flush();
			}
		}
		catch (IOException e)
		{
			return -1;
		}
		mSendBytes += size;
		return 0;
	}

	public synchronized void close()
	{
		mClosed = true;
		try
		{
			for (DataOutputStream output : mStreams)
				output.close();
			for (ServerSocket server : mServers.keySet())
				server.close();
		}
		catch (IOException e)
		{
		}
		mStreams.clear();
		mServers.clear();
	}

	public synchronized long getSendBytes()
	{
		return mSendBytes;
	}
}
