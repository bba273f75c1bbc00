package cn.melvono.shadowsocks;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

/**
 * One subscription entry, a row of server_provider. syncStatus 0 means a sync is pending, 1 that
 * the entry has synced.
 */
public final class ProfileDraft {
    public static final Uri CONTENT_URI = Uri.parse("content://cn.melvono.shadowsocks/server_provider");

    /**
     * Receives a sync's outcome: status 1 with the profiles under "profile", status 2 with a
     * message under "message".
     */
    public interface SyncListener {
        void onSyncResult(int status, Bundle bundle);
    }

    public int providerId;
    public String name;
    public String domain;
    public String username;
    public String password;
    public long lastSyncTime;
    public int syncStatus;
    public int provider;
    public int nodeId;

    /**
     * Null for entries not yet stored, i.e. with an id of 0 or below.
     */
    public final Uri getItemUri() {
        if (this.providerId > 0) {
            return Uri.parse(CONTENT_URI.toString() + "/" + this.providerId);
        }
        return null;
    }

    /**
     * providerId is not included; provider is stored as the entry's type.
     */
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("type",     this.provider);
        values.put("name",     this.name);
        values.put("domain",   this.domain);
        values.put("username", this.username);
        values.put("password", this.password);
        values.put("modified", this.lastSyncTime);
        values.put("status",   this.syncStatus);
        return values;
    }
}
