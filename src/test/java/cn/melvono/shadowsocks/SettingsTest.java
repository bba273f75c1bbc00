/*
 * Robolectric tests of the settings screen and of subscription sync: the auto_check switch and its
 * stored value, adding, editing and deleting a subscription, and syncing its nodes into server
 * profiles. A StubPanel serves a temp copy of the panel fixture on loopback. holdNodeOne can put a
 * forwarding socket in front of it to stall one node page. Entries are either submitted through
 * the dialog or inserted directly with addEntry, and every outcome is polled from the content
 * providers with Host.waitFor.
 */
package cn.melvono.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.melvono.shadowsocks.stubs.StubPanel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private SettingsActivity settings;
    private StubPanel panel;
    private Path data;
    private ServerSocket front;

    /**
     * Runs after every test; either field is null when the test did not start it. Closing front
     * makes accept throw, which ends holdNodeOne's accept loop.
     */
    @After
    public void stopPanel() throws Exception {
        if (panel != null) panel.stop();
        if (front != null) front.close();
    }

    /** Stands before the panel and forwards each request, but holds node 1's page unanswered. */
    private String holdNodeOne() throws Exception {
        // Port 0 takes a free port, and the socket listens on loopback only.
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    // Each connection gets its own thread, so a held node-1 request does not block
                    // the others.
                    new Thread(() -> forward(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        // Used as the entry's domain, so every panel request passes through forward.
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    private void forward(Socket client) {
        try (client) {
            // 17 bytes is exactly the length of "GET /user/node/1?", so only node 1's page with a
            // query string matches. For example, "GET /user/node/12" differs at the last byte.
            byte[] head = client.getInputStream().readNBytes(17);
            // Holds that request for 30 s before passing it on.
            if (new String(head).equals("GET /user/node/1?")) Thread.sleep(30000);
            Socket to = new Socket("127.0.0.1", panel.port());
            // The head bytes were already read from the client, so they are sent first. A second
            // thread then copies the rest from client to panel, while this thread copies the reply
            // back.
            to.getOutputStream().write(head);
            new Thread(() -> {
                try {
                    client.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException e) {
                    // the panel closed first
                }
            }).start();
            to.getInputStream().transferTo(client.getOutputStream());
            to.close();
        } catch (Exception e) {
            // the test ended first
        }
    }

    private String startPanel() throws Exception {
        // A temp copy lets syncMenuMergesByNodeId rewrite the node list without touching the
        // checked-in fixture.
        data = Files.createTempFile("panel", ".txt");
        Files.copy(Paths.get("stubs/panel/panel.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        panel = StubPanel.start(data, 0);
        return "http://127.0.0.1:" + panel.port();
    }

    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void click(Preference preference) {
        // Runs one looper round first, so the list shows preferences added by pending work.
        Host.waitFor(() -> true);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matched by identity, so that exact Preference object must be in the adapter;
            // otherwise the test fails and names its title.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        fail("not listed: " + preference.getTitle());
    }

    /**
     * Searches depth-first through nested groups. The first title match wins, and null means there
     * is none.
     */
    private Preference find(PreferenceGroup group, CharSequence title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (title.equals(preference.getTitle())) return preference;
            if (preference instanceof PreferenceGroup) {
                Preference found = find((PreferenceGroup) preference, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Preference entry(int id) {
        // Subscription preferences are keyed by their row id as a string.
        return settings.findPreference(String.valueOf(id));
    }

    private String summary(int id) {
        Preference preference = entry(id);
        // Returns "" rather than null, so waitFor conditions can call startsWith or equals before
        // the entry or its summary exists.
        return preference == null || preference.getSummary() == null ? "" : preference.getSummary().toString();
    }

    private SubscribeDialog submit(String name, String domain, String user, String password) {
        click(find(settings.getPreferenceScreen(), settings.getString(R.string.add_provider)));
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SubscribeDialog);
        SubscribeDialog dialog = (SubscribeDialog) ShadowDialog.getLatestDialog();
        // Positive stays disabled until all four fields are filled. After one looper round with
        // only the password empty, it must still be disabled.
        assertFalse(dialog.positiveButton.isEnabled());
        dialog.nameEdit.setText(name);
        dialog.domainEdit.setText(domain);
        dialog.usernameEdit.setText(user);
        Host.waitFor(() -> true);
        assertFalse(dialog.positiveButton.isEnabled());
        dialog.passwordEdit.setText(password);
        Host.waitFor(() -> dialog.positiveButton.isEnabled());
        dialog.positiveButton.performClick();
        return dialog;
    }

    private void menu(int id, int item) {
        click(entry(id));
        // Item 0 syncs, item 1 edits and item 2 deletes, as the tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private int addEntry(String domain, String user, String password) {
        // Inserted straight into the provider, bypassing the dialog. The domain is kept as given,
        // the name equals the username, and syncStatus keeps its default 0, which marks the entry
        // pending.
        ProfileDraft draft = new ProfileDraft();
        draft.name = user;
        draft.domain = domain;
        draft.username = user;
        draft.password = password;
        return (int) android.content.ContentUris.parseId(resolver.insert(ProfileDraft.CONTENT_URI, draft.toContentValues()));
    }

    /** "node_id:name:port" of each stored profile of the entry, by node id. */
    private List<String> profiles(int provider) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(ServerProfile.CONTENT_URI, null, "provider = ?",
                new String[]{String.valueOf(provider)}, "node_id")) {
            while (c.moveToNext()) {
                ServerProfile p = ServerProfile.fromCursor(c);
                rows.add(p.nodeId + ":" + p.name + ":" + p.remotePort);
            }
        }
        return rows;
    }

    private int rowOfNodeOne(int provider) {
        // Returns the row id of the entry's node-1 profile, to check that a re-sync updates that
        // row in place.
        try (Cursor c = resolver.query(ServerProfile.CONTENT_URI, null, "provider = ? AND node_id = 1",
                new String[]{String.valueOf(provider)}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndexOrThrow("_id"));
        }
    }

    private String column(int id, String column) {
        try (Cursor c = resolver.query(ProfileDraft.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(id)}, null)) {
            // Null once the entry's row has been deleted.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private int autoCheck() {
        // Reads the stored switch value, 1 for on and 0 for off, from the preferences row keyed
        // auto_check.
        try (Cursor c = resolver.query(SettingsStore.preferencesUri, null, "key = ?", new String[]{"auto_check"}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndexOrThrow("value"));
        }
    }

    @Test
    public void settingsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings menu item must start SettingsActivity, and the test then builds the screen
        // from that same intent.
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = screen.get();

        SwitchPreference auto = (SwitchPreference) settings.findPreference("auto_check");
        assertTrue(auto.isChecked());
        assertEquals(1, autoCheck());
        click(auto);
        Host.waitFor(() -> autoCheck() == 0);
        assertFalse(auto.isChecked());
        // Left and come back to, the screen still writes the value through.
        screen.pause().stop().restart().resume();
        click(auto);
        Host.waitFor(() -> autoCheck() == 1);

        assertEquals("1.0", find(settings.getPreferenceScreen(), settings.getString(R.string.version)).getSummary());
        // Home in the action bar finishes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        Host.waitFor(() -> settings.isFinishing());
    }

    @Test
    public void addsSubscription() {
        open();
        submit("Panel", "127.0.0.1:9", "demo@example.com", "demo-pass");
        Host.waitFor(() -> entry(1) != null);
        assertEquals("Panel", entry(1).getTitle());
        assertEquals("https://127.0.0.1:9", column(1, "domain"));
        assertEquals("demo@example.com", column(1, "username"));
    }

    @Test
    public void syncsProfilesFromPanel() throws Exception {
        String domain = startPanel();
        open();
        submit("Panel", domain, "demo@example.com", "demo-pass");
        Host.waitFor(() -> summary(1).startsWith(settings.getString(R.string.last_synced)));
        // The fixture lists two nodes, stored here in node_id order with ports 8388 and 8389.
        // Status 1 marks the entry synced, and the main screen then lists both profiles.
        assertEquals(List.of("1:Node One:8388", "2:Node Two:8389"), profiles(1));
        assertEquals("1", column(1, "status"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void syncSkipsAHeldNode() throws Exception {
        startPanel();
        int entry = addEntry(holdNodeOne(), "demo@example.com", "demo-pass");
        open();
        // With node 1's page stalled, the sync still completes and reports last_synced, storing
        // node 2 alone.
        Host.waitFor(() -> summary(entry).startsWith(settings.getString(R.string.last_synced)));
        assertEquals(List.of("2:Node Two:8389"), profiles(entry));
    }

    @Test
    public void syncMenuMergesByNodeId() throws Exception {
        String domain = startPanel();
        int entry = addEntry(domain, "demo@example.com", "demo-pass");
        // A profile of another provider (entry + 1) with node id 2 must be left as it is by the
        // merge.
        int other = Host.insertProfile("other", "127.0.0.1", entry + 1, 2);
        open();
        Host.waitFor(() -> profiles(entry).size() == 2 && summary(entry).startsWith(settings.getString(R.string.last_synced)));
        int kept = rowOfNodeOne(entry);
        // Moves Node One to port 9000 and renumbers node 2 as node 3 in the served list.
        Files.writeString(data, Files.readString(data)
                .replace("127.0.0.1 8388 Node One", "127.0.0.1 9000 Node One")
                .replace("node 2 ", "node 3 "));
        menu(entry, 0);
        // Menu item 0 re-syncs. Node 1 is updated in its existing row, node 2 is dropped and node
        // 3 is added.
        Host.waitFor(() -> profiles(entry).equals(List.of("1:Node One:9000", "3:Node Two:8389")));
        assertEquals(kept, rowOfNodeOne(entry));
        assertEquals("other", ServerProfile.findById(settings, other).name);
    }

    @Test
    public void syncErrorsKeepProfiles() throws Exception {
        String domain = startPanel();
        int wrong = addEntry(domain, "demo@example.com", "wrong");
        int expired = addEntry(domain, "old@example.com", "old-pass");
        Host.insertProfile("kept", "127.0.0.1", wrong, 1);
        Host.insertProfile("kept", "127.0.0.1", expired, 1);
        open();
        // A wrong password and the second account give distinct summaries, login_failed and
        // request_node_error. Neither failure removes the entry's stored profiles.
        Host.waitFor(() -> summary(wrong).equals(settings.getString(R.string.login_failed))
                && summary(expired).equals(settings.getString(R.string.request_node_error)));
        assertEquals(List.of("1:kept:8388"), profiles(wrong));
        assertEquals(List.of("1:kept:8388"), profiles(expired));
    }

    @Test
    public void editsAndDeletesSubscription() throws Exception {
        String domain = startPanel();
        int entry = addEntry(domain, "demo@example.com", "demo-pass");
        open();
        Host.waitFor(() -> profiles(entry).size() == 2);
        menu(entry, 1);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SubscribeDialog);
        SubscribeDialog dialog = (SubscribeDialog) ShadowDialog.getLatestDialog();
        assertEquals(domain, dialog.domainEdit.getText().toString());
        // In edit mode the domain field is prefilled and the positive button reads dialog_update.
        assertEquals(settings.getString(R.string.dialog_update), dialog.positiveButton.getText().toString());
        dialog.nameEdit.setText("Renamed");
        Host.waitFor(() -> dialog.positiveButton.isEnabled());
        dialog.positiveButton.performClick();
        // Both the new name and status 1 must be stored before the title is checked.
        Host.waitFor(() -> "Renamed".equals(column(entry, "name")) && "1".equals(column(entry, "status")));
        assertEquals("Renamed", entry(entry).getTitle());

        menu(entry, 2);
        Host.waitFor(() -> entry(entry) == null);
        // Deleting removes the entry row and every profile whose provider is the entry's id.
        assertNull(column(entry, "name"));
        assertTrue(profiles(entry).isEmpty());
    }
}
