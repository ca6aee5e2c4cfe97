/*
 * Contract for a surface-fed video encoder: open it, draw into the input surface, then poll
 * getOutput for packets with pts and key-frame flag.
 */
package com.pi.piencoder;

import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

public interface IVideoEncoder
{
	class DataInfo
	{
		public long pts;
		public boolean isKeyFrame;
	}

	int open(int width, int height, int fps, int bitrate);

	void close();

	MediaFormat getOutputFormat();

	Surface getInputSurface();

	int getOutput(byte[] buffer, DataInfo info);

	void setParameters(Bundle params);
}
