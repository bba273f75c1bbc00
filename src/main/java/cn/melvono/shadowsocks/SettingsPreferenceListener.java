/*
 * On each shared preference change it copies auto_check from the settings activity's prefs into
 * SettingsStore, using true when the value is absent. A null key also triggers the copy.
 */
package cn.melvono.shadowsocks;

import android.content.SharedPreferences;

final class SettingsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final SettingsActivity activity;

    SettingsPreferenceListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null || key.equals("auto_check")) {
            SettingsStore.setAutoCheck(activity, activity.prefs.getBoolean("auto_check", true));
        }
    }
}
