/*
 * Worker thread base: the pusher writes the volatile fields from its own thread, and workers poll
 * them.
 */
package com.pi.pipusher;

abstract class PiPusherProcess extends Thread
{
	volatile IPusherStateListerner.PusherState mState = IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING;
	volatile boolean mIsNeedReleaseResource = false;
	volatile PiWriter mWriter = null;

	abstract int createResource();

	abstract void releaseResource();
}
