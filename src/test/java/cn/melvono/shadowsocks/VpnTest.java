/*
 * Robolectric tests drive MainActivity's connect switch against one real VPNService instance, then
 * check the texts the connect_status view takes, the snackbar, the service's processes and the
 * local SOCKS port. host() runs before each test: it points nativeLibraryDir at stubs/bin, makes
 * VPN preparation succeed and binds the activity to the created service; end() destroys the
 * service while its mainHandler is set. Each test inserts a ServerProfile, opens the activity with
 * that id selected and taps the switch. statuses fills through a test and is cleared only by
 * disconnect().
 */
package cn.melvono.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every text the connect_status view takes after open(), in order; connect() asserts it holds
     * exactly two entries, so it must be empty when connect() begins.
     */
    private final List<String> statuses = new ArrayList<>();
    private ServiceController<VPNService> service;
    private MainActivity activity;
    private SwitchCompat toggle;

    /** The host's part: the native library dir, the VPN permission, and the service to bind. */
    @Before
    public void host() {
        // Resolved against the working directory, so the tests must run from the folder that holds
        // stubs/bin.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
        // A null result makes VpnService.prepare report consent as already given; refused() swaps
        // in an intent.
        ShadowVpnService.setPrepareResult(null);
        service = Robolectric.buildService(VPNService.class).create();
        Intent intent = new Intent(app, VPNService.class);
        // bindService for this intent gets the binder of the service built above, so the activity
        // talks to the same instance that service.get() inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VPNService.class), service.get().onBind(intent));
    }

    @After
    public void end() {
        if (service.get().mainHandler != null) service.destroy();
    }

    private static int freePort() throws Exception {
        // Port 0 has the OS pick a free port; the socket closes on return, so the port is only
        // free, not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int profile(String host, int localPort) {
        ServerProfile profile = new ServerProfile();
        profile.name = host;
        profile.host = host;
        profile.remotePort = 8388;
        profile.localPort = localPort;
        profile.password = "secret";
        // The insert returns the new row's URI, and its trailing id is what open() stores as the
        // selected profile.
        return (int) android.content.ContentUris.parseId(RuntimeEnvironment.getApplication()
                .getContentResolver().insert(ServerProfile.CONTENT_URI, profile.toContentValues()));
    }

    private void open(int selected) {
        // Stored before the activity is built so setup() already sees the selection; errors()
        // passes 0, meaning no profile.
        new SettingsStore(app).setProfileId(selected);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // With selected 0 the list may stay empty, so the wait ends at once.
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0 || selected == 0);
        ((TextView) activity.findViewById(R.id.connect_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
        toggle = activity.findViewById(R.id.connect_switch);
    }

    /** Taps the switch; the host starts the service when asked to. */
    private void tap() {
        toggle.performClick();
        // A pending start means the click asked for the service; listing it as running lets code
        // that queries ActivityManager find it.
        if (shadowOf(app).getNextStartedService() != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, VPNService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
        }
    }

    private String text(int id) {
        return app.getString(id);
    }

    private void waitForError(int message) {
        // Both must hold: the snackbar shows the message and the last status is the disconnect
        // text.
        Host.waitFor(() -> text(message).equals(Host.snackbar(activity))
                && statuses.get(statuses.size() - 1).equals(text(R.string.disconnect)));
        assertFalse(toggle.isChecked());
    }

    private static boolean listening(String host, int port) {
        // Any failure to connect, refused or unresolved, counts as not listening.
        try (Socket socket = new Socket(host, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void connect() {
        tap();
        Host.waitFor(() -> statuses.contains(text(R.string.connected)));
        assertEquals(List.of(text(R.string.connecting), text(R.string.connected)), statuses);
    }

    private void disconnect() {
        // Drops connect()'s two statuses so only this tap's are compared.
        statuses.clear();
        tap();
        Host.waitFor(() -> statuses.contains(text(R.string.disconnect)));
        assertEquals(List.of(text(R.string.disconnecting), text(R.string.disconnect)), statuses);
    }

    @Test
    public void connects() throws Exception {
        int port = freePort();
        open(profile("127.0.0.1", port));
        connect();
        VPNService vpn = service.get();
        // Taken while connected: after disconnect tunnelProcess is null, but the Process objects
        // can still be waited on.
        Process ssLocal = vpn.protectServer.process;
        Process tun2socks = vpn.tunnelProcess.process;
        Host.waitFor(() -> listening("127.0.0.1", port) && (vpn.tunnelProcess.state & 8) != 0);
        // The SOCKS port is for this device alone: another address of the machine gets no answer.
        assertFalse(listening("127.0.0.2", port));
        RecyclerView list = activity.findViewById(R.id.list);
        // While connected a long click opens no dialog; after disconnect the same row's long click
        // shows one.
        Host.row(list, 0).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        disconnect();
        assertFalse(toggle.isChecked());
        // waitFor gives true only if the process exited within 5 seconds.
        assertTrue(ssLocal.waitFor(5, TimeUnit.SECONDS));
        assertTrue(tun2socks.waitFor(5, TimeUnit.SECONDS));
        assertNull(vpn.tunnelProcess);
        Host.row(list, 0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
    }

    @Test
    public void errors() throws Exception {
        open(0);
        tap();
        waitForError(R.string.profile_id_error);

        // The profile exists and is selected, but its row is deleted, so tapping reports
        // profile_error, not profile_id_error.
        int gone = profile("127.0.0.1", freePort());
        new SettingsStore(app).setProfileId(gone);
        // Removed behind the list's back, as by another component, so the selection stays.
        new DatabaseHelper(app).getWritableDatabase().delete("server_profile", "_id = ?",
                new String[]{String.valueOf(gone)});
        tap();
        waitForError(R.string.profile_error);

        // The .invalid top-level domain is reserved and never resolves, so starting fails with
        // dns_error.
        new SettingsStore(app).setProfileId(profile("no-such-host.invalid", freePort()));
        tap();
        waitForError(R.string.dns_error);
    }

    @Test
    public void refused() throws Exception {
        open(profile("127.0.0.1", freePort()));
        // With a non-null prepare result the tap starts the consent activity; cancelling it shows
        // vpn_start_failed.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        tap();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        Host.waitFor(() -> text(R.string.vpn_start_failed).equals(Host.snackbar(activity)));

        toggle.performClick();
        tap();
        // Consent is accepted, but prepare still returns the intent, so the stubbed
        // Builder.establish() gives null and the service reports vpn_error.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitForError(R.string.vpn_error);
    }

    @Test
    public void checkOn() throws Exception {
        open(profile("127.0.0.1", freePort()));
        connect();
        // Advancing the main looper 61 seconds runs the periodic check; with auto-check left on,
        // its failure stops the VPN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitForError(R.string.connectivity_error);
    }

    @Test
    public void checkOff() throws Exception {
        SettingsStore.setAutoCheck(app, false);
        open(profile("127.0.0.1", freePort()));
        connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Gives a background check time to run had it been scheduled despite auto-check being off.
        Thread.sleep(2000);
        Host.waitFor(() -> true);
        assertEquals(2, service.get().state);
        // No error snackbar appeared, and disconnect() must still walk through disconnecting to
        // disconnect.
        assertNull(Host.snackbar(activity));
        disconnect();
    }

    /** Destroyed while the periodic check probes: its late state change must not crash. */
    @Test
    public void destroy() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects throwables from any thread that dies uncaught, such as the check's worker,
        // instead of letting them pass unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        int port = freePort();
        open(profile("127.0.0.1", port));
        connect();
        // The probe's host resolves to 127.0.0.1: a server there that never answers holds it.
        try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getLoopbackAddress())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            // accept() fails the test with a timeout if the probe has not connected within 5
            // seconds.
            silent.setSoTimeout(5000);
            Socket probe = silent.accept();
            // The service is destroyed while the probe is still blocked on the silent server.
            service.destroy();
            // Closing the connection ends the probe after destruction, producing the late state
            // change.
            probe.close();
        }
        Host.waitFor(() -> !listening("127.0.0.1", port));
        // Leaves time for a late failure on another thread to reach the handler before it is
        // restored.
        Thread.sleep(2000);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
    }
}
