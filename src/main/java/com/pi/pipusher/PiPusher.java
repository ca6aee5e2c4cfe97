/*
 * Holds track and output settings until start. start opens the writer, takes one microsecond
 * reference time, and launches a video worker for all encoders, plus an audio worker if audio was
 * configured. pause, resume and stop only set the state field that every worker polls.
 * cleanResource flags workers to free their codecs while not running. The speed methods turn
 * growth in the writer's sent-byte count between calls into bytes per second.
 */
package com.pi.pipusher;

import android.media.MediaFormat;
import android.os.Bundle;

import com.pi.piencoder.IVideoEncoder;
import com.pi.piencoder.VideoEncoder;

import java.util.ArrayList;
import java.util.List;

public class PiPusher implements IPusher
{
	private List<IVideoEncoder> mEncoderList = new ArrayList<>();
	private List<VideoInfo> mInfoList = new ArrayList<>();
	private PiWriter mWriter = new PiWriter();
	private IPusherEncodeVideoListerner mEncodeVideoListerner = null;
	private VideoWriteProcess mVideoProcess = null;
	private MediaFormat mAudioFormat = null;
	private List<PiPusherProcess> mProcessList = new ArrayList<>();
	private long mLastSendBytes = 0;
	private long mLastSpeedTime = 0;

	public int addAudioTrackInfo(String encodeId, String audioSourceID, int sampleRate, int channels, int bitrate, int audioObjectType)
	{
		// Only AAC from the microphone is accepted; anything else returns -1 and keeps earlier
		// audio settings.
		if (!ENCODER_ID_AAC.equals(encodeId) || !AUDIO_SOURCE_ID_MIC.equals(audioSourceID))
			return -1;
		mAudioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
		mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		mAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, audioObjectType);
		return 0;
	}

	public int addVideoTrackInfo(String encodeId, int nWidth, int nHeight, int fps, int bitrate)
	{
		if (!ENCODER_ID_H264.equals(encodeId) && !ENCODER_ID_H265.equals(encodeId))
			return -1;
		// Each call adds an encoder and its settings at the same list index; H264 maps to AVC,
		// H265 to HEVC.
		mEncoderList.add(new VideoEncoder(ENCODER_ID_H264.equals(encodeId) ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC));
		mInfoList.add(new VideoInfo(nWidth, nHeight, fps, bitrate));
		return 0;
	}

	public int setEncodeVideoListerner(IPusherEncodeVideoListerner listerner)
	{
		mEncodeVideoListerner = listerner;
		return 0;
	}

	public int addOutput(String outputType, String pullURL, int port)
	{
		return addOutputWithAuth(outputType, pullURL, port, null, null);
	}

	public int addOutputWithAuth(String outputType, String pullURL, int port, String userName, String userPassword)
	{
		return mWriter.addOutput(outputType, pullURL, port, userName, userPassword);
	}

	public int addOutputFile(String outputType, String mediaFile, int muxerSubFormat)
	{
		return mWriter.addOutput(outputType, mediaFile, muxerSubFormat, null, null);
	}

	public int start(IPusherStateListerner listerner)
	{
		int ret = mWriter.open();
		if (ret < 0)
			return ret;
		long referencePts = System.nanoTime() / 1000;
		if (!mEncoderList.isEmpty())
		{
			mVideoProcess = new VideoWriteProcess(mEncoderList, mInfoList, listerner, mEncodeVideoListerner, referencePts);
			mProcessList.add(mVideoProcess);
		}
		if (null != mAudioFormat)
			mProcessList.add(new AudioWriteProcess(mAudioFormat, listerner, referencePts));
		getCurSendSpeed();
		for (PiPusherProcess process : mProcessList)
		{
			// On failure, stop ends the workers already started, releases every process's
			// resources, closes the writer and clears the list.
			ret = process.createResource();
			if (ret < 0)
			{
				stop();
				return ret;
			}
			process.mWriter = mWriter;
			process.start();
		}
		return 0;
	}

	private int setState(IPusherStateListerner.PusherState state)
	{
		for (PiPusherProcess process : mProcessList)
			process.mState = state;
		return 0;
	}

	public int pause()
	{
		return setState(IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED);
	}

	public int cleanResource()
	{
		for (PiPusherProcess process : mProcessList)
			process.mIsNeedReleaseResource = true;
		return 0;
	}

	public int resume()
	{
		return setState(IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING);
	}

	public int stop()
	{
		// Workers leave their loops on the stopped state and are joined before their resources are
		// released, so no running thread still holds them.
		setState(IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED);
		try
		{
			for (PiPusherProcess process : mProcessList)
			{
				process.join();
				process.releaseResource();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		mWriter.close();
		mProcessList.clear();
		return 0;
	}

	public void setParameters(Bundle params)
	{
		for (IVideoEncoder encoder : mEncoderList)
			encoder.setParameters(params);
		// A missing key keeps the old bitrate; this value only feeds the needed speed, while the
		// encoders receive the whole bundle.
		for (VideoInfo videoInfo : mInfoList)
			videoInfo.bitrate = params.getInt(PARAMETER_KEY_VIDEO_BITRATE, videoInfo.bitrate);
	}

	public int reconnectServer()
	{
		// The same writer object is reopened and handed back to every worker, which restores a
		// writer an audio worker dropped after a failed write.
		mWriter.close();
		int ret = mWriter.open();
		for (PiPusherProcess process : mProcessList)
			process.mWriter = mWriter;
		return ret;
	}

	public long getCurSendSpeed()
	{
		long sendBytes = mWriter.getSendBytes();
		long now = System.nanoTime();
		// For example, 500000 bytes over 250000000 ns gives 2000000 bytes per second.
		long speed = (sendBytes - mLastSendBytes) * 1000000000L / (now - mLastSpeedTime);
		mLastSendBytes = sendBytes;
		mLastSpeedTime = now;
		return speed;
	}

	public boolean getJudgeSendSpeed(NetQualityInfo info)
	{
		info.sendSpeed = getCurSendSpeed();
		info.needSpeed = 0;
		for (VideoInfo videoInfo : mInfoList)
			info.needSpeed += videoInfo.bitrate / 8;
		if (null != mAudioFormat)
			info.needSpeed += mAudioFormat.getInteger(MediaFormat.KEY_BIT_RATE) / 8;
		return info.sendSpeed >= info.needSpeed;
	}

	public int getNetQualityJudge()
	{
		NetQualityInfo info = new NetQualityInfo();
		getJudgeSendSpeed(info);
		// Percent of the needed speed reached, e.g. 1500 of 2000 gives 75; measuring here also
		// resets the speed baseline.
		return (int)(info.sendSpeed * 100 / info.needSpeed);
	}

	public boolean setDiyData(byte[] data)
	{
		return null != mVideoProcess && mVideoProcess.setDiyData(data);
	}
}
