/*
 * Builds a settings screen with a general section, a subscription section listing the stored
 * providers, and a version entry. The screen is assembled in onPostCreate. loadProfiles rebuilds
 * the subscription category from a provider query, with the add entry plus one ProfilePreference
 * per row. ProfileObserver calls it again on every content change while registered, from onResume
 * to onStop. The shared-preference listener is registered in onCreate, unregistered in onStop and
 * registered again in onRestart. It is also called once at creation with null arguments.
 */
package cn.melvono.shadowsocks;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Assigned in onPostCreate, so loadProfiles must not run before then. The observer is only
     * registered in onResume, which comes after onPostCreate.
     */
    private PreferenceCategory profileCategory;
    private SubscribePreference addProviderPreference;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SettingsPreferenceListener(this);
    private ProfileObserver profileObserver;

    SharedPreferences prefs;

    public final void loadProfiles() {
        // removeAll also drops the add entry, so it is put back first on every rebuild.
        this.profileCategory.removeAll();
        this.profileCategory.addPreference(addProviderPreference);
        Cursor cursor = getContentResolver().query(ProfileDraft.CONTENT_URI, null, null, null, null);
        // With a null cursor, or an empty one that fails moveToFirst, the category holds only the
        // add entry.
        if (cursor == null) return;

        try {
            if (cursor.moveToFirst()){
                // Column indexes are looked up once before the loop. getColumnIndexOrThrow throws
                // if a column is missing, and the finally block still closes the cursor.
                int iId = cursor.getColumnIndexOrThrow("_id");
                int iName = cursor.getColumnIndexOrThrow("name");
                int iDomain = cursor.getColumnIndexOrThrow("domain");

                int iUsername = cursor.getColumnIndexOrThrow("username");
                int iPassword = cursor.getColumnIndexOrThrow("password");
                int iModified = cursor.getColumnIndexOrThrow("modified");
                int iStatus = cursor.getColumnIndexOrThrow("status");
                do {
                    ProfileDraft draft = new ProfileDraft();
                    // The row's _id becomes providerId, modified becomes lastSyncTime and status
                    // becomes syncStatus.
                    draft.providerId = cursor.getInt(iId);
                    draft.name = cursor.getString(iName);
                    draft.domain = cursor.getString(iDomain);
                    draft.username = cursor.getString(iUsername);
                    draft.password = cursor.getString(iPassword);
                    draft.lastSyncTime = cursor.getLong(iModified);
                    draft.syncStatus = cursor.getInt(iStatus);
                    this.profileCategory.addPreference(new ProfilePreference(this, draft));
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bottom_stroke));
            actionBar.setTitle(R.string.settings);
            actionBar.setElevation(0);
        }

        // The handler is created on the main thread, so onChange, and with it the preference
        // rebuild, runs on the UI thread.
        profileObserver = new ProfileObserver(new Handler());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        // The listener runs once with null preferences and a null key to apply the current values
        // at startup, so it must accept nulls.
        prefChangeListener.onSharedPreferenceChanged(null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                //注意使用了lambda表达式.
                new Handler().postDelayed(this::onBackPressed, 250);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Each addPreferencesFromResource call appends to the same screen, so the sections show in
        // the order they are added here.
        addPreferencesFromResource(R.xml.pref_header);

        // General
        PreferenceCategory generalCategory = new PreferenceCategory(this);
        generalCategory.setTitle(R.string.category_general);
        getPreferenceScreen().addPreference(generalCategory);
        addPreferencesFromResource(R.xml.pref_general);

        // Subscribe
        this.profileCategory = new PreferenceCategory(this);
        this.profileCategory.setTitle(R.string.category_subscribe);
        // With ordering-as-added turned off, entries in this category are placed by their setOrder
        // values, not by when they were added.
        this.profileCategory.setOrderingAsAdded(false);
        getPreferenceScreen().addPreference(profileCategory);

        // Add profile button
        this.addProviderPreference = new SubscribePreference(this);
        this.addProviderPreference.setTitle(R.string.add_provider);
        this.addProviderPreference.setIcon(R.drawable.ic_add_circle);
        // The add entry gets an explicit order near the top of the int range, so it sorts by that
        // value among the profile entries.
        this.addProviderPreference.setOrder(Integer.MAX_VALUE - 1);

        // About
        PreferenceCategory aboutCategory = new PreferenceCategory(this);
        aboutCategory.setTitle(R.string.category_about);
        getPreferenceScreen().addPreference(aboutCategory);
        Preference about = new Preference(this);
        about.setTitle(R.string.version);
        about.setSummary("1.0");
        aboutCategory.addPreference(about);

        // empty trailing category
        getPreferenceScreen().addPreference(new PreferenceCategory(this));

        // The first fill happens here, because profileCategory and addProviderPreference only
        // exist from this point on.
        this.loadProfiles();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregistered it.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // notifyForDescendants is true, so changes to single-row URIs under the profile URI also
        // trigger a rebuild.
        getContentResolver().registerContentObserver(ProfileDraft.CONTENT_URI, true, profileObserver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The observer is registered again in onResume and the preference listener in onRestart,
        // so each registration is matched on the way back.
        getContentResolver().unregisterContentObserver(profileObserver);
        prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }

    private final class ProfileObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Every change notification rebuilds the whole category from a fresh query.
            loadProfiles();
        }
    }
}
