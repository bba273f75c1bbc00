/*
 * Deletes a subscription provider in two steps: first every ServerProfile row whose provider
 * column equals its id, then the provider's own row.
 */
package cn.melvono.shadowsocks;

final class DeleteProviderRunnable implements Runnable {
	private final ProfilePreference preference;

	DeleteProviderRunnable(ProfilePreference preference) { this.preference = preference; }

	public final void run() {
		preference.context.getContentResolver().delete(ServerProfile.CONTENT_URI,
				"provider=" + preference.provider.providerId, null);
		preference.context.getContentResolver().delete(preference.provider.getItemUri(), null, null);
	}
}
