/*
 * Abstract hook through which the proxy's copy loop passes each downloaded block.
 */
package tv.iptv.proxy;

public abstract class Interceptor {

	public boolean stopped = false;

	public abstract int getBlockSize();
	public abstract int intercept(byte[] buffer, int count);
	public abstract Interceptor copy();
	
}
