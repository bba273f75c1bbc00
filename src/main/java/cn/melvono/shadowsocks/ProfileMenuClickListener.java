package cn.melvono.shadowsocks;

import android.content.DialogInterface;

import java.util.LinkedHashMap;

final class ProfileMenuClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final LinkedHashMap<String, Runnable> itemMap;
    private final String[] items;

    ProfileMenuClickListener(MainActivity mainActivity, LinkedHashMap<String, Runnable> itemMap, String[] items) {
        this.activity = mainActivity;
        this.itemMap = itemMap;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // items must have the dialog's order so that index which selects the matching label. The
        // action is posted to the main handler, not run inside the click.
        this.activity.mainHandler.post(this.itemMap.get(this.items[which]));
    }
}
