/*
 * Marks the provider as pending sync: it sets syncStatus to 0 in memory and writes the provider
 * back to its content row.
 */
package cn.melvono.shadowsocks;

final class ResetStatusRunnable implements Runnable {
	private final ProfilePreference preference;
	ResetStatusRunnable(ProfilePreference preference) { this.preference = preference; }

	public final void run() {
		preference.provider.syncStatus = 0;
		preference.context.getContentResolver().update(preference.provider.getItemUri(),
				preference.provider.toContentValues(), null, null);
	}
}
