/*
 * Alert dialog for a subscription login with four required fields: name, domain, username and
 * password. Without a draft it opens empty with the login label; with a draft it opens prefilled
 * with the update label. The button listeners are set directly on the Button views, so neither
 * button closes the dialog itself. Submit goes through LoginClickListener to onSubmit, cancel goes
 * to onDismiss, and the callback decides when to close.
 */
package cn.melvono.shadowsocks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public final class SubscribeDialog extends AlertDialog {

    /**
     * 0 when created without a draft and 1 with one. It picks the positive label and whether the
     * fields are prefilled.
     */
    private int mode;
    private ProfileDraft profile;
    private Context context;
    /**
     * Assigned in onCreate; EnableButtonTask reads it, so those tasks must run after the dialog is
     * created.
     */
    Button positiveButton;
    private Button negativeButton;
    private Handler handler;
    EditText nameEdit;
    EditText domainEdit;
    EditText usernameEdit;
    EditText passwordEdit;

    EditText[] requiredEdits;  // <!--为了使用数组统一进行处理-->
    SubscribeCallback callback;

    public interface SubscribeCallback {
        void onSubmit(DialogInterface dialog, ProfileDraft profile);
        void onDismiss(DialogInterface dialog);
    }

    protected SubscribeDialog(Context context, ProfileDraft profile, SubscribeCallback callback) {
        super(context);

        this.context = context;
        this.profile = profile;
        this.callback = callback;

        this.mode = this.profile == null ? 0 : 1;
        handler = new Handler();
    }

    protected SubscribeDialog(Context context, SubscribeCallback callback) {
        this(context, null, callback);
    }

    /**
     * 该函数用于在弹出登录/编辑面板后检查用户所填信息，若填写完毕符合要求且没有其他错误，则返回结果，否则弹出提示消息
     *
     * @param editText 输入框
     * @return 字符串
     */
    final String validateField(EditText editText) {
        // Returns the trimmed text, or null when it is blank. The required-field error is set only
        // on fields with no hint, so a blank field that has a hint returns null without any error
        // shown.
        String text = editText.getText().toString().trim();   // 扔掉用户登录信息前后存在的多余空格
        if (TextUtils.isEmpty(text)) {
            if (editText.getHint() == null) {
                editText.setError(getContext().getString(R.string.required_field));
            }

            return null;
        }

        return text;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.subscribe_dialog, null);
        // setView and setButton must come before super.onCreate, because AlertDialog builds its
        // layout from them there.
        setView(view);

        setTitle(context.getString(R.string.subscribe_dialog_title));
        // 添加确定按钮
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(
                mode == 0 ? R.string.dialog_login : R.string.dialog_update), (DialogInterface.OnClickListener) null);
        // 添加取消按钮
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(
                R.string.dialog_cancel), (DialogInterface.OnClickListener) null);

        nameEdit      = view.findViewById(R.id.name);
        domainEdit    = view.findViewById(R.id.domain);
        usernameEdit  = view.findViewById(R.id.username);
        passwordEdit  = view.findViewById(R.id.password);
        requiredEdits = new EditText[] {nameEdit, domainEdit, usernameEdit, passwordEdit};

        // 如果mode为1，将用户上一次填写的信息填入触摸框内
        if (mode == 1) {
            // profile is non-null here, since mode is 1 only when a draft was passed in.
            nameEdit.setText(profile.name);
            domainEdit.setText(profile.domain);
            usernameEdit.setText(profile.username);
            passwordEdit.setText(profile.password);
        }

        // 设定用户输入信息的监听
        TextWatcher watcher = this.textWatcher;
        nameEdit.addTextChangedListener(watcher);
        domainEdit.addTextChangedListener(watcher);
        usernameEdit.addTextChangedListener(watcher);
        passwordEdit.addTextChangedListener(watcher);

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // <!--设置该Window;FLAG_NOT_FOCUSABLE 未聚焦；FLAG_ALTERNATE_FOCUSABLE_IM 后窗口可聚焦;-->
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // <!--设置窗口的软输入法，其中SOFT_INPUT_STATE_VISIBLE 用户转向窗口时输入法可见；SOFT_INPUT_ADJUST_RESIZE 窗口需尽量缩小以为输入法留出空间-->
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 将Dialog的positiveButton和negativeButton获取，并且赋值
        positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        negativeButton = getButton(DialogInterface.BUTTON_NEGATIVE);
        positiveButton.setOnClickListener(this.positiveListener);
        negativeButton.setOnClickListener(this.negativeListener);
        // 开始禁用Button
        positiveButton.setEnabled(false);
    }

    private final View.OnClickListener positiveListener = new LoginClickListener(this);
    private View.OnClickListener negativeListener = // 这个是用于取消的Listener
            new CancelClickListener(this);
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(Editable s) {
            // Each edit queues one recheck on the handler created in the constructor.
            SubscribeDialog.this.handler.post(new EnableButtonTask(SubscribeDialog.this));
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
}
