/*
 * Receives sync results for one ProfilePreference. Status 2 shows a progress message as the row
 * summary. Status 1 merges the received profiles into the stored ones by node id: new nodes are
 * inserted, known nodes are updated in place, and stored profiles missing from the result are
 * deleted. It then records the provider as synced with the current time.
 */
package cn.melvono.shadowsocks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;

import java.util.ArrayList;

final class SyncCallback implements ProfileDraft.SyncListener {
	private final ProfilePreference preference;

	SyncCallback(ProfilePreference preference) { this.preference = preference; }

	@Override
	public final void onSyncResult(int status, Bundle bundle) {
		// 1: profiles received, 2: progress message
		if (status == 2) {
			preference.setSummary(bundle.getString("message"));
		} else if (status == 1) {
			Context context = preference.getContext();
			ArrayList<ServerProfile> profiles = bundle.getParcelableArrayList("profile");
			if (profiles == null) return;
			String[] projection = new String[] { "_id", "node_id" };
			Cursor cursor = context.getContentResolver().query(ServerProfile.CONTENT_URI, projection,
					"provider = " + preference.provider.providerId, null, null);
			// If the query returns null, nothing is merged and the provider's status and time stay
			// as they were.
			if (cursor != null) {
				// Maps node id to stored _id. Any entry left after the merge loop is a stored
				// profile absent from the result. If stored rows share a node id, only the last
				// _id read is kept.
				SparseIntArray sparseIntArray = new SparseIntArray();
				try {
					if (cursor.moveToFirst()) {
						int profileIndex = cursor.getColumnIndexOrThrow("_id");
						int nodeIndex = cursor.getColumnIndexOrThrow("node_id");
						do {
							int nodeId = cursor.getInt(nodeIndex);
							sparseIntArray.put(nodeId, cursor.getInt(profileIndex));
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
				for (ServerProfile profile : profiles) {
					// Example: with stored nodes 5 to row 12 and 7 to row 13, and received nodes 5
					// and 9, node 5 updates row 12 and leaves the map, node 9 is inserted, and row
					// 13 is deleted.
					if (sparseIntArray.indexOfKey(profile.nodeId) < 0) {
						final ContentValues values = profile.toContentValues();
						context.getContentResolver().insert(ServerProfile.CONTENT_URI, values);
					} else {
						profile.profileId = sparseIntArray.get(profile.nodeId);
						context.getContentResolver().update(profile.getItemUri(),
								profile.toContentValues(), null, null);
						sparseIntArray.delete(profile.nodeId);
					}
				}
				for (int i = 0; i < sparseIntArray.size(); i++) {
					context.getContentResolver().delete(ServerProfile.CONTENT_URI,
							"_id=" + sparseIntArray.valueAt(i), null);
				}
				// status is always 1 at this point, so the provider is recorded as synced.
				preference.provider.syncStatus = status;
				preference.provider.lastSyncTime = System.currentTimeMillis();
				context.getContentResolver().update(preference.provider.getItemUri(),
						preference.provider.toContentValues(), null, null);
			}
		}
	}
}
