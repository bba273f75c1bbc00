/*
 * Handles the dialog's cancel button by dismissing it 250 ms after the click, saving nothing.
 */
package cn.melvono.shadowsocks;

import android.os.Handler;
import android.view.View;

final class CancelListener implements View.OnClickListener {
    private final ProfileDialog dialog;
    CancelListener(ProfileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        new Handler().postDelayed(() -> dialog.dismiss(), 250);
    }
}
