/*
 * Enables the subscribe dialog's positive button only when every required field has text left
 * after trimming. The dialog's text watcher posts this task after each edit.
 */
package cn.melvono.shadowsocks;

import android.widget.EditText;

final class EnableButtonTask implements Runnable {

    private final SubscribeDialog dialog;

    EnableButtonTask(SubscribeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        boolean allFilled = true;
        for (EditText editText : dialog.requiredEdits) {
            if (editText.getText().toString().trim().isEmpty()) {
                allFilled = false;
                break;
            }
        }

        dialog.positiveButton.setEnabled(allFilled);
    }
}
