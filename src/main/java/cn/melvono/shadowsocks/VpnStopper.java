/*
 * Tears the VPN down in order: report state 3, close the interface, stop the tunnel process, stop
 * the protect server and its process, then report state 4. Each step is skipped when its field is
 * already null, and the field is cleared afterwards.
 */
package cn.melvono.shadowsocks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;

final class VpnStopper implements Runnable {
	private final VPNService service;

	VpnStopper(final VPNService service) {
		this.service = service;
	}

	public final void run() {
		service.updateState(3);

		if (service.vpnInterface != null) {
			try {
				service.vpnInterface.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				service.vpnInterface = null;
			}
		}

		if (service.tunnelProcess != null) {
			final ProcessController pc = service.tunnelProcess;
			synchronized (pc) {
				// stopRequested is set before the interrupts, so ProcessMonitor leaves its loop
				// instead of starting the destroyed process again.
				pc.state = 0;
				pc.stopRequested = true;
			}

			ProcessController.stopAll(pc.fdSenderThread, pc.process, pc.tunThread);
			service.tunnelProcess = null;
		}
		if (service.protectServer != null) {
			final ProtectServer ptServer = service.protectServer;
			synchronized (ptServer) {
				ptServer.statusFlags &= ~1;
			}
			ptServer.stopped = true;
			if (ptServer.process != null) {
				ptServer.process.destroy();
				ptServer.process = null;
			}
			if (ptServer.processThread != null) {
				ptServer.processThread.interrupt();
				ptServer.processThread = null;
			}
			final long t = System.currentTimeMillis();
			// Connect to the local socket to wake the server thread until it has stopped
			while ((ptServer.statusFlags & 2) == 2) {
				// Gives up after three seconds even if bit 2 stays set.
				if ((System.currentTimeMillis() - t) >= 3000) {
					break;
				}
				LocalSocket ls = new LocalSocket();
				try {
					ls.connect(new LocalSocketAddress(ptServer.protectPath, LocalSocketAddress.Namespace.FILESYSTEM));
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					try {
						ls.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The server thread is interrupted only after the wake-up loop, whether or not bit 2
			// has cleared.
			if (ptServer.serverThread != null) {
				ptServer.serverThread.interrupt();
				ptServer.serverThread = null;
			}
			service.protectServer = null;
		}
		service.updateState(4);
	}
}
