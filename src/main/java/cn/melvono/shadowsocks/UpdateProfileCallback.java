/*
 * Writes an edited profile back to its own row, addressed by its item URI, setting the columns
 * from its content values.
 */
package cn.melvono.shadowsocks;

final class UpdateProfileCallback implements ProfileDialog.ProfileCallback {
    private final MainActivity activity;

    UpdateProfileCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onProfileSaved(ServerProfile serverProfile) {
        this.activity.getContentResolver().update(serverProfile.getItemUri(), serverProfile.toContentValues(), null, null);
    }
}
