/*
 * Puts a callback into the service's map under callbacksLock; registering again with the same name
 * replaces the earlier callback, so each name keeps one listener.
 */
package cn.melvono.shadowsocks;

final class CallbackRegistrar implements Runnable {
	private final String name;
	private final VPNService service;
	private final VpnServiceCallback callback;

	CallbackRegistrar(final VPNService service, final String name,
	                  final VpnServiceCallback callback) {
		this.service = service;
		this.name = name;
		this.callback = callback;
	}

	public final void run() {
		synchronized (service.callbacksLock) {
			service.callbacks.put(name, callback);
		}
	}
}
