/*
 * Runnable that dismisses the dialog it was created with. SubscribePreference posts it on a
 * handler with a 250 ms delay from onDismiss.
 */
package cn.melvono.shadowsocks;

import android.content.DialogInterface;

final class DismissDialogDelayTask implements Runnable {

    private final DialogInterface dialog;

    private DismissDialogDelayTask(DialogInterface dialog) {
        this.dialog = dialog;
    }

    static Runnable create(DialogInterface dialog) {
        return new DismissDialogDelayTask(dialog);
    }

    @Override
    public final void run() {
        this.dialog.dismiss();
    }
}
