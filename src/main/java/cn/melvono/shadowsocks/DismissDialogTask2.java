package cn.melvono.shadowsocks;

import android.content.DialogInterface;

/**
 * Dismisses the given dialog; posted 250 ms after a successful submit.
 */
final class DismissDialogTask2 implements Runnable {

    private final DialogInterface dialog;

    private DismissDialogTask2(DialogInterface dialog) {
        this.dialog = dialog;
    }

    static Runnable create(DialogInterface dialog) {
        return new DismissDialogTask2(dialog);
    }

    @Override
    public final void run() {
        this.dialog.dismiss();
    }
}
