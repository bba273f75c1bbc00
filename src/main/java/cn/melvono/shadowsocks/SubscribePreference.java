/*
 * Preference that opens a SubscribeDialog when clicked and serves as that dialog's callback. A
 * click opens a new dialog after 250 ms unless one is already showing. A submitted draft is
 * inserted through the content resolver, and the dialog closes 250 ms later only if the insert
 * returns a URI. Cancel closes the dialog after the same delay.
 */
package cn.melvono.shadowsocks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.Preference;

public final class SubscribePreference extends Preference implements SubscribeDialog.SubscribeCallback {

    private Handler handler;
    private SubscribeDialog dialog;   // 一个提供用户登录信息填写的面板
    private Context context;

    public SubscribePreference(Context context) {
        super(context);

        this.context = context;
        handler = new Handler();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        handler.postDelayed(DismissDialogDelayTask.create(dialog), 250L);
    }

    @Override
    public final void onSubmit(DialogInterface dialog, ProfileDraft profile) {
        ContentValues values = profile.toContentValues();
        ContentResolver resolver = this.getContext().getContentResolver();
        if (resolver.insert(ProfileDraft.CONTENT_URI, values) != null) {
            this.handler.postDelayed(DismissSubmittedDialogTask.create(dialog), 250L);  // 完成提交后将对话框消除，消除时间为250ms
        }
    }

    /**
     * Get a call when this Preference has been clicked.
     */
    @Override
    protected final void onClick() {
        handler.postDelayed(() -> {
            // The check runs inside the delayed task, and show() marks the dialog as showing at
            // once, so several quick clicks still open only one dialog.
            if (dialog == null || !dialog.isShowing()) {
                dialog = new SubscribeDialog(context, this);
                dialog.show();
            }
        }, 250L);
    }
}
