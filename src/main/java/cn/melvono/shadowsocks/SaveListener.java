/*
 * Checks the ProfileDialog form when Save is clicked and copies its values into the dialog's
 * profile, creating one for a new entry. Fields are read top to bottom. The first missing required
 * field, or the first number that does not parse, returns early and leaves the dialog open. On
 * success it notifies the callback, if one is set, and dismisses the dialog 250 ms later.
 */
package cn.melvono.shadowsocks;

import android.os.Handler;
import android.view.View;

final class SaveListener implements View.OnClickListener {
    private final ProfileDialog dialog;
    SaveListener(ProfileDialog dialog) { this.dialog = dialog; }
    @Override
    public final void onClick(View view) {
        // The profile is created before any checks, and fields assigned before an early return
        // stay set on it.
        if (dialog.profile == null) dialog.profile = new ServerProfile();
        String name = dialog.requireText(dialog.nameEdit);
        if (name == null) return;
        dialog.profile.name = name;
        String host = dialog.requireText(dialog.hostEdit);
        if (host == null) return;
        dialog.profile.host = host;
        // Example: "8388" parses to 8388, while "80a" throws NumberFormatException, marks the
        // field invalid and stops the save.
        String value = dialog.requireText(dialog.remotePortEdit);
        if (value == null) return;
        else try {
            dialog.profile.remotePort = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            dialog.remotePortEdit.setError(dialog.getContext().getString(R.string.invalid_value));
            e.printStackTrace();
            return;
        }
        // Optional fields: an empty value leaves the current setting unchanged
        value = dialog.requireText(dialog.localPortEdit);
        if (value != null) try {
            dialog.profile.localPort = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            dialog.localPortEdit.setError(dialog.getContext().getString(R.string.invalid_value));
            e.printStackTrace();
            return;
        }
        String password = dialog.requireText(dialog.passwordEdit);
        if (password == null) return;
        dialog.profile.password = password;
        // The spinner's items come from AppUtils.CIPHERS through the adapter that ProfileDialog
        // sets up.
        String encryptMethod = dialog.encryptSpinner.getSelectedItem().toString();
        if (encryptMethod == null) return;
        dialog.profile.encryptMethod = encryptMethod;
        value = dialog.requireText(dialog.mtuEdit);
        if (value != null) try {
            dialog.profile.mtu = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            dialog.mtuEdit.setError(dialog.getContext().getString(R.string.invalid_value));
            e.printStackTrace();
            return;
        }
        value = dialog.requireText(dialog.timeoutEdit);
        if (value != null) try {
            dialog.profile.timeout = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            dialog.timeoutEdit.setError(dialog.getContext().getString(R.string.invalid_value));
            e.printStackTrace();
            return;
        }
        dialog.profile.enableUdp = dialog.udpCheckBox.isChecked();
        dialog.profile.enableTfo = dialog.tfoCheckBox.isChecked();
        if (dialog.callback != null) dialog.callback.onProfileSaved(dialog.profile);
        // The same 250 ms delay that CancelListener uses, so both buttons close the dialog the
        // same way.
        new Handler().postDelayed(() -> dialog.dismiss(), 250);
    }
}
