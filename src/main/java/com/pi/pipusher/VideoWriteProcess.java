/*
 * Runs a writer thread that reads encoded video from a list of encoders in turn. It shifts each
 * timestamp by a fixed reference and hands the packets to the inherited mWriter. Key frames get a
 * custom data block appended and are cached. While paused, the cached frame is resent each second
 * with an advancing timestamp. The inherited fields mState, mWriter and mIsNeedReleaseResource
 * steer the loop: encoders are closed when a release is requested outside the running state and
 * reopened once running resumes. setDiyData and run share the data block under the object's lock.
 */
package com.pi.pipusher;

import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pi.piencoder.IVideoEncoder;

import java.util.Arrays;
import java.util.List;

class VideoWriteProcess extends PiPusherProcess implements Runnable 
{
	/**
	 * Total length of the appended block, header included, so a payload may hold at most 80 - 6 =
	 * 74 bytes.
	 */
	public final static int DIY_DATA_MAX_SIZE = 80;
	public final static byte[] DIY_HEAD = {(byte)'P',(byte)'I',(byte)'3',(byte)'.',(byte)'1',(byte)'4'};
	private byte[] mDiyData = null;
	private final String TAG = "VideoWriteProcess";
	private List<IVideoEncoder> mEncoderList = null;
	private List<VideoInfo> mInfoList = null;
	private IPusherStateListerner mStateListerner = null;
	private IPusherEncodeVideoListerner mEncodeVideoListerner = null;
	/**
	 * Subtracted from every encoder timestamp, so written timestamps are relative to this
	 * reference.
	 */
	private long mSystemReferencePts = 0;

	/**
	 * Holds a copy of the newest key frame. The field initializer runs before the constructor
	 * body, so dataSize always ends up equal to bufSize.
	 */
	public class CacheKeyFrame
	{
		public CacheKeyFrame(int bufSize)
		{
			dataSize = bufSize;
			data = new byte[dataSize];
		}
		
		public byte[] data;
		public int dataSize = 1024 * 1024 * 2;
		public long pts;
	};
	/**
	 * Allocated in run; a dataSize of 0 means no key frame has been cached yet.
	 */
	private CacheKeyFrame mLastKeyFrame = null;
	
	VideoWriteProcess(List<IVideoEncoder> encoderList, List<VideoInfo> videoInfoList, IPusherStateListerner stateListerner, IPusherEncodeVideoListerner encodeVideoListerner, long referencePts)
	{
		mEncoderList = encoderList;
		mInfoList = videoInfoList;
		mStateListerner = stateListerner;
		mEncodeVideoListerner = encodeVideoListerner;
		mSystemReferencePts = referencePts;
	}

