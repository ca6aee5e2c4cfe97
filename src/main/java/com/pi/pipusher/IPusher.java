/*
 * Declares the control surface of a stream pusher. String constants name the encoders, the audio
 * source and the output kinds that callers pass back in as arguments. Callers describe tracks and
 * outputs, start the pusher with a state listener, and then drive it with pause, resume, stop and
 * reconnect; most methods report their outcome as an int code. Send-speed and network-quality
 * queries, parameter bundles and a custom data block round out the contract.
 */
package com.pi.pipusher;

import android.os.Bundle;

public interface IPusher
{
	/**
	 * Identifier strings passed as the encodeId and audioSourceID arguments of the add*TrackInfo
	 * methods.
	 */
	public final static String ENCODER_ID_H264 = "pi_pusher_encoder_id_h264";
	public final static String ENCODER_ID_H265 = "pi_pusher_encoder_id_h265";
	public final static String ENCODER_ID_AAC = "pi_pusher_encoder_id_aac";
	public final static String AUDIO_SOURCE_ID_MIC = "pi_pusher_audio_source_id_mic";

	/**
	 * Output kind strings accepted as the outputType argument of addOutput, addOutputWithAuth and
	 * addOutputFile.
	 */
	public final static String OUTPUT_TYPE_RTMP = "pi_output_type_rtmp";
	public final static String OUTPUT_TYPE_RTSP = "pi_output_type_rtsp";
	public final static String OUTPUT_TYPE_RTP = "pi_output_type_rtp";
	public final static String OUTPUT_TYPE_SRT = "pi_output_type_srt";
	public final static String OUTPUT_TYPE_TCP = "pi_output_type_tcp";
	public final static String OUTPUT_TYPE_MP4 = "pi_output_type_mp4";

	public final static String PARAMETER_KEY_VIDEO_BITRATE = "video-bitrate";
	

	int addAudioTrackInfo(final String encodeId, final String audioSourceID, int sampleRate, int channels, int bitrate, int audioObjectType);
	
	int	addVideoTrackInfo(final String encodeId, int nWidth, int nHeight, int fps, int bitrate);

	int setEncodeVideoListerner(IPusherEncodeVideoListerner listerner);

	int addOutput(final String outputType, final String pullURL, int port);
	
	int addOutputWithAuth(final String outputType, final String pullURL, int port, final String userName, final String userPassword);
	
	int addOutputFile(final String outputType, final String mediaFile, int muxerSubFormat);
	
	int start(IPusherStateListerner listerner);

	int pause();

	int cleanResource();

	int resume();

	int stop();
	
	void setParameters(final Bundle params);
	
	int reconnectServer();
	
	long getCurSendSpeed();  
	
	boolean getJudgeSendSpeed(NetQualityInfo netqualityInfo);
	
	int getNetQualityJudge();
	
	boolean setDiyData(byte[] data);
}
