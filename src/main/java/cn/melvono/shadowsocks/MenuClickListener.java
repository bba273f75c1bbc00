/*
 * Turns a tapped menu row into its action: the row index picks a label from itemLabels, the label
 * looks up a Runnable, and that Runnable is posted to the owner's handler.
 */
package cn.melvono.shadowsocks;

import android.content.DialogInterface;

import java.util.LinkedHashMap;

final class MenuClickListener implements DialogInterface.OnClickListener {
    private final ProfilePreference owner;
    private final LinkedHashMap<String, Runnable> itemActions;
    private final String[] itemLabels;

    MenuClickListener(ProfilePreference owner, LinkedHashMap<String, Runnable> itemActions, String[] itemLabels) {
        this.owner = owner;
        this.itemActions = itemActions;
        this.itemLabels = itemLabels;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        owner.handler.post(itemActions.get(itemLabels[which]));
    }
}
