/*
 * Wraps a dialog in a Runnable whose run dismisses it, so the dismissal can be queued and run
 * later as a task.
 */
package cn.melvono.shadowsocks;

import android.content.DialogInterface;

final class DismissDialogRunnable implements Runnable {
    private final DialogInterface dialog;
    private DismissDialogRunnable(DialogInterface dialog) {
        this.dialog = dialog;
    }

    static Runnable create(DialogInterface di) {
        return new DismissDialogRunnable(di);
    }

    @Override
    public final void run() {
        dialog.dismiss();
    }
}
