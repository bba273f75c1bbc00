/*
 * Wraps one dialog in a Runnable whose run dismisses it, so the dismissal can be posted to a
 * handler.
 */
package cn.melvono.shadowsocks;

import android.content.DialogInterface;

/**
 * Dismisses the given dialog; posted 250 ms after a successful submit.
 */
final class DismissSubmittedDialogTask implements Runnable {

    private final DialogInterface dialog;

    private DismissSubmittedDialogTask(DialogInterface dialog) {
        this.dialog = dialog;
    }

    /**
     * The constructor is private, so this factory is the only way to build one.
     */
    static Runnable create(DialogInterface dialog) {
        return new DismissSubmittedDialogTask(dialog);
    }

    @Override
    public final void run() {
        this.dialog.dismiss();
    }
}
