/*
 * Opens a blank profile dialog on click; its callback inserts the saved profile, with the clicked
 * view anchoring any failure message.
 */
package cn.melvono.shadowsocks;

import android.view.View;

final class AddProfileClickListener implements View.OnClickListener {
    private final MainActivity activity;

    AddProfileClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        new ProfileDialog(this.activity, new InsertProfileCallback(this.activity, view)).show();
    }
}
