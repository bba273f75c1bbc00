/*
 * Each step runs as a Callable on a shared pool and is awaited for at most ten seconds; an
 * interrupt, exception or timeout counts as no result. A missing cookie yields
 * LoginFailedRunnable, a missing node list NodeErrorRunnable, and otherwise a ProfilesUpdateTask
 * carrying whatever profiles arrived, possibly none. The finally block shuts the pool down, drops
 * all pending work on resultHandler and quits handlerThread, even if an unchecked exception
 * escapes.
 */
package cn.melvono.shadowsocks;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Logs in, fetches the node list, then fetches one profile per group, in order and one at a
 * time. It posts exactly one result runnable to handler.
 */
final class NodeLoader implements Runnable {
    private final SubscribeManager manager;
    private final Handler handler;
    private final Handler resultHandler;
    private final HandlerThread handlerThread;

    NodeLoader(SubscribeManager manager, Handler handler, Handler resultHandler, HandlerThread handlerThread) {
        this.manager = manager;
        this.handler = handler;
        this.resultHandler = resultHandler;
        this.handlerThread = handlerThread;
    }

    @Override
    public final void run() {
        String loginCookie = null;
        // A cached pool, so a fetch that timed out and still holds its thread does not hold up the
        // next step.
        ExecutorService initService = Executors.newCachedThreadPool();
        try {
            Future<String> loginCookieFuture = initService.submit(new LoginCookieFetcher(manager));

            try {
                // On a timeout the login task is not cancelled here; it keeps running until the
                // shutdownNow in finally interrupts it.
                loginCookie = loginCookieFuture.get(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            Runnable r;
            if (loginCookie == null) {
                r = new LoginFailedRunnable(manager);
            } else {
                Future<SparseArray<SubscribeGroup>> nodeListFuture = initService
                        .submit(new NodeListFetcher(manager, loginCookie));
                SparseArray<SubscribeGroup> nodeList = null;
                try {
                    nodeList = nodeListFuture.get(10L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
                if (nodeList == null) {
                    r = new NodeErrorRunnable(manager);
                } else {
                    ArrayList<ServerProfile> profiles = new ArrayList<>();
                    // Profiles are fetched one after another, so with n groups the worst case is
                    // about n times ten seconds; a null profile or any failure just skips that
                    // group.
                    for (int i = 0; i < nodeList.size(); i++) {
                        SubscribeGroup group = nodeList.valueAt(i);
                        Future<ServerProfile> nodeUpdateFuture = initService
                                .submit(new ProfileFetchTask(manager, group, loginCookie));
                        try {
                            ServerProfile newNode = nodeUpdateFuture.get(10L, TimeUnit.SECONDS);
                            if (newNode != null) {
                                profiles.add(newNode);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            // Interrupts the timed-out fetch so it does not keep running alongside
                            // the next group's fetch.
                            nodeUpdateFuture.cancel(true);
                            e.printStackTrace();
                        }
                    }
                    // Built even when every profile failed, so an empty list still reaches
                    // ProfilesUpdateTask.
                    r = new ProfilesUpdateTask(manager, profiles);
                }
            }
            handler.post(r);
        } finally {
            initService.shutdownNow();
            resultHandler.removeCallbacksAndMessages(null);
            // quitSafely lets messages already due on handlerThread's looper run before the looper
            // stops.
            handlerThread.quitSafely();
        }
    }
}
