/*
 * Opens the profile dialog filled with an existing profile; saving it updates that profile's row
 * through UpdateProfileCallback instead of inserting one.
 */
package cn.melvono.shadowsocks;

final class ProfileDialogRunnable implements Runnable {
    private final MainActivity activity;
    private final ServerProfile profile;

    ProfileDialogRunnable(MainActivity mainActivity, ServerProfile serverProfile) {
        this.activity = mainActivity;
        this.profile = serverProfile;
    }

    @Override
    public final void run() {
        new ProfileDialog(this.activity, this.profile, new UpdateProfileCallback(this.activity)).show();
    }
}
