/*
 * Checks the profile id, loads the profile and resolves its host on a one-thread executor. It
 * reports state 1 at the start and state 6, 7 or 8 at each failure. On success it stores the
 * resolved host in profile.note and posts the setup to the main handler.
 */
package cn.melvono.shadowsocks;

import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class VpnStarter implements Runnable {
	private final int profileId;
	private final VPNService service;
	
	VpnStarter(final VPNService service, final int profileId) {
		this.service = service;
		this.profileId = profileId;
	}
	
	public final void run() {
		service.updateState(1);

		SystemClock.sleep(1000);
		
		if (profileId <= 0) {
			service.updateState(6);
			return;
		}
		final ServerProfile profile = ServerProfile.findById(service, profileId);
		if (profile == null) {
			service.updateState(7);
			return;
		}
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            final Callable<String> resolveHostTask = () -> VPNService.resolveHost(profile);
            final Future<String> resolveHost = executor.submit(resolveHostTask);
            try {
                // Any exception or the five-second timeout skips this assignment, so the null
                // check below sees whatever note held before.
                profile.note = resolveHost.get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            if (profile.note == null) {
                service.updateState(8);
                return;
            }
            service.mainHandler.post(new VpnSetupTask(service, profile));
        } finally {
            // shutdownNow interrupts a lookup still running after the timeout.
            executor.shutdownNow();
        }
    }
}
