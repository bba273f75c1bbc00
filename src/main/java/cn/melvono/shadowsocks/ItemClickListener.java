/*
 * Sends clicks on a row's radio button to the row holder's onClick with the row view, so tapping
 * the button selects the row just as tapping the row does.
 */
package cn.melvono.shadowsocks;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {

    private final ServerAdapter.ServerViewHolder holder;
    private final View view;

    ItemClickListener(ServerAdapter.ServerViewHolder holder, View view) {
        this.holder = holder;
        this.view   = view;
    }

    @Override
    public final void onClick(View v) {
        holder.onClick(view);
    }
}
