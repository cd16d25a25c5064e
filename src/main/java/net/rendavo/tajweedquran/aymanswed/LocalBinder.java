package net.rendavo.tajweedquran.aymanswed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance of this process.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service)
	{
		this.serviceRef = new WeakReference<>(service);
	}
}