	void Sleep(int milliSec)
	{
		try
		{
			Thread.sleep(milliSec);
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rejects payloads longer than 74 bytes. The 80-byte block and its header are created once,
	 * and later calls overwrite only the payload area and zero the rest, so shorter data leaves no
	 * old bytes. For example, 10 bytes land at offsets 6 to 15, and offsets 16 to 79 become 0.
	 */
	public boolean setDiyData(byte[] data)
	{
		Log.i(TAG, "VideoWriteProcess::setDiyData()");
		if(data.length > DIY_DATA_MAX_SIZE - DIY_HEAD.length)
			return false;
		synchronized(this)
		{
			if(null == mDiyData)
			{
				mDiyData = new byte[DIY_DATA_MAX_SIZE];
				System.arraycopy(DIY_HEAD, 0, mDiyData, 0, DIY_HEAD.length);
			}
			System.arraycopy(data, 0, mDiyData, DIY_HEAD.length, data.length);
			Arrays.fill(mDiyData, DIY_HEAD.length + data.length, DIY_DATA_MAX_SIZE, (byte)0);
		}
		
		return true;
	}
	
	private int max(int l1, int l2)
	{
		return l1 > l2 ? l1 : l2;
	}
	
	/**
	 * Takes the largest width and the largest height over all encoder output formats, possibly
	 * from different encoders, and sizes a 4:2:0 frame from them. For example, 1920x1080 gives
	 * 3,110,400 bytes.
	 */
	private int calcOutputBufferSize()
	{
		int maxWidth = 0;
		int maxHeight = 0;
		
		for (int index = 0; index < mEncoderList.size(); ++index)
		{
			IVideoEncoder encoder = mEncoderList.get(index);
			MediaFormat mediaFormat = encoder.getOutputFormat();
			int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
			int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
			maxWidth = max(maxWidth, width);
			maxHeight = max(maxHeight, height);
		}
		
		return (maxWidth * maxHeight * 3 / 2);
	}
	
	public void run() 
	{
		IVideoEncoder.DataInfo video_data_info = new IVideoEncoder.DataInfo();

		int video_data_output_size = calcOutputBufferSize();//capacity of out buffer must be greater than real data
		byte[] video_data_output_buffer = new byte[video_data_output_size];
		// The cache is as large as the output buffer, so any frame held there can be copied in
		// whole.
		mLastKeyFrame = new CacheKeyFrame(video_data_output_size);
		mLastKeyFrame.dataSize = 0;

		int encoderIndex = 0;
		int errCode = 0;
		int encoderCount = mEncoderList.size();
		// Set after a pause or release so that frames are skipped until a key frame arrives.
		boolean bNeedDropNoKeyFrame = false;
		boolean bReleasedResource = false;

		while(mState != IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED)
		{
            if (mState == IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING)
            {
                // Encoders closed earlier are reopened on returning to the running state; an open
                // failure ends the thread.
                if (bReleasedResource)
                {
                    if (createResource() < 0)
						break;
                    bReleasedResource = false;
                }
            }
            else
            {
                // Outside the running state, a requested release closes the encoders once;
                // afterwards the loop only idles every 100 ms.
                if (mIsNeedReleaseResource && !bReleasedResource)
                {
                    releaseResource();
                    mIsNeedReleaseResource = false;
                    bReleasedResource = true;
                }

                if (bReleasedResource)
                {
                    Sleep(100);
                    bNeedDropNoKeyFrame = true;
                    continue;
                }
            }

            if(mState != IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED)
            {
                // Round-robin over the encoders; the pre-increment makes the first read use index
                // 1 when there are two or more. The same index goes to write as the track number.
                ++encoderIndex;
                encoderIndex %= encoderCount;
                IVideoEncoder encoder = mEncoderList.get(encoderIndex);
                video_data_output_size = encoder.getOutput(video_data_output_buffer, video_data_info);

                // When there is no output yet, wait 10 ms and poll the next encoder.
                if(video_data_output_size <= 0)
                {
                    Sleep(10);
                    continue;
                }

				video_data_info.pts -= mSystemReferencePts;
            }

            // A failed write clears mWriter, so the loop idles until mWriter is non-null again.
            if(null == mWriter)
            {
            	Sleep(100);
            	continue;
            }

            // Every 1000 ms pause step adds 1,000,000 to the cached pts, matching microsecond
            // timestamps, and resends the frame under the last encoder index read.
            if (mState == IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED)
            {
                int pauseIntervalMS = 1000;
                Sleep(pauseIntervalMS);
                bNeedDropNoKeyFrame = true;
				if (0 == mLastKeyFrame.dataSize)
					continue;

				// keep the stream alive by resending the last key frame with an advanced timestamp
				mLastKeyFrame.pts += pauseIntervalMS * 1000;
                errCode = mWriter.write(1, encoderIndex, mLastKeyFrame.data, mLastKeyFrame.dataSize, mLastKeyFrame.pts, true);
				if(errCode < 0)
				{
					// Error -5001 is not reported; any other negative result is reported as -3006.
					// In both cases the writer is dropped.
					if(null != mStateListerner && -5001 != errCode)
						mStateListerner.notifyPusherState(mState, -3006, "write packet failed");

					mWriter = null;
	                Log.e(TAG, "PUSHER_STATE_PAUSED, errCode = " + errCode);
				}
	                
                continue;
            }

			if(bNeedDropNoKeyFrame)
			{
				if(!video_data_info.isKeyFrame)
					continue;
				else
					bNeedDropNoKeyFrame = false;
			}

			// The data block goes right after the encoded bytes and before caching, so resent key
			// frames carry it too.
			if(video_data_info.isKeyFrame)
			{
				synchronized(this)
				{
					if(null != mDiyData)
					{
						System.arraycopy(mDiyData, 0, video_data_output_buffer, video_data_output_size, mDiyData.length);
						video_data_output_size += mDiyData.length;
					}
				}
				System.arraycopy(video_data_output_buffer, 0, mLastKeyFrame.data, 0, video_data_output_size);
				mLastKeyFrame.dataSize = video_data_output_size;
				mLastKeyFrame.pts = video_data_info.pts;
			}
			
            errCode = mWriter.write(1, encoderIndex, video_data_output_buffer, video_data_output_size, video_data_info.pts, video_data_info.isKeyFrame);
			// Code 2001 is reported as "no tcp client" while the writer is kept.
			if(2001 == errCode)
			{
				if(null != mStateListerner)
					mStateListerner.notifyPusherState(mState, errCode, "no tcp client");
				continue;
			}
			else if(errCode < 0)
			{
				if(null != mStateListerner)
				{
					if(-5001 != errCode)
						mStateListerner.notifyPusherState(mState, -3006, "write packet failed");
				}
				mWriter = null;
			}
		}

		Log.i(TAG, "video write packet thread exit");
	}
	
	/**
	 * Pairs each encoder with the VideoInfo at the same index, so both lists must match in length
	 * and order. It stops at the first open failure, reports it and returns -12003. Each reopened
	 * encoder hands its new input surface to the listener under the label "video N".
	 */
	int createResource()
	{
		Log.i(TAG, "reopen video encoder");

		int errCode = 0;

		for(int index = 0; index < mEncoderList.size(); ++index)
		{
			VideoInfo videoInfo = mInfoList.get(index);
			IVideoEncoder encoder = mEncoderList.get(index);
			int ret = encoder.open(videoInfo.width, videoInfo.height, videoInfo.fps, videoInfo.bitrate);
			if(ret < 0)
			{
				errCode = -12003;
				if (null != mStateListerner)
				{
					mStateListerner.notifyPusherState(mState, errCode, "video encoder open failed:" + ret);
				}
				return errCode;
			}

			if(mEncodeVideoListerner != null)
			{
				Surface surface = encoder.getInputSurface();
				mEncodeVideoListerner.updateSurface("video " + index, surface);
			}
		}

		return errCode;
	}

	void releaseResource()
	{
		Log.i(TAG, "release video encoder");

		for(int index = 0; index < mEncoderList.size(); ++index)
		{
			IVideoEncoder encoder = mEncoderList.get(index);
			encoder.close();
		}
	}

	/**
	 * Renders bytes as unpadded lowercase hex separated by spaces; for example, 0x0A becomes "a ".
	 */
	private String BufferToString(byte[] buffer, int size)
	{
		String strBuffer = "";
		for(int index = 0; index < size; ++index)
		{
			int c = 0xFF & buffer[index];
			String hex = Integer.toHexString(c);
			strBuffer += hex + " ";
		}

		return strBuffer;
	}
}
