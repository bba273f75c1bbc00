package cn.melvono.shadowsocks;

/**
 * Drops every callback under the same lock that notifications use.
 */
final class CallbackClearer implements Runnable {
	private final VPNService service;

	CallbackClearer(final VPNService service) {
		this.service = service;
	}

	public final void run() {
		final VPNService ps = service;

		synchronized (ps.connectionsLock) {
			ps.connections.clear();
		}
	}
}
