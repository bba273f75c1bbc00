/*
 * Removes the callback stored under one name while holding callbacksLock; an unknown name leaves
 * the map as it was.
 */
package cn.melvono.shadowsocks;

final class CallbackRemover implements Runnable {
	private final String name;
	private final VPNService service;

	CallbackRemover(final VPNService service, final String name) {
		this.service = service;
		this.name = name;
	}

	public final void run() {
		synchronized (service.callbacksLock) {
			service.callbacks.remove(name);
		}
	}
}
