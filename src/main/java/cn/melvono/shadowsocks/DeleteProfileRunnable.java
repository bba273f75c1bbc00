/*
 * When run, deletes one stored profile through the content resolver, addressed by the row URI that
 * the profile itself supplies.
 */
package cn.melvono.shadowsocks;

final class DeleteProfileRunnable implements Runnable {
    private final MainActivity activity;
    private final ServerProfile profile;

    DeleteProfileRunnable(MainActivity mainActivity, ServerProfile serverProfile) {
        this.activity = mainActivity;
        this.profile = serverProfile;
    }

    @Override
    public final void run() {
        this.activity.getContentResolver().delete(this.profile.getItemUri(), null, null);
    }
}
