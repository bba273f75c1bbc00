/*
 * Starts a subscription sync for a pending provider. It builds a SubscribeManager wired to the
 * preference's syncCallback and starts a dedicated HandlerThread named after that class. It then
 * posts a NodeLoader to that thread, passing handlers for both the calling thread and the worker
 * thread.
 */
package cn.melvono.shadowsocks;

import android.os.Handler;
import android.os.HandlerThread;

final class SyncRunnable implements Runnable {
	private final ProfilePreference preference;

	SyncRunnable(ProfilePreference preference) { this.preference = preference; }

	public final void run() {
		// Runs only when syncStatus is 0.
		if (preference.provider.syncStatus != 0) return;
		SubscribeManager subscribeManager = new SubscribeManager(preference.context,
				preference.provider, preference.syncCallback);
		Handler handler = new Handler();
		String threadName = subscribeManager.getClass().getSimpleName();
		HandlerThread handlerThread = new HandlerThread(threadName);
		handlerThread.start();
		Handler threadHandler = new Handler(handlerThread.getLooper());
		threadHandler.post(new NodeLoader(subscribeManager, handler, threadHandler, handlerThread));
	}
}
