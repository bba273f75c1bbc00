/*
 * Shows one subscription provider (a ProfileDraft) as a preference row; the row's key and order
 * come from the provider id. At construction, a provider with syncStatus 0 shows a syncing summary
 * and posts a SyncRunnable. A provider with syncStatus 1 shows its last sync time. A click opens a
 * menu of sync, edit and delete actions, each a Runnable that reads this object's package-private
 * context, provider and handler fields.
 */
package cn.melvono.shadowsocks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.Preference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class ProfilePreference extends Preference {
    Context context;
    ProfileDraft provider;
    Handler handler;
    private SubscribeDialog editDialog;

    public ProfilePreference(Context context, ProfileDraft provider) {
        super(context);
        this.context = context;
        this.provider = provider;
        this.handler = new Handler();
        setTitle(this.provider.name);
        setKey(String.valueOf(this.provider.providerId));
        setOrder(this.provider.providerId);
        // 0: sync pending, 1: synced
        if (this.provider.syncStatus == 0) {
            setSummary(this.context.getString(R.string.syncing));
            handler.post(new SyncRunnable(this));
        } else if (this.provider.syncStatus == 1) {
            if (this.provider.lastSyncTime > 0) {
                // A lastSyncTime of zero or less shows no summary. Otherwise the time is formatted
                // in the default time zone as year-month-day hour:minute and appended to the
                // last-synced label.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(this.provider.lastSyncTime);
                String timeStr = dateFormat.format(calendar.getTime());
                setSummary(this.context.getString(R.string.last_synced) + timeStr);
            }
        }
    }
    /**
     * SyncRunnable hands this listener to its SubscribeManager, so sync results update this row.
     */
    final ProfileDraft.SyncListener syncCallback = new SyncCallback(this);
    private final SubscribeDialog.SubscribeCallback dialogCallback = new SubscribeDialog.SubscribeCallback() {
        @Override
        public final void onSubmit(DialogInterface dialog, ProfileDraft profileDraft) {
            // Writes the submitted draft over the provider's content row, then closes the dialog
            // 250 ms later.
            getContext().getContentResolver().update(provider.getItemUri(), profileDraft.toContentValues(), null, null);
            handler.postDelayed(DismissDialogRunnable.create(dialog), 250);
        }
        @Override
        public final void onDismiss(DialogInterface dialog) {
            handler.postDelayed(DismissDialogTask.create(dialog), 250);
        }
    };
    final void showEditDialog() {
        // Prevents stacked dialogs: a new SubscribeDialog is built only when none exists or the
        // previous one is no longer showing.
        if (editDialog == null || !editDialog.isShowing()) {
            editDialog = new SubscribeDialog(context, provider, dialogCallback);
            editDialog.show();
        }
    }
    @Override
    protected final void onClick() {
        super.onClick();
        // LinkedHashMap keeps insertion order, so the menu lists sync, edit and delete in that
        // order and items[i] lines up with the i-th Runnable.
        LinkedHashMap<String, Runnable> tasks = new LinkedHashMap<>();
        tasks.put(context.getString(R.string.menu_sync), new ResetStatusRunnable(this));
        tasks.put(context.getString(R.string.menu_edit), new ShowEditDialogRunnable(this));
        tasks.put(context.getString(R.string.menu_delete), new DeleteProviderRunnable(this));
        String[] items = tasks.keySet().toArray(new String[tasks.keySet().size()]);
        new AlertDialog.Builder(context).setItems(items, new MenuClickListener(this, tasks, items)).show();
    }
}
