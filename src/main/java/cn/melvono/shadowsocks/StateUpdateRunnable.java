/*
 * When run, either starts the VPN or applies one state code to the main screen, reaching the
 * activity's switch, status text, adapter and button through the callback it holds. The view
 * changes it makes need the thread that owns those views.
 */
package cn.melvono.shadowsocks;

import android.os.RemoteException;
import android.support.design.widget.Snackbar;

final class StateUpdateRunnable implements Runnable {
    private final MainActivity.StateCallback callback;
    private final int state;

    StateUpdateRunnable(MainActivity.StateCallback callback, int state) {
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final void run() {
        // Code 0 starts the VPN with the selected profile. Codes 1 to 4 set the connecting,
        // connected, disconnecting and disconnected UI. Codes 6 to 10 show an error, and any other
        // code does nothing.
        switch (this.state) {
            case 0:
                try {
                    // Takes the profile id from the current selection and asks the service binder
                    // to start; a RemoteException is only printed and leaves the UI unchanged.
                    int profileId = this.callback.activity.selection.getProfileId();
                    this.callback.activity.vpnControl.startVpn(profileId);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
            case 1:
                // In the transitional states 1 and 3 the switch is disabled so it cannot be
                // toggled mid-change; it is enabled only in states 2 and 4, checked exactly when
                // connected.
                this.callback.activity.switchButton.setEnabled(false);
                this.callback.activity.switchButton.setChecked(true);
                // Profile editing is allowed only in state 4, when disconnected; every other state
                // locks the list.
                this.callback.activity.adapter.setEditable(false);
                this.callback.activity.statusText.setText(R.string.connecting);
                return;
            case 2:
                this.callback.activity.switchButton.setEnabled(true);
                this.callback.activity.switchButton.setChecked(true);
                this.callback.activity.adapter.setEditable(false);
                this.callback.activity.statusText.setText(R.string.connected);
                return;
            case 3:
                this.callback.activity.switchButton.setEnabled(false);
                this.callback.activity.switchButton.setChecked(false);
                this.callback.activity.adapter.setEditable(false);
                this.callback.activity.statusText.setText(R.string.disconnecting);
                return;
            case 4:
                this.callback.activity.switchButton.setEnabled(true);
                this.callback.activity.switchButton.setChecked(false);
                this.callback.activity.adapter.setEditable(true);
                this.callback.activity.statusText.setText(R.string.disconnect);
                return;
            case 6:
                // Error codes show a long snackbar anchored to the floating action button and
                // leave the switch and list as they were.
                Snackbar.make(this.callback.activity.fab, R.string.profile_id_error, Snackbar.LENGTH_LONG).show();
                return;
            case 7:
                Snackbar.make(this.callback.activity.fab, R.string.profile_error, Snackbar.LENGTH_LONG).show();
                return;
            case 8:
                Snackbar.make(this.callback.activity.fab, R.string.dns_error, Snackbar.LENGTH_LONG).show();
                return;
            case 9:
                Snackbar.make(this.callback.activity.fab, R.string.vpn_error, Snackbar.LENGTH_LONG).show();
                return;
            case 10:
                Snackbar.make(this.callback.activity.fab, R.string.connectivity_error, Snackbar.LENGTH_LONG).show();
                return;
            default:
                return;
        }
    }
}
