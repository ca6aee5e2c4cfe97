/*
 * Measured and required send speed, both in bytes per second.
 */
package com.pi.pipusher;

public class NetQualityInfo
{
	public long sendSpeed;
	public long needSpeed;
}
