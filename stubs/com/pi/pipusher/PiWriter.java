package com.pi.pipusher;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the native muxer and sender: a header, then plain packets, on each output. */
public class PiWriter
{
	private final List<String[]> mOutputs = new ArrayList<String[]>();
	private final List<DataOutputStream> mStreams = new ArrayList<DataOutputStream>();
	private final Map<ServerSocket, String> mServers = new HashMap<ServerSocket, String>();
	private volatile long mSendBytes = 0;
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
				String header = String.join(" ", output);
				int port = Integer.parseInt(output[2]);
				if (IPusher.OUTPUT_TYPE_MP4.equals(output[0]))
					attach(new FileOutputStream(output[1]), header);
				else if (IPusher.OUTPUT_TYPE_TCP.equals(output[0]))
				{
					ServerSocket server = new ServerSocket(port);
					server.setSoTimeout(1);
					mServers.put(server, header);
				}
				else
					attach(new Socket(URI.create(output[1]).getHost(), port).getOutputStream(), header);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			close();
			return -1;
		}
		mClosed = false;
		return 0;
	}

	private void attach(OutputStream stream, String header) throws IOException
	{
		DataOutputStream output = new DataOutputStream(stream);
		output.writeUTF(header);
		output.flush();
		mStreams.add(output);
	}

	public synchronized int write(int mediaType, int streamIndex, byte[] data, int size, long pts, boolean isKeyFrame)
	{
		if (mClosed)
			return -5001;
		try
		{
			for (Map.Entry<ServerSocket, String> server : mServers.entrySet())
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

	public long getSendBytes()
	{
		return mSendBytes;
	}
}
