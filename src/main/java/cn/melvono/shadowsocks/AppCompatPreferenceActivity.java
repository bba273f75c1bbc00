/*
 * Makes a PreferenceActivity use AppCompat by sending content-view, menu, title and lifecycle
 * calls to one AppCompatDelegate, which is created on first use. Each override forwards to that
 * delegate. In onCreate the delegate is set up before the framework call; in the other lifecycle
 * callbacks super runs first.
 */
package cn.melvono.shadowsocks;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("deprecation")
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
	/**
	 * Created lazily by getDelegate and kept for the activity's lifetime, so every forwarded call
	 * reaches the same delegate instance.
	 */
	private AppCompatDelegate delegate;

	final AppCompatDelegate getDelegate() {
		// The callback is null, so no AppCompatCallback receives action-mode events from the
		// delegate.
		if (delegate == null) delegate = AppCompatDelegate.create(this, null);
		return delegate;
	}
	
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) { getDelegate().addContentView(view, params); }

	@Override
	@NonNull
	public MenuInflater getMenuInflater() { return getDelegate().getMenuInflater(); }

	@Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory must be installed before super.onCreate inflates anything, so that
		// AppCompat widgets replace the framework ones; swapping these steps would leave inflated
		// views without AppCompat handling.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

	@Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

	@Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

	@Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copies the framework title into the delegate so the AppCompat action bar shows the same
        // text; the color argument is not forwarded.
        getDelegate().setTitle(title);
    }
	
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Content goes through the delegate so it is placed inside the AppCompat decor rather than
        // the plain PreferenceActivity window.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
