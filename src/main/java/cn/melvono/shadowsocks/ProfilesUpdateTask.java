/*
 * Runnable that packs a list of profiles into a Bundle under the "profile" key and hands it to the
 * manager's listener through onSyncResult.
 */
package cn.melvono.shadowsocks;

import android.os.Bundle;

import java.util.ArrayList;

final class ProfilesUpdateTask implements Runnable {

    private final SubscribeManager manager;
    private final ArrayList<ServerProfile> profiles;

    ProfilesUpdateTask(SubscribeManager manager, ArrayList<ServerProfile> profiles) {
        this.manager  = manager;
        this.profiles = profiles;
    }

    @Override
    public final void run() {
        Bundle data = new Bundle();
        data.putParcelableArrayList("profile", profiles);
        manager.listener.onSyncResult(1, data);
    }
}
