/*
 * Enables the dialog's Save button only when every field in editTexts has non-blank trimmed text.
 * The first blank field disables it and ends the scan.
 */
package cn.melvono.shadowsocks;

import android.widget.EditText;

final class SaveButtonUpdater implements Runnable {
    private final ProfileDialog dialog;

    SaveButtonUpdater(ProfileDialog dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        boolean enabled = true;
        for (EditText editText : dialog.editTexts)
            if (editText.getText().toString().trim().isEmpty()) {
                enabled = false;
                break;
            }
        dialog.saveButton.setEnabled(enabled);
    }
}
