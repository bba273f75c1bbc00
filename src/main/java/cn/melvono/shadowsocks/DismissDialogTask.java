/*
 * Holds a dialog and dismisses it when run, letting the dismissal travel as a plain Runnable to
 * wherever tasks are run.
 */
package cn.melvono.shadowsocks;

import android.content.DialogInterface;

final class DismissDialogTask implements Runnable {
    private final DialogInterface dialog;
    private DismissDialogTask(DialogInterface dialog) {
        this.dialog = dialog;
    }

    static Runnable create(DialogInterface di) {
        return new DismissDialogTask(di);
    }

    @Override
    public final void run() {
        dialog.dismiss();
    }
}
