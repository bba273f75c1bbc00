/*
 * Brings the VPN up in a fixed order: the protect socket server, then ss-local, then the VPN
 * interface, then tun2socks on that interface's descriptor. Each start hands its new thread a
 * semaphore already acquired once, and the second acquire blocks until that semaphore is released.
 * Status bits are checked under each object's lock, and a mismatch throws IllegalStateException.
 * If the interface cannot be established, state 9 is reported; success reports state 2.
 */
package cn.melvono.shadowsocks;

import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

final class VpnSetupTask implements Runnable {
	private final VPNService service;
	private final ServerProfile profile;

	VpnSetupTask(final VPNService service, final ServerProfile profile) {
		this.service = service;
		this.profile = profile;
	}

	public final void run() {
		service.protectServer = new ProtectServer(service, profile);
		final ProtectServer ptServer = service.protectServer;

		// Status bits: 1 starting, 2 socket server accepting, 4 ss-local started
		synchronized (ptServer) {
			if ((ptServer.statusFlags & 1) != 0) {
				throw new IllegalStateException();
			}
			ptServer.statusFlags |= 1;
		}

		synchronized (ptServer) {
			if ((ptServer.statusFlags & 2) != 0) {
				throw new IllegalStateException();
			}
		}
		try {
			final Semaphore sem1 = new Semaphore(1);
			sem1.acquire();
			ptServer.serverThread = new Thread(new LocalSocketServer(ptServer, sem1));
			ptServer.serverThread.start();
			sem1.acquire();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		synchronized (ptServer) {
			if ((ptServer.statusFlags & 4) != 0
					|| (ptServer.statusFlags & 2) != 2) {
				throw new IllegalStateException();
			}
		}

		final List<String> command = new ArrayList<>();
		command.add(ptServer.nativeLibDir + "/libss-local.so");
		command.add("-s");
		// note holds the result of VpnStarter's resolveHost call.
		command.add(ptServer.profile.note);
		command.add("-p");
		command.add(String.valueOf(ptServer.profile.remotePort));
		command.add("-l");
		command.add(String.valueOf(ptServer.profile.localPort));
		command.add("-k");
		command.add(ptServer.profile.password);
		command.add("-m");
		command.add(ptServer.profile.encryptMethod);
		command.add("-t");
		command.add(String.valueOf(ptServer.profile.timeout));
		command.add("-b");
		command.add("127.0.0.1");
		command.add("--mtu");
		command.add(String.valueOf(ptServer.profile.mtu));
		if (ptServer.profile.enableUdp) {
			command.add("-u");
		}
		if (ptServer.profile.enableTfo) {
			command.add("--fast-open");
		}
		command.add("-V");

		try {
			final Semaphore sem = new Semaphore(1);
			sem.acquire();
			ptServer.processThread = new Thread(new ProcessRunner(ptServer, command, sem));
			ptServer.processThread.start();
			sem.acquire();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			final VpnService.Builder builder = service.new Builder().setSession(service.getString(R.string.app_name))
					.setMtu(profile.mtu).addRoute("0.0.0.0", 0)
					.addAddress("26.26.26.1", 24)
					.addDnsServer("8.8.8.8").addDnsServer("8.8.4.4");

			service.vpnInterface = builder.establish();
		}
		catch (Exception e) {
			e.printStackTrace();
			service.vpnInterface = null;
		}

		// State 9 is at least 5, so StateNotifier stops the processes already started here.
		if (service.vpnInterface == null) {
			service.updateState(9);
			return;
		}
		final int fd = service.vpnInterface.getFd();

		service.tunnelProcess = new ProcessController(service, profile, fd);
		final ProcessController pc = service.tunnelProcess;

		synchronized (pc) {
			if ((pc.state & 1) != 0) {
				throw new IllegalStateException();
			}
			pc.state |= 1;
			pc.stopRequested = false;
		}

		final List<String> cmd = new ArrayList<>();
		cmd.add(pc.nativeLibDir + "/libtun2socks.so");
		cmd.add("--netif-ipaddr");
		cmd.add("26.26.26.2");
		cmd.add("--netif-netmask");
		cmd.add("255.255.255.0");
		cmd.add("--socks-server-addr");
		cmd.add("127.0.0.1:" + pc.profile.localPort);
		cmd.add("--tunfd");
		cmd.add(String.valueOf(pc.tunFd));
		cmd.add("--tunmtu");
		cmd.add(String.valueOf(pc.profile.mtu));
		cmd.add("--sock-path");
		// Resolved against the work directory the monitor starts the process in, so it matches
		// ProcessController.socketPath.
		cmd.add("sock_path");
		cmd.add("--loglevel");
		cmd.add("3");
		cmd.add("--enable-udprelay");
		try {
			final Semaphore sem = new Semaphore(1);
			sem.acquire();
			pc.tunThread = new Thread(new ProcessMonitor(pc, cmd, sem));
			pc.tunThread.start();
			sem.acquire();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		service.updateState(2);
	}
}
