package net.rendavo.tajweedquran.aymanswed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and leaves the
 * layout as it is.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout layout)
	{
		// No ad service: nothing is shown.
	}
}
