/*
 * Thread that records microphone PCM and encodes it to AAC, writing each packet to the shared
 * writer as media type 0, stream 0. run loops until the state is stopped. While not running it
 * sleeps in 100 ms steps and, when flagged, releases the recorder and codec; they are recreated
 * lazily once running resumes. Pts values are microseconds since the reference time passed in by
 * the pusher.
 */
package com.pi.pipusher;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

class AudioWriteProcess extends PiPusherProcess
{
	private MediaFormat mFormat = null;
	private IPusherStateListerner mStateListerner = null;
	private long mSystemReferencePts = 0;
	private AudioRecord mRecord = null;
	private MediaCodec mCodec = null;

	AudioWriteProcess(MediaFormat format, IPusherStateListerner stateListerner, long referencePts)
	{
		mFormat = format;
		mStateListerner = stateListerner;
		mSystemReferencePts = referencePts;
	}

	public void run()
	{
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		while (mState != IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED)
		{
			if (mState != IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING)
			{
				if (mIsNeedReleaseResource)
				{
					releaseResource();
					mIsNeedReleaseResource = false;
				}
				LockSupport.parkNanos(100000000);
				continue;
			}
			// Recreates resources released by a cleanResource request; if that fails, the thread
			// ends.
			if (null == mCodec && createResource() < 0)
				break;

			int index = mCodec.dequeueInputBuffer(10000);
			if (index >= 0)
			{
				ByteBuffer input = mCodec.getInputBuffer(index);
				// Blocks on the recorder, filling at most the encoder's free input space; a
				// negative error result is queued below as zero bytes.
				int size = mRecord.read(input, input.remaining());
				mCodec.queueInputBuffer(index, 0, Math.max(size, 0), System.nanoTime() / 1000 - mSystemReferencePts, 0);
			}
			index = mCodec.dequeueOutputBuffer(info, 0);
			if (index < 0)
				continue;
			byte[] data = new byte[info.size];
			mCodec.getOutputBuffer(index).get(data);
			mCodec.releaseOutputBuffer(index, false);

			// A null writer drops packets. On a failed write, codes other than -5001 are reported
			// to the listener as -3006, and the writer is dropped until the pusher hands it over
			// again.
			int errCode = null == mWriter ? 0 : mWriter.write(0, 0, data, info.size, info.presentationTimeUs, false);
			if (errCode < 0)
			{
				if (null != mStateListerner && -5001 != errCode)
					mStateListerner.notifyPusherState(mState, -3006, "write packet failed");
				mWriter = null;
			}
		}
	}

	int createResource()
	{
		int sampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channelConfig = 1 == mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		try
		{
			// The buffer is sampleRate*4 bytes, e.g. 176400 bytes at 44100 Hz.
			mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, sampleRate * 4);
			mRecord.startRecording();
			mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			mCodec.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mCodec.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			releaseResource();
			return -12003;
		}
		return 0;
	}

	void releaseResource()
	{
		if (null != mRecord)
			mRecord.release();
		if (null != mCodec)
			mCodec.release();
		mRecord = null;
		mCodec = null;
	}
}
