/*
 * Robolectric tests of the main screen: listing stored profiles, adding one through the floating
 * button's dialog, field checks on save, row selection stored in SettingsStore, and editing or
 * deleting through a row's long-press menu. Tests that need rows seed them with Host.insertProfile
 * before opening the screen. Results are then polled with Host.waitFor, because the screen shows
 * them only after looper rounds.
 */
package cn.melvono.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Fails, through waitFor's limit, if the adapter never reaches exactly rows items.
     */
    private void open(int rows) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == rows);
    }

    private String rowName(int position) {
        return ((TextView) Host.row(list, position).findViewById(R.id.name)).getText().toString();
    }

    /**
     * The dialog is fetched only after the latest shown dialog is a ProfileDialog.
     */
    private ProfileDialog openAddDialog() {
        activity.findViewById(R.id.fab).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog);
        return (ProfileDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(ProfileDialog dialog, String name, String host, String port, String password) {
        dialog.nameEdit.setText(name);
        dialog.hostEdit.setText(host);
        dialog.remotePortEdit.setText(port);
        dialog.passwordEdit.setText(password);
    }

    @Test
    public void opensWithProfilesDisconnected() {
        Host.insertProfile("one", "127.0.0.1", 0, 0);
        Host.insertProfile("two", "127.0.0.1", 0, 0);
        open(2);
        assertEquals("one", rowName(0));
        assertEquals("two", rowName(1));
        // A freshly opened screen shows the disconnect text and an unchecked switch.
        assertEquals(activity.getString(R.string.disconnect),
                ((TextView) activity.findViewById(R.id.connect_status)).getText().toString());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.connect_switch)).isChecked());
    }

    @Test
    public void addsProfile() {
        open(0);
        ProfileDialog dialog = openAddDialog();
        // saveButton is read only after the dialog has assigned it.
        Host.waitFor(() -> dialog.saveButton != null);
        // Save starts out disabled. With the password still empty it stays disabled after one
        // looper round; only filling the fourth field enables it.
        assertFalse(dialog.saveButton.isEnabled());
        fill(dialog, "home", "127.0.0.1", "8388", "");
        Host.waitFor(() -> true);
        assertFalse(dialog.saveButton.isEnabled());
        dialog.passwordEdit.setText("secret");
        Host.waitFor(() -> dialog.saveButton.isEnabled());
        dialog.saveButton.performClick();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("home", rowName(0));
    }

    @Test
    public void saveChecksFields() {
        open(0);
        ProfileDialog dialog = openAddDialog();
        // A host of a single space is treated as missing and gets required_field. A non-numeric
        // port gets invalid_value.
        fill(dialog, "home", " ", "8388", "secret");
        dialog.saveButton.performClick();
        assertEquals(activity.getString(R.string.required_field), dialog.hostEdit.getError().toString());
        fill(dialog, "home", "127.0.0.1", "eighty", "secret");
        dialog.saveButton.performClick();
        assertEquals(activity.getString(R.string.invalid_value), dialog.remotePortEdit.getError().toString());
        Host.waitFor(() -> true);
        assertTrue(dialog.isShowing());
        // Nothing was stored: in a fresh store the first insert would take id 1.
        assertNull(ServerProfile.findById(activity, 1));
    }

    @Test
    public void selectsRow() {
        Host.insertProfile("one", "127.0.0.1", 0, 0);
        int second = Host.insertProfile("two", "127.0.0.1", 0, 0);
        open(2);
        // Clicking a row checks its radio button and saves that row's id as the selected profile.
        Host.row(list, 1).performClick();
        Host.waitFor(() -> ((RadioButton) Host.row(list, 1).findViewById(R.id.radio_button)).isChecked());
        assertEquals(second, new SettingsStore(activity).getProfileId());
        Host.row(list, 0).findViewById(R.id.radio_button).performClick();
        Host.waitFor(() -> !((RadioButton) Host.row(list, 1).findViewById(R.id.radio_button)).isChecked());
        // The two inserts take consecutive ids, for example 1 and 2. So second - 1 is the first
        // row's id, chosen here through its radio button.
        assertEquals(second - 1, new SettingsStore(activity).getProfileId());
    }

    @Test
    public void editsProfile() {
        Host.insertProfile("one", "127.0.0.1", 0, 0);
        open(1);
        Host.row(list, 0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Menu item 0 is edit; item 1 is delete, as deletesProfile uses it.
        assertEquals(activity.getString(R.string.menu_edit), menu.getListView().getAdapter().getItem(0));
        ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(menu);
        shadow.clickOnItem(0);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog);
        ProfileDialog dialog = (ProfileDialog) ShadowDialog.getLatestDialog();
        assertEquals("one", dialog.nameEdit.getText().toString());
        assertEquals("8388", dialog.remotePortEdit.getText().toString());
        dialog.nameEdit.setText("uno");
        // Renaming alone enables save. The count staying at 1 shows that the edit updated the row
        // rather than adding a new one.
        Host.waitFor(() -> dialog.saveButton.isEnabled());
        dialog.saveButton.performClick();
        Host.waitFor(() -> "uno".equals(rowName(0)));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void deletesProfile() {
        Host.insertProfile("one", "127.0.0.1", 0, 0);
        open(1);
        Host.row(list, 0).performLongClick();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The row is gone from the store as well as from the list.
        assertNull(ServerProfile.findById(RuntimeEnvironment.getApplication(), 1));
    }
}
