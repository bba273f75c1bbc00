/*
 * Runs as the VPN service and gives clients a binder to read the state, start and stop the VPN,
 * and register named callbacks. Binder calls are posted rather than run in place: starts go to a
 * worker HandlerThread, while stops, callback changes and state reports go to the main-thread
 * handler. The worker thread also runs a connectivity check a minute after each previous run; it
 * probes a 204 endpoint when auto_check allows and the state is 2, and reports state 10 when the
 * probes end unreachable. onDestroy stops an active VPN, detaches the binder and nulls the
 * handlers so later posts are dropped.
 */
package cn.melvono.shadowsocks;

import android.content.Intent;
import android.database.Cursor;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Patterns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class VPNService extends VpnService {
    Handler mainHandler;
    ParcelFileDescriptor vpnInterface;
    ProtectServer protectServer;
    ProcessController tunnelProcess;
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * getState reads it under stateLock. onDestroy treats 1 and 2 as active, the check probes only
     * at 2, and a failed check reports 10.
     */
    volatile int state = 0;
    final Object stateLock = new Object();
    /**
     * Callbacks keyed by name; guarded by callbacksLock.
     */
    final HashMap<String, VpnServiceCallback> callbacks = new HashMap<>();
    final Object callbacksLock = new Object();
    /**
     * Not final, because onDestroy sets it to null after detaching it.
     */
    private VpnServiceBinder binder = new VpnServiceBinder(this);
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public final void run() {
            // Stays true when the query returns null or has no auto_check row, so by default the
            // check runs; any nonzero stored value also enables it.
            boolean enabled = true;
            Cursor checkCursor = getContentResolver().query(SettingsStore.preferencesUri, null, "key = ?",
                    new String[]{"auto_check"}, null);
            try {
                if (checkCursor != null && checkCursor.moveToFirst()) {
                    enabled = checkCursor.getInt(checkCursor.getColumnIndexOrThrow("value")) != 0;
                }
            } finally {
                if (checkCursor != null) {
                    checkCursor.close();
                }
            }
            if (enabled && getState() == 2) {
                ExecutorService checkService = Executors.newSingleThreadExecutor();
                boolean googleConnected = false;
                try {
                    int count = 0;
                    long startTime = System.currentTimeMillis();
                    // Probe until three equal results in a row or ten seconds have passed.
                    while (count < 3 && System.currentTimeMillis() - startTime < 10000L) {
                        Future<Boolean> future = checkService.submit(() -> {
                            HttpUtil.HttpRequest request = new HttpUtil.HttpRequest();
                            request.url = "http://www.google.cn/generate_204";

                            HttpUtil.HttpResponse httpResponse = HttpUtil.request(0, request);
                            return httpResponse.responseCode == 204;
                        });
                        boolean connected;
                        try {
                            // Each probe waits at most three seconds; an interrupt, error or
                            // timeout counts as unreachable.
                            connected = future.get(3, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            connected = false;
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            connected = false;
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                            connected = false;
                        }
                        // For example, results true, false, false, false give counts 1, 1, 2, 3:
                        // the change to false restarts the run, and the loop ends with
                        // googleConnected false.
                        if (googleConnected == connected) {
                            count++;
                        } else {
                            count = 1;
                            googleConnected = connected;
                        }
                        // Each round takes at least a second, so at most about ten probes fit in
                        // the window.
                        SystemClock.sleep(1000L);
                    }
                } finally {
                    checkService.shutdownNow();
                    // Runs in finally with the latest result, even if the ten seconds ran out
                    // before three results matched; googleConnected starts false, so a window
                    // without a successful probe reports 10.
                    if (!googleConnected) {
                        updateState(10);
                    }
                }
            }
            // Null after onDestroy, which ends the rescheduling. Read once, as onDestroy runs on
            // another thread.
            Handler handler = workerHandler;
            if (handler != null) {
                handler.postDelayed(this, 60000L);
            }
        }
    };

    /**
     * Returns the host unchanged when it already matches the IPv4 address pattern; otherwise it
     * returns the address getByName resolves, which blocks on DNS. An unknown host gives null.
     */
    static final String resolveHost(ServerProfile profile) {
        try {
            if (Patterns.IP_ADDRESS.matcher(profile.host).matches()) {
                return profile.host;
            }
            return InetAddress.getByName(profile.host).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    private int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Stopping runs on the main thread, which also handles callback changes and state reports, so
     * a stop is ordered with them.
     */
    final void stopProcesses() {
        Handler handler = mainHandler;
        // Null after onDestroy, which has already posted the stop it needs.
        if (handler != null) {
            handler.post(new VpnStopper(this));
        }
    }

    /**
     * Dropped after onDestroy, as a check still probing or a posted stop may then report a state.
     */
    final void updateState(int newState) {
        Handler handler = mainHandler;
        if (handler != null) {
            handler.post(new StateNotifier(this, newState));
        }
    }

    /**
     * Binder handed to clients. onDestroy clears its service reference, after which isBinderAlive
     * and pingBinder return false.
     */
    private static final class VpnServiceBinder extends VpnServiceInterface.VpnServiceStub {
        private VPNService service;
        private IBinder.DeathRecipient deathRecipient;

        public VpnServiceBinder(VPNService service) {
            this.service = service;
        }

        @Override
        public final int getState() {
            return this.service.getState();
        }

        @Override
        public final void unregisterCallback(String name) {
            // Registration and removal are both posted to the main thread, so they apply in call
            // order, away from the binder thread.
            service.mainHandler.post(new CallbackRemover(service, name));
        }

        @Override
        public final void startVpn(int profileId) {
            // Starts run on the worker thread that also runs the periodic check, so a start and a
            // check never overlap.
            service.workerHandler.post(new VpnStarter(service, profileId));
        }

        @Override
        public final void registerCallback(String name, VpnServiceCallback callback) {
            service.mainHandler.post(new CallbackRegistrar(service, name, callback));
        }

        @Override
        public final void stopVpn() {
            service.stopProcesses();
        }

        @Override
        public final boolean isBinderAlive() {
            return this.service != null;
        }

        @Override
        public final void linkToDeath(@NonNull IBinder.DeathRecipient recipient, int flags) {
            // Only one recipient is kept: a later link replaces the earlier one, and flags are
            // ignored.
            this.deathRecipient = recipient;
        }

        @Override
        public final boolean pingBinder() {
            return isBinderAlive();
        }

        @Override
        public final boolean unlinkToDeath(@NonNull IBinder.DeathRecipient recipient, int flags) {
            if (this.deathRecipient == recipient) {
                this.deathRecipient = null;
            }
            return isBinderAlive();
        }
    }


    @Override
    public final IBinder onBind(Intent intent) {
        // A bind with the platform VpnService interface action gets the system binder; any other
        // bind, including a null intent, gets this service's own binder.
        String action = intent == null ? null : intent.getAction();
        if (android.net.VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        mainHandler = new Handler();


        workerThread = new HandlerThread("VPNService");
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper());
        // The first check runs as soon as the worker looper picks it up; later checks come from
        // its own repost.
        workerHandler.post(periodicCheck);
    }

    @Override
    public final void onDestroy() {
        int currentState = getState();
        if (currentState == 1 || currentState == 2) {
            stopProcesses();
        }
        // Posted before mainHandler is nulled below, so it still reaches the main queue, after any
        // stop posted just above.
        mainHandler.post(new CallbackClearer(this));
        binder.service = null;
        binder.attachInterface(null, null);
        if (binder.deathRecipient != null) {
            binder.deathRecipient.binderDied();
        }
        // Pending checks are dropped; a check still running then finds workerHandler null or its
        // looper quitting, so it does not repeat.
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
        workerHandler = null;
        workerThread = null;
        mainHandler = null;
        binder = null;
        super.onDestroy();
    }

    @Override
    public final void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public final void onRevoke() {
        super.onRevoke();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it, and the
        // start intent is not used here.
        return START_NOT_STICKY;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
