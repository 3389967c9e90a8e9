package com.torletor.bestgymmusic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: sets the content view and the toolbar, and handles the up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent (the screen listing it) can be navigated to.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String style) {
			// A screen opened from the launcher has no parent to go back to.
			Intent intent = activity.getIntent();
			if (intent == null || Intent.ACTION_MAIN.equals(intent.getAction())) {
				return false;
			}
			String[] parentClasses = activity.getParentClassNamesArray();
			if (parentClasses != null) {
				for (String name : parentClasses) {
					if (activity.getClass().getName().equals(name)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			View toolbar = findViewById(R.id.toolbar);
			if (toolbar instanceof Toolbar) {
				setSupportActionBar((Toolbar) toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's views exist now, so it can colour them.
		int toolbarTheme = ThemeAttributes.getToolbarTheme(this, R.attr.toolbar_theme);
		onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), toolbarTheme != 0
			? ThemeAttributes.getThemeColor(ThemeAttributes.getTheme(this, toolbarTheme)) : -1);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	/** Called once the toolbar colours are known; -1 means no colour. */
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showErrorDialog(String message, final boolean finishOnClose) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					if (finishOnClose) {
						finish();
					}
				}
			})
			.create()
			.show();
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void setContentView();
}
