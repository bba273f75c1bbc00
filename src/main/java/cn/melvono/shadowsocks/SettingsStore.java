/*
 * Provides two settings. The selected profile id lives in the app's default SharedPreferences. The
 * auto_check flag is stored as a key/value row behind the preferences content URI. The content-URI
 * method is static and needs only a Context.
 */
package cn.melvono.shadowsocks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

public final class SettingsStore implements BaseColumns {
	private final SharedPreferences settings;
	
	public static final Uri preferencesUri = Uri.parse("content://cn.melvono.shadowsocks/preferences");
	public static final Uri preferenceItemUri = Uri.parse("content://cn.melvono.shadowsocks/preferences/#");
	
	public SettingsStore(Context context) {
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns 0 when no id has been saved yet.
	 */
	public final int getProfileId() { return settings.getInt("profile_id", 0); }
	public final void setProfileId(int val) {
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt("profile_id", val);
		// apply writes to disk asynchronously, but getProfileId sees the new value at once.
		editor.apply();
	}
	
	public static void setAutoCheck(Context context, boolean val) {
		final ContentValues values = new ContentValues();
    	values.put("key", "auto_check");
    	values.put("value", val);
    	// Looks up the existing row first. A found row is updated only when its stored value
    	// differs, with nonzero read as true; for example, a stored 1 and val true cause no write.
    	// No row, or a null cursor, leads to an insert.
    	Cursor cursor = context.getContentResolver().query(preferencesUri, null, "key = ?", new String[] { "auto_check" }, null);
    	try {
        	if (cursor != null && cursor.moveToFirst()) {
        		final int iValue = cursor.getColumnIndexOrThrow("value");
        		if ((cursor.getInt(iValue) != 0) != val)
        			context.getContentResolver().update(preferencesUri, values, "key = ?", new String[] { "auto_check" }); 
        	} else context.getContentResolver().insert(preferencesUri, values);
    	} finally {
        	if (cursor != null) cursor.close();
    	}
	}
}
