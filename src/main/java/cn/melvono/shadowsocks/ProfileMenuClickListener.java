package cn.melvono.shadowsocks;

import android.content.DialogInterface;

import java.util.LinkedHashMap;

final class ProfileMenuClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final LinkedHashMap itemMap;
    private final String[] items;

    ProfileMenuClickListener(MainActivity mainActivity, LinkedHashMap linkedHashMap, String[] strArr) {
        this.activity = mainActivity;
        this.itemMap = linkedHashMap;
        this.items = strArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // items must have the dialog's order so that index i selects the matching label. The
        // action is posted to the main handler, not run inside the click.
        this.activity.mainHandler.post((Runnable) this.itemMap.get(this.items[i]));
    }
}
