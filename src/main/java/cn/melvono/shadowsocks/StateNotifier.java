/*
 * Stores the new state under stateLock, then calls every registered callback under callbacksLock;
 * a RemoteException from one callback is logged and the rest are still called. Codes of 5 and
 * above also stop the processes.
 */
package cn.melvono.shadowsocks;

import android.os.RemoteException;

final class StateNotifier implements Runnable {
	private final int state;
	private final VPNService service;

	StateNotifier(final VPNService service, final int state) {
		this.service = service;
		this.state = state;
	}

	public final void run() {
		synchronized (service.stateLock) {
			service.state = state;
		}

		synchronized (service.callbacksLock) {
			for (VpnServiceCallback callback : service.callbacks.values()) {
				try {
					callback.onStateChanged(state);
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		if (state >= 5) {
			service.stopProcesses();
		}
	}
}
