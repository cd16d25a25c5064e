/*
 * start posts the tick, which runs the runnable and then reposts itself after 500 ms; stop removes
 * the tick.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second while started.
 */
public class BlinkTimer
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable runnable)
	{
		this.tick = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				BlinkTimer.this.handler.postDelayed(this, 500);
			}
		};
	}

	public void start()
	{
		// Removing the tick first keeps a repeated start from running two chains at once.
		this.handler.removeCallbacks(this.tick);
		this.handler.post(this.tick);
	}

	public void stop()
	{
		this.handler.removeCallbacks(this.tick);
	}
}
