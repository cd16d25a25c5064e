package net.rendavo.tajweedquran.aymanswed;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the action bar with its up arrow to the parent
 * screen, and the toolbar colors, and starts the delayed ad load.
 */
public abstract class AndromoActivity extends FragmentActivity
{
	private static final ParentResolver parentResolver = new ParentResolver();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView();
		final ActionBar actionBar;
		actionBar = this.getActionBar();
		if (actionBar != null)
		{
			if (!this.isToolbarEnabled())
			{
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() && this.isParentReachable());
		}
		this.getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	/**
	 * The toolbar colors go to onToolbarSwatchReady once the subclass has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int background;
		background = -1;
		int foreground;
		foreground = -1;
		final int themeRes;
		themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			background = ThemeUtils.getThemeColor(this, themeRes);
			foreground = ThemeUtils.getContrastColor(background);
			if (this.getHandleCustomWindowColor())
			{
				this.getWindow().setStatusBarColor(background);
			}
		}
		this.onToolbarSwatchReady(background, foreground);
	}

	protected void setToolbarTitle(int titleRes)
	{
		this.setTitle(titleRes);
	}

	/**
	 * show false leaves the menu hidden.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
	{
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			final Class<?> parent;
			parent = AndromoActivity.parentResolver.getParentClass(this);
			if (parent != null)
			{
				this.startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				this.finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The toolbar's colors, -1 each when the theme gives none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	/**
	 * Class names of the parent screens, relative to the package.
	 */
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	public void onDelayedAdLoad()
	{
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(this.getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return this.getClass().getSimpleName();
	}

	/**
	 * Finds the parent screen of an AndromoActivity among its parent class names.
	 */
	public static class ParentResolver
	{
		/**
		 * True when the activity has a parent screen to go up to. Every navigation style of this
		 * app goes up the same way.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			return this.getParentClass(activity) != null;
		}

		Class<?> getParentClass(Activity activity)
		{
			if (activity instanceof AndromoActivity)
			{
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
				{
					try
					{
						final Class<?> parent;
						parent = Class.forName(activity.getPackageName() + "." + name);
						if (Activity.class.isAssignableFrom(parent))
						{
							return parent;
						}
					}
					catch (ClassNotFoundException ex)
					{
						// Not a screen of this app
					}
				}
			}
			return null;
		}
	}
}
