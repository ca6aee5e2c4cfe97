package com.pi.pipusher;

abstract class PiPusherProcess implements Runnable
{
	volatile IPusherStateListerner.PusherState mState = IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING;
	volatile boolean mIsNeedReleaseResource = false;
	volatile PiWriter mWriter = null;

	abstract int createResource();

	abstract void releaseResource();
}
