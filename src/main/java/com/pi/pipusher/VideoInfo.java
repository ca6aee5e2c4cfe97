/*
 * Per-track video settings; setParameters updates bitrate, which sets the needed speed.
 */
package com.pi.pipusher;

class VideoInfo
{
	int width, height, fps, bitrate;

	VideoInfo(int width, int height, int fps, int bitrate)
	{
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.bitrate = bitrate;
	}
}
