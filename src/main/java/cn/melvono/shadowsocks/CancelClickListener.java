/*
 * Click handler for the subscribe dialog's cancel button that passes the dialog to its callback's
 * onDismiss instead of closing it directly.
 */
package cn.melvono.shadowsocks;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    private final SubscribeDialog dialog;

    CancelClickListener(SubscribeDialog subscribeDialog) {
        this.dialog = subscribeDialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.callback.onDismiss(dialog);
    }
}
