/*
 * RecyclerView adapter that shows server profiles from a database cursor as rows, each with a
 * name, a radio button and a divider, and that tracks which profile is selected. Rows are read
 * straight from the cursor by position. The selected id starts from SettingsStore and is written
 * back there when a row is tapped. Long presses go to an ItemSelectListener, and setEditable can
 * switch off both tap selection and long presses.
 */
package cn.melvono.shadowsocks;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public final class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerViewHolder> {

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    private final Context context;
    private final ItemSelectListener listener;
    private int selectedId;
    private SettingsStore settings;
    private Cursor cursor;
    private int idColumn;
    /**
     * When false, taps and long presses are ignored and radio buttons are bound disabled.
     */
    private boolean enabled = true;

    public final class ServerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private View divider;
        private TextView nameView;
        private RadioButton radioButton;

        public ServerViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            nameView = itemView.findViewById(R.id.name);
            divider = itemView.findViewById(R.id.divider);
            radioButton = itemView.findViewById(R.id.radio_button);
            // The radio button takes its own clicks, so it needs a listener that routes them to
            // onClick as if the row had been tapped.
            radioButton.setOnClickListener(new ItemClickListener(this, itemView));
        }

        @Override
        public final void onClick(View v) {
            if (ServerAdapter.this.enabled) {
                ServerAdapter adapter = ServerAdapter.this;
                int position = this.getLayoutPosition();

                // Both the old row and the new row are refreshed so that one radio button unchecks
                // and the other checks. notifyItemChanged only schedules the rebinds, so the
                // selectedId set below is already in place when they run.
                int oldPosition = adapter.findPosition(adapter.selectedId);
                adapter.notifyItemChanged(oldPosition);
                adapter.notifyItemChanged(position);

                ServerProfile profile = adapter.getProfileAt(position);
                adapter.selectedId = profile.profileId;
                // Saving the id lets a later adapter start with the same row checked, because the
                // constructor reads it back.
                adapter.settings.setProfileId(profile.profileId);
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            if (ServerAdapter.this.enabled && ServerAdapter.this.listener != null) {
                ServerAdapter.this.listener.onItemSelected(this.getLayoutPosition());
            }
            // Returns true even when disabled, so the long press is always consumed.
            return true;
        }
    }

    public ServerAdapter(Context context, ItemSelectListener listener) {
        this.context = context;
        this.listener = listener;

        this.settings = new SettingsStore(context);
        this.selectedId = settings.getProfileId();
    }

    public final ServerProfile getProfileAt(int position) {
        ServerProfile profile = null;
        if (cursor != null && cursor.moveToPosition(position)) {
            profile = ServerProfile.fromCursor(cursor);
        }
        return profile;
    }

    /**
     * Swaps in the new cursor, reads its _ID column index, closes the old cursor and refreshes the
     * list. The close and the refresh sit in finally, so they still happen if
     * getColumnIndexOrThrow throws. Passing the current cursor again does nothing, and passing
     * null empties the list.
     */
    public final void setCursor(Cursor cursor) {
        if (this.cursor == cursor) {
            return;
        }

        Cursor old = this.cursor;
        try {
            this.cursor = cursor;
            if (this.cursor != null) {
                this.idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            }
        } finally {
            if (old != null && !old.isClosed()) {
                old.close();
            }
            this.notifyDataSetChanged();
        }
    }

    public final void setEditable(boolean enabled) {
        this.enabled = enabled;
        this.notifyDataSetChanged();
    }

    /**
     * Linear search by id over all rows; returns -1 when no row matches.
     */
    public final int findPosition(int profileId) {
        int position = -1;
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; ++i) {
            if (getItemId(i) == profileId) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public final int getItemCount() {
        if (cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public final long getItemId(int position) {
        // Any position the cursor cannot move to gives id 0.
        long id = 0;
        if (cursor != null && cursor.moveToPosition(position)) {
            id = cursor.getLong(idColumn);
        }
        return id;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final void onBindViewHolder(ServerViewHolder holder, int position) {

        // The last row hides its divider so that no line shows under the final item.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        ServerProfile item = getProfileAt(position);
        if (item != null) {
            holder.nameView.setText(item.name);
            holder.radioButton.setChecked(item.profileId == selectedId);
            holder.radioButton.setEnabled(enabled);
        }
    }

    @Override
    public final ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.server_item, parent, false);
        return new ServerViewHolder(view);
    }
}
