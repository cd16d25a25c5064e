package net.rendavo.tajweedquran.aymanswed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	public static int next()
	{
		return RequestCodes.last.incrementAndGet();
	}
}
