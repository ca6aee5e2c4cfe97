/*
 * Wraps an Android MediaCodec encoder that takes its input from a Surface. open builds the format,
 * creates the codec and its input surface, and starts it. After that, getOutput polls without
 * waiting and copies one encoded packet at a time into the caller's buffer. getOutputFormat and
 * getOutput dereference mCodec directly, so they need a successful open first. close releases the
 * codec and nulls it, so a later open can start over.
 */
package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

public class VideoEncoder implements IVideoEncoder
{
	private String mMime = null;
	private MediaCodec mCodec = null;
	private Surface mSurface = null;
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

	public VideoEncoder(String mime)
	{
		mMime = mime;
	}

	public int open(int width, int height, int fps, int bitrate)
	{
		MediaFormat format = MediaFormat.createVideoFormat(mMime, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		try
		{
			mCodec = MediaCodec.createEncoderByType(mMime);
			mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// MediaCodec only allows createInputSurface between configure and start.
			mSurface = mCodec.createInputSurface();
			mCodec.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			close();
			return -1;
		}
		return 0;
	}

	public void close()
	{
		if (null == mCodec)
			return;
		mCodec.release();
		mCodec = null;
	}

	public MediaFormat getOutputFormat()
	{
		return mCodec.getOutputFormat();
	}

	public Surface getInputSurface()
	{
		return mSurface;
	}

	public int getOutput(byte[] buffer, DataInfo info)
	{
		int index = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
		// A negative index means no packet yet, or a format or buffer change, and is reported as 0
		// bytes.
		if (index < 0)
			return 0;
		// The caller's buffer must hold at least mBufferInfo.size bytes, or the copy throws.
		mCodec.getOutputBuffer(index).get(buffer, 0, mBufferInfo.size);
		info.pts = mBufferInfo.presentationTimeUs;
		info.isKeyFrame = 0 != (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
		mCodec.releaseOutputBuffer(index, false);
		return mBufferInfo.size;
	}

	public void setParameters(Bundle params)
	{
		if (null != mCodec)
			mCodec.setParameters(params);
	}
}
