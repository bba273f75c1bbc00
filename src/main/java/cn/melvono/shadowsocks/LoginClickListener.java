/*
 * Builds a ProfileDraft from the subscribe dialog's four fields and passes it to the dialog's
 * callback through onSubmit. Fields are checked in the order name, domain, username, password, and
 * the first blank one ends the click with nothing submitted.
 */
package cn.melvono.shadowsocks;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {

    private final SubscribeDialog dialog;

    LoginClickListener(SubscribeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        ProfileDraft profile = new ProfileDraft();
        String text = dialog.validateField(dialog.nameEdit); // 剥去首尾空格
        if (text == null) {
            return;
        } else {
            profile.name = text;  // 满足要求，置入name
        }

        text = dialog.validateField(dialog.domainEdit);
        if (text == null) {
            return;
        } else {
            if (!(text.regionMatches(true, 0, "http://", 0, 7) ||
                    text.regionMatches(true, 0, "https://", 0, 8))) {
                text = "https://" + text; // 如果没有添加上协议头，加上https协议头
            }

            profile.domain = text;
        }

        text = dialog.validateField(dialog.usernameEdit);
        if (text == null) {
            return;
        } else {
            profile.username = text;
        }

        text = dialog.validateField(dialog.passwordEdit);
        if (text == null) {
            return;
        } else {
            profile.password = text;
        }

        profile.provider = 0;
        profile.nodeId = 0;

        dialog.callback.onSubmit(dialog, profile);
    }
}
