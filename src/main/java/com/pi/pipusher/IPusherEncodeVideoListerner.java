/*
 * Callback told of a named input Surface when it changes.
 */
package com.pi.pipusher;

import android.view.Surface;

public interface IPusherEncodeVideoListerner
{
	void updateSurface(String name, Surface surface);
}
