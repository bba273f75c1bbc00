/*
 * Inserts a profile saved from the dialog as a new row under the profile content URI.
 */
package cn.melvono.shadowsocks;

import android.support.design.widget.Snackbar;
import android.view.View;

final class InsertProfileCallback implements ProfileDialog.ProfileCallback {
    private final MainActivity activity;
    private final View anchorView;

    InsertProfileCallback(MainActivity mainActivity, View view) {
        this.activity = mainActivity;
        this.anchorView = view;
    }

    @Override
    public final void onProfileSaved(ServerProfile serverProfile) {
        // A null URI from insert counts as failure, and only then does a long snackbar on the
        // clicked view report it.
        if (activity.getContentResolver().insert(ServerProfile.CONTENT_URI, serverProfile.toContentValues()) == null) {
            Snackbar.make(anchorView, R.string.save_failed, Snackbar.LENGTH_LONG).show();
        }
    }
}
