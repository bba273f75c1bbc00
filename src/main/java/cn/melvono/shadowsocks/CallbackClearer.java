/*
 * Empties the service's callback map under callbacksLock, the same lock StateNotifier holds while
 * it walks the map.
 */
package cn.melvono.shadowsocks;

final class CallbackClearer implements Runnable {
	private final VPNService service;

	CallbackClearer(final VPNService service) {
		this.service = service;
	}

	public final void run() {
		synchronized (service.callbacksLock) {
			service.callbacks.clear();
		}
	}
}
