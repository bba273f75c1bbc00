/*
 * Opens the provider's edit dialog by posting showEditDialog to the preference's handler instead
 * of calling it directly.
 */
package cn.melvono.shadowsocks;

final class ShowEditDialogRunnable implements Runnable {
	private final ProfilePreference preference;

	ShowEditDialogRunnable(ProfilePreference preference) { this.preference = preference; }

	public final void run() { preference.handler.post(() -> preference.showEditDialog()); }
}
